/*
 * Runs the field stage of the game on top of the shared MainCanvas singletons. It frees and
 * reloads image groups, seeds a new game's stats and inventories, and builds a stage from the
 * GameData and EventData tables. Each frame it then clears, draws and updates the map, units, HUD
 * and messages. A stage is requested by writing its id plus one into stageArgs[0]; loadStage
 * consumes and clears that request, and in scene 14 updateGame loads it directly when the map is
 * locked or the value is 93. Key presses go through onKeyPressed, which dispatches on
 * MainCanvas.scene and, on the field, turns facing map objects into action ids and events.
 * Inventory, equipment lists, skills, the main quest (shopScreen.missile) and side tasks
 * (shopScreen.missiles) are edited in place by static helpers, and the instance keeps a five-entry
 * message queue and a pending sound id.
 */
import javax.microedition.lcdui.Image;

final class StageController {

    /**
     * Index 0 holds the stage id plus one, so 0 means no request and a value of 5 loads stage 4.
     * Indexes 1 and 2 are the tile column and row handed to placePlayer. An index 3 above 0 makes
     * removeDeadUnits despawn every other unit instead of sparing some kinds.
     */
    int[] stageArgs;                // Arguments for stage loading

    /**
     * Becomes 1 once updateIdle has played a queued sound; after 30 further updateIdle calls,
     * resetBattleState sets it back to 0.
     */
    int waitPhase;                  // Wait phase (0 - 1)

    /**
     * Set by lockMap for uncleared stages 23, 26 and 32 and cleared by resetStage. While it is
     * true, a pending stage request in updateGame loads the stage at once instead of starting
     * event 17.
     */
    boolean mapLocked;              // Map lock state [true: locked; false: unlock]

    /**
     * In scene 14 updateGame forces this to 0 every frame before reading it, so the 200 branch
     * there is reached only in other scenes. Any other value is passed to tileFor to pick the
     * camera tile.
     */
    int pendingKey;                 // Camera follow target (200: follow the map focus point)

    /**
     * Field input reaches handleInput only while this is 0 and canAct is true.
     */
    int mode;                       // Mode flag

    /**
     * Number of live entries in messageQueue, from 0 to 5. drawMessage runs only while it is above
     * 0, and detectInteractable scans only while it is 0.
     */
    int messageCount;               // Message queue count

    /**
     * Counts frames in which shopScreen.mode is 1 and no dialog is open. drawHud tests its second
     * bit, so the low-durability icons show for two frames and hide for two.
     */
    int frameCount;                 // Frame counter

    /**
     * Buffered attack presses during an attack. A fire press in state 10 raises it only while it
     * still equals the player's attackStep, so one press at most is buffered per step.
     */
    int comboStep;                  // Attack combo step

    /**
     * When set, a -6 key after a fire press puts the player in state 12 instead of starting a
     * normal attack, and the flag is cleared.
     */
    boolean pendingMenu;            // Charge pending flag

    /**
     * Sound id waiting for updateIdle to play it, or -1 for none. setPendingCommand replaces it
     * only with an id of equal or higher soundPriority.
     */
    int pendingMenuId;              // Pending sound command (-1: none)

    /**
     * Its layer decides where drawTextEffect runs in updateGame: 1 before the background and
     * units, 2 after the HUD. The tile map is drawn only while layer is 0, and drawTextEffect sets
     * it back to 0, so each effect lasts one frame.
     */
    ScoreData textEffect;

    /**
     * offsetX is the shortcut slot to flash, with -1 for none, and offsetY counts the flash
     * frames; drawHud clears both after four frames.
     */
    private StateHolder cursorHighlight;

    FrameHolder frameHolder;

    RectState menuState;

    /**
     * posX selects the title from GameTables.popupTitles, and the popup shows only when posX is 2
     * or more. posY is the score text, sizeW the yellow bar width, and sizeH the frame age that
     * closes the popup at 13.
     */
    SpriteState summaryPopup;
    /**
     * Second gate on field input, next to mode; resetStage sets it true.
     */
    private boolean canAct;
    /**
     * Frames since the last timed spawn. updateGame calls spawnMonster when it reaches
     * info.spawnInterval, and loadStage zeroes it.
     */
    private int idleTicks;
    /**
     * Frames the head message has been shown. It does not advance while pendingSkill is above 0.
     */
    private int messageTimer;
    /**
     * Fixed first-in first-out queue of five preallocated entries. The head is index 0, and
     * drawMessage shifts the later entries down when the head expires.
     */
    private NamedEntry[] messageQueue;

    /**
     * While true, updateGame calls syncCamera every frame; resetStage sets it true.
     */
    private boolean autoSync;
    /**
     * Counts updateIdle calls during wait phase 1; a count of 30 ends the wait.
     */
    private int waitTimer;
    /**
     * Action id from mapTileToSkill for the object the player faces. While it is above 0 the head
     * message does not time out, and interact resets it to 0 after dispatching.
     */
    private int pendingSkill;
    /**
     * Direction from 1 to 4 toward the found object, stored as the directionOffsets row plus one.
     */
    private int pendingFacing;
    /**
     * Written by detectInteractable and interact. It is read by the chest and NPC lookups and, on
     * stage 20, by mapTileToSkill.
     */
    private int targetX;     // Target X coordinate
    /**
     * Tile row, kept together with targetX.
     */
    private int targetY;     // Target Y coordinate
    /**
     * MIDP key codes for '1', '3', '7', '9', '*' and '#'. The position of a code is the shortcut
     * slot it fires. onKeyPressed also uses this table to let keys bound to kind 1 slots through
     * while the player is blocked.
     */
    private int[] actionKeys;
    /**
     * Images from group 10 drawn for empty shortcut slots, in the same slot order as actionKeys.
     */
    private short[] slotIconIds;
    /**
     * Labels of the three defeat-menu entries, indexed by battleScreen.cursor; menuHints holds the
     * matching help line.
     */
    private String[] menuLabels;
    final String[] menuHints;
    /**
     * Tile steps indexed by facing minus one: facing 1 is (0, -1), 2 is (0, 1), 3 is (-1, 0) and 4
     * is (1, 0). These match the pixel offsets interact applies for the same facings.
     */
    private short[][] directionOffsets;
    /**
     * Largest turn value given to updateMaxTurn; resetStage sets it to 0.
     */
    private int maxTurn;      // Maximum turn

    /**
     * Allocates the helper state objects, each given this controller, plus fixed lookup tables.
     * The five queue entries are created up front, so pushMessage only overwrites their text and
     * duration.
     */
    public StageController() {
        this.stageArgs = new int[4];
        this.textEffect = new ScoreData(this);
        this.menuState = new RectState(this);
        this.summaryPopup = new SpriteState(this);
        this.cursorHighlight = new StateHolder(this);
        this.frameHolder = new FrameHolder(this);
        this.messageQueue = new NamedEntry[5];
        this.actionKeys = new int[]{49, 51, 55, 57, 42, 35};
        this.slotIconIds = new short[]{37, 39, 43, 45, 48, 49};
        this.directionOffsets = new short[][]{
                new short[]{0, -1}, new short[]{0, 1}, new short[]{-1, 0}, new short[]{1, 0}};
        this.menuLabels = new String[]{"及时复活", "重新开始", "主菜单"};
        this.menuHints = new String[]{"复活时维持原来的经验值和获得的物品。", "读取存档。", "结束游戏。回到主菜单。"};

        for (int i = 0; i < 5; ++i) {
            this.messageQueue[i] = new NamedEntry(this);
        }
    }

    /**
     * Loads images 11 to 267 of group 10 from their numbered UI files, skipping slots that already
     * hold an image, then asks the renderer to collect garbage. After resetStage has nulled that
     * range, every slot in it is read again.
     */
    private static void loadUiImages() {
        for (int imgIndex = 11; imgIndex < 268; ++imgIndex) {
            if (MainCanvas.assets.images[10][imgIndex] == null) {
                MainCanvas.assets.images[10][imgIndex] = MainCanvas.loadImage("/img/ImgUI[" + imgIndex + "].png");
            }
        }
        MainCanvas.assets.collectGarbage();
    }

    // Reset stage
    final void resetStage() {
        for (int imgIndex = 0; imgIndex < 12; ++imgIndex) {
            MainCanvas.assets.images[10][imgIndex] = null;
        }
        for (int imgIndex = 0; imgIndex < 16; ++imgIndex) {
            MainCanvas.assets.images[13][imgIndex] = null;
        }
        MainCanvas.assets.images[10][12] = null;
        MainCanvas.assets.images[10][13] = null;
        MainCanvas.assets.images[10][144] = null;
        MainCanvas.assets.images[10][143] = null;
        MainCanvas.assets.images[10][132] = null;
        MainCanvas.assets.images[10][131] = null;
        MainCanvas.assets.images[10][130] = null;
        MainCanvas.assets.images[10][252] = null;
        MainCanvas.assets.images[10][17] = null;
        MainCanvas.assets.images[10][16] = null;
        MainCanvas.assets.images[10][266] = null;
        for (int imgIndex = 0; imgIndex < 78; ++imgIndex) {
            MainCanvas.assets.images[3][imgIndex] = null;
        }
        for (int imgIndex = 0; imgIndex < 60; ++imgIndex) {
            MainCanvas.assets.images[4][imgIndex] = null;
        }
        for (int imgIndex = 11; imgIndex < 268; ++imgIndex) {
            MainCanvas.assets.images[10][imgIndex] = null;
        }
        for (int imgIndex = 0; imgIndex < 148; ++imgIndex) {
            MainCanvas.assets.images[8][imgIndex] = null;
        }
        for (int imgIndex = 0; imgIndex < 23; ++imgIndex) {
            MainCanvas.assets.images[5][imgIndex] = null;
        }
        // Single pass that reloads the first face image into group 9 instead of clearing it.
        for (int imgIndex = 0; imgIndex <= 0; ++imgIndex) {
            MainCanvas.assets.images[9][0] = MainCanvas.loadImage("/img/ImgFace[" + 0 + "].png");
        }
        for (int imgIndex = 0; imgIndex < 227; ++imgIndex) {
            MainCanvas.assets.images[6][imgIndex] = null;
        }
        for (int imgIndex = 0; imgIndex < 6; ++imgIndex) {
            MainCanvas.assets.images[7][imgIndex] = null;
        }
        for (int imgIndex = 0; imgIndex < 141; ++imgIndex) {
            MainCanvas.assets.images[11][imgIndex] = null;
        }
        // Stage flags return to their start: input allowed, camera following, map unlocked, no
        // pending charge, mode 0.
        this.frameCount = 0;
        this.canAct = true;
        this.autoSync = true;
        // Clearing phase and setting mode 1 means updateGame applies no pending mode change and
        // runs enemy updates from the next frame.
        MainCanvas.shopScreen.phase = 0;
        MainCanvas.shopScreen.mode = 1;
        MainCanvas.setRunning(true);
        this.mapLocked = false;
        this.pendingMenu = false;
        this.mode = 0;
        MainCanvas.shopScreen.moveDirection = 0;
        MainCanvas.shopScreen.maxTurn = 0;
        // lockMap sets this back to false on locked stages.
        MainCanvas.introScreen.skipping = true;
        MainCanvas.shopScreen.units[0].phase = 0;
        // The player starts in phase 0, which updateUnits routes to updatePlayer, facing 2.
        MainCanvas.shopScreen.units[0].facing[0] = 2;
        // The player's status kinds and timers, and the counters arrays rngA to rngH, are replaced
        // with fresh GameRenderer.randomInRange results. updateUnits reads hitChance entries as
        // effect kinds and dodgeChance entries as their timers.
        MainCanvas.shopScreen.stats[0].hitChance = GameRenderer.randomInRange(0, 8);
        MainCanvas.shopScreen.stats[0].dodgeChance = GameRenderer.randomInRange(0, 8);
        MainCanvas.shopScreen.counters.rngA = GameRenderer.randomInRange(0, 12);
        MainCanvas.shopScreen.counters.rngB = GameRenderer.randomInRange(0, 12);
        MainCanvas.shopScreen.counters.rngC = GameRenderer.randomInRange(0, 8);
        MainCanvas.shopScreen.counters.rngD = GameRenderer.randomInRange(0, 8);
        MainCanvas.shopScreen.counters.rngE = GameRenderer.randomInRange(0, 12);
        MainCanvas.shopScreen.counters.rngF = GameRenderer.randomInRange(0, 12);
        MainCanvas.shopScreen.counters.rngG = GameRenderer.randomInRange(0, 8);
        MainCanvas.shopScreen.counters.rngH = GameRenderer.randomInRange(0, 8);
        // A dialogState of 0 lets updateGame run the gameplay logic instead of only drawing the
        // dialog.
        MainCanvas.battleScreen.dialogState = 0;
        this.menuState.x = 0;
        this.menuState.y = 0;
        this.menuState.width = 0;
        this.menuState.height = 0;
        // No shortcut slot flashes, and the menu rectangle is empty.
        this.cursorHighlight.visible = false;
        this.cursorHighlight.offsetX = -1;
        this.cursorHighlight.offsetY = 0;
        this.waitPhase = 0;
        // No queued sound.
        this.pendingMenuId = -1;
        this.maxTurn = 0;
        // Must come after the nulling above, which cleared the whole range this reloads.
        StageController.loadUiImages();
    }

    /**
     * Seeds the stats, currency, item lists, skills and quests of a fresh game, equips the first
     * entry of four lists, and then resets the stage. stageArgs is set to {0, 0, 0, 1}, so
     * loadStage computes stage id -1 and returns at once, leaving info.stageId at -1. updateGame
     * does nothing until a real stage request is loaded.
     */
    final void startNewGame() {
        // 初始属性
        MainCanvas.shopScreen.stats[0].level = 1;
        MainCanvas.shopScreen.stats[0].hp = 100;
        MainCanvas.shopScreen.stats[0].maxHp = 100;
        MainCanvas.shopScreen.stats[0].mp = 40;
        MainCanvas.shopScreen.stats[0].maxMp = 40;
        MainCanvas.shopScreen.stats[0].atk = 5;
        MainCanvas.shopScreen.stats[0].def = 5;
        MainCanvas.shopScreen.stats[0].spd = 1;
        MainCanvas.shopScreen.stats[0].luck = 1;
        MainCanvas.shopScreen.stats[0].exp = 21;
        MainCanvas.shopScreen.counters.points = 0;
        MainCanvas.shopScreen.counters.party[0] = 0;
        MainCanvas.shopScreen.counters.party[1] = 0;
        // party[0] to party[2] feed scaleByHp, which draws the green bar as (party[1] - party[0])
        // out of (party[2] - party[0]). With 0, 0 and 66 the bar starts empty.
        MainCanvas.shopScreen.counters.party[2] = 66;
        MainCanvas.shopScreen.counters.potions = 0;
        MainCanvas.shopScreen.counters.ethers = 0;
        MainCanvas.shopScreen.counters.seed = GameRenderer.randomInRange(0, 16);
        // flags, equip and the other counter arrays are newly allocated, so no values from an
        // earlier game remain in them.
        MainCanvas.shopScreen.counters.flags = new short[3];
        MainCanvas.shopScreen.counters.flagI = 0;
        MainCanvas.shopScreen.counters.mana = 0;
        MainCanvas.shopScreen.counters.flagJ = 0;
        MainCanvas.shopScreen.counters.rngJ = 0;
        MainCanvas.shopScreen.counters.gold = 0;
        MainCanvas.shopScreen.counters.equip = new short[6];
        // leader holds, per list, the index of the equipped entry. drawHud and the equipment menu
        // read it through currentList.
        MainCanvas.shopScreen.counters.leader = GameRenderer.randomInRange(-1, 24);
        MainCanvas.shopScreen.itemCounts = GameRenderer.randomInRange(0, 24);
        // Each of the six equipment lists has 20 entries of 17 shorts; addUnit fills data[0] to
        // data[16] and refuses a list once it holds 20.
        for (int i = 0; i < 20; ++i) {
            // 物品初始化
            MainCanvas.shopScreen.items[i].icon = 0;
            MainCanvas.shopScreen.items[i].data = new short[17];
            MainCanvas.shopScreen.dataSlotsE[i].icon = 0;
            MainCanvas.shopScreen.dataSlotsE[i].data = new short[17];
            MainCanvas.shopScreen.dataSlotsF[i].icon = 0;
            MainCanvas.shopScreen.dataSlotsF[i].data = new short[17];
            MainCanvas.shopScreen.dataSlotsG[i].icon = 0;
            MainCanvas.shopScreen.dataSlotsG[i].data = new short[17];
            MainCanvas.shopScreen.dataSlotsH[i].icon = 0;
            MainCanvas.shopScreen.dataSlotsH[i].data = new short[17];
            MainCanvas.shopScreen.dataSlotsI[i].icon = 0;
            MainCanvas.shopScreen.dataSlotsI[i].data = new short[17];
        }
        // Resets the six members used by the menu panel.
        for (int i = 0; i < 6; ++i) {
            MenuPanel.resetMember(i);
        }
        // The inventory has 40 slots; hasFreeSlot and addItem scan the same range.
        for (int i = 0; i < 40; ++i) {
            MainCanvas.creditsScreen.clearSlot(i);
        }
        // Gives two items of consumable kind 5. countsForTask does not accept kind 5, so no side
        // task is touched.
        addItem(5, 2);
        // 技能栏初始化
        for (int i = 0; i < 12; ++i) {
            // Twelve empty skill slots of 4 shorts each. With skillCount at 0, learnSkill fills
            // them from slot 0 upward.
            MainCanvas.shopScreen.shopSlots[i].icon = 0;
            MainCanvas.shopScreen.shopSlots[i].cooldown = GameRenderer.randomInRange(0, 8);
            MainCanvas.shopScreen.shopSlots[i].data = new short[4];
        }
        MainCanvas.shopScreen.skillCount = 0;
        // Appends an entry of kind 1 to each of lists 0 to 3 and marks it equipped. equip[i] = 1
        // flags the list as equipped, and leader[i] = 0 names entry 0, which the applyEquipment
        // calls below read through each list's first slot.
        for (int i = 0; i < 4; ++i) {
            this.addUnit(i, 1);
            MainCanvas.shopScreen.counters.equip[i] = (short) 1;
            MainCanvas.shopScreen.counters.leader[i] = 0;
        }
        // 初始时穿上装备
        MainCanvas.creditsScreen.applyEquipment(MainCanvas.shopScreen.items[0].data, true);
        MainCanvas.creditsScreen.applyEquipment(MainCanvas.shopScreen.dataSlotsE[0].data, true);
        MainCanvas.creditsScreen.applyEquipment(MainCanvas.shopScreen.dataSlotsF[0].data, true);
        MainCanvas.creditsScreen.applyEquipment(MainCanvas.shopScreen.dataSlotsG[0].data, true);
        // 支线任务
        MainCanvas.shopScreen.missile.values = new short[7];
        // A quest kind of -1 means no main quest; checkQuestProgress returns at once for a
        // negative kind.
        MainCanvas.shopScreen.missile.values[0] = (short) -1;
        MainCanvas.shopScreen.missileCount = 0;
        // Twenty side task slots, each cleared to id -1 with no done flag and a zero count.
        for (int i = 0; i < 20; ++i) {
            MainCanvas.shopScreen.missiles[i].values = new short[3];
            MainCanvas.shopScreen.missiles[i].values[0] = (short) -1;
            MainCanvas.shopScreen.missiles[i].values[1] = (short) 0;
            MainCanvas.shopScreen.missiles[i].values[2] = (short) 0;
        }
        // 初始化通关场景、任务id
        MainCanvas.menuItems.questOffset = 0;
        // questOffset is added to the stage music id in loadStage. clearedFlags entries 1 to 3
        // record the cleared battle stages 23, 26 and 32, and openedChests has one entry per row
        // of GameData.chests.
        MainCanvas.menuItems.clearedFlags = new short[9];
        MainCanvas.menuItems.openedChests = new short[28];

        // A stage request of 0 means none. stageArgs[3] stays 1 until it is changed, so the next
        // loaded stage despawns every other unit.
        stageArgs[0] = 0;
        stageArgs[1] = 0;
        stageArgs[2] = 0;
        stageArgs[3] = 1;
        // loadStage first records stage id -1, then resetStage clears the image caches and reloads
        // the group 10 UI range.
        loadStage(false);
        resetStage();
    }

    /**
     * Runs one field frame. It clears the screen by stage, applies screen shake, rebuilds the
     * per-row unit grid, and draws the tile layer, units, effects, projectiles, HUD and messages
     * back to front. Unless a dialog is open, it then advances AI, input, camera, triggers, fades,
     * deaths, spawning and stage changes. Nothing happens while info.stageId is negative, which is
     * the state startNewGame leaves.
     */
    final void updateGame() {
        if (MainCanvas.menuItems.info.stageId < 0) {
            return;
        }
        // A phase written elsewhere, such as the skill lock in onKeyPressed, becomes the active
        // mode at the start of the next frame and is then consumed.
        if (MainCanvas.shopScreen.phase != 0) {
            MainCanvas.shopScreen.mode = MainCanvas.shopScreen.phase;
            MainCanvas.shopScreen.phase = 0;
        }
        // Stages 24, 26 and 27 clear to a fixed RGB color, stages 31 and 32 use the renderer's
        // dark clear, and the rest use its light clear.
        switch (MainCanvas.menuItems.info.stageId) {
            case 24:
            case 26:
            case 27:
                MainCanvas.clearScreenWithRgb(253, 132, 41);
                break;
            case 31:
            case 32:
                MainCanvas.assets.clearDark();
                break;
            default:
                MainCanvas.assets.clearLight();
                break;
        }
        // Screen shake
        GameRenderer renderer = MainCanvas.assets;
        // While the shake is active, each frame rolls new offsets from the stored ranges until
        // tick reaches duration. A zero range skips the random call and gives 0. On the last frame
        // both offsets return to 0 and the shake switches off.
        if (renderer.shake.active) {
            if (renderer.shake.tick >= renderer.shake.duration) {
                renderer.shakeX = 0;
                renderer.shakeY = 0;
                renderer.shake.active = false;
            } else {
                renderer.shakeX = renderer.shake.rangeX == 0 ? 0 : renderer.random(-renderer.shake.rangeX, renderer.shake.rangeX + 1);
                renderer.shakeY = renderer.shake.rangeY == 0 ? 0 : renderer.random(-renderer.shake.rangeY, renderer.shake.rangeY + 1);
                renderer.shake.tick++;
            }
        }
        // The unit grid is 14 rows of 12 slots, matching viewSize. Every slot is reset to -1 each
        // frame because updateUnits stops a row at its first -1, and registerTile refills the
        // grid.
        for (int i = 0; i < 14; ++i) {
            MainCanvas.shopScreen.rowUnits[i] = new short[12];
            for (int j = 0; j < 12; ++j) {
                MainCanvas.shopScreen.rowUnits[i][j] = -1;
            }
        }
        // Enemy units 2 to 19 are registered when active. An off-screen one is left out unless its
        // phase is 25 or more, so those units are updated even when not visible.
        for (int unitIdx = 2; unitIdx < 20; ++unitIdx) {
            if (MainCanvas.shopScreen.units[unitIdx].active <= 0 || !BattleScene.isOnScreen(MainCanvas.shopScreen.units[unitIdx].box[0], MainCanvas.shopScreen.units[unitIdx].box[1], MainCanvas.shopScreen.units[unitIdx].box[2], MainCanvas.shopScreen.units[unitIdx].box[3]) && MainCanvas.shopScreen.units[unitIdx].phase < 25)
                continue;
            MainCanvas.shopScreen.registerTile(unitIdx);
        }
        // The ally in slot 1 and then the player are registered after the enemies.
        if (MainCanvas.shopScreen.units[1].active > 0) {
            MainCanvas.shopScreen.registerTile(1);
        }
        MainCanvas.shopScreen.registerTile(0);
        // The tile map is drawn only when no text-effect layer is set for this frame.
        if (this.textEffect.layer == 0) {
            StageMap map = MainCanvas.menuItems;
            // Screen offset of the first drawn tile. Example: camera x 45 gives -(45 % 20) - 20 =
            // -25. The camera tile is 2 and rowBase starts one tile earlier at column 1, so tile 2
            // lands at -25 + 20 = -5, its world x of 40 minus 45. Below 20 the camera tile is 0,
            // no extra tile is drawn on the left, and the offset is just -x.
            map.info.drawOffset[0] = -(map.info.cameraPos[0] % 20) - (map.info.cameraPos[0] < 20 ? 0 : 20);
            map.info.drawOffset[1] = -(map.info.cameraPos[1] % 20) - (map.info.cameraPos[1] < 20 ? 0 : 20);
            for (int rowIdx = 0; rowIdx < map.info.viewSize[1]; ++rowIdx) {
                int tileIdx;
                int imgCode;
                // Element 0 of each rowObjects row is the count of deferred objects that follow
                // it.
                map.rowObjects[rowIdx][0] = 0;
                // Map index of the first drawn tile in this row. One extra row and column before
                // the camera tile are included, except at the map's top or left edge.
                int rowBase = (rowIdx + map.info.cameraTile[1] + (map.info.cameraTile[1] == 0 ? 0 : -1)) * map.info.size[0] + map.info.cameraTile[0] + (map.info.cameraTile[0] == 0 ? 0 : -1);
                for (int colIdx = 0; colIdx < map.info.viewSize[0]; ++colIdx) {
                    tileIdx = rowBase + colIdx;
                    // Codes below 90 index tile images directly; codes of 90 and above index image
                    // code - 4.
                    imgCode = MainCanvas.assets.valueAt(map.tiles, tileIdx);
                    if (imgCode < 90) {
                        // The listed low codes draw as tile 0. Codes 64, 68 and 85 draw as tile
                        // 63, whose image is loaded on first use.
                        if (imgCode == 60 || imgCode == 61 || imgCode == 77 || imgCode == 78 || imgCode == 82 || imgCode >= 9 && imgCode <= 12 || imgCode >= 22 && imgCode <= 25 || imgCode == 31 || imgCode == 80 || imgCode >= 35 && imgCode <= 38 || imgCode > 0 && imgCode <= 8 || imgCode >= 13 && imgCode <= 21 || imgCode >= 26 && imgCode <= 34) {
                            imgCode = 0;
                        }
                        if (imgCode == 64 || imgCode == 68 || imgCode == 85) {
                            imgCode = 63;
                            if (MainCanvas.assets.images[0][63] == null) {
                                MainCanvas.assets.images[0][63] = MainCanvas.loadImage("/img/ImgMapTile[" + 63 + "].png");
                            }
                        }
                    }
                    if (imgCode >= 90) {
                        // High codes whose image index (code - 4) is in the first list draw as
                        // tile 0, and those in the second list draw as tile 63, again loading tile
                        // 63 on first use. After such a replacement the code is below 90, so the
                        // low-code drawing branch handles it.
                        if (imgCode - 4 == 95 || imgCode - 4 == 104 || imgCode - 4 == 105 || imgCode - 4 == 106 || imgCode - 4 == 92 || imgCode - 4 == 117 || imgCode - 4 == 119 || imgCode - 4 == 90 || imgCode - 4 == 91 || imgCode - 4 == 93 || imgCode - 4 == 94 || imgCode - 4 == 103 || imgCode - 4 == 107 || imgCode - 4 == 118 || imgCode - 4 == 120 || imgCode - 4 == 96) {
                            imgCode = 0;
                        }
                        if (imgCode - 4 == 170 || imgCode - 4 == 171 || imgCode - 4 == 172 || imgCode - 4 == 173 || imgCode - 4 == 174 || imgCode - 4 == 178 || imgCode - 4 == 179 || imgCode - 4 == 180 || imgCode - 4 == 181 || imgCode - 4 == 182 || imgCode - 4 == 183 || imgCode - 4 == 184 || imgCode - 4 == 185 || imgCode - 4 == 186 || imgCode - 4 == 187 || imgCode - 4 == 191 || imgCode - 4 == 192 || imgCode - 4 == 193 || imgCode - 4 == 194 || imgCode - 4 == 195 || imgCode - 4 == 204 || imgCode - 4 == 205 || imgCode - 4 == 206 || imgCode - 4 == 207 || imgCode - 4 == 208 || imgCode - 4 == 217 || imgCode - 4 == 218 || imgCode - 4 == 219 || imgCode - 4 == 220 || imgCode - 4 == 221 || imgCode - 4 == 232 || imgCode - 4 == 233 || imgCode - 4 == 234) {
                            imgCode = 63;
                            if (MainCanvas.assets.images[0][63] == null) {
                                MainCanvas.assets.images[0][63] = MainCanvas.loadImage("/img/ImgMapTile[" + 63 + "].png");
                            }
                        }
                    }
                    // Cells past the map's last index are not drawn; this happens for rows below
                    // the map when the view extends beyond it.
                    if (tileIdx >= map.info.tileCount) continue;
                    // Code 255 draws no tile, but the object on the same cell is still handled.
                    if (imgCode != 255) {
                        if (imgCode < 90) {
                            MainCanvas.assets.drawImage(MainCanvas.assets.images[0][imgCode], map.info.drawOffset[0] + colIdx * 20, map.info.drawOffset[1] + rowIdx * 20, 20, MainCanvas.assets.imageInfo(0, imgCode));
                            int upTile;
                            // When the tile above holds one of the listed codes, object image 73
                            // is drawn over this cell and loaded on first use. The check is
                            // skipped on the top map row, where upTile is negative.
                            if ((upTile = tileIdx - map.info.size[0]) >= 0) {
                                switch (MainCanvas.assets.valueAt(map.tiles, upTile)) {
                                    case 68:
                                    case 69:
                                    case 218:
                                    case 220:
                                    case 231:
                                    case 239:
                                    case 240:
                                    case 241:
                                        if (MainCanvas.assets.images[2][73] == null) {
                                            MainCanvas.assets.images[2][73] = MainCanvas.loadImage("/img/ImgObject[73].png");
                                        }
                                        MainCanvas.assets.drawImage(MainCanvas.assets.images[2][73], map.info.drawOffset[0] + colIdx * 20, map.info.drawOffset[1] + rowIdx * 20, 20, MainCanvas.assets.imageInfo(2, 73));
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else {
                            MainCanvas.assets.drawImage(MainCanvas.assets.images[0][imgCode - 4], map.info.drawOffset[0] + colIdx * 20, map.info.drawOffset[1] + rowIdx * 20, 20, MainCanvas.assets.imageInfo(0, imgCode - 4));
                        }
                    }
                    // Object codes are stored plus one, so 0 means no object. Objects flagged in
                    // objectFlags are queued in this row's rowObjects for drawRowObjects after the
                    // units; the others are drawn now, beneath the units. Example: two flagged
                    // objects in row 3 leave rowObjects[3] as {2, first tile, second tile}.
                    if ((imgCode = MainCanvas.assets.valueAt(map.objects, tileIdx) - 1) < 0)
                        continue;
                    if (MainCanvas.assets.valueAt(map.objectFlags, imgCode) > 0) {
                        map.rowObjects[rowIdx][++map.rowObjects[rowIdx][0]] = tileIdx;
                        continue;
                    }
                    MainCanvas.assets.drawImage(MainCanvas.assets.images[2][imgCode], map.info.drawOffset[0] + colIdx * 20, map.info.drawOffset[1] + rowIdx * 20, 20, MainCanvas.assets.imageInfo(2, imgCode));
                }
            }
        }
        // Layer 1 effects are drawn before the background and units, so the units appear over
        // them.
        if (1 == this.textEffect.layer) {
            this.drawTextEffect();
        }
        // While fadeCounter is 2 or more, the background and the deferred row objects are not
        // drawn.
        if (MainCanvas.shopScreen.fadeCounter < 2) {
            MainCanvas.shopScreen.drawBackground();
        }
        // Units are drawn after the background and before effects, projectiles and the HUD.
        // updateUnits may return early when the player update reports 0 or less.
        StageController.updateUnits();
        MainCanvas.shopScreen.drawEffects();
        MainCanvas.shopScreen.drawProjectiles();
        this.drawHud();
        if (2 == this.textEffect.layer) {
            this.drawTextEffect();
        }
        if (this.messageCount > 0) {
            this.drawMessage();
        }
        // While the player's active state is 1, an overlay of level max(0, 3 - frame / 3) covers
        // the screen. Frames 0 to 2 give 3, frames 3 to 5 give 2, frames 6 to 8 give 1, and from
        // frame 9 on it is 0.
        if (1 == MainCanvas.shopScreen.units[0].active) {
            MainCanvas.enterScene(0);
            MainCanvas.assets.drawOverlay(0, 0, MainCanvas.assets.screenWidth, MainCanvas.assets.screenHeight, GameRenderer.max(0, 3 - MainCanvas.shopScreen.units[0].frame / 3), 0);
        }
        // An open dialog only draws itself. AI, input, camera, fades and spawning all wait until
        // dialogState is 0.
        if (MainCanvas.battleScreen.dialogState != 0) {
            MainCanvas.battleScreen.drawDialog();
        } else {
            // AI and frameCount advance only in mode 1. Allies update only in scene 14, while
            // enemies update in any scene that reaches this point.
            if (1 == MainCanvas.shopScreen.mode) {
                ++this.frameCount;
                if (14 == MainCanvas.scene) {
                    MainCanvas.shopScreen.updateAllies();
                }
                MainCanvas.shopScreen.updateEnemies();
            }

            // Enemies aim at the ally in slot 1 when allyActive[0] is at least 1 and the ally's
            // box is on screen; otherwise they aim at the player.
            if (1 <= MainCanvas.shopScreen.counters.allyActive[0] && BattleScene.isOnScreen(MainCanvas.shopScreen.units[1].box[0], MainCanvas.shopScreen.units[1].box[1], MainCanvas.shopScreen.units[1].box[2], MainCanvas.shopScreen.units[1].box[3])) {
                MainCanvas.shopScreen.targetIndex = 1;
            } else {
                MainCanvas.shopScreen.targetIndex = 0;
            }

            if (this.autoSync) {
                MainCanvas.shopScreen.syncCamera();
            }

            MainCanvas.shopScreen.updateProjectiles();
            // Held-key handling runs only while mode is 0 and canAct is true.
            if (this.mode == 0 && this.canAct) {
                MainCanvas.shopScreen.handleInput(0);
            }

            // In scene 14, objects around the player are scanned on interactive maps. pendingKey
            // is forced to 0, so the camera tile comes from tileFor with key 0.
            if (14 == MainCanvas.scene) {
                if (MainCanvas.menuItems.info.interactive) {
                    this.detectInteractable();
                }
                this.pendingKey = 0;
            }
            switch (this.pendingKey) {
                case 200:
                    // Centers the camera on the map focus point. Focus minus the screen center is
                    // raised to at least 0, then passed to clampRange with the map width in pixels
                    // less 176 (the 176 by 208 area the overlays here cover). The result is
                    // divided by 20 for the tile.
                    MainCanvas.menuItems.info.cameraPos[0] = GameRenderer.clampRange(MainCanvas.menuItems.width * 20 - 176, GameRenderer.max(0, MainCanvas.menuItems.focus[0] - MainCanvas.assets.centerX));
                    MainCanvas.menuItems.info.cameraPos[1] = GameRenderer.clampRange(MainCanvas.menuItems.height * 20 - 208, GameRenderer.max(0, MainCanvas.menuItems.focus[1] - MainCanvas.assets.centerY));
                    MainCanvas.menuItems.info.cameraTile[0] = MainCanvas.menuItems.info.cameraPos[0] / 20;
                    MainCanvas.menuItems.info.cameraTile[1] = MainCanvas.menuItems.info.cameraPos[1] / 20;
                    break;
                default:
                    MainCanvas.menuItems.info.cameraTile[0] = MainCanvas.menuItems.tileFor(0, this.pendingKey);
                    MainCanvas.menuItems.info.cameraTile[1] = MainCanvas.menuItems.tileFor(1, this.pendingKey);
            }
            if (14 == MainCanvas.scene && 1 == MainCanvas.shopScreen.mode && MainCanvas.menuItems.triggerCount > 0) {
                MainCanvas.menuItems.updateTriggers();
            }
            // Advances the fade: 1 goes to 2, other values drop by one, and anything below 2
            // becomes 0. Traced: 3 becomes 2 and then 0, 1 becomes 2 and then 0, and 0 stays 0.
            // Values of 2 or more hide the background and row objects; see setScreenEffect for how
            // the counter is raised.
            if (1 == MainCanvas.shopScreen.fadeCounter) {
                MainCanvas.shopScreen.fadeCounter = 2;
            } else {
                --MainCanvas.shopScreen.fadeCounter;
                if (MainCanvas.shopScreen.fadeCounter < 2) {
                    MainCanvas.shopScreen.fadeCounter = 0;
                }
            }

            MainCanvas.shopScreen.processDeaths();

            //敌人生成
            if (14 == MainCanvas.scene && !MainCanvas.menuItems.info.peaceful && MainCanvas.menuItems.info.spawnTiers > 0 && 1 == MainCanvas.shopScreen.mode) {
                // A kill quota of 0 or more that has been met stops spawning; a negative quota
                // never stops it. With a positive quota and no enemies left, stages 23, 26 and 32
                // set their clearedFlags entry and start their clear event. loadStage reads that
                // flag to make the stage peaceful on later visits.
                if (MainCanvas.menuItems.info.killQuota >= 0 && MainCanvas.menuItems.info.killCount >= MainCanvas.menuItems.info.killQuota) {
                    if (MainCanvas.menuItems.info.killQuota > 0 && MainCanvas.menuItems.info.enemyCount == 0) {//敌人全部击杀后触发事件
                        switch (MainCanvas.menuItems.info.stageId) {
                            case 23:
                                MainCanvas.menuItems.clearedFlags[1] = (short) 1;
                                MainCanvas.mapScreen.loadEvent(8, 8);
                                MainCanvas.menuItems.info.eventActive = false;
                                break;
                            case 26:
                                MainCanvas.menuItems.clearedFlags[2] = (short) 1;
                                MainCanvas.mapScreen.loadEvent(18, 8);
                                MainCanvas.menuItems.info.eventActive = false;
                                break;
                            case 32:
                                MainCanvas.menuItems.clearedFlags[3] = (short) 1;
                                MainCanvas.mapScreen.loadEvent(18, 8);
                                MainCanvas.menuItems.info.eventActive = false;
                                break;
                        }
                    }
                } else {
                    // Otherwise a group spawns every spawnInterval frames. With an interval of 40,
                    // the 40th frame spawns and the counter restarts.
                    ++this.idleTicks;
                    if (this.idleTicks >= MainCanvas.menuItems.info.spawnInterval) {
                        StageController.spawnMonster();
                        this.idleTicks = 0;
                    }
                }
            }

            //强制跳转
            if (14 == MainCanvas.scene && this.stageArgs[0] > 0) {
                if (this.stageArgs[0] == 93 || this.mapLocked) {
                    this.loadStage(false);
                    return;
                }
                MainCanvas.mapScreen.loadEvent(17, 8);
            }
        }
    }

    /**
     * Draws the defeat screen: a title fade, a panel, the three labels 23 pixels apart from y 30,
     * a highlight bar at the cursor row, the cursor's hint text and the key hints. Any confirm
     * prompt and dialog are drawn last, over everything else.
     */
    final void drawDefeatMenu() {
        MainCanvas.setPenColor(0xFFFFFF);
        MainCanvas.camera.drawFade(0, 0, 175, 208, "阵亡", true, 0);
        MainCanvas.setPenRgb(248, 231, 180);
        MainCanvas.assets.fillPanel(1, 108, 172, 71);
        for (int menuIndex = 0; menuIndex < 3; ++menuIndex) {
            MainCanvas.assets.drawString(MainCanvas.assets.centerX, 30 + menuIndex * 23, this.menuLabels[menuIndex], 17);
        }
        MainCanvas.setPenRgb(251, 176, 29);
        MainCanvas.assets.fillPanel(MainCanvas.assets.centerX - 45, 30 + MainCanvas.battleScreen.cursor * 23, 90, 20);
        MainCanvas.assets.showText(this.menuHints[MainCanvas.battleScreen.cursor], (short) 1, 9, false);
        MainCanvas.assets.drawButtons(15, 116, 0, 20);
        if (MainCanvas.battleScreen.confirmState != 0) {
            MainCanvas.battleScreen.drawConfirm();
        }
        if (MainCanvas.battleScreen.dialogState != 0) {
            MainCanvas.battleScreen.drawDialog();
        }
    }

    /**
     * Plays a queued sound, then waits 30 calls before calling resetBattleState. Example: with
     * pendingMenuId 7, the first call plays sound 7, enters phase 1 and clears the id; each later
     * call raises waitTimer, and the 30th resets. A new id queued during the wait restarts the
     * wait from 0.
     */
    final void updateIdle() {
        if (this.pendingMenuId >= 0) {
            this.waitPhase = 1;
            this.waitTimer = 0;
            GameRenderer.playSound(this.pendingMenuId);
            this.pendingMenuId = -1;
        } else if (1 == this.waitPhase && ++this.waitTimer >= 30) {
            this.resetBattleState();
        }
    }

    // Updates and draws every unit registered in the visible rows
    private static void updateUnits() {
        for (int rowIdx = 0; rowIdx < MainCanvas.menuItems.info.viewSize[1]; ++rowIdx) {
            BattleScene itemUnit = MainCanvas.shopScreen;
            int slotIdx = 0;
            boolean rowDone;
            while (true) {
                int unitIdx;
                if (slotIdx >= 12 || (unitIdx = GameRenderer.signedAt(itemUnit.rowUnits[rowIdx], slotIdx)) < 0) {
                    rowDone = true;
                    break;
                }
                int animationGroup = 0;
                int frameSourceXOffset = 0;
                int playerAlive = 1;
                switch (itemUnit.units[unitIdx].phase) {
                    case 0:
                        playerAlive = itemUnit.updatePlayer();
                        break;
                    case 1: {
                        int allyOffsetX = 0;
                        // Ally animation group: 127 while its active state is 1; otherwise the
                        // facing passed through clampRange plus weapon times 3. Each group spans
                        // three animTable entries, hence the * 3 when drawing.
                        int allyGroup = 1 == itemUnit.units[1].active ? 127 : GameRenderer.clampRange(2, itemUnit.units[1].facing[0] - 1) + itemUnit.units[1].weapon * 3;
                        // Guard mode 2 pins the frame to 1. While guardTimer is above 3, it also
                        // shifts the sprite by (guardTimer % 2) << 1, which is 0 or 2 pixels on
                        // alternate frames.
                        if (2 == itemUnit.units[1].guardMode) {
                            if (itemUnit.units[1].guardTimer > 3) {
                                allyOffsetX = itemUnit.units[1].guardTimer % 2 << 1;
                            }
                            itemUnit.units[1].frame = 1;
                        }
                        switch (itemUnit.units[1].active) {
                            // State 9 moves by velocity each frame. Once counters.rngA[1] reaches
                            // 10, the ally snaps back to homePos, is reset, the party is
                            // refreshed, and the ally returns to state 8.
                            case 9:
                                itemUnit.units[1].pos[0] += itemUnit.units[1].velocity[0];
                                itemUnit.units[1].pos[1] += itemUnit.units[1].velocity[1];
                                if (itemUnit.counters.rngA[1] >= 10) {
                                    itemUnit.units[1].pos[0] = itemUnit.units[1].homePos[0];
                                    itemUnit.units[1].pos[1] = itemUnit.units[1].homePos[1];
                                    itemUnit.resetUnit(1);
                                    itemUnit.refreshParty();
                                    itemUnit.setState(1, 8);
                                }
                                break;
                            default:
                                break;
                        }
                        if (9 == itemUnit.units[1].active) {
                            // In state 9 only frame 0 is drawn, and only while flashPhase is 0.
                            if (MainCanvas.flashPhase == 0) {
                                itemUnit.drawSprite(1, 0, itemUnit.units[1].pos[0], itemUnit.units[1].pos[1] - 16, allyGroup * 3, itemUnit.units[1].facing[0] == 3, false, true);
                            }
                        } else {
                            itemUnit.drawSprite(1, itemUnit.units[1].frame, itemUnit.units[1].pos[0] + allyOffsetX, itemUnit.units[1].pos[1] - 16, allyGroup * 3, itemUnit.units[1].facing[0] == 3, false, true);
                        }
                        itemUnit.units[1].frame++;
                        // The third animTable entry of a group is its frame count. When it is
                        // reached, state 1 despawns the ally and replaces allyActive, while state
                        // 8 with no guard and no HP switches to state 1; the frame then restarts.
                        if (9 != itemUnit.units[1].active && itemUnit.units[1].frame >= itemUnit.animTable[allyGroup * 3 + 2]) {
                            switch (itemUnit.units[1].active) {
                                case 1:
                                    itemUnit.despawn(1);
                                    itemUnit.counters.allyActive = GameRenderer.randomInRange(0, 8);
                                    break;
                                case 8:
                                    if (itemUnit.units[1].guardMode == 0 && itemUnit.stats[1].hp <= 0) {
                                        itemUnit.setState(1, 1);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            itemUnit.units[1].frame = 0;
                        }
                        break;
                    }
                    default:
                        if (2 == itemUnit.units[unitIdx].guardMode && itemUnit.units[unitIdx].guardTimer > 3) {
                            frameSourceXOffset = itemUnit.units[unitIdx].guardTimer % 2 << 1;
                        }
                        switch (itemUnit.units[unitIdx].active) {
                            case 1: {
                                int deathKind;
                                // Picks the death animation by the kind in enemyInfo[phase][2].
                                // Kind 1 uses group 64, kinds 2 and 3 use group 127, and kind 4
                                // uses group 107 + (phase - 14) * 3, so phase 15 gives 110. Any
                                // other kind keeps group 0.
                                switch (deathKind = MainCanvas.assets.valueAt(GameTables.enemyInfo[itemUnit.units[unitIdx].phase], 2)) {
                                    case 1:
                                        animationGroup = 64;
                                        break;
                                    case 2:
                                    case 3:
                                        animationGroup = 127;
                                        break;
                                    case 4:
                                        animationGroup = 107 + (itemUnit.units[unitIdx].phase - 14) * 3;
                                        break;
                                    default:
                                        break;
                                }
                                itemUnit.drawSprite(2, itemUnit.units[unitIdx].frame, itemUnit.units[unitIdx].pos[0], itemUnit.units[unitIdx].pos[1], animationGroup * 3, itemUnit.units[unitIdx].facing[0] != 3, false, true);
                                itemUnit.advanceFrame(unitIdx);
                                // When the death animation ends, the quest checks run, then the
                                // enemy is despawned and enemyCount drops. Kind 4 first removes
                                // the unit from its grid row and spawns the summon group from
                                // summonInfo[phase - 14].
                                if (itemUnit.units[unitIdx].frame >= itemUnit.animTable[animationGroup * 3 + 2]) {
                                    if (4 == deathKind) {
                                        // Row of the unit counted from the camera row, used to
                                        // clear its slot in the unit grid.
                                        int gridRow = itemUnit.units[unitIdx].pos[1] / 20 - MainCanvas.menuItems.info.cameraTile[1];
                                        for (int k = 0; k < 12; ++k) {
                                            if (unitIdx == GameRenderer.signedAt(itemUnit.rowUnits[gridRow], k)) {
                                                itemUnit.rowUnits[gridRow][k] = (short) -1;
                                                break;
                                            }
                                        }
                                        int tileX = itemUnit.units[unitIdx].pos[0] / 20;
                                        int tileY = itemUnit.units[unitIdx].pos[1] / 20;
                                        int summonId = itemUnit.units[unitIdx].phase - 14;
                                        // Summon x offsets are mirrored by facing: facing 3 keeps
                                        // them and other facings negate them. Example: a unit at
                                        // tile (10, 5) facing 4 with offset (2, 1) spawns at (8,
                                        // 6). No spawn happens once enemyCount reaches maxEnemies.
                                        int direction = itemUnit.units[unitIdx].facing[0] == 3 ? 1 : -1;
                                        for (int spriteCount = 0; spriteCount < GameRenderer.signedAt(GameTables.summonInfo[summonId], 0); ++spriteCount) {
                                            if (MainCanvas.menuItems.info.enemyCount < MainCanvas.menuItems.info.maxEnemies) {
                                                itemUnit.spawnAt(GameRenderer.signedAt(GameTables.summonInfo[summonId], 1), tileX + GameRenderer.signedAt(GameTables.summonOffsets[summonId], spriteCount << 1) * direction, tileY + GameRenderer.signedAt(GameTables.summonOffsets[summonId], (spriteCount << 1) + 1));
                                            }
                                        }
                                    }
                                    // Counts the kill toward a main quest of type 2 whose target
                                    // is this phase.
                                    StageController.checkQuestProgress(2, itemUnit.units[unitIdx].phase);
                                    // While main quest kind 4 is running (values[3] is 1) on
                                    // stages 34 and 35, kills count in values[4] toward the goal
                                    // in values[5], which interact sets to a random value.
                                    // Reaching the goal sets values[3] to 2, zeroes both counters,
                                    // sets event flag 90 and starts event 16.
                                    if (1 == MainCanvas.assets.valueAt(itemUnit.missile.values, 3)) {
                                        switch (GameRenderer.signedAt(itemUnit.missile.values, 0)) {
                                            case 4:
                                                switch (MainCanvas.menuItems.info.stageId) {
                                                    case 34:
                                                    case 35: {
                                                        int nextCount;
                                                        boolean finished;
                                                        if ((nextCount = MainCanvas.assets.valueAt(itemUnit.missile.values, 4) + 1) >= MainCanvas.assets.valueAt(itemUnit.missile.values, 5)) {
                                                            itemUnit.missile.values[3] = (short) 2;
                                                            itemUnit.missile.values[4] = (short) 0;
                                                            itemUnit.missile.values[5] = (short) 0;
                                                            finished = true;
                                                        } else {
                                                            itemUnit.missile.values[4] = (short) nextCount;
                                                            finished = false;
                                                        }
                                                        if (finished) {
                                                            MainCanvas.menuItems.setEventFlag(90, 1);
                                                            MainCanvas.mapScreen.loadEvent(16, 16);
                                                        }
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    itemUnit.despawn(unitIdx);
                                    MainCanvas.menuItems.info.enemyCount--;
                                }
                                break;
                            }
                            // State 5 holds frame 0 and draws nothing; such units also skip status
                            // effects below.
                            case 5:
                                itemUnit.units[unitIdx].frame = 0;
                                break;
                            case 6:
                            case 7:
                            // States 6 and 7 loop their animation. State 16 plays once, then
                            // enters state 5 and writes object 82 on the cell of the first trigger
                            // whose type is 2.
                            case 16: {
                                int animIndex = itemUnit.animationIndex(unitIdx);
                                itemUnit.drawSprite(2, itemUnit.units[unitIdx].frame, itemUnit.units[unitIdx].pos[0] + frameSourceXOffset, itemUnit.units[unitIdx].pos[1], animIndex * 3, itemUnit.units[unitIdx].facing[0] != 3, false, true);
                                itemUnit.advanceFrame(unitIdx);
                                if (itemUnit.units[unitIdx].frame >= itemUnit.animTable[animIndex * 3 + 2]) {
                                    switch (itemUnit.units[unitIdx].active) {
                                        case 6:
                                        case 7:
                                            itemUnit.units[unitIdx].frame = 0;
                                            break;
                                        case 16:
                                            itemUnit.setState(unitIdx, 5);
                                            for (int trigger = 0; trigger < MainCanvas.menuItems.triggerCount; ++trigger) {
                                                if (2 == MainCanvas.assets.valueAt(MainCanvas.menuItems.triggers[trigger], 0)) {
                                                    int trigX = MainCanvas.assets.valueAt(MainCanvas.menuItems.triggers[trigger], 1);
                                                    int trigY = MainCanvas.assets.valueAt(MainCanvas.menuItems.triggers[trigger], 2);
                                                    MainCanvas.menuItems.objects[trigX + trigY * MainCanvas.menuItems.width] = (short) 82;
                                                    break;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            // Idle states loop their animation. The AI timer runs only when all of
                            // these hold: not scene 13; mode not 2; mode not 3 unless the player's
                            // phase has enemyInfo kind 6; status slot 0 not kind 2; and the target
                            // visible or the unit not guarding.
                            case 8:
                            case 9: {
                                int animIndex = itemUnit.animationIndex(unitIdx);
                                itemUnit.drawSprite(2, itemUnit.units[unitIdx].frame, itemUnit.units[unitIdx].pos[0] + frameSourceXOffset, itemUnit.units[unitIdx].pos[1], animIndex * 3, itemUnit.units[unitIdx].facing[0] != 3, false, true);
                                itemUnit.advanceFrame(unitIdx);
                                if (itemUnit.units[unitIdx].frame >= itemUnit.animTable[animIndex * 3 + 2]) {
                                    itemUnit.units[unitIdx].frame = 0;
                                }
                                if (13 != MainCanvas.scene && 2 != itemUnit.mode
                                        && (3 != itemUnit.mode || 6 == MainCanvas.assets.valueAt(GameTables.enemyInfo[itemUnit.units[0].phase], 2))
                                        && (itemUnit.stats[unitIdx].hitChance[0] == 0 || 2 != itemUnit.stats[unitIdx].hitChance[0])
                                        && (itemUnit.isTargetVisible(unitIdx) || itemUnit.units[unitIdx].guardMode == 0)) {
                                    itemUnit.units[unitIdx].aiTimer++;
                                    switch (itemUnit.units[unitIdx].phase) {
                                        // Phase 25 attacks whenever its timer reaches
                                        // enemyInfo[phase][4], without a range check.
                                        case 25:
                                            if (itemUnit.units[unitIdx].aiTimer >= MainCanvas.assets.valueAt(GameTables.enemyInfo[itemUnit.units[unitIdx].phase], 4)) {
                                                itemUnit.setState(unitIdx, 10);
                                            }
                                            break;
                                        default:
                                            // Other phases wait for the same threshold and, while
                                            // guarding, for a visible target.
                                            if (!itemUnit.isTargetVisible(unitIdx) && itemUnit.units[unitIdx].guardMode != 0
                                                    || itemUnit.units[unitIdx].aiTimer < MainCanvas.assets.valueAt(GameTables.enemyInfo[itemUnit.units[unitIdx].phase], 4)) {
                                                break;
                                            }
                                            // Status kind 3 blocks the attack decision, but the
                                            // timer below is still re-rolled.
                                            if (3 != itemUnit.stats[unitIdx].hitChance[0]) {
                                                boolean attack = false;
                                                // Attack type comes from enemyInfo[phase][1], and
                                                // type 3 attacks at any distance. In state 8 the
                                                // target must be within 20 pixels, or 40 for type 5.
                                                // In other states a target beyond attackRanges[type]
                                                // is attacked when random(0, 2) returns 0; one
                                                // within it must be within 80 for type 5 and within
                                                // 30 for other types.
                                                int attackType = MainCanvas.assets.valueAt(GameTables.enemyInfo[itemUnit.units[unitIdx].phase], 1);
                                                if (3 == attackType) {
                                                    attack = true;
                                                } else {
                                                    switch (itemUnit.units[unitIdx].active) {
                                                        case 8:
                                                            if (itemUnit.distance(unitIdx, itemUnit.targetIndex) <= (attackType == 5 ? 40 : 20)) {
                                                                attack = true;
                                                            }
                                                            break;
                                                        default:
                                                            if (itemUnit.distance(unitIdx, itemUnit.targetIndex) > MainCanvas.assets.valueAt(GameTables.attackRanges, attackType)) {
                                                                if (MainCanvas.assets.random(0, 2) == 0) {
                                                                    attack = true;
                                                                }
                                                                break;
                                                            }
                                                            if (attackType == 5) {
                                                                if (itemUnit.distance(unitIdx, itemUnit.targetIndex) <= 80) {
                                                                    attack = true;
                                                                }
                                                                break;
                                                            }
                                                            if (itemUnit.distance(unitIdx, itemUnit.targetIndex) <= 30) {
                                                                attack = true;
                                                            }
                                                            break;
                                                    }
                                                }
                                                if (attack) {
                                                    // Facing becomes 3 or 4 by horizontal side and 1 or
                                                    // 2 by vertical side, with ties giving 3 and 1; the
                                                    // unit then enters attack state 10.
                                                    itemUnit.units[unitIdx].facing[0] = (short) (itemUnit.units[unitIdx].pos[0] >= itemUnit.units[itemUnit.targetIndex].pos[0] ? 3 : 4);
                                                    itemUnit.units[unitIdx].facing[1] = (short) (itemUnit.units[unitIdx].pos[1] >= itemUnit.units[itemUnit.targetIndex].pos[1] ? 1 : 2);
                                                }
                                                if (attack) {
                                                    itemUnit.setState(unitIdx, 10);
                                                }
                                            }
                                            // The timer restarts at random(0, 5), so the next
                                            // decision comes that many frames sooner.
                                            itemUnit.units[unitIdx].aiTimer = MainCanvas.assets.random(0, 5);
                                            break;
                                    }
                                }
                                break;
                            }
                            case 10: {
                                int animIndex = itemUnit.animationIndex(unitIdx);
                                // Attacks fire only in modes other than 2, and in mode 3 only for
                                // enemies of kind 6.
                                if (2 != itemUnit.mode && (3 != itemUnit.mode || 6 == MainCanvas.assets.valueAt(GameTables.enemyInfo[itemUnit.units[unitIdx].phase], 2))) {
                                    switch (itemUnit.units[unitIdx].phase) {
                                        case 4:
                                        // Phases 4 and 14 shoot bullet types 7 and 9 on the firing
                                        // frame given by enemyInfo[phase][3].
                                        case 14: {
                                            int bulletType;
                                            switch (itemUnit.units[unitIdx].phase) {
                                                case 4:
                                                    bulletType = 7;
                                                    break;
                                                case 14:
                                                    bulletType = 9;
                                                    break;
                                                default:
                                                    bulletType = 0;
                                                    break;
                                            }
                                            if (itemUnit.units[unitIdx].frame == MainCanvas.assets.valueAt(GameTables.enemyInfo[itemUnit.units[unitIdx].phase], 3)) {
                                                // Velocity spreads the gap over max(1, distance /
                                                // 15) ticks. Example: a distance of 60 gives 4
                                                // steps, so a 48-pixel horizontal gap moves 12 per
                                                // tick. The start point is raised by
                                                // spriteOffsets[phase][1].
                                                int steps = GameRenderer.max(1, itemUnit.distance(unitIdx, itemUnit.targetIndex) / 15);
                                                itemUnit.fireProjectile(bulletType, itemUnit.units[unitIdx].pos[0],
                                                        itemUnit.units[unitIdx].pos[1] - MainCanvas.assets.valueAt(GameTables.spriteOffsets[itemUnit.units[unitIdx].phase], 1),
                                                        (itemUnit.units[itemUnit.targetIndex].pos[0] - itemUnit.units[unitIdx].pos[0]) / steps,
                                                        (itemUnit.units[itemUnit.targetIndex].pos[1] - itemUnit.units[unitIdx].pos[1]) / steps, 0,
                                                        itemUnit.stats[unitIdx].atk);
                                            }
                                            break;
                                        }
                                        // Phase 25 calls fireAt every frame. In attack step 0 it
                                        // turns toward the player; once aiTimer reaches
                                        // bossInfo[0], it advances the step and sets a charge
                                        // velocity equal to the gap divided by max(1, distance /
                                        // 10).
                                        case 25:
                                            itemUnit.fireAt(unitIdx);
                                            itemUnit.units[unitIdx].aiTimer++;
                                            if (itemUnit.units[unitIdx].attackStep == 0) {
                                                itemUnit.units[unitIdx].facing[0] = (short) (itemUnit.units[unitIdx].pos[0] >= itemUnit.units[0].pos[0] ? 3 : 4);
                                                itemUnit.units[unitIdx].facing[1] = (short) (itemUnit.units[unitIdx].pos[1] >= itemUnit.units[0].pos[1] ? 1 : 2);
                                                if (itemUnit.units[unitIdx].aiTimer >= MainCanvas.assets.valueAt(GameTables.bossInfo[itemUnit.units[unitIdx].phase - 25], 0)) {
                                                    itemUnit.units[unitIdx].attackStep++;
                                                    itemUnit.units[unitIdx].aiTimer = 0;
                                                    int steps = GameRenderer.max(1, itemUnit.distance(unitIdx, 0) / 10);
                                                    itemUnit.units[unitIdx].velocity[0] = (short) ((itemUnit.units[0].pos[0] - itemUnit.units[unitIdx].pos[0]) / steps);
                                                    itemUnit.units[unitIdx].velocity[1] = (short) ((itemUnit.units[0].pos[1] - itemUnit.units[unitIdx].pos[1]) / steps);
                                                }
                                            }
                                            break;
                                        default:
                                            // Other phases call fireAt once, on their firing
                                            // frame.
                                            if (itemUnit.units[unitIdx].frame == MainCanvas.assets.valueAt(GameTables.enemyInfo[itemUnit.units[unitIdx].phase], 3)) {
                                                itemUnit.fireAt(unitIdx);
                                            }
                                            break;
                                    }
                                }
                                itemUnit.drawSprite(2, itemUnit.units[unitIdx].frame, itemUnit.units[unitIdx].pos[0], itemUnit.units[unitIdx].pos[1], animIndex * 3, itemUnit.units[unitIdx].facing[0] != 3, false, true);
                                itemUnit.advanceFrame(unitIdx);
                                // At the end of the attack animation, phase 25 loops. Other phases
                                // return to state 8 with a rest of random(5, 25) frames, unless
                                // they are guarding without sight of the target.
                                if (itemUnit.units[unitIdx].frame >= itemUnit.animTable[animIndex * 3 + 2]) {
                                    switch (itemUnit.units[unitIdx].phase) {
                                        case 25:
                                            itemUnit.units[unitIdx].frame = 0;
                                            break;
                                        default:
                                            if (!itemUnit.isTargetVisible(unitIdx) && itemUnit.units[unitIdx].guardMode != 0)
                                                break;
                                            itemUnit.setState(unitIdx, 8);
                                            itemUnit.units[unitIdx].restTimer = MainCanvas.assets.random(5, 25);
                                            break;
                                    }
                                }
                                break;
                            }
                            case 15:
                                // Below phase 25, the body at frame 0 is drawn under effect group
                                // 279 once the frame reaches 2. Phase 25 and above uses group 0
                                // alone. State 8 follows when the group's frame count is reached.
                                if (itemUnit.units[unitIdx].phase < 25) {
                                    if (itemUnit.units[unitIdx].frame >= 2) {
                                        int animIndex = itemUnit.animationIndex(unitIdx);
                                        itemUnit.drawSprite(2, 0, itemUnit.units[unitIdx].pos[0], itemUnit.units[unitIdx].pos[1], animIndex * 3, itemUnit.units[unitIdx].facing[0] != 3, false, true);
                                    }
                                    animationGroup = 279;
                                }
                                itemUnit.drawSprite(2, itemUnit.units[unitIdx].frame, itemUnit.units[unitIdx].pos[0] + frameSourceXOffset, itemUnit.units[unitIdx].pos[1], animationGroup * 3, itemUnit.units[unitIdx].facing[0] != 3, false, true);
                                itemUnit.advanceFrame(unitIdx);
                                if (itemUnit.units[unitIdx].frame >= itemUnit.animTable[animationGroup * 3 + 2]) {
                                    itemUnit.setState(unitIdx, 8);
                                }
                                break;
                            case 17: {
                                int animIndex = itemUnit.animationIndex(unitIdx);
                                // State 17 counts aiTimer only in mode 1.
                                if (1 == itemUnit.mode) {
                                    itemUnit.units[unitIdx].aiTimer++;
                                }
                                itemUnit.drawSprite(2, itemUnit.units[unitIdx].frame, itemUnit.units[unitIdx].pos[0] + frameSourceXOffset, itemUnit.units[unitIdx].pos[1], animIndex * 3, itemUnit.units[unitIdx].facing[0] != 3, false, true);
                                itemUnit.advanceFrame(unitIdx);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                }
                // Status effects
                if (1 == itemUnit.mode && 5 != itemUnit.units[unitIdx].active) {
                    for (int effectIdx = 0; effectIdx < 2; ++effectIdx) {
                        if (itemUnit.stats[unitIdx].hitChance[effectIdx] == 0)
                            continue;
                        if (unitIdx >= 2 || 3 != itemUnit.stats[unitIdx].hitChance[effectIdx]) {
                            itemUnit.stats[unitIdx].dodgeChance[effectIdx]++;
                        }
                        int timer = itemUnit.stats[unitIdx].dodgeChance[effectIdx];
                        // Kinds 1, 2 and 4 show an animated image and end at 60 frames. Kind 1
                        // cycles three images and kind 4 two, while kind 2 switches between two
                        // images every three frames of gameScreen.frameCount.
                        switch (itemUnit.stats[unitIdx].hitChance[effectIdx]) {
                            case 1:
                                if (MainCanvas.assets.images[8][39 + timer % 3] == null) {
                                    MainCanvas.assets.images[8][39 + timer % 3] = MainCanvas.loadImage("/img/ImgEtcEffect[" + (39 + timer % 3) + "].png");
                                }
                                StageController.drawWorldImage(MainCanvas.assets.images[8][39 + timer % 3], itemUnit.units[unitIdx].pos[0], itemUnit.units[unitIdx].pos[1] - 30, 0, MainCanvas.assets.imageInfo(8, 39 + timer % 3));
                                if (timer >= 60) {
                                    itemUnit.setStatus(unitIdx, 0, 0);
                                }
                                break;
                            case 2:
                                if (MainCanvas.assets.images[8][33] == null) {
                                    MainCanvas.assets.images[8][33] = MainCanvas.loadImage("/img/ImgEtcEffect[33].png");
                                }
                                if (MainCanvas.assets.images[8][34] == null) {
                                    MainCanvas.assets.images[8][34] = MainCanvas.loadImage("/img/ImgEtcEffect[34].png");
                                }
                                if (MainCanvas.gameScreen.frameCount % 6 < 3) {
                                    StageController.drawWorldImage(MainCanvas.assets.images[8][33], itemUnit.units[unitIdx].pos[0], itemUnit.units[unitIdx].pos[1], 0, MainCanvas.assets.imageInfo(8, 33));
                                } else {
                                    StageController.drawWorldImage(MainCanvas.assets.images[8][34], itemUnit.units[unitIdx].pos[0], itemUnit.units[unitIdx].pos[1], 0, MainCanvas.assets.imageInfo(8, 34));
                                }
                                if (timer >= 60) {
                                    itemUnit.setStatus(unitIdx, 0, 0);
                                }
                                break;
                            case 3:
                                // Kind 3 on enemies steps through images by timer / 12. Timers 0
                                // to 23 show image 35, 24 to 47 show images 35 and 36, and 48 to
                                // 59 show image 36. At 60 to 71 the slot is cleared directly.
                                if (unitIdx >= 2) {
                                    switch (itemUnit.stats[unitIdx].dodgeChance[0] / 12) {
                                        case 0:
                                        case 1:
                                            if (MainCanvas.assets.images[8][35] == null) {
                                                MainCanvas.assets.images[8][35] = MainCanvas.loadImage("/img/ImgEtcEffect[35].png");
                                            }
                                            StageController.drawWorldImage(MainCanvas.assets.images[8][35], itemUnit.units[unitIdx].pos[0], itemUnit.units[unitIdx].pos[1], 0, MainCanvas.assets.imageInfo(8, 35));
                                            continue;
                                        case 2:
                                        case 3:
                                            if (MainCanvas.assets.images[8][35] == null) {
                                                MainCanvas.assets.images[8][35] = MainCanvas.loadImage("/img/ImgEtcEffect[35].png");
                                            }
                                            if (MainCanvas.assets.images[8][36] == null) {
                                                MainCanvas.assets.images[8][36] = MainCanvas.loadImage("/img/ImgEtcEffect[36].png");
                                            }
                                            StageController.drawWorldImage(MainCanvas.assets.images[8][35], itemUnit.units[unitIdx].pos[0], itemUnit.units[unitIdx].pos[1], 0, MainCanvas.assets.imageInfo(8, 35));
                                            StageController.drawWorldImage(MainCanvas.assets.images[8][36], itemUnit.units[unitIdx].pos[0], itemUnit.units[unitIdx].pos[1], 0, MainCanvas.assets.imageInfo(8, 36));
                                            continue;
                                        case 4:
                                            if (MainCanvas.assets.images[8][36] == null) {
                                                MainCanvas.assets.images[8][36] = MainCanvas.loadImage("/img/ImgEtcEffect[36].png");
                                            }
                                            StageController.drawWorldImage(MainCanvas.assets.images[8][36], itemUnit.units[unitIdx].pos[0], itemUnit.units[unitIdx].pos[1], 0, MainCanvas.assets.imageInfo(8, 36));
                                            continue;
                                        case 5:
                                            itemUnit.stats[unitIdx].hitChance[0] = 0;
                                            itemUnit.stats[unitIdx].dodgeChance[0] = 0;
                                            continue;
                                        default:
                                            continue;
                                    }
                                }
                                // Kind 3 on the player or ally jitters image 35 by timer % 2 and
                                // clears once the count of key presses reaches 10.
                                if (MainCanvas.assets.images[8][35] == null) {
                                    MainCanvas.assets.images[8][35] = MainCanvas.loadImage("/img/ImgEtcEffect[35].png");
                                }
                                StageController.drawWorldImage(MainCanvas.assets.images[8][35], itemUnit.units[unitIdx].pos[0] + timer % 2, itemUnit.units[unitIdx].pos[1], 0, MainCanvas.assets.imageInfo(8, 35));
                                if (timer >= 10) {
                                    itemUnit.setStatus(unitIdx, 0, 0);
                                }
                                break;
                            case 4:
                                if (MainCanvas.assets.images[8][31 + timer % 2] == null) {
                                    MainCanvas.assets.images[8][31 + timer % 2] = MainCanvas.loadImage("/img/ImgEtcEffect[" + (31 + timer % 2) + "].png");
                                }
                                StageController.drawWorldImage(MainCanvas.assets.images[8][31 + timer % 2], itemUnit.units[unitIdx].pos[0], itemUnit.units[unitIdx].pos[1] - 30, 20, MainCanvas.assets.imageInfo(8, 31 + timer % 2));
                                if (timer >= 60) {
                                    itemUnit.setStatus(unitIdx, 0, 0);
                                }
                                break;
                            case 5:
                                // Kinds 5 and 6 deal random(1, 6) damage whenever the timer is a
                                // multiple of 12, and end at 120. The timer is already 1 on the
                                // first frame, so that is ten damage ticks.
                                if (MainCanvas.assets.images[8][42 + (timer >> 1) % 2] == null) {
                                    MainCanvas.assets.images[8][42 + (timer >> 1) % 2] = MainCanvas.loadImage("/img/ImgEtcEffect[" + (42 + (timer >> 1) % 2) + "].png");
                                }
                                StageController.drawWorldImage(MainCanvas.assets.images[8][42 + (timer >> 1) % 2], itemUnit.units[unitIdx].pos[0], itemUnit.units[unitIdx].pos[1] - 30, 0, MainCanvas.assets.imageInfo(8, 42 + (timer >> 1) % 2));
                                if (timer % 12 == 0) {
                                    itemUnit.damage(unitIdx, MainCanvas.assets.random(1, 6), 2, false);
                                }
                                if (timer >= 120) {
                                    itemUnit.setStatus(unitIdx, 1, 0);
                                }
                                break;
                            case 6:
                                if (MainCanvas.assets.images[8][108 + timer % 3] == null) {
                                    MainCanvas.assets.images[8][108 + timer % 3] = MainCanvas.loadImage("/img/ImgEtcEffect[" + (108 + timer % 3) + "].png");
                                }
                                StageController.drawWorldImage(MainCanvas.assets.images[8][108 + timer % 3], itemUnit.units[unitIdx].pos[0], itemUnit.units[unitIdx].pos[1], 0, MainCanvas.assets.imageInfo(8, 108 + timer % 3));
                                if (timer % 12 == 0) {
                                    itemUnit.damage(unitIdx, MainCanvas.assets.random(1, 6), 2, false);
                                }
                                if (timer >= 120) {
                                    itemUnit.setStatus(unitIdx, 1, 0);
                                }
                                break;
                            case 7:
                                // Kind 7 shows the countdown (240 - timer) / 12, so 17 at timer
                                // 30. At 240 it clears the slot and deals half the player's
                                // current HP as damage to this unit.
                                StageController.drawWorldImage(MainCanvas.assets.images[6][89], itemUnit.units[unitIdx].pos[0], itemUnit.units[unitIdx].pos[1] - 30, 0, MainCanvas.assets.imageInfo(6, 89));
                                MainCanvas.camera.drawNumberLeft((240 - timer) / 12, itemUnit.units[unitIdx].pos[0] + ((itemUnit.hudText.length() - 1) * 13 >> 1), itemUnit.units[unitIdx].pos[1] - 50, 1, true);
                                if (timer >= 240) {
                                    itemUnit.setStatus(unitIdx, 1, 0);
                                    itemUnit.damage(unitIdx, itemUnit.stats[0].hp >> 1, 2, false);
                                }
                                break;
                            case 8:
                                // Kind 8 shows (360 - timer) / 12 and calls
                                // gameScreen.showResult(true) once the timer reaches 360.
                                // onKeyPressed treats the player's slot 1 holding kind 8
                                // specially.
                                MainCanvas.camera.drawNumberLeft((360 - timer) / 12, itemUnit.units[unitIdx].pos[0], itemUnit.units[unitIdx].pos[1] - 50, 1, true);
                                if (timer >= 360) {
                                    MainCanvas.gameScreen.showResult(true);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Rest and guard timers count down for every unit in the grid, in any mode.
                if (itemUnit.units[unitIdx].restTimer > 0) {
                    itemUnit.units[unitIdx].restTimer--;
                }
                if (2 == itemUnit.units[unitIdx].guardMode) {
                    itemUnit.units[unitIdx].guardTimer--;
                    // The player (phase 0) and the ally (phase 1) are the units that leave guard
                    // mode when the timer runs out.
                    if (itemUnit.units[unitIdx].guardTimer <= 0 && (itemUnit.units[unitIdx].phase == 0 || 1 == itemUnit.units[unitIdx].phase)) {
                        itemUnit.units[unitIdx].guardMode = 0;
                        itemUnit.units[unitIdx].guardTimer = 0;
                    }
                }
                // A result of 0 or less from updatePlayer ends the whole pass.
                if (playerAlive <= 0) {
                    rowDone = false;
                    break;
                }
                ++slotIdx;
            }
            if (!rowDone) return;
            if (MainCanvas.shopScreen.fadeCounter >= 2) continue;
            // Tile rows start one map row above the camera unless the camera row is 0, while the
            // unit grid row used on death is pos / 20 minus the camera row. So with camera row 0,
            // object row r is drawn after unit row r; otherwise object row r + 1 is drawn, and the
            // extra top object row 0 goes with unit row 0.
            if (MainCanvas.menuItems.info.cameraTile[1] == 0) {
                MainCanvas.menuItems.drawRowObjects(rowIdx);
                continue;
            }
            if (rowIdx == 0) {
                MainCanvas.menuItems.drawRowObjects(rowIdx);
            }
            MainCanvas.menuItems.drawRowObjects(rowIdx + 1);
        }
    }

    /**
     * Draws the gold counter, the bottom frame, six shortcut slots, a flashing slot, item
     * indicators, the HP, MP and party bars, low-durability warnings and the stage popup. It also
     * advances the flash and popup timers.
     */
    final void drawHud() {
        String goldDisplay;
        // Pads gold to five digits: 37 becomes 00037, 1234 becomes 01234, and 10000 or more is
        // shown as is.
        if (MainCanvas.shopScreen.counters.gold < 10) {
            goldDisplay = "0000";
        } else if (MainCanvas.shopScreen.counters.gold < 100) {
            goldDisplay = "000";
        } else if (MainCanvas.shopScreen.counters.gold < 1000) {
            goldDisplay = "00";
        } else if (MainCanvas.shopScreen.counters.gold < 10000) {
            goldDisplay = "0";
        } else {
            goldDisplay = "";
        }
        MainCanvas.shopScreen.hudText = goldDisplay + MainCanvas.shopScreen.counters.gold;
        HudRenderer.drawEffectDigits(MainCanvas.shopScreen.hudText, 161, 3, 1, false);
        //枠
        MainCanvas.setPenRgb(226, 145, 12);
        MainCanvas.assets.fillRect(0, 160, 18, 48);
        MainCanvas.assets.fillRect(158, 160, 18, 48);
        MainCanvas.assets.fillRect(18, 178, 140, 30);
        MainCanvas.setPenRgb(0, 0, 0);
        MainCanvas.assets.fillRect(2, 162, 14, 44);
        MainCanvas.assets.fillRect(160, 162, 14, 44);
        MainCanvas.assets.fillRect(20, 180, 136, 26);

        for (int unitIndex = 0; unitIndex < 6; ++unitIndex) {
            // Slots alternate between the left column at x 10 and the right column at x 167, in
            // rows 14 pixels apart from y 171; slot 3 is in the right column at y 185. The empty
            // icon of slot 4 sits 3 pixels higher instead of 4.
            int unitX = (unitIndex % 2 == 0) ? 10 : 167;
            int unitY = 171 + (unitIndex >> 1) * 14;
            if (MainCanvas.shopScreen.shortcuts[unitIndex].kind == 0) {
                MainCanvas.assets.drawImage(MainCanvas.assets.images[10][MainCanvas.assets.valueAt(this.slotIconIds, unitIndex)], unitX - 3, (unitY - (4 == unitIndex ? 3 : 4)), 20, MainCanvas.assets.imageInfo(10, MainCanvas.assets.valueAt(this.slotIconIds, unitIndex)));
            } else {
                MenuPanel.drawSlotItem(unitIndex, unitX, unitY, true);
            }
        }

        // A flash lasts four frames, using offsetY 0 to 3 as the overlay level, then resets to no
        // slot.
        if (this.cursorHighlight.visible) {//闪烁光标
            int cursorX = (this.cursorHighlight.offsetX % 2 == 0) ? 10 : 167;
            int cursorY = 171 + (this.cursorHighlight.offsetX >> 1) * 14;
            MainCanvas.setPenRgb(255, 0, 0);
            MainCanvas.assets.drawOverlay(cursorX - 7, cursorY - 7, cursorX + 6, cursorY + 5, this.cursorHighlight.offsetY, 0xFF0000);
            this.cursorHighlight.offsetY++;
            if (this.cursorHighlight.offsetY >= 4) {
                this.cursorHighlight.visible = false;
                this.cursorHighlight.offsetX = -1;
                this.cursorHighlight.offsetY = 0;
            }
        }

        // Potion and ether icons appear only when some are held and phase6 is nonzero.
        if (MainCanvas.shopScreen.counters.potions > 0 && MainCanvas.phase6 != 0) {
            MainCanvas.assets.drawImage(MainCanvas.assets.images[10][264], 30, 176, 20, MainCanvas.assets.imageInfo(10, 264));
        }
        if (MainCanvas.shopScreen.counters.ethers > 0 && MainCanvas.phase6 != 0) {
            MainCanvas.assets.drawImage(MainCanvas.assets.images[10][263], 40, 176, 20, MainCanvas.assets.imageInfo(10, 263));
        }
        // The bar width is the whole percentage scaled to 134 pixels: HP 37 of 100 gives 37, then
        // 37 * 134 / 100 = 49. The max with 1 avoids a zero divisor, and the drawn rectangle is 2
        // pixels wider than the value.
        int hpBarWidth = MainCanvas.shopScreen.stats[0].hp * 100 / GameRenderer.max(1, MainCanvas.shopScreen.stats[0].maxHp) * 134 / 100;
        if (hpBarWidth > 0) {
            MainCanvas.setPenRgb(226, 46, 12);
            MainCanvas.assets.fillRect(20, 182, hpBarWidth + 2, 5);
        }
        int mpBarWidth = MainCanvas.shopScreen.stats[0].mp * 100 / GameRenderer.max(1, MainCanvas.shopScreen.stats[0].maxMp) * 134 / 100;
        if (mpBarWidth > 0) {
            MainCanvas.setPenRgb(70, 48, 201);
            MainCanvas.assets.fillRect(20, 190, mpBarWidth + 2, 5);
        }
        // The green bar uses scaleByHp on the party counters with the same 134-pixel scale.
        int expBarWidth = StageController.scaleByHp(134);
        if (expBarWidth > 0) {
            MainCanvas.setPenRgb(0, 245, 45);
            MainCanvas.assets.fillRect(20, 198, expBarWidth + 2, 5);
        }

        // In scene 14, each equipped list whose equipped entry has data[2] of 3 or less blinks
        // icon 81 + list number, on two frames of every four. Icons stack upward from y 153 in the
        // left column, and the fourth moves to the right column at x 169.
        if (14 == MainCanvas.scene) {
            int itemCount = 0;
            int drawX = 7;
            int drawY = 153;
            for (int unitSlotIndex = 0; unitSlotIndex < 6; ++unitSlotIndex) {
                // currentList must point at the list before its leader entry is read.
                StageController.selectUnitList(unitSlotIndex);
                if (1 <= MainCanvas.assets.valueAt(MainCanvas.shopScreen.counters.equip, unitSlotIndex) && MainCanvas.assets.valueAt(MainCanvas.shopScreen.currentList[MainCanvas.shopScreen.counters.leader[unitSlotIndex]].data, 2) <= 3 && (this.frameCount >> 1) % 2 == 0) {
                    MainCanvas.assets.drawImage(MainCanvas.assets.images[10][unitSlotIndex + 81], drawX, drawY, 20, MainCanvas.assets.imageInfo(10, unitSlotIndex + 81));
                    if (3 == ++itemCount) {
                        drawX = 169;
                        drawY = 153;
                        continue;
                    }
                    drawY -= 14;
                }
            }
        }

        // The popup shows while enabled with posX 2 or more. For posX up to 4 the stage name is
        // followed by the title; above 4 only the title shows. It closes after 13 frames by
        // resetting all its fields.
        if (this.summaryPopup.enabled && this.summaryPopup.posX >= 2) {
            MainCanvas.enterScene(0);
            MainCanvas.assets.drawOverlay(110, 24, 175, 49, Integer.MIN_VALUE, 0);
            if (this.summaryPopup.posX <= 4) {
                MainCanvas.shopScreen.hudText = GameTables.stageNames[MainCanvas.menuItems.info.titleId];
                MainCanvas.assets.appendText(MainCanvas.shopScreen.hudText, GameTables.popupTitles[this.summaryPopup.posX]);
            } else {
                MainCanvas.shopScreen.hudText = GameTables.popupTitles[this.summaryPopup.posX];
            }
            MainCanvas.setPenColor(0xFFFFFF);
            MainCanvas.assets.drawString(143, 23, MainCanvas.shopScreen.hudText, 17);
            HudRenderer.drawScoreText(this.summaryPopup.posY, 114, 41);
            MainCanvas.enterScene(0);
            MainCanvas.assets.fillRect(142, 42, 30, 8);
            if (this.summaryPopup.sizeW > 0) {
                MainCanvas.setPenRgb(255, 255, 0);
                MainCanvas.assets.fillRect(143, 43, this.summaryPopup.sizeW, 6);
            }
            ++this.summaryPopup.sizeH;
            if (this.summaryPopup.sizeH >= 13) {
                this.summaryPopup.enabled = false;
                this.summaryPopup.posX = -1;
                this.summaryPopup.posY = 0;
                this.summaryPopup.sizeW = 0;
                this.summaryPopup.sizeH = 0;
            }
        }
    }

    /**
     * Returns n times (party[1] - party[0]) / (party[2] - party[0]), computed through a truncated
     * percentage and capped at n; if party[2] does not exceed party[0], it returns n. Example:
     * party 0, 33, 66 with n 134 gives 50 percent, so 67. A party[1] below party[0] gives a
     * negative result, which drawHud does not draw.
     */
    static int scaleByHp(int n) {
        int n2;
        if (MainCanvas.shopScreen.counters.party[2] > MainCanvas.shopScreen.counters.party[0]) {
            n2 = (MainCanvas.shopScreen.counters.party[1] - MainCanvas.shopScreen.counters.party[0]) * 100 / (MainCanvas.shopScreen.counters.party[2] - MainCanvas.shopScreen.counters.party[0]) * n / 100;
        } else {
            n2 = n;
        }
        if (n2 > n) {
            n2 = n;
        }
        return n2;
    }

    /**
     * Rolls a spawn tier: rolls up to 50 give tier 1, up to 80 tier 2, and above that tier 3. A
     * tier above the stage's spawnTiers falls back to 1, so with two tiers a roll of 90 spawns
     * tier 1. Entry 0 of a stage's spawnTables row is its tier count, and entries 1 to 3 are group
     * ids.
     */
    private static void spawnMonster() {
        if (MainCanvas.menuItems.info.spawnTiers == 0) {
            return;
        }
        int spawnRoll = MainCanvas.assets.random(0, 100);
        int spawnTier;
        if (spawnRoll <= 50) {
            spawnTier = 1;
        } else if (spawnRoll <= 80) {
            spawnTier = 2;
        } else {
            spawnTier = 3;
        }
        if (spawnTier > MainCanvas.menuItems.info.spawnTiers) {
            spawnTier = 1;
        }
        MainCanvas.shopScreen.spawnGroup(MainCanvas.assets.valueAt(GameData.spawnTables[MainCanvas.menuItems.info.stageId], spawnTier));
    }

    /**
     * Calls spawnMonster once per maxEnemies slot on non-peaceful maps that have spawn tiers.
     */
    final void idleTick() {
        if (MainCanvas.menuItems.info.peaceful || MainCanvas.menuItems.info.spawnTiers <= 0) {
            return;
        }
        for (int spawnIndex = 0; spawnIndex < MainCanvas.menuItems.info.maxEnemies; ++spawnIndex) {
            StageController.spawnMonster();
        }
    }

    //扫描地图
    private void detectInteractable() {
        int tileX = MainCanvas.shopScreen.units[0].pos[0] / 20;
        int tileY = (MainCanvas.shopScreen.units[0].pos[1] - 16) / 20;
        if (this.messageCount == 0) {
            for (int scanIndex = 0; scanIndex < 4; ++scanIndex) {
                int orientation = (MainCanvas.shopScreen.units[0].facing[0] - 1 + scanIndex) % 4;
                if (orientation < 0) return;
                int checkX = tileX + GameRenderer.signedAt(this.directionOffsets[orientation], 0);
                int checkY = tileY + GameRenderer.signedAt(this.directionOffsets[orientation], 1);
                if (checkX < 0 || checkX >= MainCanvas.menuItems.info.size[0] || checkY < 0 || checkY >= MainCanvas.menuItems.info.size[1])
                    continue;
                int itemId = MainCanvas.assets.valueAt(MainCanvas.menuItems.objects, checkX + checkY * MainCanvas.menuItems.width) - 1;
                if (46 != itemId && 79 != itemId && 81 != itemId && (itemId < 93 || itemId > 171))
                    continue;
                this.targetX = tileX + GameRenderer.signedAt(this.directionOffsets[orientation], 0);
                this.targetY = tileY + GameRenderer.signedAt(this.directionOffsets[orientation], 1);
                this.pendingSkill = this.mapTileToSkill(itemId);
                if (this.pendingSkill <= 0)
                    continue;
                this.pendingFacing = orientation + 1;
                this.pushMessage(GameTables.interactMessages[this.pendingSkill - 42], 2);
                return;
            }
        }
        // Reached when a message is showing or nothing was found. Clearing pendingSkill lets the
        // queued hint age and expire in drawMessage.
        this.pendingSkill = 0;
        this.pendingFacing = 0;
    }

    /**
     * Acts on the object one tile ahead: facing 1 or 2 steps 20 pixels up or down, facing 3 or 4
     * left or right, and other facings use tile (0, 0). The pendingTile argument is replaced by
     * that cell's object code. Returns false when isWalkable gives 0 or the object has no action;
     * otherwise it stores the target, stops the player in state 8, dispatches on the action and
     * returns true.
     */
    final boolean interact(int pendingTile) {
        int skillId;
        int targetX = 0;
        int targetY = 0;
        skillId = 0;
        if (MainCanvas.shopScreen.units[0].facing[0] <= 2) {
            int offset = 1 == MainCanvas.shopScreen.units[0].facing[0] ? -20 : 20;
            targetX = MainCanvas.shopScreen.units[0].pos[0] / 20;
            targetY = (MainCanvas.shopScreen.units[0].pos[1] - 16 + offset) / 20;
        } else if (MainCanvas.shopScreen.units[0].facing[0] <= 4) {
            int offset = 3 == MainCanvas.shopScreen.units[0].facing[0] ? -20 : 20;
            targetX = (MainCanvas.shopScreen.units[0].pos[0] + offset) / 20;
            targetY = (MainCanvas.shopScreen.units[0].pos[1] - 16) / 20;
        }
        pendingTile = MainCanvas.assets.valueAt(MainCanvas.menuItems.objects, targetX + targetY * MainCanvas.menuItems.width) - 1;

        if (MainCanvas.menuItems.isWalkable(targetX + targetY * MainCanvas.menuItems.width) == 0) {
            return false;
        }

        // Accepts more codes than detectInteractable (54, 80 and 88 to 91 as well), so those
        // objects act on a key press without a hint.
        if (46 == pendingTile || 54 == pendingTile || 79 == pendingTile || 80 == pendingTile || 81 == pendingTile || 88 <= pendingTile && pendingTile <= 91 || 93 <= pendingTile && pendingTile <= 171) {
            skillId = mapTileToSkill(pendingTile);
        }
        // Non-interactive maps still allow action ids 42 to 45.
        if ((MainCanvas.menuItems.info.interactive || 42 <= skillId && skillId <= 45) && skillId > 0) {
            this.targetX = targetX;
            this.targetY = targetY;
            this.pendingSkill = skillId;
            this.pendingFacing = MainCanvas.shopScreen.units[0].facing[0];
            MainCanvas.shopScreen.setState(0, 8);

            MainCanvas.shopScreen.units[0].facing[0] = (short) this.pendingFacing;
            // From here skillId holds the main quest kind (values[0]) and skillLevel its count
            // (values[2]); the action branches compare these.
            skillId = GameRenderer.signedAt(MainCanvas.shopScreen.missile.values, 0);
            int skillLevel = MainCanvas.assets.valueAt(MainCanvas.shopScreen.missile.values, 2);
            switch (this.pendingSkill) {
                // Actions 42 to 45 start events chosen by the main quest kind. For kind 4 on stage
                // 34, the first use starts the quest running with a kill goal of random(15, 31),
                // which updateUnits reads when enemies die; a later use starts event 15.
                case 42:
                case 43:
                case 44:
                case 45:
                    switch (skillId) {
                        case 0:
                            MainCanvas.mapScreen.loadEvent(91, 56);
                            break;
                        case 1:
                            MainCanvas.mapScreen.loadEvent(92, 56);
                            break;
                        case 2:
                            if (42 == this.pendingSkill) {
                                if (MainCanvas.menuItems.info.stageId == 0) {
                                    MainCanvas.mapScreen.loadEvent(93, 56);
                                }
                            } else {
                                MainCanvas.mapScreen.loadEvent(50, 46);
                            }
                            break;
                        case 3:
                            if (43 == this.pendingSkill) {
                                MainCanvas.mapScreen.loadEvent(51, 46);
                            } else if (44 == this.pendingSkill) {
                                MainCanvas.mapScreen.loadEvent(52, 46);
                            }
                            break;
                        case 4:
                            if (34 == MainCanvas.menuItems.info.stageId) {
                                switch (MainCanvas.assets.valueAt(MainCanvas.shopScreen.missile.values, 3)) {
                                    case 0:
                                        MainCanvas.shopScreen.missile.values[3] = (short) 1;
                                        MainCanvas.shopScreen.missile.values[4] = (short) 0;
                                        MainCanvas.shopScreen.missile.values[5] = (short) MainCanvas.assets.random(15, 31);
                                        switch (MainCanvas.menuItems.info.stageId) {
                                            case 34:
                                                MainCanvas.mapScreen.loadEvent(14, 14);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 1:
                                        switch (MainCanvas.menuItems.info.stageId) {
                                            case 34:
                                                MainCanvas.mapScreen.loadEvent(15, 15);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Finds the GameData.chests row matching this stage and tile, then checks that its
                // contents fit. Types 0 and 1 always fit, type 2 needs a free inventory slot, and
                // type 3 needs fewer than 20 entries in the list named by its second field. The
                // chest opens in place when field 3 is 0, and otherwise scene 15 opens.
                case 48:
                    MainCanvas.battleScreen.chestIndex = -1;
                    for (int i_1 = 0; i_1 < 28; ++i_1) {
                        if (MainCanvas.assets.valueAt(GameData.chests[i_1], 0) == MainCanvas.menuItems.info.stageId && MainCanvas.assets.valueAt(GameData.chests[i_1], 1) == this.targetX && MainCanvas.assets.valueAt(GameData.chests[i_1], 2) == this.targetY) {
                            MainCanvas.battleScreen.chestIndex = i_1;
                            break;
                        }
                    }
                    if (MainCanvas.battleScreen.chestIndex >= 0) {
                        boolean canUse = false;
                        switch (MainCanvas.assets.valueAt(GameData.chestContents[MainCanvas.battleScreen.chestIndex], 0)) {
                            case 0:
                            case 1:
                                canUse = true;
                                break;
                            case 2:
                                canUse = StageController.hasFreeSlot();
                                break;
                            case 3: {
                                int flagIndex = MainCanvas.assets.valueAt(GameData.chestContents[MainCanvas.battleScreen.chestIndex], 1);
                                if (MainCanvas.shopScreen.itemCounts[flagIndex] < 20) {
                                    canUse = true;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        if (canUse) {
                            if (91 != MainCanvas.battleScreen.chestIndex) {
                                if (MainCanvas.assets.valueAt(GameData.chests[MainCanvas.battleScreen.chestIndex], 3) == 0) {
                                    MainCanvas.battleScreen.openChest(MainCanvas.battleScreen.chestIndex);
                                    this.setPendingCommand(4);
                                } else {
                                    MainCanvas.setScene(15, true);
                                }
                            }
                        } else {
                            this.pushMessage("空栏不足。", 26);
                        }
                    }
                    MainCanvas.shopScreen.units[0].savedFacing = GameRenderer.randomInRange(0, 8);
                    break;
                // Refills HP to the maximum when it is below and shows a 26-frame dialog; at full
                // HP nothing happens.
                case 50:
                    if (MainCanvas.shopScreen.stats[0].hp < MainCanvas.shopScreen.stats[0].maxHp) {
                        MainCanvas.shopScreen.stats[0].hp = MainCanvas.shopScreen.stats[0].maxHp;
                        MainCanvas.battleScreen.dialogText = "体力恢复了。";
                        MainCanvas.battleScreen.dialogState = 1;
                        MainCanvas.battleScreen.dialogTimer = 0;
                        MainCanvas.battleScreen.dialogDuration = 26;
                        this.setPendingCommand(4);
                    }
                    break;
                case 51:
                    // NPC actions share one pattern. The task's EventData.progress entry picks the
                    // event: 0 starts one event, 1 starts a second if isTaskDone holds and a third
                    // otherwise, and 2 starts a fourth.
                    if (StageController.findNpcAt(this.targetX, this.targetY) >= 0) {
                        switch (MainCanvas.menuItems.info.stageId) {
                            case 6:
                                switch (MainCanvas.assets.valueAt(EventData.progress, 1)) {
                                    case 0:
                                        MainCanvas.mapScreen.loadEvent(21, 21);
                                        break;
                                    case 1:
                                        if (StageController.isTaskDone(1)) {
                                            MainCanvas.mapScreen.loadEvent(22, 22);
                                            break;
                                        }
                                        MainCanvas.mapScreen.loadEvent(58, 47);
                                        break;
                                    case 2:
                                        MainCanvas.mapScreen.loadEvent(59, 47);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 20:
                                switch (MainCanvas.assets.valueAt(EventData.progress, 6)) {
                                    case 0:
                                        MainCanvas.mapScreen.loadEvent(32, 32);
                                        break;
                                    case 1:
                                        if (StageController.isTaskDone(6)) {
                                            MainCanvas.mapScreen.loadEvent(33, 33);
                                            break;
                                        }
                                        MainCanvas.mapScreen.loadEvent(60, 47);
                                        break;
                                    case 2:
                                        MainCanvas.mapScreen.loadEvent(61, 47);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 52:
                    // On stage 20, task 5 at progress 1 and not done starts event 30 instead; in
                    // every other case the second shop opens.
                    if (20 == MainCanvas.menuItems.info.stageId) {
                        if (1 == MainCanvas.assets.valueAt(EventData.progress, 5) && !StageController.isTaskDone(5)) {
                            MainCanvas.mapScreen.loadEvent(30, 30);
                            break;
                        }
                        StageController.openSecondShop();
                        break;
                    }
                    StageController.openSecondShop();
                    break;
                case 53:
                    // With an NPC present, only stage 20 reacts, opening the first shop at
                    // progress 2. Without an NPC, the first shop opens directly.
                    if (StageController.findNpcAt(this.targetX, this.targetY) >= 0) {
                        if (20 == MainCanvas.menuItems.info.stageId) {
                            switch (MainCanvas.assets.valueAt(EventData.progress, 4)) {
                                case 0:
                                    MainCanvas.mapScreen.loadEvent(27, 27);
                                    break;
                                case 1:
                                    if (StageController.isTaskDone(4)) {
                                        MainCanvas.mapScreen.loadEvent(28, 28);
                                        break;
                                    }
                                    MainCanvas.mapScreen.loadEvent(72, 52);
                                    break;
                                case 2:
                                    StageController.openFirstShop();
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        StageController.openFirstShop();
                    }
                    break;
                case 54:
                    // The third shop opens only when no NPC stands on the tile.
                    if (StageController.findNpcAt(this.targetX, this.targetY) < 0) {
                        StageController.openThirdShop();
                    }
                    break;
                case 55:
                    // Scene 18 opens from this object whenever no NPC matches, and on stage 20 at
                    // progress 2.
                    if (StageController.findNpcAt(this.targetX, this.targetY) >= 0) {
                        switch (MainCanvas.menuItems.info.stageId) {
                            case 20:
                                switch (MainCanvas.assets.valueAt(EventData.progress, 5)) {
                                    case 0:
                                        MainCanvas.mapScreen.loadEvent(29, 29);
                                        break;
                                    case 1:
                                        if (StageController.isTaskDone(5)) {
                                            MainCanvas.mapScreen.loadEvent(31, 31);
                                            break;
                                        }
                                        MainCanvas.mapScreen.loadEvent(73, 53);
                                        break;
                                    case 2:
                                        MainCanvas.setScene(18, true);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (35 == MainCanvas.menuItems.info.stageId) {
                        MainCanvas.setScene(18, true);
                    } else {
                        MainCanvas.setScene(18, true);
                    }
                    break;
                case 58:
                    // Chooses by main quest kind and count. Kind 1 with count 0 or 1 gives events
                    // 3 and 84, other kinds up to 4 give 85, and higher kinds give 86.
                    if (1 == skillId) {
                        if (skillLevel == 0) {
                            MainCanvas.mapScreen.loadEvent(3, 3);
                        } else if (1 == skillLevel) {
                            MainCanvas.mapScreen.loadEvent(84, 55);
                        }
                    } else if (skillId <= 4) {
                        MainCanvas.mapScreen.loadEvent(85, 55);
                    } else {
                        MainCanvas.mapScreen.loadEvent(86, 55);
                    }
                    break;
                case 59:
                    if (skillId <= 4) {
                        MainCanvas.mapScreen.loadEvent(48, 45);
                    }
                    break;
                case 65:
                    if (StageController.findNpcAt(this.targetX, this.targetY) >= 0) {
                    }
                    break;
                case 66:
                    if (StageController.findNpcAt(this.targetX, this.targetY) >= 0) {
                        switch (MainCanvas.menuItems.info.stageId) {
                            case 6:
                                switch (MainCanvas.assets.valueAt(EventData.progress, 3)) {
                                    case 0:
                                        MainCanvas.mapScreen.loadEvent(25, 25);
                                        break;
                                    case 1:
                                        MainCanvas.mapScreen.loadEvent(67, 49);
                                        break;
                                    case 2:
                                        MainCanvas.mapScreen.loadEvent(68, 49);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 67:
                    if (StageController.findNpcAt(this.targetX, this.targetY) >= 0) {
                    }
                    break;
                case 69:
                    if (StageController.findNpcAt(this.targetX, this.targetY) >= 0) {
                        switch (MainCanvas.menuItems.info.stageId) {
                            case 6:
                                switch (MainCanvas.assets.valueAt(EventData.progress, 2)) {
                                    case 0:
                                        MainCanvas.mapScreen.loadEvent(23, 23);
                                        break;
                                    case 1:
                                        MainCanvas.mapScreen.loadEvent(62, 48);
                                        break;
                                    case 2:
                                        MainCanvas.mapScreen.loadEvent(63, 48);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 20:
                                switch (MainCanvas.assets.valueAt(EventData.progress, 7)) {
                                    case 0:
                                        MainCanvas.mapScreen.loadEvent(65, 48);
                                        break;
                                    case 2:
                                        MainCanvas.mapScreen.loadEvent(66, 48);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 35:
                                if (MainCanvas.assets.valueAt(EventData.progress, 7) != 0) {
                                    MainCanvas.mapScreen.loadEvent(64, 48);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // Objects 70, 71, 75 and 80 choose their event by whether the main quest kind is
                // at most 4.
                case 70:
                    if (skillId <= 4) {
                        MainCanvas.mapScreen.loadEvent(42, 41);
                    }
                    break;
                case 71:
                    if (skillId <= 4) {
                        MainCanvas.mapScreen.loadEvent(43, 42);
                    } else {
                        MainCanvas.mapScreen.loadEvent(44, 42);
                    }
                    break;
                case 72:
                    if (skillId < 3) {
                        MainCanvas.mapScreen.loadEvent(5, 5);
                    } else {
                        MainCanvas.mapScreen.loadEvent(45, 43);
                    }
                    break;
                case 75:
                    if (skillId <= 4) {
                        MainCanvas.mapScreen.loadEvent(46, 44);
                    } else {
                        MainCanvas.mapScreen.loadEvent(47, 44);
                    }
                    break;
                case 76:
                    if (StageController.findNpcAt(this.targetX, this.targetY) >= 0) {
                        switch (MainCanvas.menuItems.info.stageId) {
                            case 7:
                                switch (MainCanvas.assets.valueAt(EventData.progress, 0)) {
                                    case 0:
                                        MainCanvas.mapScreen.loadEvent(19, 19);
                                        break;
                                    case 1:
                                        if (StageController.isTaskDone(0)) {
                                            MainCanvas.mapScreen.loadEvent(20, 20);
                                            break;
                                        }
                                        MainCanvas.mapScreen.loadEvent(53, 46);
                                        break;
                                    case 2:
                                        MainCanvas.mapScreen.loadEvent(54, 46);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (MainCanvas.menuItems.info.stageId) {
                            case 7:
                                MainCanvas.mapScreen.loadEvent(49, 46);
                                break;
                            case 34:
                            case 35:
                                MainCanvas.mapScreen.loadEvent(55, 46);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 80:
                    if (skillId <= 4) {
                        MainCanvas.mapScreen.loadEvent(40, 40);
                    } else {
                        MainCanvas.mapScreen.loadEvent(41, 40);
                    }
                    break;
                case 83:
                    if (1 == MainCanvas.assets.valueAt(EventData.progress, 3)) {
                        MainCanvas.mapScreen.loadEvent(26, 26);
                    } else {
                        MainCanvas.mapScreen.loadEvent(69, 50);
                    }
                    break;
                case 84:
                    switch (MainCanvas.assets.valueAt(EventData.progress, 2)) {
                        case 0:
                            MainCanvas.mapScreen.loadEvent(70, 51);
                            break;
                        case 1:
                            MainCanvas.mapScreen.loadEvent(24, 24);
                            break;
                        case 2:
                            MainCanvas.mapScreen.loadEvent(71, 51);
                            break;
                        default:
                            break;
                    }
                    break;
                case 99:
                    switch (MainCanvas.assets.valueAt(EventData.progress, 8)) {
                        case 0:
                            MainCanvas.mapScreen.loadEvent(34, 34);
                            break;
                        case 1:
                            if (StageController.isTaskDone(8)) {
                                MainCanvas.mapScreen.loadEvent(35, 35);
                                break;
                            }
                            MainCanvas.mapScreen.loadEvent(79, 54);
                            break;
                        case 2:
                            MainCanvas.mapScreen.loadEvent(80, 54);
                            break;
                        default:
                            break;
                    }
                    break;
                case 105:
                    switch (MainCanvas.assets.valueAt(EventData.progress, 9)) {
                        case 0:
                            MainCanvas.mapScreen.loadEvent(36, 36);
                            break;
                        case 1:
                            if (StageController.isTaskDone(9)) {
                                MainCanvas.mapScreen.loadEvent(37, 37);
                                break;
                            }
                            MainCanvas.mapScreen.loadEvent(94, 57);
                            break;
                        case 2:
                            MainCanvas.mapScreen.loadEvent(95, 57);
                            break;
                        default:
                            break;
                    }
                    break;
                case 106:
                    switch (MainCanvas.assets.valueAt(EventData.progress, 10)) {
                        case 0:
                            MainCanvas.mapScreen.loadEvent(38, 38);
                            break;
                        case 1:
                            if (StageController.isTaskDone(10)) {
                                MainCanvas.mapScreen.loadEvent(39, 39);
                                break;
                            }
                            MainCanvas.mapScreen.loadEvent(96, 58);
                            break;
                        case 2:
                            MainCanvas.mapScreen.loadEvent(97, 58);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // A chest keeps the message queue, so the no-space message stays; other actions clear
            // queued messages. pendingSkill is cleared so new hints can appear.
            if (48 != this.pendingSkill) {
                this.messageCount = 0;
                this.messageTimer = 0;
            }
            this.pendingSkill = 0;
            return true;
        }
        return false;
    }

    //转化地图物件为动作ID
    private int mapTileToSkill(int n) {
        int n2 = 0;
        switch (n) {
            case 46:
                n2 = 48;
                break;
            case 54:
                n2 = 47;
                break;
            case 79:
                n2 = 50;
                break;
            case 80:
                n2 = 46;
                break;
            case 81:
                n2 = 49;
                break;
            case 105:
                n2 = 57;
                break;
            case 109:
                n2 = 59;
                break;
            case 113:
                switch (MainCanvas.menuItems.info.stageId) {
                    case 29:
                        n2 = 103;
                        break;
                    default:
                        n2 = 61;
                        break;
                }
                break;
            case 115:
                switch (MainCanvas.menuItems.info.stageId) {
                    case 20:
                        n2 = 99;
                        break;
                    case 35:
                        n2 = 85;
                        break;
                    default:
                        n2 = 62;
                        break;
                }
                break;
            case 119:
                switch (MainCanvas.menuItems.info.stageId) {
                    case 12:
                        n2 = 97;
                        break;
                    case 17:
                        n2 = 105;
                        break;
                    case 28:
                        n2 = 106;
                        break;
                    default:
                        n2 = 64;
                        break;
                }
                break;
            case 121:
                switch (MainCanvas.menuItems.info.stageId) {
                    case 6:
                        n2 = 87;
                        break;
                    default:
                        n2 = 65;
                        break;
                }
                break;
            case 123:
                n2 = 38 == MainCanvas.menuItems.info.stageId ? 86 : 66;
                break;
            case 125:
                n2 = 67;
                break;
            case 127:
                switch (MainCanvas.menuItems.info.stageId) {
                    case 6:
                        n2 = 83;
                        break;
                    default:
                        n2 = 68;
                        break;
                }
                break;
            case 129:
                n2 = 69;
                break;
            case 155:
            case 157:
                switch (MainCanvas.menuItems.info.stageId) {
                    case 20:
                        // On stage 20, a stored targetX and targetY of (16, 12) gives 84 instead
                        // of 76.
                        n2 = 16 == this.targetX && 12 == this.targetY ? 84 : 76;
                        break;
                    default:
                        n2 = 76;
                        break;
                }
                break;
            case 171:
                n2 = 80;
                break;
            default:
                if (88 <= n && n <= 91) {
                    n2 = 42 + (n - 88);
                }
                if (93 <= n && n <= 129) {
                    n2 = 51 + (n - 93 >> 1);
                    break;
                }
                if (131 <= n && n <= 169) {
                    n2 = 70 + (n - 131 >> 2);
                }
        }
        return n2;
    }

    /**
     * Loads the stage in stageArgs[0] (id plus one) and consumes the request; a value of 0 records
     * stage id -1 and returns with nothing else changed. It reads stage parameters and spawn tiers
     * from GameData, places the camera near the start tile, and resets units, bullets and effects.
     * It applies quest-based map edits, restores opened chests and waiting NPCs, and decides
     * whether the map is peaceful and interactive. With bl true it also stops sounds first and
     * calls resetBattleState at the end.
     */
    final void loadStage(boolean bl) {
        int n;
        int n2;
        MainCanvas.menuItems.info.stageId = this.stageArgs[0] - 1;
        if (MainCanvas.menuItems.info.stageId < 0) {
            return;
        }
        if (bl) {
            GameRenderer.stopSound();
        }
        StageMap map = MainCanvas.menuItems;
        ResourceCache.release();
        map.loadMap(map.info.stageId);
        map.info.size[0] = map.width;
        map.info.size[1] = map.height;
        // stageInfo columns: 0 kill quota, 1 enemy cap, 2 spawn interval, 3 title, 4 music
        // (shifted by questOffset), 5 quest id, and 6, which makes the stage peaceful when above
        // 0.
        map.info.killQuota = GameRenderer.signedAt(GameData.stageInfo[map.info.stageId], 0);
        map.info.maxEnemies = GameRenderer.signedAt(GameData.stageInfo[map.info.stageId], 1);
        map.info.enemyCount = 0;
        map.info.killCount = 0;
        map.info.spawnInterval = MainCanvas.assets.valueAt(GameData.stageInfo[map.info.stageId], 2);
        map.info.titleId = GameRenderer.signedAt(GameData.stageInfo[map.info.stageId], 3);
        map.info.musicId = GameRenderer.signedAt(GameData.stageInfo[map.info.stageId], 4) + map.questOffset;
        map.info.questId = GameRenderer.signedAt(GameData.stageInfo[map.info.stageId], 5);
        map.info.peaceful = GameRenderer.signedAt(GameData.stageInfo[map.info.stageId], 6) > 0;
        map.info.interactive = true;
        map.info.eventActive = false;
        map.info.spawnTiers = GameRenderer.signedAt(GameData.spawnTables[map.info.stageId], 0);
        // Camera start from MainCanvas.gameScreen.stageArgs: tile x * 20 + 10 minus the screen
        // center, at least 0, limited by the map width less 176. The y axis uses the tile row,
        // with an extra 20 on both the value and the limit.
        map.info.cameraPos[0] = GameRenderer.clampRange(map.width * 20 - 176, GameRenderer.max(0, MainCanvas.gameScreen.stageArgs[1] * 20 + 10 - MainCanvas.assets.centerX));
        map.info.cameraPos[1] = GameRenderer.clampRange(map.height * 20 - 208 + 20, GameRenderer.max(0, MainCanvas.gameScreen.stageArgs[2] * 20 - MainCanvas.assets.centerY + 20));
        map.info.cameraTile[0] = map.info.cameraPos[0] / 20;
        map.info.cameraTile[1] = map.info.cameraPos[1] / 20;
        map.info.viewSize[0] = 12;
        map.info.viewSize[1] = 14;
        map.info.tileCount = map.info.size[0] * map.info.size[1];
        // Clearing the request here keeps updateGame from loading the stage again.
        this.stageArgs[0] = 0;

        // The grid is rebuilt before the player is placed and registered, so the player is its
        // only entry.
        for (int i_1 = 0; i_1 < 14; ++i_1) {
            MainCanvas.shopScreen.rowUnits[i_1] = new short[12];
            for (int j = 0; j < 12; ++j) {
                MainCanvas.shopScreen.rowUnits[i_1][j] = -1;
            }
        }

        MainCanvas.shopScreen.placePlayer(this.stageArgs[1], this.stageArgs[2], MainCanvas.shopScreen.units[0].facing[0]);
        MainCanvas.shopScreen.registerTile(0);
        MainCanvas.shopScreen.setState(0, 8);
        MainCanvas.shopScreen.counters.allyActive = GameRenderer.randomInRange(0, 8);
        MainCanvas.shopScreen.despawn(1);
        // A stageArgs[3] above 0 despawns every other unit; otherwise enemies of kinds 5 to 7
        // stay.
        StageController.removeDeadUnits(this.stageArgs[3] > 0);
        MainCanvas.shopScreen.keyState = GameRenderer.randomInRange(0, 12);
        // All 35 bullets get new 6-short data and the first 10 are cleared; all 20 effects are
        // switched off.
        for (int i_1 = 0; i_1 < 35; ++i_1) {
            MainCanvas.shopScreen.bullets[i_1].data = new short[6];
        }
        for (int i_1 = 0; i_1 < 10; ++i_1) {
            MainCanvas.shopScreen.clearBullet(i_1);
        }
        for (int i_1 = 0; i_1 < 20; ++i_1) {
            MainCanvas.shopScreen.effects[i_1].state = 0;
        }
        // Event flag 1 is set here, and lockMap clears it again for locked stages.
        MainCanvas.menuItems.setEventFlag(1, 1);
        n = GameRenderer.signedAt(MainCanvas.shopScreen.missile.values, 0);
        n2 = MainCanvas.assets.valueAt(MainCanvas.shopScreen.missile.values, 2);

        // Quest-dependent edits, chest restoration and NPC placement run only when a main quest
        // exists; after startNewGame the kind is -1, so they are skipped.
        if (n >= 0) {
            switch (MainCanvas.menuItems.info.stageId) {
                case 0:
                    if (n <= 4) {
                        MainCanvas.menuItems.setEventFlag(88, 0);
                    }
                    break;
                case 6:
                    if (n <= 4) {
                        MainCanvas.menuItems.setEventFlag(89, 0);
                    }
                    if (n <= 4) {
                        MainCanvas.menuItems.setEventFlag(90, 0);
                    }
                    if (2 == n) {
                        MainCanvas.menuItems.setEventFlag(88, 0);
                        if (2 == n) {
                            MainCanvas.menuItems.placeObject(1, 14, 141);
                        }
                    }
                    break;
                case 7:
                    if (1 == n) {
                        MainCanvas.menuItems.setEventFlag(89, 0);
                    }
                    break;
                case 17:
                    if (2 != MainCanvas.assets.valueAt(EventData.progress, 9)) {
                        for (int i_1 = 0; i_1 < 6; ++i_1) {
                            MainCanvas.menuItems.placeObject(MainCanvas.assets.valueAt(EventData.gates[i_1], 0), MainCanvas.assets.valueAt(EventData.gates[i_1], 1), 34);
                        }
                    }
                    break;
                case 21:
                    if (n <= 4) {
                        MainCanvas.menuItems.setDoor(1, 21, true);
                        MainCanvas.menuItems.setDoor(1, 24, false);
                    }
                    break;
                // Battle stages 23, 26 and 32 become peaceful once updateGame has set their
                // clearedFlags entry; until then they are locked.
                case 23:
                    if (1 <= GameRenderer.signedAt(MainCanvas.menuItems.clearedFlags, 1)) {
                        MainCanvas.menuItems.info.peaceful = true;
                        break;
                    }
                    this.lockMap();
                    break;
                case 26:
                    if (1 <= GameRenderer.signedAt(MainCanvas.menuItems.clearedFlags, 2)) {
                        MainCanvas.menuItems.info.peaceful = true;
                        break;
                    }
                    this.lockMap();
                    break;
                case 27:
                    // Stage 27, during main quest kind 4 with a count below 3, gets fixed objects
                    // and no spawning.
                    if (4 == n && n2 < 3) {
                        MainCanvas.menuItems.placeObject(17, 11, 145);
                        MainCanvas.menuItems.placeObject(15, 10, 157);
                        MainCanvas.menuItems.placeObject(14, 11, 157);
                        MainCanvas.menuItems.placeObject(15, 13, 157);
                        MainCanvas.menuItems.placeObject(14, 14, 157);
                        MainCanvas.menuItems.placeObject(16, 14, 157);
                        MainCanvas.menuItems.info.spawnTiers = 0;
                    }
                    break;
                case 28:
                    if (2 != MainCanvas.assets.valueAt(EventData.progress, 10)) {
                        MainCanvas.menuItems.setEventFlag(89, 0);
                    }
                    break;
                case 32:
                    if (1 <= GameRenderer.signedAt(MainCanvas.menuItems.clearedFlags, 3)) {
                        MainCanvas.menuItems.info.peaceful = true;
                        break;
                    }
                    this.lockMap();
                    break;
                // On stage 34, kind 4 clears event flag 90 until the kill count has completed
                // (values[3] of 2), and kinds above 4 make the stage peaceful. Stages 35 and 36
                // also become peaceful for kinds above 4.
                case 34:
                    if (4 == n) {
                        if (MainCanvas.assets.valueAt(MainCanvas.shopScreen.missile.values, 3) < 2) {
                            MainCanvas.menuItems.setEventFlag(90, 0);
                        }
                        break;
                    }
                    if (n <= 4) break;
                    MainCanvas.menuItems.info.peaceful = true;
                    break;
                case 35:
                    if (n <= 4) break;
                    MainCanvas.menuItems.info.peaceful = true;
                    break;
                case 36:
                    if (n <= 4) break;
                    MainCanvas.menuItems.info.peaceful = true;
                    break;
                case 38:
                    if (n <= 4) {
                        MainCanvas.menuItems.setDoor(26, 11, true);
                        MainCanvas.menuItems.setDoor(28, 12, false);
                    }
                    break;
                case 89:
                    if (4 == n) {
                        MainCanvas.menuItems.setDoor(10, 6, true);
                    }
                    break;
                default:
                    break;
            }
            if (MainCanvas.menuItems.info.peaceful) {
                MainCanvas.menuItems.info.titleId = 0;
            }
            // Opened chests
            for (int i_1 = 0; i_1 < 28; ++i_1) {
                // Chests of this stage marked in openedChests are replaced by object 83 at their
                // tile.
                if (MainCanvas.assets.valueAt(GameData.chests[i_1], 0) != MainCanvas.menuItems.info.stageId || 1 > MainCanvas.assets.valueAt(MainCanvas.menuItems.openedChests, i_1))
                    continue;
                n = MainCanvas.assets.valueAt(GameData.chests[i_1], 1) + MainCanvas.assets.valueAt(GameData.chests[i_1], 2) * MainCanvas.menuItems.info.size[0];
                MainCanvas.menuItems.objects[n] = (short) 83;
            }
            for (int i_1 = 0; i_1 < 20; ++i_1) {
                // NPCs whose npcCleared entry is 0 and whose stage matches are placed as object 54
                // at their tile.
                if (MainCanvas.assets.valueAt(EventData.npcCleared, i_1) > 0 || MainCanvas.menuItems.info.stageId != MainCanvas.assets.valueAt(EventData.npcPositions[i_1], 0))
                    continue;
                MainCanvas.menuItems.placeObject(MainCanvas.assets.valueAt(EventData.npcPositions[i_1], 1), MainCanvas.assets.valueAt(EventData.npcPositions[i_1], 2), 54);
            }
        }
        MainCanvas.shopScreen.fadeCounter = 0;
        // Stages 23, 26, 32, 34, 35 and 36 start non-interactive, and a peaceful flag overrides
        // this below.
        switch (MainCanvas.menuItems.info.stageId) {
            case 23:
            case 26:
            case 32:
            case 34:
            case 35:
            case 36:
                MainCanvas.menuItems.info.interactive = false;
                break;
            default:
                MainCanvas.menuItems.info.interactive = true;
        }
        // Peaceful maps are interactive, deactivate enemies and call clearPendingMove.
        if (MainCanvas.menuItems.info.peaceful) {
            MainCanvas.menuItems.info.interactive = true;
            MainCanvas.shopScreen.setEnemiesActive(false);
            StageController.clearPendingMove();
        } else {
            MainCanvas.shopScreen.setEnemiesActive(true);
        }
        // On non-interactive maps, every object coded 93 to 171 gets setDoor(..., true); this is
        // the same code range detectInteractable looks for.
        if (!MainCanvas.menuItems.info.interactive) {
            StageMap lockedMap = MainCanvas.menuItems;
            for (int rowIdx = 0; rowIdx < lockedMap.info.size[1]; ++rowIdx) {
                for (int colIdx = 0; colIdx < lockedMap.info.size[0]; ++colIdx) {
                    int tileIdx = colIdx + rowIdx * lockedMap.info.size[0];
                    n = MainCanvas.assets.valueAt(lockedMap.objects, tileIdx) - 1;
                    if (n < 93 || n > 171) continue;
                    lockedMap.setDoor(colIdx, rowIdx, true);
                }
            }
        }
        // The spawn timer, the action, the messages and the popup restart with the stage.
        this.idleTicks = 0;
        this.pendingSkill = 0;
        this.messageCount = 0;
        this.summaryPopup.enabled = false;
        this.summaryPopup.posX = -1;
        this.summaryPopup.posY = 0;
        this.summaryPopup.sizeW = 0;
        this.summaryPopup.sizeH = 0;
        if (bl) {
            this.resetBattleState();
        }
    }

    /**
     * Replaces counters.rngB with a new randomInRange(0, 12) result when its first element is at
     * least 1. onKeyPressed does the same when skill kind 2 is used while that element is above 0.
     */
    static void clearPendingMove() {
        if (1 <= MainCanvas.shopScreen.counters.rngB[0]) {
            MainCanvas.shopScreen.counters.rngB = GameRenderer.randomInRange(0, 12);
        }
    }

    /**
     * Despawns units 1 to 19 whose phase is 0 or more; units with a negative phase are left alone.
     * With bl false, units whose enemyInfo kind is 5, 6 or 7 are kept.
     */
    static void removeDeadUnits(boolean bl) {
        for (int i = 1; i < 20; ++i) {
            if (MainCanvas.shopScreen.units[i].phase < 0) continue;
            if (!bl) {
                if (5 == MainCanvas.assets.valueAt(GameTables.enemyInfo[MainCanvas.shopScreen.units[i].phase], 2) || 6 == MainCanvas.assets.valueAt(GameTables.enemyInfo[MainCanvas.shopScreen.units[i].phase], 2) || 7 == MainCanvas.assets.valueAt(GameTables.enemyInfo[MainCanvas.shopScreen.units[i].phase], 2))
                    continue;
            }
            MainCanvas.shopScreen.despawn(i);
        }
    }

    /**
     * Locks a battle stage: sets mapLocked, clears introScreen.skipping and event flag 1, marks
     * the event active, and copies the kill quota into killTarget.
     */
    private void lockMap() {
        this.mapLocked = true;
        MainCanvas.introScreen.skipping = false;
        MainCanvas.menuItems.setEventFlag(1, 0);
        MainCanvas.menuItems.info.eventActive = true;
        MainCanvas.menuItems.killTarget = MainCanvas.menuItems.info.killQuota;
    }

    /**
     * Routes a key code by scene: 13 to the map screen, 14 to field control, 15, 17 and 18 to the
     * chest, shop and forge handlers, 20 to the menu panel, and 22 to the defeat menu. When the
     * chest, shop or forge handler, or the menu, signals leaving, the code switches back to scene
     * 14 and calls resetBattleState.
     */
    final void onKeyPressed(int key) {
        switch (MainCanvas.scene) {
            case 13:
                MainCanvas.mapScreen.onKey(key);
                return;
            case 14: {
                // An open dialog takes every key on the field.
                if (MainCanvas.battleScreen.dialogState != 0) {
                    MainCanvas.battleScreen.dialogKey(key);
                    break;
                }
                boolean flag;
                // Decides whether the key reaches the action switch below. A -6 key passes in
                // every state. While the player's second status slot holds kind 8, any other key
                // fails through showResult(false). Direction keys are buffered in moveDirection in
                // busy states with no status. States 1 to 5, 7 and 12 to 14 block keys other than
                // -6; other states pass, except that state 6 or status 3 or 4 passes only -7 and
                // keys bound to kind 1 shortcuts.
                checkKey:
                {
                    if (8 == MainCanvas.shopScreen.stats[0].hitChance[1] && -6 != key) {
                        this.showResult(false);
                        flag = false;
                    } else {
                        if (-6 != key) {
                            switch (MainCanvas.shopScreen.units[0].active) {
                                case 4:
                                case 6:
                                case 7:
                                case 10:
                                case 12:
                                case 13:
                                case 14:
                                    if (MainCanvas.shopScreen.stats[0].hitChance[0] == 0) {
                                        switch (key) {
                                            case -4:
                                            case 54:
                                                MainCanvas.shopScreen.moveDirection = 4;
                                                break;
                                            case -3:
                                            case 52:
                                                MainCanvas.shopScreen.moveDirection = 3;
                                                break;
                                            case -2:
                                            case 56:
                                                MainCanvas.shopScreen.moveDirection = 2;
                                                break;
                                            case -1:
                                            case 50:
                                                MainCanvas.shopScreen.moveDirection = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            stateCheck:
                            switch (MainCanvas.shopScreen.units[0].active) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 7:
                                case 12:
                                case 13:
                                case 14:
                                    flag = false;
                                    break checkKey;
                                default:
                                    if (6 != MainCanvas.shopScreen.units[0].active && 4 != MainCanvas.shopScreen.stats[0].hitChance[0]
                                            && 3 != MainCanvas.shopScreen.stats[0].hitChance[0]) {
                                        break;
                                    }
                                    switch (key) {
                                        case -7:
                                            flag = true;
                                            break checkKey;
                                        case 35:
                                        case 42:
                                        case 49:
                                        case 51:
                                        case 55:
                                        case 57:
                                            for (int i = 0; i < 6; ++i) {
                                                if (this.actionKeys[i] == key && 1 == MainCanvas.shopScreen.shortcuts[i].kind) {
                                                    break stateCheck;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // With status 3, each direction or fire press raises the
                                    // status timer; updateUnits clears the status at 10, so ten
                                    // presses end it.
                                    if (3 == MainCanvas.shopScreen.stats[0].hitChance[0]) {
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
                                                MainCanvas.shopScreen.stats[0].dodgeChance[0]++;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    flag = false;
                                    break checkKey;
                            }
                        }
                        flag = true;
                    }
                }
                if (flag) {
                    switch (key) {
                        // -7 opens the menu in scene 20.
                        case -7:
                            MainCanvas.setScene(20, true);
                            return;
                        case -6:
                            // -6 ends a press. If the last recorded key was not a fire key,
                            // setRunning(true) is called. After a fire press, a pending charge
                            // enters state 12; otherwise an attack starts when the press is fresh
                            // (keyState[2] below 3), a weapon is held and the player is in state
                            // 8. The last direction is then kept as 1 to 4 in keyState[1], the
                            // press is marked released, and moving stops.
                            if (-5 != MainCanvas.shopScreen.keyState[0] && 53 != MainCanvas.shopScreen.keyState[0]) {
                                MainCanvas.setRunning(true);
                            } else if (this.pendingMenu) {
                                MainCanvas.shopScreen.setState(0, 12);
                                MainCanvas.shopScreen.chargeTimer = 0;
                                this.comboStep = 0;
                                this.pendingMenu = false;
                            } else {
                                if (MainCanvas.shopScreen.keyState[2] < 3 && MainCanvas.shopScreen.units[0].weapon > 0 && MainCanvas.shopScreen.units[0].active == 8) {
                                    MainCanvas.shopScreen.setState(0, 10);
                                    MainCanvas.shopScreen.units[0].attackStep = 0;
                                    MainCanvas.shopScreen.chargeTimer = 0;
                                    this.comboStep = 0;
                                }
                                MainCanvas.setRunning(true);
                            }
                            switch (MainCanvas.shopScreen.keyState[0]) {
                                case -4:
                                case 54:
                                    MainCanvas.shopScreen.keyState[1] = 4;
                                    break;
                                case -3:
                                case 52:
                                    MainCanvas.shopScreen.keyState[1] = 3;
                                    break;
                                case -2:
                                case 56:
                                    MainCanvas.shopScreen.keyState[1] = 2;
                                    break;
                                case -1:
                                case 50:
                                    MainCanvas.shopScreen.keyState[1] = 1;
                                    break;
                                default:
                                    break;
                            }
                            MainCanvas.shopScreen.keyState[2] = 3;
                            MainCanvas.shopScreen.keyState[0] = 0;
                            // In state 9 a saved facing is restored once, and move(0, 0) stops the
                            // player.
                            if (9 == MainCanvas.shopScreen.units[0].active) {
                                if (MainCanvas.shopScreen.units[0].savedFacing[0] != 0) {
                                    MainCanvas.shopScreen.units[0].facing[0] = MainCanvas.shopScreen.units[0].savedFacing[0];
                                    MainCanvas.shopScreen.units[0].savedFacing[0] = 0;
                                }
                                MainCanvas.shopScreen.move(0, 0);
                            }
                            MainCanvas.shopScreen.moveDirection = 0;
                            break;
                        case -5:
                        case 53:
                            // A fire key only records itself in state 8, so the attack starts on
                            // -6. During an attack it buffers one combo press while comboStep
                            // matches attackStep.
                            if (MainCanvas.shopScreen.units[0].weapon != 0) {
                                if (8 == MainCanvas.shopScreen.units[0].active) {
                                    MainCanvas.shopScreen.keyState[0] = key;
                                    MainCanvas.shopScreen.keyState[2] = 0;
                                    return;
                                }
                                if (MainCanvas.shopScreen.units[0].active == 10 && this.comboStep == MainCanvas.shopScreen.units[0].attackStep) {
                                    ++this.comboStep;
                                    return;
                                }
                            }
                            break;
                        case -4:
                        case 54:
                            // Direction keys move at once and record the key with keyState[2] = 0,
                            // so the later -6 can tell the press was fresh.
                            MainCanvas.shopScreen.move(0, 4);
                            MainCanvas.shopScreen.keyState[0] = key;
                            MainCanvas.shopScreen.keyState[2] = 0;
                            return;
                        case -3:
                        case 52:
                            MainCanvas.shopScreen.move(0, 3);
                            MainCanvas.shopScreen.keyState[0] = key;
                            MainCanvas.shopScreen.keyState[2] = 0;
                            return;
                        case -2:
                        case 56:
                            MainCanvas.shopScreen.move(0, 2);
                            MainCanvas.shopScreen.keyState[0] = key;
                            MainCanvas.shopScreen.keyState[2] = 0;
                            return;
                        case -1:
                        case 50:
                            MainCanvas.shopScreen.move(0, 1);
                            MainCanvas.shopScreen.keyState[0] = key;
                            MainCanvas.shopScreen.keyState[2] = 0;
                            return;
                        case 35:
                        case 42:
                        case 49:
                        case 51:
                        case 55:
                        case 57:
                            // Every shortcut slot bound to this key fires. Kind 1 calls useSkill;
                            // kind 2 uses a skill slot whose data[1] is the kind and data[3] the
                            // power, costing skillCosts[kind][power - 1] MP.
                            for (int unitSlotId = 0; unitSlotId < 6; ++unitSlotId) {
                                if (this.actionKeys[unitSlotId] != key)
                                    continue;
                                if (MainCanvas.shopScreen.shortcuts[unitSlotId].kind == 0)
                                    continue;
                                if (1 == MainCanvas.shopScreen.shortcuts[unitSlotId].kind) {
                                    MainCanvas.creditsScreen.useSkill(MainCanvas.shopScreen.shortcuts[unitSlotId].index);
                                    continue;
                                }
                                if (2 != MainCanvas.shopScreen.shortcuts[unitSlotId].kind) continue;
                                BattleScene battleScene = MainCanvas.shopScreen;
                                int missileSlotIndex = MainCanvas.shopScreen.shortcuts[unitSlotId].index;
                                int itemKind = MainCanvas.assets.valueAt(battleScene.shopSlots[missileSlotIndex].data, 1);
                                int itemPower = MainCanvas.assets.valueAt(battleScene.shopSlots[missileSlotIndex].data, 3);
                                int itemCost = MainCanvas.assets.valueAt(ItemTables.skillCosts[itemKind], itemPower - 1);
                                boolean itemUsed;
                                // itemUsed is false only for a wrong weapon or too little MP,
                                // which makes the slot flash. Cancelled, refused, peaceful-map and
                                // cooling-down uses fall through as used, without effect.
                                useResult:
                                {
                                    skipUse:
                                    {
                                        switch (itemKind) {
                                            // Kind 2 with rngB[0] above 0 resets rngB and shows a
                                            // screen effect instead of casting, and it needs a
                                            // weapon. Kind 5 does the same with rngC. Kind 6 is
                                            // refused while allyActive[0] is above 0.
                                            case 2:
                                                if (battleScene.counters.rngB[0] > 0) {
                                                    battleScene.counters.rngB = GameRenderer.randomInRange(0, 12);
                                                    MainCanvas.gameScreen.setScreenEffect(2, 0, 16777215, -16777216, 0, 0, true);
                                                    break skipUse;
                                                }
                                                if (battleScene.units[0].weapon == 0) {
                                                    break skipUse;
                                                }
                                                break;
                                            case 5:
                                                if (1 <= battleScene.counters.rngC[0]) {
                                                    battleScene.counters.rngC = GameRenderer.randomInRange(0, 8);
                                                    MainCanvas.gameScreen.setScreenEffect(2, 0, 16777215, -16777216, 0, 0, true);
                                                    break skipUse;
                                                }
                                                break;
                                            case 6:
                                                if (battleScene.counters.allyActive[0] <= 0) {
                                                    break;
                                                }
                                                break skipUse;
                                            default:
                                                break;
                                        }
                                        if (!MainCanvas.menuItems.info.peaceful || 5 == itemKind) {
                                            if (3 == itemKind && 2 != battleScene.units[0].weapon) {
                                                MainCanvas.gameScreen.pushMessage("你现在的武器不能使用！", 13);
                                                itemUsed = false;
                                                break useResult;
                                            }
                                            if (battleScene.shopSlots[missileSlotIndex].cooldown[0] <= 0) {
                                                if (battleScene.stats[0].mp < itemCost) {
                                                    MainCanvas.gameScreen.pushMessage("气力不足！", 13);
                                                    itemUsed = false;
                                                    break useResult;
                                                }
                                                // A cast stops the player, spends the MP and
                                                // restarts the slot cooldown from cooldown[1].
                                                battleScene.units[0].velocity[0] = 0;
                                                battleScene.units[0].velocity[1] = 0;
                                                battleScene.stats[0].mp -= itemCost;
                                                battleScene.shopSlots[missileSlotIndex].cooldown[0] = battleScene.shopSlots[missileSlotIndex].cooldown[1];
                                                switch (itemKind) {
                                                    case 3:
                                                    case 4:
                                                    case 8:
                                                    case 9:
                                                        battleScene.setPaused(false);
                                                        MainCanvas.gameScreen.setScreenEffect(1, 0, 0, -16777216, 0, 0, true);
                                                        // Kind 9 fills a puzzle grid with (column, row)
                                                        // pairs from GameTables.puzzleSizes, then makes
                                                        // swapCount random swaps among the first swapCount
                                                        // cells. Example: 3 columns and 2 rows store (0,0),
                                                        // (1,0), (2,0), (0,1), (1,1), (2,1) in shorts 0 to
                                                        // 11; the 50-short array holds up to 25 cells.
                                                        if (9 == itemKind) {
                                                            int pattern = BattleScene.patternIndex(itemPower);
                                                            int swapCount = MainCanvas.assets.valueAt(GameTables.puzzleSizes[pattern], 0);
                                                            battleScene.shuffleGrid = new short[50];
                                                            int columns = MainCanvas.assets.valueAt(GameTables.puzzleSizes[pattern], 1);
                                                            int rows = MainCanvas.assets.valueAt(GameTables.puzzleSizes[pattern], 2);
                                                            for (int row = 0; row < rows; ++row) {
                                                                for (int column = 0; column < columns; ++column) {
                                                                    battleScene.shuffleGrid[row * columns + column << 1] = (short) column;
                                                                    battleScene.shuffleGrid[(row * columns + column << 1) + 1] = (short) row;
                                                                }
                                                            }
                                                            for (int swap = 0; swap < swapCount; ++swap) {
                                                                int from = MainCanvas.assets.random(0, swapCount) << 1;
                                                                int to = MainCanvas.assets.random(0, swapCount) << 1;
                                                                int saved = MainCanvas.assets.valueAt(battleScene.shuffleGrid, from);
                                                                battleScene.shuffleGrid[from] = (short) MainCanvas.assets.valueAt(battleScene.shuffleGrid, to);
                                                                battleScene.shuffleGrid[to] = (short) saved;
                                                                int savedY = MainCanvas.assets.valueAt(battleScene.shuffleGrid, from + 1);
                                                                battleScene.shuffleGrid[from + 1] = (short) MainCanvas.assets.valueAt(battleScene.shuffleGrid, to + 1);
                                                                battleScene.shuffleGrid[to + 1] = (short) savedY;
                                                            }
                                                        }
                                                        break;
                                                    case 7: {
                                                        int offset;
                                                        int count;
                                                        // Power 1 fires one bullet in the facing direction,
                                                        // power 2 fires both directions of the facing axis,
                                                        // and higher powers fire all four. Offsets are
                                                        // direction indexes times 2 into the bullet tables:
                                                        // at power 2, facing 3 or 4 starts at 4 and covers
                                                        // directions 3 and 4, while facing 1 or 2 starts at
                                                        // 0.
                                                        switch (itemPower) {
                                                            case 1:
                                                                offset = battleScene.units[0].facing[0] - 1 << 1;
                                                                count = 1;
                                                                break;
                                                            case 2:
                                                                offset = battleScene.units[0].facing[0] - 1 - (battleScene.units[0].facing[0] % 2 == 0 ? 1 : 0) << 1;
                                                                count = 2;
                                                                break;
                                                            default:
                                                                offset = 0;
                                                                count = 4;
                                                                break;
                                                        }
                                                        for (int i = 0; i < count; ++i) {
                                                            battleScene.fireProjectile(3, battleScene.units[0].pos[0] + GameRenderer.signedAt(GameTables.bulletOffsets[2], offset),
                                                                    battleScene.units[0].pos[1] + GameRenderer.signedAt(GameTables.bulletOffsets[2], offset + 1),
                                                                    GameRenderer.signedAt(GameTables.bulletSpeeds, offset), GameRenderer.signedAt(GameTables.bulletSpeeds, offset + 1), itemPower,
                                                                    battleScene.stats[0].atk);
                                                            offset += 2;
                                                        }
                                                        MainCanvas.gameScreen.setPendingCommand(4);
                                                        break;
                                                    }
                                                    case 10:
                                                        battleScene.setPaused(false);
                                                        MainCanvas.gameScreen.setScreenEffect(1, 0, 0, -16777216, 0, 0, true);
                                                        MainCanvas.gameScreen.setPendingCommand(4);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // Other kinds record kind and power in rngA[0] and
                                                // rngA[2] and enter state 13. A skill with
                                                // skillLocks of 1 sets phase 2, which updateGame
                                                // makes mode 2 on the next frame; enemy updates and
                                                // AI timers then stop until the mode changes.
                                                if (7 != itemKind) {
                                                    battleScene.counters.rngA[0] = (short) itemKind;
                                                    battleScene.counters.rngA[2] = (short) itemPower;
                                                    battleScene.setState(0, 13);
                                                }
                                                if (1 == MainCanvas.assets.valueAt(ItemTables.skillLocks, itemKind)) {
                                                    battleScene.phase = 2;
                                                }
                                            }
                                        }
                                    }
                                    itemUsed = true;
                                }
                                if (!itemUsed) {
                                    this.cursorHighlight.visible = true;
                                    this.cursorHighlight.offsetX = unitSlotId;
                                    this.cursorHighlight.offsetY = 0;
                                }
                            }
                            return;
                        default:
                            break;
                    }
                }
                return;
            }
            case 15:
                if (!MainCanvas.battleScreen.chestKey(key)) {
                    MainCanvas.setScene(14, false);
                    this.resetBattleState();
                    return;
                }
                break;
            case 17:
                if (!MainCanvas.battleScreen.shopKey(key)) {
                    MainCanvas.setScene(14, false);
                    this.resetBattleState();
                    return;
                }
                break;
            case 18:
                if (!MainCanvas.battleScreen.forgeKey(key)) {
                    MainCanvas.setScene(14, false);
                    this.resetBattleState();
                    return;
                }
                break;
            case 20: {
                MenuPanel panel = MainCanvas.creditsScreen;
                boolean keyActioned;
                // With help text open, -7 or '*' closes it, and down or up scrolls six lines while
                // there is text to scroll.
                if (panel.helpOpen) {
                    switch (key) {
                        case -7:
                        case 42:
                            panel.helpOpen = false;
                            break;
                        case -2:
                        case 56:
                            if (MainCanvas.assets.textBox.lineCount > 0 && MainCanvas.assets.textBox.line < MainCanvas.assets.textBox.lineCount) {
                                MainCanvas.assets.scrollText(6);
                                GameRenderer.playSound(4);
                            }
                            break;
                        case -1:
                        case 50:
                            if (MainCanvas.assets.textBox.line > 0) {
                                MainCanvas.assets.scrollText(-6);
                                GameRenderer.playSound(4);
                            }
                            break;
                        default:
                            break;
                    }
                    keyActioned = true;
                } else if (panel.tabSelect) {
                    switch (key) {
                        case -7:
                            keyActioned = false;
                            break;
                        case -5:
                        case -2:
                        case 53:
                        case 56:
                            panel.tabSelect = false;
                            panel.member = 0;
                            if (1 == panel.tab) {
                                panel.subMenuOpen = false;
                                MainCanvas.battleScreen.repairResult = 0;
                                MainCanvas.battleScreen.promptState = 0;
                            } else if (2 != panel.tab && 3 != panel.tab) {
                                if (4 == panel.tab) {
                                    panel.systemCursor = 0;
                                }
                            } else {
                                panel.itemSelected = false;
                                panel.itemCursor = 0;
                                panel.itemIndex = -1;
                            }
                            MainCanvas.battleScreen.dialogState = 0;
                            keyActioned = true;
                            break;
                        case -4:
                        case 54:
                            panel.tab = (panel.tab + 1) % 6;
                            panel.page = 0;
                            GameRenderer.playSound(4);
                            keyActioned = true;
                            break;
                        case -3:
                        case 52:
                            panel.tab = (panel.tab + 6 - 1) % 6;
                            panel.page = 0;
                            GameRenderer.playSound(4);
                            keyActioned = true;
                            break;
                        case 42:
                            MainCanvas.assets.showText(panel.helpTexts[panel.tab], (short) 1, 6, false);
                            panel.helpOpen = true;
                            keyActioned = true;
                            break;
                        default:
                            keyActioned = true;
                            break;
                    }
                } else {
                    switch (panel.tab) {
                        case 0: {
                            boolean stay;
                            switch (key) {
                                case -7:
                                    stay = false;
                                    break;
                                case -5:
                                case 53:
                                    // On the status tab, fire spends a potion to add a stat point
                                    // to the selected member, and up or down cycles members 0 to
                                    // 3.
                                    if (MainCanvas.shopScreen.counters.potions > 0) {
                                        MenuPanel.addStatPoint(panel.member, 1);
                                        MainCanvas.shopScreen.counters.potions--;
                                        GameRenderer.playSound(4);
                                    }
                                    stay = true;
                                    break;
                                case -2:
                                case 56:
                                    panel.member = (panel.member + 1) % 4;
                                    GameRenderer.playSound(4);
                                    stay = true;
                                    break;
                                case -1:
                                case 50:
                                    panel.member = (panel.member + 3) % 4;
                                    GameRenderer.playSound(4);
                                    stay = true;
                                    break;
                                case 42:
                                    MainCanvas.assets.showText(panel.helpTexts[0], (short) 1, 6, false);
                                    panel.helpOpen = true;
                                    stay = true;
                                    break;
                                default:
                                    stay = true;
                                    break;
                            }
                            if (!stay) {
                                panel.tabSelect = true;
                            }
                            break;
                        }
                        case 1: {
                            boolean stay;
                            equipDone:
                            {
                                switch (panel.equipMode) {
                                    case 0: {
                                        if (MainCanvas.battleScreen.dialogState != 0) {
                                            MainCanvas.battleScreen.dialogKey(key);
                                        } else if (MainCanvas.battleScreen.confirmState != 0) {
                                            MainCanvas.battleScreen.confirmKey(key);
                                        } else if (MainCanvas.battleScreen.repairResult == 0) {
                                            // Repair prompt answers. Prompt 2 sets repairResult 1.
                                            // Prompt 3 succeeds when random(0, 101) is at most
                                            // max(5, 170 - data[1] * 20): data[1] of 6 gives 50,
                                            // and 9 or more gives the floor of 5. Success sets
                                            // result 2 and failure result 3.
                                            if (MainCanvas.battleScreen.promptState != 0) {
                                                if (!MainCanvas.battleScreen.promptKey(key)) {
                                                    switch (MainCanvas.battleScreen.promptState) {
                                                        case 2:
                                                            MainCanvas.battleScreen.repairResult = 1;
                                                            MainCanvas.battleScreen.promptState = 0;
                                                            break;
                                                        case 3:
                                                            if (MainCanvas.assets.random(0, 101) <= GameRenderer.max(5,
                                                                    170 - MainCanvas.assets.valueAt(MainCanvas.shopScreen.currentList[MainCanvas.shopScreen.counters.leader[panel.member]].data, 1) * 20)) {
                                                                MainCanvas.battleScreen.repairResult = 2;
                                                                MainCanvas.battleScreen.promptState = 0;
                                                                break;
                                                            }
                                                            MainCanvas.battleScreen.repairResult = 3;
                                                            MainCanvas.battleScreen.promptState = 0;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                                stay = true;
                                                break equipDone;
                                            }
                                            if (panel.subMenuOpen) {
                                                switch (key) {
                                                    case -7:
                                                        panel.subMenuOpen = false;
                                                        break;
                                                    case -5:
                                                    case 53:
                                                        // Sub menu: entry 0 opens the member's equipment
                                                        // list, with selectUnitList pointing currentList at
                                                        // it. Entry 1 compares data[2] with data[9] and
                                                        // offers repair when a repair item is held. Entry 2
                                                        // closes the sub menu.
                                                        switch (panel.subCursor) {
                                                            case 0:
                                                                panel.equipMode = 1;
                                                                panel.scroll = 0;
                                                                panel.row = 0;
                                                                StageController.selectUnitList(panel.member);
                                                                break;
                                                            case 1:
                                                                if (1 <= MainCanvas.assets.valueAt(MainCanvas.shopScreen.counters.equip, panel.member)) {
                                                                    if (MainCanvas.assets.valueAt(MainCanvas.shopScreen.currentList[MainCanvas.shopScreen.counters.leader[panel.member]].data, 2)
                                                                            >= MainCanvas.assets.valueAt(MainCanvas.shopScreen.currentList[MainCanvas.shopScreen.counters.leader[panel.member]].data, 9)) {
                                                                        MainCanvas.battleScreen.dialogText = "不用修理。";
                                                                        MainCanvas.battleScreen.dialogState = 1;
                                                                        MainCanvas.battleScreen.dialogTimer = 0;
                                                                        MainCanvas.battleScreen.dialogDuration = 26;
                                                                        GameRenderer.playSound(4);
                                                                    } else {
                                                                        MainCanvas.battleScreen.countItems(5);
                                                                        if (MainCanvas.battleScreen.itemCount > 0) {
                                                                            MainCanvas.battleScreen.promptState = 2;
                                                                            MainCanvas.battleScreen.cursor = 0;
                                                                            MainCanvas.battleScreen.promptText = "使用修理工具吗？（现在保有： " + MainCanvas.battleScreen.itemCount + "  个）";
                                                                        }
                                                                    }
                                                                }
                                                                break;
                                                            case 2:
                                                                panel.subMenuOpen = false;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        break;
                                                    case -2:
                                                    case 56:
                                                        panel.subCursor = (panel.subCursor + 1) % 3;
                                                        GameRenderer.playSound(4);
                                                        break;
                                                    case -1:
                                                    case 50:
                                                        panel.subCursor = (panel.subCursor + 2) % 3;
                                                        GameRenderer.playSound(4);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            } else {
                                                switch (key) {
                                                    case -7:
                                                        stay = false;
                                                        break equipDone;
                                                    case -5:
                                                    case 53:
                                                        panel.subMenuOpen = true;
                                                        panel.subCursor = 0;
                                                        GameRenderer.playSound(4);
                                                        break;
                                                    case -4:
                                                    case -3:
                                                    case 52:
                                                    case 54:
                                                        //队员选择
                                                        panel.member = (panel.member + 3) % 6;
                                                        GameRenderer.playSound(4);
                                                        break;
                                                    case -2:
                                                    case 56:
                                                        panel.member = (panel.member + 1) % 3 + (panel.member < 3 ? 0 : 3);
                                                        GameRenderer.playSound(4);
                                                        break;
                                                    case -1:
                                                    case 50:
                                                        panel.member = (panel.member + 2) % 3 + (panel.member < 3 ? 0 : 3);
                                                        GameRenderer.playSound(4);
                                                        break;
                                                    case 42:
                                                        MainCanvas.assets.showText(panel.helpTexts[1], (short) 1, 6, false);
                                                        panel.helpOpen = true;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                        stay = true;
                                        break equipDone;
                                    }
                                    case 1: {
                                        if (MainCanvas.battleScreen.dialogState != 0) {
                                            MainCanvas.battleScreen.dialogKey(key);
                                            break;
                                        }
                                        switch (key) {
                                            case -7:
                                                panel.subMenuOpen = false;
                                                panel.subCursor = 0;
                                                panel.equipMode = 0;
                                                break;
                                            case -5:
                                            case 53:
                                                // Equips the selected entry when it exists, is not
                                                // already equipped, and canEquip accepts its
                                                // data[12]. The old entry's effects are removed
                                                // first, then the new index is stored and applied;
                                                // the player's state resets when member 0 changes.
                                                if (panel.scroll + panel.row < MainCanvas.shopScreen.itemCounts[panel.member]
                                                        && MainCanvas.shopScreen.counters.leader[panel.member] != panel.scroll + panel.row) {
                                                    if (MenuPanel.canEquip(MainCanvas.assets.valueAt(MainCanvas.shopScreen.currentList[panel.scroll + panel.row].data, 12))) {
                                                        if (1 <= MainCanvas.assets.valueAt(MainCanvas.shopScreen.counters.equip, panel.member)) {
                                                            panel.applyEquipment(MainCanvas.shopScreen.currentList[MainCanvas.shopScreen.counters.leader[panel.member]].data, false);
                                                        }
                                                        MainCanvas.shopScreen.counters.leader[panel.member] = (short) (panel.scroll + panel.row);
                                                        MainCanvas.shopScreen.counters.equip[panel.member] = (short) 1;
                                                        panel.applyEquipment(MainCanvas.shopScreen.currentList[MainCanvas.shopScreen.counters.leader[panel.member]].data, true);
                                                        MainCanvas.battleScreen.dialogText = "结束装备!!";
                                                        if (panel.member == 0) {
                                                            MainCanvas.shopScreen.setState(0, 8);
                                                        }
                                                    } else {
                                                        MainCanvas.battleScreen.dialogText = "不能装备!!";
                                                    }
                                                    MainCanvas.battleScreen.dialogState = 1;
                                                    MainCanvas.battleScreen.dialogTimer = 0;
                                                    MainCanvas.battleScreen.dialogDuration = 13;
                                                    GameRenderer.playSound(4);
                                                }
                                                break;
                                            case -4:
                                            case 54:
                                                // Seven rows are visible. Moving down scrolls once
                                                // the cursor is at row 3 or more and more entries
                                                // follow; otherwise the row advances, and passing
                                                // row 6 wraps to the top. Moving up mirrors this and
                                                // wraps to the last page at row 6.
                                                if (panel.row >= 3 && panel.scroll < MainCanvas.shopScreen.itemCounts[panel.member] - 7) {
                                                    ++panel.scroll;
                                                } else {
                                                    ++panel.row;
                                                }
                                                if (panel.row >= 7) {
                                                    panel.scroll = 0;
                                                    panel.row = 0;
                                                }
                                                GameRenderer.playSound(4);
                                                break;
                                            case -3:
                                            case 52:
                                                if (panel.row <= 3 && panel.scroll > 0) {
                                                    --panel.scroll;
                                                } else {
                                                    --panel.row;
                                                }
                                                if (panel.row < 0) {
                                                    panel.scroll = GameRenderer.max(0, MainCanvas.shopScreen.itemCounts[panel.member] - 7);
                                                    panel.row = 6;
                                                }
                                                GameRenderer.playSound(4);
                                                break;
                                            case 42:
                                                MainCanvas.assets.showText(panel.helpTexts[1], (short) 1, 6, false);
                                                panel.helpOpen = true;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                stay = true;
                            }
                            if (!stay) {
                                panel.tabSelect = true;
                            }
                            break;
                        }
                        case 2:
                            // Tabs 2 to 5 hand keys to the panel and return to the tab bar when
                            // their handler returns false.
                            if (!panel.questKey(key)) {
                                panel.tabSelect = true;
                            }
                            break;
                        case 3:
                            if (!panel.storageKey(key)) {
                                panel.tabSelect = true;
                            }
                            break;
                        case 4:
                            if (!panel.systemKey(key)) {
                                panel.tabSelect = true;
                            }
                            break;
                        case 5:
                            if (!panel.saveKey(key)) {
                                panel.tabSelect = true;
                            }
                            break;
                        default:
                            break;
                    }
                    keyActioned = true;
                }
                // Leaving the menu resets the battle wait and music before switching back to the
                // field.
                if (!keyActioned) {
                    this.resetBattleState();
                    MainCanvas.setScene(14, false);
                    return;
                }
                break;
            }
            case 22:
                if (MainCanvas.battleScreen.dialogState != 0) {
                    MainCanvas.battleScreen.dialogKey(key);
                    return;
                }
                if (MainCanvas.battleScreen.confirmState != 0) {
                    MainCanvas.battleScreen.confirmKey(key);
                    return;
                }
                switch (key) {
                    case -5:
                    case 53:
                        // On the defeat menu, entry 0 asks to revive for the shown price, entry 1
                        // resets the intro selection, and entry 2 switches to music 0 and scene 1.
                        // Up and down cycle the three entries.
                        switch (MainCanvas.battleScreen.cursor) {
                            case 0:
                                MainCanvas.battleScreen.confirmText = "花费100金。要复活吗？";
                                MainCanvas.battleScreen.confirmState = 2;
                                MainCanvas.battleScreen.confirmChoice = 0;
                                return;
                            case 1:
                                MainCanvas.introScreen.selection = 0;
                                MainCanvas.introScreen.visible = false;
                                return;
                            case 2:
                                MainCanvas.assets.setMusic(0);
                                MainCanvas.switchScene(1, 6, true);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 56:
                        MainCanvas.battleScreen.cursor = (MainCanvas.battleScreen.cursor + 1) % 3;
                        GameRenderer.playSound(4);
                        return;
                    case -1:
                    case 50:
                        MainCanvas.battleScreen.cursor = (MainCanvas.battleScreen.cursor + 2) % 3;
                        GameRenderer.playSound(4);
                        return;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Finds the current stage in shopStagesA, stores its index and opens scene 17; when the stage
     * is not listed, only shopType changes. The second and third variants do the same with their
     * own lists of 4 and 5 entries.
     */
    static void openFirstShop() {
        MainCanvas.battleScreen.shopType = 0;
        for (int i = 0; i < 5; ++i) {
            if (MainCanvas.assets.valueAt(MainCanvas.battleScreen.shopStagesA, i) != MainCanvas.menuItems.info.stageId)
                continue;
            MainCanvas.battleScreen.shopIndex = i;
            MainCanvas.setScene(17, true);
            return;
        }
    }

    static void openSecondShop() {
        MainCanvas.battleScreen.shopType = 1;
        for (int i = 0; i < 4; ++i) {
            if (MainCanvas.assets.valueAt(MainCanvas.battleScreen.shopStagesB, i) != MainCanvas.menuItems.info.stageId)
                continue;
            MainCanvas.battleScreen.shopIndex = i;
            MainCanvas.setScene(17, true);
            return;
        }
    }

    static void openThirdShop() {
        MainCanvas.battleScreen.shopType = 2;
        for (int i = 0; i < 5; ++i) {
            if (MainCanvas.assets.valueAt(MainCanvas.battleScreen.shopStagesC, i) != MainCanvas.menuItems.info.stageId)
                continue;
            MainCanvas.battleScreen.shopIndex = i;
            MainCanvas.setScene(17, true);
            return;
        }
    }

    /**
     * Draws at world coordinates by subtracting the camera position, after resetting the clip to
     * 240 by 320.
     */
    static void drawWorldImage(Image image, int n, int n2, int n3, short[] arrs) {
        GameRenderer.setClip(0, 0, 240, 320);
        MainCanvas.assets.drawImageFlipped(image, n - MainCanvas.menuItems.info.cameraPos[0], n2 - MainCanvas.menuItems.info.cameraPos[1], 20, n3, arrs);
    }

    /**
     * Advances the main quest in shopScreen.missile (values[0] kind, values[1] done flag,
     * values[2] count). Returns false with no quest, a finished quest or a different quest type.
     * Type 2 counts actions matching quests[kind][1] up to quests[kind][2] and marks the quest
     * done; kind 0 also starts event 2 and returns true. Type 4 matches stage quests[kind][1] and
     * action 88 + quests[kind][2] - 1, starts the kind's event, and returns true only if the scene
     * is then 13.
     */
    static boolean checkQuestProgress(int questId, int actionIdType) {
        boolean questCompleted = false;
        int itemKind = GameRenderer.signedAt(MainCanvas.shopScreen.missile.values, 0);
        int itemLvl = MainCanvas.assets.valueAt(MainCanvas.shopScreen.missile.values, 2);
        if (itemKind < 0) {
            return questCompleted;
        }
        if (MainCanvas.assets.valueAt(MainCanvas.shopScreen.missile.values, 1) > 0) {
            return questCompleted;
        }
        if (questId != MainCanvas.assets.valueAt(EventData.quests[itemKind], 0)) {
            return questCompleted;
        }
        switch (questId) {
            case 2:
                if (MainCanvas.assets.valueAt(EventData.quests[itemKind], 1) == actionIdType) {
                    itemLvl++;
                    MainCanvas.shopScreen.missile.values[2] = (short) itemLvl;
                    if (itemLvl >= MainCanvas.assets.valueAt(EventData.quests[itemKind], 2)) {
                        MainCanvas.shopScreen.missile.values[1] = (short) 1;
                        if (itemKind == 0) {
                            MainCanvas.mapScreen.loadEvent(2, 2);
                            questCompleted = true;
                        }
                    }
                }
                break;
            case 4:
                if (MainCanvas.assets.valueAt(EventData.quests[itemKind], 1) == MainCanvas.menuItems.info.stageId && 88 + MainCanvas.assets.valueAt(EventData.quests[itemKind], 2) - 1 == actionIdType) {
                    switch (itemKind) {
                        case 1:
                            MainCanvas.mapScreen.loadEvent(4, 4);
                            break;
                        case 3:
                            MainCanvas.mapScreen.loadEvent(6, 6);
                            break;
                        case 4:
                            MainCanvas.mapScreen.loadEvent(12, 12);
                            break;
                        default:
                            break;
                    }
                    if (13 == MainCanvas.scene) {
                        questCompleted = true;
                    }
                }
                break;
            default:
                break;
        }
        return questCompleted;
    }

    /**
     * Item kinds that side tasks can collect; addItem reports these kinds, and no others, to
     * useAbilityOnTarget.
     */
    static boolean countsForTask(int n) {
        switch (n) {
            case 1:
            case 2:
            case 8:
            case 9:
            case 10:
            case 11: {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates collect tasks (tasks[id][0] of 1) whose item, tasks[id][7], is itemId. A positive
     * amount raises each unfinished count, capping at goal tasks[id][8] and marking the task done,
     * and appends a completion word or total/goal to hudText. Example: count 3, goal 5, amount 4
     * gives 5 and done. Otherwise the inventory is recounted, and a task below goal is reopened
     * with that count. Returns true when any task finished in this call.
     */
    static boolean useAbilityOnTarget(int taskType, int itemId, int amount) {
        if (MainCanvas.shopScreen.missileCount == 0) {
            return false;
        }
        boolean bl = false;
        for (int slotId = 0; slotId < MainCanvas.shopScreen.missileCount; ++slotId) {
            int taskId;
            if ((taskId = MainCanvas.assets.valueAt(MainCanvas.shopScreen.missiles[slotId].values, 0)) < 0) continue;
            if (taskId >= 11) continue;
            if (1 != MainCanvas.assets.valueAt(EventData.tasks[taskId], 0)) continue;
            if (itemId != MainCanvas.assets.valueAt(EventData.tasks[taskId], 7)) continue;
            if (amount > 0) {
                if (MainCanvas.assets.valueAt(MainCanvas.shopScreen.missiles[slotId].values, 1) > 0) continue;
                int goal = MainCanvas.assets.valueAt(EventData.tasks[taskId], 8);
                int total;
                if ((total = MainCanvas.assets.valueAt(MainCanvas.shopScreen.missiles[slotId].values, 2) + amount) >= goal) {
                    total = goal;
                    bl = true;
                    MainCanvas.shopScreen.missiles[slotId].values[1] = (short) 1;
                    MainCanvas.assets.appendText(MainCanvas.shopScreen.hudText, "结束");
                } else {
                    String ratio = GameRenderer.formatRatio("/", total, goal);
                    MainCanvas.assets.appendText(MainCanvas.shopScreen.hudText, ratio);
                }
                MainCanvas.shopScreen.missiles[slotId].values[2] = (short) total;
                continue;
            }
            int goal = MainCanvas.assets.valueAt(EventData.tasks[taskId], 8);
            MainCanvas.battleScreen.countItems(itemId);
            if (MainCanvas.battleScreen.itemCount >= goal) continue;
            MainCanvas.shopScreen.missiles[slotId].values[1] = (short) 0;
            MainCanvas.shopScreen.missiles[slotId].values[2] = (short) MainCanvas.battleScreen.itemCount;
        }
        return bl;
    }

    /**
     * Finds a side task bound to tile (n, n2) of this stage among the 11 task rows. A prerequisite
     * must hold: with tasks[i][1] negative, it fails only when tasks[i][2] and the task's own
     * progress are both 2; otherwise progress[tasks[i][1]] must equal tasks[i][2]. A giver match
     * on tasks[i][3..5] returns i, and for type 3 tasks a match on tasks[i][7..9] returns i + 11.
     * Returns -1 when nothing matches.
     */
    static int findNpcAt(int n, int n2) {
        for (int i = 0; i < 11; ++i) {
            int required = GameRenderer.signedAt(EventData.tasks[i], 1);
            int requiredState = MainCanvas.assets.valueAt(EventData.tasks[i], 2);
            if (required < 0 ? 2 != requiredState || 2 != MainCanvas.assets.valueAt(EventData.progress, i) : MainCanvas.assets.valueAt(EventData.progress, required) == requiredState) {
                if (MainCanvas.menuItems.info.stageId == MainCanvas.assets.valueAt(EventData.tasks[i], 3) && n == MainCanvas.assets.valueAt(EventData.tasks[i], 4) && n2 == MainCanvas.assets.valueAt(EventData.tasks[i], 5)) {
                    return i;
                }
                if ((required >= 0 || 1 != requiredState || 2 != MainCanvas.assets.valueAt(EventData.progress, i)) && 3 == MainCanvas.assets.valueAt(EventData.tasks[i], 0)
                        && MainCanvas.menuItems.info.stageId == MainCanvas.assets.valueAt(EventData.tasks[i], 7) && n == MainCanvas.assets.valueAt(EventData.tasks[i], 8)
                        && n2 == MainCanvas.assets.valueAt(EventData.tasks[i], 9)) {
                    return i + 11;
                }
            }
        }
        return -1;
    }

    /**
     * Finds the first side-task slot holding id n and reports its done flag; returns false for a
     * negative id or when no slot holds it.
     */
    static boolean isTaskDone(int n) {
        if (n < 0) {
            return false;
        }
        for (int i = 0; i < MainCanvas.shopScreen.missileCount; ++i) {
            if (n != MainCanvas.assets.valueAt(MainCanvas.shopScreen.missiles[i].values, 0)) continue;
            boolean bl = MainCanvas.assets.valueAt(MainCanvas.shopScreen.missiles[i].values, 1) > 0;
            return bl;
        }
        return false;
    }

    /**
     * Sets the done flag on the first slot holding id n, if there is one.
     */
    static void completeTask(int n) {
        if (n < 0) {
            return;
        }
        for (int i = 0; i < MainCanvas.shopScreen.missileCount; ++i) {
            if (n != MainCanvas.assets.valueAt(MainCanvas.shopScreen.missiles[i].values, 0)) continue;
            MainCanvas.shopScreen.missiles[i].values[1] = (short) 1;
            return;
        }
    }

    /**
     * Ends the player's status with setStatus(0, 1, 0) and shows a 26-frame success or failure
     * dialog.
     */
    final void showResult(boolean bl) {
        MainCanvas.shopScreen.setStatus(0, 1, 0);
        MainCanvas.battleScreen.dialogText = bl ? "成功" : "失败";
        MainCanvas.battleScreen.dialogState = 1;
        MainCanvas.battleScreen.dialogTimer = 0;
        MainCanvas.battleScreen.dialogDuration = 26;
        this.setPendingCommand(4);
    }

    /**
     * Appends an entry of kind n2 to equipment list n (0 to 5) when n2 is positive and the list
     * has fewer than 20 entries. Layout: data[0] is the kind, data[1] = 1, data[3] to data[16] are
     * copied from ItemTables.stats[n][n2], and data[2] copies data[9]. That copy must follow the
     * loop, because data[9] comes from stats index 6. The icon is the table value shifted right by
     * one.
     */
    final boolean addUnit(int n, int n2) {
        if (n < 0 || n >= 6) {
            return false;
        }
        if (n2 <= 0) {
            return false;
        }
        if (MainCanvas.shopScreen.itemCounts[n] >= 20) {
            return false;
        }
        StageController.selectUnitList(n);
        MainCanvas.shopScreen.currentList[MainCanvas.shopScreen.itemCounts[n]].data = new short[17];
        MainCanvas.shopScreen.currentList[MainCanvas.shopScreen.itemCounts[n]].icon = ItemTables.icons[n][n2] >> 1;
        for (int i = 0; i < 14; ++i) {
            MainCanvas.shopScreen.currentList[MainCanvas.shopScreen.itemCounts[n]].data[i + 3] = ItemTables.stats[n][n2][i];
        }
        MainCanvas.shopScreen.currentList[MainCanvas.shopScreen.itemCounts[n]].data[0] = (short) n2;
        MainCanvas.shopScreen.currentList[MainCanvas.shopScreen.itemCounts[n]].data[1] = (short) 1;
        MainCanvas.shopScreen.currentList[MainCanvas.shopScreen.itemCounts[n]].data[2] = (short) MainCanvas.assets.valueAt(MainCanvas.shopScreen.currentList[MainCanvas.shopScreen.itemCounts[n]].data, 9);
        MainCanvas.shopScreen.itemCounts[n]++;
        return true;
    }

    /**
     * Points shopScreen.currentList at list n; values outside 0 to 5 leave it unchanged. Callers
     * select a list before indexing currentList.
     */
    static void selectUnitList(int n) {
        switch (n) {
            case 0:
                MainCanvas.shopScreen.currentList = new ItemSlot[MainCanvas.shopScreen.items.length];
                MainCanvas.shopScreen.currentList = MainCanvas.shopScreen.items;
                return;
            case 1:
                MainCanvas.shopScreen.currentList = new ItemSlot[MainCanvas.shopScreen.dataSlotsE.length];
                MainCanvas.shopScreen.currentList = MainCanvas.shopScreen.dataSlotsE;
                return;
            case 2:
                MainCanvas.shopScreen.currentList = new ItemSlot[MainCanvas.shopScreen.dataSlotsF.length];
                MainCanvas.shopScreen.currentList = MainCanvas.shopScreen.dataSlotsF;
                return;
            case 3:
                MainCanvas.shopScreen.currentList = new ItemSlot[MainCanvas.shopScreen.dataSlotsG.length];
                MainCanvas.shopScreen.currentList = MainCanvas.shopScreen.dataSlotsG;
                return;
            case 4:
                MainCanvas.shopScreen.currentList = new ItemSlot[MainCanvas.shopScreen.dataSlotsH.length];
                MainCanvas.shopScreen.currentList = MainCanvas.shopScreen.dataSlotsH;
                return;
            case 5:
                MainCanvas.shopScreen.currentList = new ItemSlot[MainCanvas.shopScreen.dataSlotsI.length];
                MainCanvas.shopScreen.currentList = MainCanvas.shopScreen.dataSlotsI;
                break;
            default:
                break;
        }
    }

    /**
     * True when any of the 40 inventory slots has data[0] of 0.
     */
    static boolean hasFreeSlot() {
        for (int slotId = 0; slotId < 40; ++slotId) {
            if (MainCanvas.assets.valueAt(MainCanvas.shopScreen.inventory[slotId].data, 0) != 0) continue;
            return true;
        }
        return false;
    }

    /**
     * Adds n2 items of consumable kind n, from 1 to 11. Kinds with consumables[n][1] of 1 or more
     * first top up matching slots to 200 each. Any remainder goes into one empty slot, and false
     * is returned when none is free, after the stacking has been applied. Example: slots of 150
     * and 190 with 80 added become 200 and 200, leaving 20 for a new slot. Task-relevant kinds
     * then report the full n2 to side tasks.
     */
    final boolean addItem(int n, int n2) {
        if (n <= 0 || n > 11) {
            return false;
        }
        if (n2 <= 0) {
            return false;
        }
        int remaining = n2;
        // Stack onto existing entries first (200 per slot)
        if (1 <= MainCanvas.assets.valueAt(ItemTables.consumables[n], 1)) {
            for (int slot = 0; slot < 40; ++slot) {
                int count;
                if (n == MainCanvas.assets.valueAt(MainCanvas.shopScreen.inventory[slot].data, 1)
                        && (count = MainCanvas.assets.valueAt(MainCanvas.shopScreen.inventory[slot].data, 3)) < 200) {
                    int total;
                    if ((total = count + remaining) > 200) {
                        remaining = total - 200;
                        total = 200;
                    } else {
                        remaining = 0;
                    }
                    MainCanvas.shopScreen.inventory[slot].data[3] = (short) total;
                }
                if (remaining == 0) break;
            }
        }
        if (remaining > 0) {
            int n7 = 0;
            while (n7 < 40) {
                if (MainCanvas.assets.valueAt(MainCanvas.shopScreen.inventory[n7].data, 0) == 0) break;
                ++n7;
            }
            if (n7 >= 40) {
                return false;
            }
            // In the new slot, cooldowns come from consumables[n][1] and [2]; data[0] = 1 marks
            // the slot used, data[1] holds the kind, data[2] comes from consumables[n][0], and
            // data[3] holds the count.
            MainCanvas.shopScreen.inventory[n7].icon = ItemTables.consumableIcons[n] >> 1;
            MainCanvas.shopScreen.inventory[n7].cooldown[0] = MainCanvas.assets.valueAt(ItemTables.consumables[n], 1);
            MainCanvas.shopScreen.inventory[n7].cooldown[1] = MainCanvas.assets.valueAt(ItemTables.consumables[n], 2);
            MainCanvas.shopScreen.inventory[n7].data[0] = (short) 1;
            MainCanvas.shopScreen.inventory[n7].data[1] = (short) n;
            MainCanvas.shopScreen.inventory[n7].data[2] = (short) MainCanvas.assets.valueAt(ItemTables.consumables[n], 0);
            MainCanvas.shopScreen.inventory[n7].data[3] = (short) remaining;
        }
        if (StageController.countsForTask(n)) {
            StageController.useAbilityOnTarget(1, n, n2);
        }
        return true;
    }

    /**
     * Appends skill n (1 to 12) to the next of the 12 skill slots with zero cooldowns, data[0] =
     * 2, kind n, data[2] from skillInfo[n][0] and data[3] = 0; nothing happens when all slots are
     * full.
     */
    static void learnSkill(int n) {
        if (n <= 0 || n > 12) {
            return;
        }
        if (MainCanvas.shopScreen.skillCount >= 12) {
            return;
        }
        MainCanvas.shopScreen.shopSlots[MainCanvas.shopScreen.skillCount].icon = 0;
        MainCanvas.shopScreen.shopSlots[MainCanvas.shopScreen.skillCount].cooldown[0] = 0;
        MainCanvas.shopScreen.shopSlots[MainCanvas.shopScreen.skillCount].cooldown[1] = 0;
        MainCanvas.shopScreen.shopSlots[MainCanvas.shopScreen.skillCount].data[0] = (short) 2;
        MainCanvas.shopScreen.shopSlots[MainCanvas.shopScreen.skillCount].data[1] = (short) n;
        MainCanvas.shopScreen.shopSlots[MainCanvas.shopScreen.skillCount].data[2] = (short) MainCanvas.assets.valueAt(ItemTables.skillInfo[n], 0);
        MainCanvas.shopScreen.shopSlots[MainCanvas.shopScreen.skillCount].data[3] = (short) 0;
        MainCanvas.shopScreen.skillCount++;
    }

    /**
     * Queues a message shown for duration frames; when five are queued, the new one is dropped.
     * The timer restarts only when the queue was empty, so the current head keeps its age.
     */
    final void pushMessage(String message, int duration) {
        if (this.messageCount >= 5) {
            return;
        }
        this.messageQueue[this.messageCount].text = message;
        this.messageQueue[this.messageCount].duration = duration;
        if (this.messageCount == 0) {
            this.messageTimer = 0;
        }
        ++this.messageCount;
    }

    /**
     * Draws the head message on a banner. While pendingSkill is above 0, the head does not age.
     * Otherwise it is removed after duration frames and the rest shift down; a duration of 26
     * shows for 26 frames.
     */
    private void drawMessage() {
        MainCanvas.enterScene(0);
        MainCanvas.assets.drawOverlay(0, 30, 176, 60, Integer.MIN_VALUE, 0);
        MainCanvas.setPenColor(0xFFFFFF);
        HudRenderer.drawShadowedText(this.messageQueue[0].text, 88, 35, 17);
        if (this.pendingSkill <= 0) {
            ++this.messageTimer;
            if (this.messageTimer < this.messageQueue[0].duration) {
                return;
            }
            --this.messageCount;
            this.messageTimer = 0;
            for (int i = 0; i < this.messageCount; ++i) {
                this.messageQueue[i].text = this.messageQueue[i + 1].text;
                this.messageQueue[i].duration = this.messageQueue[i + 1].duration;
            }
        }
    }

    /**
     * Stores effect parameters for drawTextEffect. For layer 1 with alpha 0 it also steps the fade
     * counter: 0 becomes 2 when instant and 1 otherwise, 1 becomes 3, and higher values rise by
     * one. updateGame counts it back down, and values of 2 or more hide the background and row
     * objects.
     */
    final void setScreenEffect(int layer, int style, int color, int alpha, int width, int unused, boolean instant) {
        this.textEffect.layer = layer;
        this.textEffect.style = style;
        this.textEffect.color = color;
        this.textEffect.alpha = alpha;
        this.textEffect.width = width;
        if (alpha == 0 && 1 == layer) {
            if (MainCanvas.shopScreen.fadeCounter == 0) {
                if (instant) {
                    MainCanvas.shopScreen.fadeCounter = 2;
                    return;
                }
                MainCanvas.shopScreen.fadeCounter = 1;
                return;
            }
            if (1 == MainCanvas.shopScreen.fadeCounter) {
                MainCanvas.shopScreen.fadeCounter = 3;
                return;
            }
            MainCanvas.shopScreen.fadeCounter++;
        }
    }

    /**
     * Draws the stored effect once, then clears its layer. Color 0x6D is swapped for 0xFF0000, and
     * alpha codes 0 to 3 are expanded to 32-bit values with top bytes 0xFF, 0xC0, 0x80 and 0x40,
     * stored back into the effect. Style 0 covers the 176 by 208 area; other styles fill a
     * full-height bar of the given width centered at x 88.
     */
    private void drawTextEffect() {
        if (this.textEffect.color == 0x6D) {
            this.textEffect.color = 0xFF0000;
        }
        MainCanvas.enterScene(this.textEffect.color);
        if (this.textEffect.alpha == 0) {
            this.textEffect.alpha = -16777216;
        } else if (this.textEffect.alpha == 3) {
            this.textEffect.alpha = 0x40000000;
        } else if (this.textEffect.alpha == 2) {
            this.textEffect.alpha = Integer.MIN_VALUE;
        } else if (this.textEffect.alpha == 1) {
            this.textEffect.alpha = -1073741824;
        }
        if (this.textEffect.style == 0) {
            MainCanvas.assets.drawOverlay(0, 0, 176, 208, this.textEffect.alpha, this.textEffect.color);
        } else {
            MainCanvas.assets.fillRect(88 - (this.textEffect.width >> 1), 0, this.textEffect.width, 208);
        }
        this.textEffect.layer = 0;
    }

    /**
     * Ends the wait phase and switches to music 1.
     */
    final void resetBattleState() {
        this.waitPhase = 0;
        this.waitTimer = 0;
        if (!this.mapLocked && 4 == MainCanvas.menuItems.info.questId) {
            boolean peaceful = MainCanvas.menuItems.info.peaceful;
        }
        MainCanvas.assets.setMusic(1);
    }

    /**
     * Queues a sound id for updateIdle; id 4 is ignored. With nothing queued, current sounds stop
     * and the id is stored; otherwise it replaces the queued id only if its soundPriority is at
     * least as high.
     */
    final void setPendingCommand(int n) {
        if (n == 4) {
            return;
        }
        if (this.pendingMenuId < 0) {
            GameRenderer.stopSound();
            this.pendingMenuId = n;
            return;
        }
        if (MainCanvas.assets.valueAt(MainCanvas.assets.soundPriority, n) >= MainCanvas.assets.valueAt(MainCanvas.assets.soundPriority, this.pendingMenuId)) {
            this.pendingMenuId = n;
        }
    }

    /**
     * Keeps the largest turn value passed in.
     */
    final void updateMaxTurn(int turn) {
        if (turn >= this.maxTurn) {
            this.maxTurn = turn;
        }
    }

}

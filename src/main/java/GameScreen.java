/*
 * Runs the field screen of the game. Each frame it rebuilds an occupancy grid of on-screen actors,
 * draws the visible map tiles, then the actors and their status overlays row by row, then the HUD
 * and a queue of short messages. After drawing it advances actors, camera, scripted events, random
 * enemy spawns and level changes. handleKey sends key input to the field, the pause-menu tabs, the
 * reward, shop and forge screens and the game-over choice, and tryInteract turns the tile in front
 * of the player into scripted events through GameCore.battleLogic. Most state lives in static GameCore
 * fields, so update() relies on enterLevel() having set the stage, map sizes and camera first.
 */
import javax.microedition.lcdui.Image;

/**
 * Keeps per-field state that lasts between frames: the interaction target, the message queue,
 * flash and banner settings, and timers for encounter rolls and queued sounds. Game data itself is
 * read from and written to the shared GameCore objects.
 */
final class GameScreen {
    /**
     * Interaction type produced by mapTileType for the tile in front of or beside the player; 0
     * means no target. drawMessages only counts a message down while this is 0 or less.
     */
    private int targetType;
    /**
     * One-based direction toward the target, using the same 1 to 4 values as the player's
     * facing[0]; 0 when no target.
     */
    private int targetDir;
    /**
     * Tile column of the current target; mapTileType reads it together with targetY for one
     * stage-specific case.
     */
    private int targetX;
    private int targetY;
    /**
     * Number of queued entries in messageSlots, from 0 to 5; slot 0 is the one on screen.
     */
    int messageCount;
    /**
     * Frames the head message has been shown; when it reaches that slot's duration the queue
     * shifts down by one.
     */
    private int messageIndex;
    /**
     * When true and actionStep is 0, update() calls moveActor(0) every frame.
     */
    private boolean autoMode;
    /**
     * Gates the per-frame updateAi call in update().
     */
    private boolean refreshEnabled;
    /**
     * Set by startWaveBattle. While true, a pending level change in update() skips event 56 and
     * enters the level at once, and resetCounters skips its area-type branch.
     */
    boolean blocked;
    /**
     * Combo counter for the fire key: it goes up when it equals the player's current attack phase,
     * and is zeroed when a new attack or state 12 begins.
     */
    int selIndex;
    /**
     * When set and the fire key is released, the player goes to state 12 instead of starting a
     * normal attack; cleared at that point.
     */
    boolean pendingCancel;
    int actionStep;
    /**
     * Level-change request: [0] is the target stage id plus one, 0 meaning none; [1] and [2] are
     * the tile position handed to placePlayer; [3] above 0 makes refreshUnits reset every actor.
     */
    int[] pendingIds = new int[4];
    /**
     * Camera command read by update(): 200 centres on the focus point and any other value is
     * passed to stepPlayer for each axis.
     */
    int moveCommand;
    /**
     * Frame counter increased while the world mode is 1; (turnCount >> 1) % 2 drives the two-frame
     * blink of the equipment warnings.
     */
    int turnCount;
    int tileCursor;
    int stage;
    /**
     * Frames since the last encounter roll; compared with the stage's spawnInterval in update()
     * and zeroed by enterLevel.
     */
    private int waitTicks;
    /**
     * 1 while tickTimer is counting the 30 frames that follow a queued sound; 0 otherwise.
     */
    int timerActive;
    /**
     * Sound id queued by queueMenu and played on the next tickTimer call; -1 means nothing is
     * queued.
     */
    int pendingKey;
    /**
     * Frames counted by tickTimer since the queued sound played; at 30, resetCounters runs.
     */
    private int timerTicks;
    /**
     * Largest index seen by updateMaxIndex; reset() sets it back to 0.
     */
    private int maxIndex;
    /**
     * Play time in milliseconds, kept in the save header; TradeScreen.updatePlayTime adds the time
     * since lastTick, the low 32 bits of the clock at its previous call.
     */
    int playTime;
    int lastTick;
    /**
     * Settings for a one-frame full-screen or bar flash, written by setEffect. Mode 1 draws it
     * over the map before sprites, mode 2 after the HUD, and drawFlash sets the mode back to 0.
     */
    SpriteInfo drawParams = new SpriteInfo(this);
    Rect combat = new Rect(this);
    /**
     * Data for the banner drawn by drawHud while running is true and elapsed is at least 2;
     * pausedTime counts its frames and closes it at 13.
     */
    TimerData dialog = new TimerData(this);
    /**
     * Red flash over a HUD quick slot, started when a skill cannot be used; it lasts four frames,
     * with count used as the fill level.
     */
    private Flags highlight = new Flags(this);
    Placeholder playerData = new Placeholder(this);
    /**
     * Fixed queue of five reusable message entries; pushMessage writes at messageCount and
     * drawMessages shifts them down.
     */
    private EventEntry[] messageSlots = new EventEntry[5];
    /**
     * Key codes for the six quick slots; index i here matches weapons[i], keyOffsets[i] and the
     * HUD slot position drawn for i.
     */
    private int[] keyCodes = {114, 121, 118, 110, 117, 106};
    /**
     * Image index in bank 10 drawn for quick slot i when that slot is empty (slotType 0).
     */
    private short[] keyOffsets = {37, 39, 43, 45, 48, 49};
    // tile steps for up, down, left, right
    private short[][] directionDeltas = {{0, (short)-1}, {0, (short)1}, {(short)-1, 0}, {(short)1, 0}};
    String[] buttonLabels = {"及时复活", "重新开始", "主菜单"};
    /**
     * Descriptions parallel to buttonLabels, one per label at the same index.
     */
    final String[] helpTexts = {"复活时维持原来的经验值和获得的物品。", "读取存档。", "结束游戏。回到主菜单。"};

    /**
     * Fills every message slot with an entry up front, so pushMessage and drawMessages can write
     * and read text and duration without null checks.
     */
    public GameScreen() {
        for (int i = 0; i < 5; ++i) {
            this.messageSlots[i] = new EventEntry(this);
        }
    }

    /**
     * Loads UI images 11 to 267 into bank 10, skipping any that are already present, then tells
     * the renderer loading is done. reset() clears the same range first, so called from there it
     * reloads all of them.
     */
    private static void loadMapImages() {
        for (int i = 11; i < 268; ++i) {
            if (GameCore.screen.imageCache[10][i] == null) {
                GameCore.screen.imageCache[10][i] = GameCore.loadImage("/img/ImgUI[" + i + "].png");
            }
        }
        GameCore.screen.finishLoading();
    }

    /**
     * Prepares the field for a fresh game. It drops cached images in several banks so they load
     * again lazily, reloads face image 0, resets player flags, status arrays, the message box, the
     * combat rectangle and the highlight, and finally reloads the UI bank. Must run before the
     * first update(), because update() draws from these banks and expects mode 1 for actors to
     * move.
     */
    final void reset() {
        int i;
        // Clears bank 10 slots 0 to 11, which loadMapImages does not reload; they are refilled
        // elsewhere or on demand.
        for (i = 0; i < 12; ++i) {
            GameCore.screen.imageCache[10][i] = null;
        }
        for (i = 0; i < 16; ++i) {
            GameCore.screen.imageCache[13][i] = null;
        }
        // Clears a few single UI and effect images by index; several are inside the 11 to 267
        // range cleared again below and then reloaded by loadMapImages.
        GameCore.screen.imageCache[10][12] = null; GameCore.screen.imageCache[10][13] = null;
        GameCore.screen.imageCache[10][144] = null; GameCore.screen.imageCache[10][143] = null;
        GameCore.screen.imageCache[10][132] = null; GameCore.screen.imageCache[10][131] = null; GameCore.screen.imageCache[10][130] = null;
        GameCore.screen.imageCache[10][252] = null; GameCore.screen.imageCache[10][17] = null; GameCore.screen.imageCache[10][16] = null; GameCore.screen.imageCache[10][266] = null;
        for (i = 0; i < 78; ++i) {
            GameCore.screen.imageCache[3][i] = null;
        }
        for (i = 0; i < 60; ++i) {
            GameCore.screen.imageCache[4][i] = null;
        }
        for (i = 11; i < 268; ++i) {
            GameCore.screen.imageCache[10][i] = null;
        }
        for (i = 0; i < 148; ++i) {
            GameCore.screen.imageCache[8][i] = null;
        }
        for (i = 0; i < 23; ++i) {
            GameCore.screen.imageCache[5][i] = null;
        }
        // Runs once and reloads only face image 0, so bank 9 always holds at least that face after
        // a reset.
        for (i = 0; i <= 0; ++i) {
            GameCore.screen.imageCache[9][0] = GameCore.loadImage("/img/ImgFace[" + 0 + "].png");
        }
        for (i = 0; i < 227; ++i) {
            GameCore.screen.imageCache[6][i] = null;
        }
        for (i = 0; i < 6; ++i) {
            GameCore.screen.imageCache[7][i] = null;
        }
        for (i = 0; i < 141; ++i) {
            GameCore.screen.imageCache[11][i] = null;
        }
        // Phase 0 means no pending mode change and mode 1 is the value update() checks before
        // running actors, events and encounters; turnCount restarts the blink timing.
        this.turnCount = 0;this.autoMode = true;this.refreshEnabled = true;GameCore.playerData.phase = 0;GameCore.playerData.mode = 1;
        // moveDir and pendingDir at 0 mean no direction is held, so the player does not keep
        // walking from input given before the reset.
        GameCore.setReady(true);this.blocked = false;this.pendingCancel = false;this.actionStep = 0;GameCore.playerData.pendingAction = 0;GameCore.playerData.pendingDir = 0;
        // The player actor goes back to kind 0 facing direction 2, and its status slots get fresh
        // arrays from Renderer2.newIntArray.
        GameCore.menuState.pendingSave = true;GameCore.playerData.actors[0].mp = 0;GameCore.playerData.actors[0].inventory[0] = 2;GameCore.playerData.actorStats[0].statuses = Renderer2.newIntArray(0, 8);
        // Every buff and ailment array of the player record is replaced in the same way, so no
        // effect carries over.
        GameCore.playerData.actorStats[0].statusTimers = Renderer2.newIntArray(0, 8);GameCore.playerData.player.hpDeltas = Renderer2.newIntArray(0, 12);GameCore.playerData.player.mpDeltas = Renderer2.newIntArray(0, 12);
        GameCore.playerData.player.statusA = Renderer2.newIntArray(0, 8);GameCore.playerData.player.statusC = Renderer2.newIntArray(0, 8);GameCore.playerData.player.targetsA = Renderer2.newIntArray(0, 12);
        GameCore.playerData.player.targetsB = Renderer2.newIntArray(0, 12);GameCore.playerData.player.orderA = Renderer2.newIntArray(0, 8);GameCore.playerData.player.orderB = Renderer2.newIntArray(0, 8);
        // A message box left open would make update() return before running any actor logic, so it
        // is closed here.
        GameCore.shopPanel.messageActive = 0;
        this.combat.left = 0;this.combat.top = 0;this.combat.right = 0;this.combat.bottom = 0;
        this.highlight.enabled = false;this.highlight.index = -1;this.highlight.count = 0;
        // pendingKey -1 means no queued sound, and timerActive 0 keeps tickTimer idle.
        this.timerActive = 0;this.pendingKey = -1;this.maxIndex = 0;
        // Runs last because the bank 10 range it fills was cleared just above.
        loadMapImages();
    }

    /**
     * One frame of the field. Order: apply a deferred mode change, clear the screen, shake,
     * rebuild the occupancy grid, draw tiles, draw actors and overlays through updateEffects, then
     * HUD and messages. Only after drawing does it step actor logic, AI, the camera, scripted
     * events, the sprite-hide counter, encounter rolls and any requested level change. An open
     * message box returns early, so the world is frozen while it is shown.
     */
    final void update() {
        // A negative stage id means no stage is loaded (enterLevel sets it from pendingIds[0] -
        // 1), so nothing is drawn.
        if (GameCore.stats.view.state < 0) {
            return;
        }

        // phase is a mode change deferred to the start of the next frame. For example, a skill
        // whose skillFlags entry is 1 sets phase 2, and on the next frame mode becomes 2 and phase
        // goes back to 0.
        if (GameCore.playerData.phase != 0) {
            GameCore.playerData.mode = GameCore.playerData.phase;
            GameCore.playerData.phase = 0;
        }

        // Background colour chosen by stage id before anything is drawn over it.
        switch (GameCore.stats.view.state) {
            case 24: case 26: case 27:
                GameCore.fillScreenRgb(253, 132, 41);
                break;
            case 31: case 32:
                GameCore.screen.fillWhite();
                break;
            default:
                GameCore.screen.fillBlack();
                break;
        }

        // screen shake
        Renderer2 screen;
        // The selection fields of the renderer hold a screen shake. Each frame until tick reaches
        // duration it picks offsets with randomBetween(-range, range + 1) per axis, skipping an
        // axis whose range is 0, then it zeroes the offsets and stops.
        if ((screen = GameCore.screen).fontState.enabled) {
            if (screen.fontState.selected >= screen.fontState.scrollTop) {
                screen.offsetX = 0;
                screen.offsetY = 0;
                screen.fontState.enabled = false;
            } else {
                screen.offsetX = screen.fontState.itemCount == 0 ? 0 : screen.randomInRange(-screen.fontState.itemCount, screen.fontState.itemCount + 1);
                screen.offsetY = screen.fontState.visibleCount == 0 ? 0 : screen.randomInRange(-screen.fontState.visibleCount, screen.fontState.visibleCount + 1);
                screen.fontState.selected++;
            }
        }

        // The 16 by 20 occupancy grid is rebuilt every frame; -1 marks an empty slot, and
        // registerInGrid fills actor indices in, which updateEffects then walks row by row.
        for (int row = 0; row < 16; ++row) {
            GameCore.playerData.rowActors[row] = new short[20];
            for (int col = 0; col < 20; ++col) {
                GameCore.playerData.rowActors[row][col] = -1;
            }
        }

        // Enemy slots 2 to 19 go into the grid only when alive (state above 0) and on screen,
        // except kinds 25 and above, which are always added.
        for (int i = 2; i < 20; ++i) {
            if (GameCore.playerData.actors[i].hp > 0 && (GameWorld.isOnScreen(GameCore.playerData.actors[i].defenseStats[0], GameCore.playerData.actors[i].defenseStats[1], GameCore.playerData.actors[i].defenseStats[2], GameCore.playerData.actors[i].defenseStats[3]) || GameCore.playerData.actors[i].mp >= 25)) {
                GameCore.playerData.registerInGrid(i);
            }
        }

        // The partner in slot 1 is added only while alive; the player in slot 0 is always added,
        // last.
        if (GameCore.playerData.actors[1].hp > 0) {
            GameCore.playerData.registerInGrid(1);
        }

        GameCore.playerData.registerInGrid(0);
        // Map tiles are drawn only when no flash mode is pending. Mode 1 paints the flash instead,
        // and mode 2 skips the tiles for that frame.
        if (0 == this.drawParams.x) {
            // draws the visible map tiles and collects objects drawn later with the actors
            StageMap map = GameCore.stats;
            // View offset puts the first drawn column one tile left of cameraTile. For example,
            // cameraPos 45 gives -(45 % 20) - 20 = -25, while cameraPos 15 gives -15 because there
            // is no earlier tile to show.
            map.view.accel[0] = -(map.view.offsetPos[0] % 20) - (map.view.offsetPos[0] < 20 ? 0 : 20);
            map.view.accel[1] = -(map.view.offsetPos[1] % 20) - (map.view.offsetPos[1] < 20 ? 0 : 20);

            for (int row = 0; row < map.view.target[1]; ++row) {
                // Column 0 of each tileObjects row counts the object indices stored after it for
                // drawing after the actors.
                map.triggerCells[row][0] = 0;
                // Map index of the first tile in this view row, starting one tile before the
                // camera tile except at 0. For example, mapSize[0] 40, cameraTile (3, 2), row 0
                // gives (0 + 2 - 1) * 40 + 3 - 1 = 42.
                int base = (row + map.view.velocity[1] + (map.view.velocity[1] == 0 ? 0 : -1)) * map.view.pos[0] + map.view.velocity[0] + (map.view.velocity[0] == 0 ? 0 : -1);

                for (int col = 0; col < map.view.target[0]; ++col) {
                    int index = base + col;
                    int tile;
                    // Tile ids below 90 index bank 0 directly. The listed ids are drawn as tile 0,
                    // and ids 64, 68 and 85 are drawn as tile 63, whose image is loaded on first
                    // use.
                    if ((tile = GameCore.screen.unsignedShortAt(map.tiles, index)) < 90) {
                        if (60==tile||61==tile||77==tile||78==tile||82==tile||tile>=9&&tile<=12|| tile>=22&&tile<=25||31==tile||80==tile||tile>=35&&tile<=38|| tile >0&&tile<=8||tile>=13&&tile<=21||tile>=26&&tile<=34) {
                            tile = 0;
                        }

                        if (64==tile||68==tile||85==tile) {
                            tile = 63;
                            if (GameCore.screen.imageCache[0][63] == null) {
                                GameCore.screen.imageCache[0][63] = GameCore.loadImage("/img/ImgMapTile[" + 63 + "].png");
                            }
                        }
                    } else if (tile >= 90) {
                        // Ids of 90 and above are stored in bank 0 at tile - 4. Each set of listed
                        // values collapses either to tile 0 or to tile 63, and the drawing step
                        // then takes the below-90 path.
                        if (tile - 4 == 95||tile - 4 == 104|| tile - 4 == 105|| tile - 4 == 106|| tile - 4 == 92 || tile - 4 == 117|| tile - 4 == 119|| tile - 4 == 90|| tile - 4 == 91||tile - 4 == 93||tile - 4 == 94|| tile - 4 == 103|| tile - 4 == 107|| tile - 4 == 118|| tile - 4 == 120||tile - 4 == 96) {
                            tile = 0;
                        }

                        if (tile - 4 == 170||tile - 4 == 171|| tile - 4 == 172|| tile - 4 == 173|| tile - 4 == 174|| tile - 4 == 178|| tile - 4 == 179|| tile - 4 == 180|| tile - 4 == 181|| tile - 4 == 182|| tile - 4 == 183|| tile - 4 == 184|| tile - 4 == 185|| tile - 4 == 186|| tile - 4 == 187|| tile - 4 == 191|| tile - 4 == 192|| tile - 4 == 193||tile - 4 == 194|| tile - 4 == 195|| tile - 4 == 204|| tile - 4 == 205|| tile - 4 == 206|| tile - 4 == 207|| tile - 4 == 208|| tile - 4 == 217|| tile - 4 == 218|| tile - 4 == 219|| tile - 4 == 220|| tile - 4 == 221|| tile - 4 == 232|| tile - 4 == 233|| tile - 4 == 234) {
                            tile = 63;
                            if (GameCore.screen.imageCache[0][63] == null) {
                                GameCore.screen.imageCache[0][63] = GameCore.loadImage("/img/ImgMapTile[" + 63 + "].png");
                            }
                        }
                    }

                    // Indexes at or beyond mapTotal (past the bottom row) are skipped, and tile
                    // 255 draws nothing while its object is still handled.
                    if (index < map.view.frameCount) {
                        if (tile != 255) {
                            if (tile < 90) {
                                GameCore.screen.drawSprite(GameCore.screen.imageCache[0][tile], map.view.accel[0] + col * 20, map.view.accel[1] + row * 20, 20, GameCore.screen.getTable(0, tile));
                            } else {
                                GameCore.screen.drawSprite(GameCore.screen.imageCache[0][tile - 4], map.view.accel[0] + col * 20, map.view.accel[1] + row * 20, 20, GameCore.screen.getTable(0, tile - 4));
                            }
                        }

                        int object;
                        // objectGrid holds object id plus one, so 0 means empty and turns into -1
                        // here.
                        if ((object = GameCore.screen.unsignedShortAt(map.cellObjects, index) - 1) >= 0) {
                            // Objects with a passableFlags entry above 0 are deferred into this
                            // row's tileObjects list, so drawObjects paints them over the actors;
                            // the others are drawn now, under the actors.
                            if (GameCore.screen.unsignedShortAt(map.solidTiles, object) > 0) {
                                map.triggerCells[row][++map.triggerCells[row][0]] = index;
                            } else {
                                GameCore.screen.drawSprite(GameCore.screen.imageCache[2][object], map.view.accel[0] + col * 20, map.view.accel[1] + row * 20, 20, GameCore.screen.getTable(2, object));
                            }
                        }
                    }
                }
            }
        }

        // A mode 1 flash is painted after the map and before sprites, so actors show on top of it.
        if (1 == this.drawParams.x) {
            this.drawFlash();
        }

        // While nextState is 2 or more, drawSprites is skipped; setEffect raises it for an opaque
        // mode 1 flash and the countdown below lowers it.
        if (GameCore.playerData.nextState < 2) {
            GameCore.playerData.drawProjectiles();
        }

        // Draws and updates every gridded actor, then the deferred map objects, row by row.
        updateEffects();
        GameCore.playerData.drawEffects();
        GameCore.playerData.drawDrops();
        this.drawHud();
        if (2 == this.drawParams.x) {
            this.drawFlash();
        }

        if (this.messageCount > 0) {
            this.drawMessages();
        }

        // Dark fade while the player is in state 1. The level is maxInt(0, 3 - frame / 3): frame 0
        // gives 3, frame 6 gives 1, and frame 9 or later gives 0.
        if (1 == GameCore.playerData.actors[0].hp) {
            GameCore.setColor(0);
            GameCore.screen.fillRgbRect(0, 0, GameCore.screen.cursor, GameCore.screen.textMode, Renderer2.max(0, 3 - GameCore.playerData.actors[0].gold / 3), 0);
        }
        // A message box stops the frame here, after drawing, so actors, AI and the camera do not
        // advance until it closes.
        if (GameCore.shopPanel.messageActive != 0) {
            GameCore.shopPanel.drawMessage();
            return;
        }
        // Mode 1 is the only mode in which turnCount advances and actors move; timers also update
        // on screen 14.
        if (1 == GameCore.playerData.mode) {
            this.turnCount++;
            if (14 == GameCore.screenId) {
                GameCore.playerData.updateTimers();
            }

            GameCore.playerData.updateProjectiles();
        }

        // Enemies target the partner (slot 1) when partnerState[0] is at least 1 and the partner
        // is on screen, otherwise the player (slot 0).
        if (1 <= GameCore.playerData.player.statusB[0] && GameWorld.isOnScreen(GameCore.playerData.actors[1].defenseStats[0], GameCore.playerData.actors[1].defenseStats[1], GameCore.playerData.actors[1].defenseStats[2], GameCore.playerData.actors[1].defenseStats[3])) {
            GameCore.playerData.targetSlot = 1;
        } else {
            GameCore.playerData.targetSlot = 0;
        }

        if (this.refreshEnabled) {
            GameCore.playerData.updateAi();
        }

        GameCore.playerData.updateCooldowns();
        // Automatic player movement runs only while no action step is in progress.
        if (0 == this.actionStep && this.autoMode) {
            GameCore.playerData.moveActor(0);
        }

        // The neighbour search runs only on visible stages. moveCommand is zeroed before the
        // camera code below reads it, so on screen 14 the camera always gets command 0.
        if (14 == GameCore.screenId) {
            if (GameCore.stats.view.looping) {
                findNearbyTarget();
            }

            this.moveCommand = 0;
        }

        // 200 centres the camera on the focus point, other values scroll it
        StageMap camera = GameCore.stats;
        int command = this.moveCommand;
        if (200 == command) {
            // Centring clamps the camera to the map. For example, mapWidth 40 allows 0 to 480;
            // focus x 300 with cursorY 160 gives 140.
            camera.view.offsetPos[0] = Renderer2.min(camera.stageWidth * 20 - 320, Renderer2.max(0, camera.origin[0] - GameCore.screen.textPage));
            camera.view.offsetPos[1] = Renderer2.min(camera.stageHeight * 20 - 240, Renderer2.max(0, camera.origin[1] - GameCore.screen.textCount));
            // Camera tile is the pixel position divided by the 20-pixel tile size, e.g. 140 gives
            // 7.
            camera.view.velocity[0] = camera.view.offsetPos[0] / 20;
            camera.view.velocity[1] = camera.view.offsetPos[1] / 20;
        } else {
            camera.view.velocity[0] = camera.stepActor(0, command);
            camera.view.velocity[1] = camera.stepActor(1, command);
        }
        // Scripted stage events advance only on screen 14 in mode 1, and only when any exist.
        if (14 == GameCore.screenId && 1 == GameCore.playerData.mode && GameCore.stats.eventCount > 0) {
            GameCore.stats.updateEvents();
        }

        // Sprite-hide countdown: 1 becomes 2, and any other value drops by one, snapping to 0
        // below 2. So 3 goes to 2 then 0, and 1 goes to 2 then 0.
        if (1 == GameCore.playerData.nextState) {
            GameCore.playerData.nextState = 2;
        } else {
            GameCore.playerData.nextState--;
            if (GameCore.playerData.nextState < 2) {
                GameCore.playerData.nextState = 0;
            }
        }

        GameCore.playerData.updateDrops();
        // Encounter handling needs an unguarded stage with encounterType above 0, in mode 1, on
        // screen 14. Once spawnTimer reaches a non-negative spawnLimit, rolls stop; stages 23, 26
        // and 32 then start their closing event when no spawned enemy is left.
        if (14 == GameCore.screenId && !GameCore.stats.view.paused && GameCore.stats.view.kind > 0 && 1 == GameCore.playerData.mode) {
            if (GameCore.stats.view.endIndex >= 0 && GameCore.stats.view.tick >= GameCore.stats.view.endIndex) {
                if (GameCore.stats.view.endIndex > 0 && GameCore.stats.view.count == 0) {
                    switch (GameCore.stats.view.state) {
                        case 23:
                            // The eventData flags set here are read by enterLevel to mark these
                            // stages as guarded on later visits.
                            GameCore.stats.counterSlots[1] = (short) 1;
                            GameCore.battleLogic.loadEvent(8, 8);
                            // Clearing pending ends the wave state set by startWaveBattle.
                            GameCore.stats.view.done = false;
                            break;
                        case 26:
                            GameCore.stats.counterSlots[2] = (short) 1;
                            GameCore.battleLogic.loadEvent(57, 8);
                            GameCore.stats.view.done = false;
                            break;
                        case 32:
                            GameCore.stats.counterSlots[3] = (short) 1;
                            GameCore.battleLogic.loadEvent(57, 8);
                            GameCore.stats.view.done = false;
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // One roll every spawnInterval frames. For example, an interval of 60 rolls once a
                // second at 60 frames per second; an interval of 0 rolls every frame, since
                // waitTicks is at least 1 after the increment.
                waitTicks++;
                if (waitTicks >= GameCore.stats.view.speed) {
                    rollEncounter();
                    waitTicks = 0;
                }
            }
        }
        // A requested level change (pendingIds[0] above 0) is played through event 56 and left
        // pending, unless the target id is 93 or a wave battle set blocked, in which case the
        // level loads straight away.
        if (14 == GameCore.screenId && pendingIds[0] > 0) {
            if (93 != pendingIds[0] && !this.blocked) {
                GameCore.battleLogic.loadEvent(56, 8);
                return;
            }
            this.enterLevel(false);
        }
    }

    /**
     * Plays a sound queued by queueMenu on the next call and starts a 30-call timer; when the
     * timer runs out, resetCounters restarts music 1. Queued sound, silence, then music again is
     * the order this gives.
     */
    final void tickTimer() {
        if (this.pendingKey >= 0) {
            this.timerActive = 1;
            this.timerTicks = 0;
            Renderer2.showMenu(this.pendingKey);
            // Clearing pendingKey makes the sound play once, and lets the next queueMenu call stop
            // music and queue again.
            this.pendingKey = -1;
            return;
        }
        if (1 == this.timerActive) {
            ++this.timerTicks;
            if (this.timerTicks >= 30) {
                this.resetCounters();
            }
        }
    }

    /**
     * For each view row, walks the occupancy grid until an empty slot or the 20th. It updates and
     * draws each actor according to its kind and state, draws status overlays, ticks cooldowns and
     * hurt timers, and then draws that row's deferred objects so they overlap the actors. If the
     * player update returns 0 or less, the whole pass stops at once and later rows are neither
     * updated nor drawn.
     */
    private static void updateEffects() {
        for (int row = 0; row < GameCore.stats.view.target[1]; ++row) {
            GameWorld world = GameCore.playerData;
            boolean keepGoing;
            int slot = 0;
            while (true) {
                int index;
                // A negative grid entry ends the row, because registerInGrid fills slots from the
                // front and -1 marks the rest.
                if (slot >= 20 || (index = Renderer2.shortAt(world.rowActors[row], slot)) < 0) {
                    keepGoing = true;
                    break;
                }

                int frameId = 0;
                int shakeX = 0;
                // stays above 0 unless the player update ends the frame
                int playerResult = 1;
                switch (world.actors[index].mp) {
                    case 0:
                        playerResult = world.updatePlayer();
                        break;
                    case 1: {
                        int offset = 0;
                        // Partner animation id: 127 while dying, else minInt(2, facing - 1) +
                        // weaponType * 3. For example, facing 4 with weaponType 1 gives 2 + 3 = 5,
                        // and the frame table row is anim * 3.
                        int anim = 1 == world.actors[1].hp ? 127 : Renderer2.min(2, world.actors[1].inventory[0] - 1) + world.actors[1].direction * 3;
                        // While hurt with hurtTimer above 3, offset alternates 0 and 2 pixels
                        // (hurtTimer % 2 << 1) to shake the partner; the frame is held at 1.
                        if (2 == world.actors[1].state) {
                            if (world.actors[1].flags > 3) {
                                offset = world.actors[1].flags % 2 << 1;
                            }

                            world.actors[1].gold = 1;
                        }

                        switch (world.actors[1].hp) {
                            // In state 9 the partner moves by its velocity each frame until
                            // castInfo[1] reaches 10, then snaps home, refreshes its hit box and
                            // goes to state 8.
                            case 9:
                                world.actors[1].attackStats[0] += world.actors[1].equipment[0];
                                world.actors[1].attackStats[1] += world.actors[1].equipment[1];
                                if (world.player.hpDeltas[1] >= 10) {
                                    world.actors[1].attackStats[0] = world.actors[1].skills[0];
                                    world.actors[1].attackStats[1] = world.actors[1].skills[1];
                                    world.updateHitBox(1);
                                    world.finishSkill();
                                    world.setState(1, 8);
                                }
                                break;
                            default:
                                break;
                        }

                        if (9 == world.actors[1].hp) {
                            // Drawing frame 0 only on blink phase 0 makes the partner flicker
                            // while in state 9.
                            if (GameCore.blinkPhase == 0) {
                                world.drawSpriteFrame(1, 0, world.actors[1].attackStats[0], world.actors[1].attackStats[1] - 16, anim * 3, world.actors[1].inventory[0] == 3, false, true);
                            }
                        } else {
                            world.drawSpriteFrame(1, world.actors[1].gold, world.actors[1].attackStats[0] + offset, world.actors[1].attackStats[1] - 16, anim * 3, world.actors[1].inventory[0] == 3, false, true);
                        }

                        ++world.actors[1].gold;
                        // When the frame count in animationInfo is reached: state 1 removes the
                        // partner and clears partnerState; state 8 with hp at 0 or below and no
                        // hurt in progress switches to the dying state 1.
                        if (9 != world.actors[1].hp && world.actors[1].gold >= world.animationInfo[anim * 3 + 2]) {
                            switch (world.actors[1].hp) {
                                case 1:
                                    world.resetActor(1);
                                    world.player.statusB = Renderer2.newIntArray(0, 8);
                                    break;
                                case 8:
                                    if (world.actors[1].state == 0 && world.actorStats[1].hp <= 0) {
                                        world.setState(1, 1);
                                    }
                                    break;
                                default:
                                    break;
                            }

                            world.actors[1].gold = 0;
                        }
                        break;
                    }
                    default:
                        // Same two-pixel hurt shake as the partner, applied to enemies through
                        // shakeX.
                        if (2 == world.actors[index].state && world.actors[index].flags > 3) {
                            shakeX = world.actors[index].flags % 2 << 1;
                        }

                        switch (world.actors[index].hp) {
                            case 1: {
                                int deathType;
                                // enemyInfo column 2 picks the death animation: 1 uses 64, 2 and 3
                                // use 127, and 4 uses 107 + (kind - 14) * 3, e.g. kind 15 gives
                                // 110. Other values keep frameId 0.
                                switch (deathType = GameCore.screen.unsignedShortAt(GameTables.skillTable[world.actors[index].mp], 2)) {
                                    case 1:
                                        frameId = 64;
                                        break;
                                    case 2:
                                    case 3:
                                        frameId = 127;
                                        break;
                                    case 4:
                                        frameId = 107 + (world.actors[index].mp - 14) * 3;
                                        break;
                                    default:
                                        break;
                                }

                                world.drawSpriteFrame(2, world.actors[index].gold, world.actors[index].attackStats[0], world.actors[index].attackStats[1], frameId * 3, world.actors[index].inventory[0] != 3, false, true);
                                world.advanceFrame(index);
                                if (world.actors[index].gold >= world.animationInfo[frameId * 3 + 2]) {
                                    // Type 4 deaths first remove the actor from its grid row, then
                                    // spawn the group listed for kind - 14. The x offsets are
                                    // mirrored by facing (3 gives +1, else -1), and spawnCount is
                                    // checked against spawnCap before each one.
                                    if (4 == deathType) {
                                        // Grid row is the tile row minus the camera tile row. For
                                        // example, y 130 gives tile 6, and camera tile 2 gives
                                        // grid row 4.
                                        int gridRow = world.actors[index].attackStats[1] / 20 - GameCore.stats.view.velocity[1];
                                        for (int cell = 0; cell < 20; ++cell) {
                                            if (index == Renderer2.shortAt(world.rowActors[gridRow], cell)) {
                                                world.rowActors[gridRow][cell] = -1;
                                                break;
                                            }
                                        }

                                        int tileX = world.actors[index].attackStats[0] / 20;
                                        int tileY = world.actors[index].attackStats[1] / 20;
                                        int group = world.actors[index].mp - 14;
                                        int side = world.actors[index].inventory[0] == 3 ? 1 : -1;

                                        for (int n = 0; n < Renderer2.shortAt(GameTables.spawnWeights[group], 0); ++n) {
                                            if (GameCore.stats.view.count < GameCore.stats.view.startIndex) {
                                                world.tryPlace(Renderer2.shortAt(GameTables.spawnWeights[group], 1), tileX + Renderer2.shortAt(GameTables.effectDeltas[group], n << 1) * side, tileY + Renderer2.shortAt(GameTables.effectDeltas[group], (n << 1) + 1));
                                            }
                                        }
                                    }

                                    // Every finished death counts toward a kill-type (2) chapter
                                    // mission with this enemy kind.
                                    advanceMission(2, world.actors[index].mp);
                                    // A scene state of 1 in data[3] means the kill counter started
                                    // in tryInteract is running on stages 34 and 35: data[4] is
                                    // kills and data[5] the target, set from randomBetween(15,
                                    // 31).
                                    if (1 == GameCore.screen.unsignedShortAt(world.mainQuest.progress, 3)) {
                                        switch (Renderer2.shortAt(world.mainQuest.progress, 0)) {
                                            case 4:
                                                switch (GameCore.stats.view.state) {
                                                    case 34:
                                                    case 35: {
                                                        int kills;
                                                        boolean finished;
                                                        // For example, a target of 20 with 19 kills gives
                                                        // 20, which finishes: the state becomes 2, the
                                                        // counters are cleared, actor 90 spawns and event 52
                                                        // starts.
                                                        if ((kills = GameCore.screen.unsignedShortAt(world.mainQuest.progress, 4) + 1) >= GameCore.screen.unsignedShortAt(world.mainQuest.progress, 5)) {
                                                            world.mainQuest.progress[3] = (short) 2;
                                                            world.mainQuest.progress[4] = (short) 0;
                                                            world.mainQuest.progress[5] = (short) 0;
                                                            finished = true;
                                                        } else {
                                                            world.mainQuest.progress[4] = (short) kills;
                                                            finished = false;
                                                        }

                                                        if (finished) {
                                                            GameCore.stats.toggleSwitchCells(90, 1);
                                                            GameCore.battleLogic.loadEvent(52, 52);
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

                                    // The enemy slot is freed and the live spawn count goes down,
                                    // which allows later rolls and the stage-end checks.
                                    world.resetActor(index);
                                    GameCore.stats.view.count--;
                                }
                                break;
                            }
                            // State 5 holds frame 0 and draws nothing; state 16 switches to it
                            // when done.
                            case 5:
                                world.actors[index].gold = 0;
                                break;
                            case 6:
                            case 7:
                            case 16: {
                                // States 6 and 7 loop their animation. State 16 plays once, then
                                // goes to state 5 and writes 82 into objectGrid at the first type
                                // 2 event, which the -1 lookups read as object 81.
                                int animId = world.getFrameId(index);
                                world.drawSpriteFrame(2, world.actors[index].gold, world.actors[index].attackStats[0] + shakeX, world.actors[index].attackStats[1], animId * 3, world.actors[index].inventory[0] != 3, false, true);
                                world.advanceFrame(index);
                                if (world.actors[index].gold >= world.animationInfo[animId * 3 + 2]) {
                                    switch (world.actors[index].hp) {
                                        case 6:
                                        case 7:
                                            world.actors[index].gold = 0;
                                            break;
                                        case 16:
                                            world.setState(index, 5);
                                            for (int e = 0; e < GameCore.stats.eventCount; ++e) {
                                                if (2 == GameCore.screen.unsignedShortAt(GameCore.stats.objectEvents[e], 0)) {
                                                    int eventX = GameCore.screen.unsignedShortAt(GameCore.stats.objectEvents[e], 1);
                                                    int eventY = GameCore.screen.unsignedShortAt(GameCore.stats.objectEvents[e], 2);
                                                    GameCore.stats.cellObjects[eventX + eventY * GameCore.stats.stageWidth] = (short) 82;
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
                            case 8:
                            case 9: {
                                // States 8 and 9 loop and count toward an action. The timer runs
                                // only off screen 13, outside mode 2, in mode 3 only when the
                                // player's kind has enemyInfo column 2 equal to 6, when status[0]
                                // is not 2, and when the actor flies or is not hurt.
                                int animId = world.getFrameId(index);
                                world.drawSpriteFrame(2, world.actors[index].gold, world.actors[index].attackStats[0] + shakeX, world.actors[index].attackStats[1], animId * 3, world.actors[index].inventory[0] != 3, false, true);
                                world.advanceFrame(index);
                                if (world.actors[index].gold >= world.animationInfo[animId * 3 + 2]) {
                                    world.actors[index].gold = 0;
                                }

                                if (13 != GameCore.screenId && 2 != world.mode && (3 != world.mode || 6 == GameCore.screen.unsignedShortAt(GameTables.skillTable[world.actors[0].mp], 2)) && (world.actorStats[index].statuses[0] == 0 || 2 != world.actorStats[index].statuses[0]) && (world.isBigMonster(index) || world.actors[index].state == 0)) {
                                    ++world.actors[index].level;
                                    switch (world.actors[index].mp) {
                                        // Kind 25 attacks as soon as its timer reaches enemyInfo
                                        // column 4, with no range check.
                                        case 25:
                                            if (world.actors[index].level >= GameCore.screen.unsignedShortAt(GameTables.skillTable[world.actors[index].mp], 4)) {
                                                world.setState(index, 10);
                                            }
                                            break;
                                        default:
                                            // Other kinds wait until the timer reaches enemyInfo
                                            // column 4, and a grounded actor that is hurt waits.
                                            if (!world.isBigMonster(index) && world.actors[index].state != 0 || world.actors[index].level < GameCore.screen.unsignedShortAt(GameTables.skillTable[world.actors[index].mp], 4)) {
                                                break;
                                            }
                                            if (3 != world.actorStats[index].statuses[0]) {
                                                boolean attack = false;
                                                // enemyInfo column 1 is the attack style. Style 3
                                                // always attacks. In state 8, attacks come within 20
                                                // pixels (40 for style 5). Otherwise: beyond the
                                                // goldRewards distance for the style, a 1-in-2
                                                // random chance; closer, within 80 for style 5 or 30
                                                // for others.
                                                if (3 == GameCore.screen.unsignedShortAt(GameTables.skillTable[world.actors[index].mp], 1)) {
                                                    attack = true;
                                                } else {
                                                    switch (world.actors[index].hp) {
                                                        case 8:
                                                            if (world.distanceBetween(index, world.targetSlot) <= (GameCore.screen.unsignedShortAt(GameTables.skillTable[world.actors[index].mp], 1) == 5 ? 40 : 20)) {
                                                                attack = true;
                                                            }
                                                            break;
                                                        default:
                                                            if (world.distanceBetween(index, world.targetSlot) > GameCore.screen.unsignedShortAt(GameTables.goldRewards, GameCore.screen.unsignedShortAt(GameTables.skillTable[world.actors[index].mp], 1))) {
                                                                if (GameCore.screen.randomInRange(0, 2) == 0) {
                                                                    attack = true;
                                                                }
                                                                break;
                                                            }
                                                            if (GameCore.screen.unsignedShortAt(GameTables.skillTable[world.actors[index].mp], 1) == 5) {
                                                                if (world.distanceBetween(index, world.targetSlot) <= 80) {
                                                                    attack = true;
                                                                }
                                                                break;
                                                            }
                                                            if (world.distanceBetween(index, world.targetSlot) <= 30) {
                                                                attack = true;
                                                            }
                                                            break;
                                                    }
                                                }

                                                if (attack) {
                                                    // Turns toward the target before entering attack
                                                    // state 10: facing 3 when at or right of it, else 4,
                                                    // and vertically 1 when at or below it, else 2.
                                                    world.actors[index].inventory[0] = world.actors[index].attackStats[0] >= world.actors[world.targetSlot].attackStats[0] ? 3 : 4;
                                                    world.actors[index].inventory[1] = world.actors[index].attackStats[1] >= world.actors[world.targetSlot].attackStats[1] ? 1 : 2;
                                                }

                                                if (attack) {
                                                    world.setState(index, 10);
                                                }
                                            }

                                            // The timer restarts at randomBetween(0, 5) whether or
                                            // not an attack began, so later decisions are
                                            // staggered.
                                            world.actors[index].level = GameCore.screen.randomInRange(0, 5);
                                            break;
                                    }
                                }
                                break;
                            }
                            case 10: {
                                // Attack logic runs only outside mode 2, and in mode 3 only for
                                // enemies whose enemyInfo column 2 is 6; the animation is drawn in
                                // all modes.
                                int animId = world.getFrameId(index);
                                if (2 != world.mode && (3 != world.mode || 6 == GameCore.screen.unsignedShortAt(GameTables.skillTable[world.actors[index].mp], 2))) {
                                    switch (world.actors[index].mp) {
                                        case 4:
                                        // Kinds 4 and 14 fire effect 7 or 9 on the frame in
                                        // enemyInfo column 3. The gap to the target is split into
                                        // one step per 15 pixels: 90 pixels gives 6 steps, so the
                                        // velocity is a sixth of the gap. maxInt(1, ...) avoids
                                        // division by zero at close range.
                                        case 14: {
                                            int effectType;
                                            switch (world.actors[index].mp) {
                                                case 4:
                                                    effectType = 7;
                                                    break;
                                                case 14:
                                                    effectType = 9;
                                                    break;
                                                default:
                                                    effectType = 0;
                                                    break;
                                            }

                                            if (world.actors[index].gold == GameCore.screen.unsignedShortAt(GameTables.skillTable[world.actors[index].mp], 3)) {
                                                int steps = Renderer2.max(1, world.distanceBetween(index, world.targetSlot) / 15);
                                                world.addProjectile(effectType, world.actors[index].attackStats[0], world.actors[index].attackStats[1] - GameCore.screen.unsignedShortAt(GameTables.encounterRanges[world.actors[index].mp], 1), (world.actors[world.targetSlot].attackStats[0] - world.actors[index].attackStats[0]) / steps, (world.actors[world.targetSlot].attackStats[1] - world.actors[index].attackStats[1]) / steps, 0, world.actorStats[index].attack);
                                            }
                                            break;
                                        }
                                        // Kind 25 attacks every frame and, in phase 0, keeps
                                        // facing the player. After the frame count in steps for
                                        // its kind it moves to phase 1, with a velocity that
                                        // covers the distance to the player in distance / 10 steps
                                        // (at least 1).
                                        case 25:
                                            world.performAttack(index);
                                            ++world.actors[index].level;
                                            if (world.actors[index].exp == 0) {
                                                world.actors[index].inventory[0] = world.actors[index].attackStats[0] >= world.actors[0].attackStats[0] ? 3 : 4;
                                                world.actors[index].inventory[1] = world.actors[index].attackStats[1] >= world.actors[0].attackStats[1] ? 1 : 2;
                                                if (world.actors[index].level >= GameCore.screen.unsignedShortAt(GameTables.spawnCounts[world.actors[index].mp - 25], 0)) {
                                                    ++world.actors[index].exp;
                                                    world.actors[index].level = 0;
                                                    int steps = Renderer2.max(1, world.distanceBetween(index, 0) / 10);
                                                    world.actors[index].equipment[0] = (world.actors[0].attackStats[0] - world.actors[index].attackStats[0]) / steps;
                                                    world.actors[index].equipment[1] = (world.actors[0].attackStats[1] - world.actors[index].attackStats[1]) / steps;
                                                }
                                            }
                                            break;
                                        default:
                                            if (world.actors[index].gold == GameCore.screen.unsignedShortAt(GameTables.skillTable[world.actors[index].mp], 3)) {
                                                world.performAttack(index);
                                            }
                                            break;
                                    }
                                }

                                world.drawSpriteFrame(2, world.actors[index].gold, world.actors[index].attackStats[0], world.actors[index].attackStats[1], animId * 3, world.actors[index].inventory[0] != 3, false, true);
                                world.advanceFrame(index);
                                // At the end of the attack animation, kind 25 loops, and other
                                // kinds that fly or are not hurt go back to state 8 with a
                                // cooldown from randomBetween(5, 25).
                                if (world.actors[index].gold >= world.animationInfo[animId * 3 + 2]) {
                                    switch (world.actors[index].mp) {
                                        case 25:
                                            world.actors[index].gold = 0;
                                            break;
                                        default:
                                            if (!world.isBigMonster(index) && world.actors[index].state != 0) {
                                                break;
                                            }
                                            world.setState(index, 8);
                                            world.actors[index].y = GameCore.screen.randomInRange(5, 25);
                                            break;
                                    }
                                }
                                break;
                            }
                            case 15:
                                // Kinds below 25 draw their base frame from frame 2 on, with
                                // animation 279 layered over it; kinds 25 and above use frameId 0.
                                // Either way the actor returns to state 8 when the animation ends.
                                if (world.actors[index].mp < 25) {
                                    if (world.actors[index].gold >= 2) {
                                        int animId = world.getFrameId(index);
                                        world.drawSpriteFrame(2, 0, world.actors[index].attackStats[0], world.actors[index].attackStats[1], animId * 3, world.actors[index].inventory[0] != 3, false, true);
                                    }

                                    frameId = 279;
                                }

                                world.drawSpriteFrame(2, world.actors[index].gold, world.actors[index].attackStats[0] + shakeX, world.actors[index].attackStats[1], frameId * 3, world.actors[index].inventory[0] != 3, false, true);
                                world.advanceFrame(index);
                                if (world.actors[index].gold >= world.animationInfo[frameId * 3 + 2]) {
                                    world.setState(index, 8);
                                }
                                break;
                            case 17: {
                                int animId = world.getFrameId(index);
                                // In state 17 the timer runs only in mode 1 and the animation
                                // loops through advanceAnim with no end check here.
                                if (1 == world.mode) {
                                    ++world.actors[index].level;
                                }

                                world.drawSpriteFrame(2, world.actors[index].gold, world.actors[index].attackStats[0] + shakeX, world.actors[index].attackStats[1], animId * 3, world.actors[index].inventory[0] != 3, false, true);
                                world.advanceFrame(index);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                }

                // status effects drawn over the actor
                if (1 == world.mode && 5 != world.actors[index].hp) {
                    for (int s = 0; s < 2; ++s) {
                        if (world.actorStats[index].statuses[s] != 0) {
                            if (index >= 2 || 3 != world.actorStats[index].statuses[s]) {
                                world.actorStats[index].statusTimers[s]++;
                            }

                            switch (world.actorStats[index].statuses[s]) {
                                case 1:
                                    // Status 1 cycles effect images 39 to 41 each frame above the
                                    // actor and clears after 60 frames.
                                    if (GameCore.screen.imageCache[8][39 + world.actorStats[index].statusTimers[s] % 3] == null) {
                                        GameCore.screen.imageCache[8][39 + world.actorStats[index].statusTimers[s] % 3] = GameCore.loadImage("/img/ImgEtcEffect[" + (39 + world.actorStats[index].statusTimers[s] % 3) + "].png");
                                    }

                                    drawImageAt(GameCore.screen.imageCache[8][39 + world.actorStats[index].statusTimers[s] % 3], world.actors[index].attackStats[0], world.actors[index].attackStats[1] - 30, 0, GameCore.screen.getTable(8, 39 + world.actorStats[index].statusTimers[s] % 3));
                                    if (world.actorStats[index].statusTimers[s] >= 60) {
                                        world.setStatus(index, 0, 0);
                                    }
                                    break;
                                case 2:
                                    // Status 2 switches between images 33 and 34 every three
                                    // frames of battleState.turnCount and clears after 60 frames.
                                    if (GameCore.screen.imageCache[8][33] == null) {
                                        GameCore.screen.imageCache[8][33] = GameCore.loadImage("/img/ImgEtcEffect[33].png");
                                    }

                                    if (GameCore.screen.imageCache[8][34] == null) {
                                        GameCore.screen.imageCache[8][34] = GameCore.loadImage("/img/ImgEtcEffect[34].png");
                                    }

                                    if (GameCore.battleState.turnCount % 6 < 3) {
                                        drawImageAt(GameCore.screen.imageCache[8][33], world.actors[index].attackStats[0], world.actors[index].attackStats[1], 0, GameCore.screen.getTable(8, 33));
                                    } else {
                                        drawImageAt(GameCore.screen.imageCache[8][34], world.actors[index].attackStats[0], world.actors[index].attackStats[1], 0, GameCore.screen.getTable(8, 34));
                                    }

                                    if (world.actorStats[index].statusTimers[s] >= 60) {
                                        world.setStatus(index, 0, 0);
                                    }
                                    break;
                                case 3:
                                    // Status 3 on enemies is staged by statusTimer[0] / 12: image
                                    // 35 until 23, both images until 47, image 36 until 59, then
                                    // the status is cleared at 60. Each case continues to the next
                                    // slot.
                                    if (index >= 2) {
                                        switch (world.actorStats[index].statusTimers[0] / 12) {
                                            case 0:
                                            case 1:
                                                if (GameCore.screen.imageCache[8][35] == null) {
                                                    GameCore.screen.imageCache[8][35] = GameCore.loadImage("/img/ImgEtcEffect[35].png");
                                                }

                                                drawImageAt(GameCore.screen.imageCache[8][35], world.actors[index].attackStats[0], world.actors[index].attackStats[1], 0, GameCore.screen.getTable(8, 35));
                                                continue;
                                            case 2:
                                            case 3:
                                                if (GameCore.screen.imageCache[8][35] == null) {
                                                    GameCore.screen.imageCache[8][35] = GameCore.loadImage("/img/ImgEtcEffect[35].png");
                                                }

                                                if (GameCore.screen.imageCache[8][36] == null) {
                                                    GameCore.screen.imageCache[8][36] = GameCore.loadImage("/img/ImgEtcEffect[36].png");
                                                }

                                                drawImageAt(GameCore.screen.imageCache[8][35], world.actors[index].attackStats[0], world.actors[index].attackStats[1], 0, GameCore.screen.getTable(8, 35));
                                                drawImageAt(GameCore.screen.imageCache[8][36], world.actors[index].attackStats[0], world.actors[index].attackStats[1], 0, GameCore.screen.getTable(8, 36));
                                                continue;
                                            case 4:
                                                if (GameCore.screen.imageCache[8][36] == null) {
                                                    GameCore.screen.imageCache[8][36] = GameCore.loadImage("/img/ImgEtcEffect[36].png");
                                                }

                                                drawImageAt(GameCore.screen.imageCache[8][36], world.actors[index].attackStats[0], world.actors[index].attackStats[1], 0, GameCore.screen.getTable(8, 36));
                                                continue;
                                            case 5:
                                                world.actorStats[index].statuses[0] = 0;
                                                world.actorStats[index].statusTimers[0] = 0;
                                                continue;
                                            default:
                                                continue;
                                        }
                                    }
                                    // Status 3 on the player or partner jitters image 35 by one
                                    // pixel (timer % 2) and clears at 10, so ten qualifying key
                                    // presses end it.
                                    if (GameCore.screen.imageCache[8][35] == null) {
                                        GameCore.screen.imageCache[8][35] = GameCore.loadImage("/img/ImgEtcEffect[35].png");
                                    }

                                    drawImageAt(GameCore.screen.imageCache[8][35], world.actors[index].attackStats[0] + world.actorStats[index].statusTimers[s] % 2, world.actors[index].attackStats[1], 0, GameCore.screen.getTable(8, 35));
                                    if (world.actorStats[index].statusTimers[s] >= 10) {
                                        world.setStatus(index, 0, 0);
                                    }
                                    break;
                                case 4:
                                    // Status 4 alternates images 31 and 32 each frame with anchor
                                    // 20 and clears after 60 frames.
                                    if (GameCore.screen.imageCache[8][31 + world.actorStats[index].statusTimers[s] % 2] == null) {
                                        GameCore.screen.imageCache[8][31 + world.actorStats[index].statusTimers[s] % 2] = GameCore.loadImage("/img/ImgEtcEffect[" + (31 + world.actorStats[index].statusTimers[s] % 2) + "].png");
                                    }

                                    drawImageAt(GameCore.screen.imageCache[8][31 + world.actorStats[index].statusTimers[s] % 2], world.actors[index].attackStats[0], world.actors[index].attackStats[1] - 30, 20, GameCore.screen.getTable(8, 31 + world.actorStats[index].statusTimers[s] % 2));
                                    if (world.actorStats[index].statusTimers[s] >= 60) {
                                        world.setStatus(index, 0, 0);
                                    }
                                    break;
                                case 5:
                                    // Status 5 switches its image every two frames, deals
                                    // randomBetween(1, 6) damage every 12 frames and ends at 120,
                                    // so ten damage ticks in all (12, 24, ..., 120).
                                    if (GameCore.screen.imageCache[8][42 + (world.actorStats[index].statusTimers[s] >> 1) % 2] == null) {
                                        GameCore.screen.imageCache[8][42 + (world.actorStats[index].statusTimers[s] >> 1) % 2] = GameCore.loadImage("/img/ImgEtcEffect[" + (42 + (world.actorStats[index].statusTimers[s] >> 1) % 2) + "].png");
                                    }

                                    drawImageAt(GameCore.screen.imageCache[8][42 + (world.actorStats[index].statusTimers[s] >> 1) % 2], world.actors[index].attackStats[0], world.actors[index].attackStats[1] - 30, 0, GameCore.screen.getTable(8, 42 + (world.actorStats[index].statusTimers[s] >> 1) % 2));
                                    if (world.actorStats[index].statusTimers[s] % 12 == 0) {
                                        world.applyDamage(index, GameCore.screen.randomInRange(1, 6), 2, false);
                                    }

                                    if (world.actorStats[index].statusTimers[s] >= 120) {
                                        world.setStatus(index, 1, 0);
                                    }
                                    break;
                                case 6:
                                    // Status 6 works the same way as status 5, using images 108 to
                                    // 110 cycled every frame.
                                    if (GameCore.screen.imageCache[8][108 + world.actorStats[index].statusTimers[s] % 3] == null) {
                                        GameCore.screen.imageCache[8][108 + world.actorStats[index].statusTimers[s] % 3] = GameCore.loadImage("/img/ImgEtcEffect[" + (108 + world.actorStats[index].statusTimers[s] % 3) + "].png");
                                    }

                                    drawImageAt(GameCore.screen.imageCache[8][108 + world.actorStats[index].statusTimers[s] % 3], world.actors[index].attackStats[0], world.actors[index].attackStats[1], 0, GameCore.screen.getTable(8, 108 + world.actorStats[index].statusTimers[s] % 3));
                                    if (world.actorStats[index].statusTimers[s] % 12 == 0) {
                                        world.applyDamage(index, GameCore.screen.randomInRange(1, 6), 2, false);
                                    }

                                    if (world.actorStats[index].statusTimers[s] >= 120) {
                                        world.setStatus(index, 1, 0);
                                    }
                                    break;
                                case 7:
                                    // Status 7 shows a countdown of (240 - timer) / 12, e.g. 20 at
                                    // the start and 1 at timer 228. At 240 it deals half of the
                                    // player's (actor 0) hp as damage to this actor.
                                    drawImageAt(GameCore.screen.imageCache[6][89], world.actors[index].attackStats[0], world.actors[index].attackStats[1] - 30, 0, GameCore.screen.getTable(6, 89));
                                    GameCore.panel.drawTextWithIcons((240 - world.actorStats[index].statusTimers[s]) / 12, world.actors[index].attackStats[0] + ((world.message.length() - 1) * 13 >> 1), world.actors[index].attackStats[1] - 50, 1, true);
                                    if (world.actorStats[index].statusTimers[s] >= 240) {
                                        world.setStatus(index, 1, 0);
                                        world.applyDamage(index, world.actorStats[0].hp >> 1, 2, false);
                                    }
                                    break;
                                case 8:
                                    // Status 8 counts down from 30 in the same way over 360 frames
                                    // and then ends the battle through
                                    // battleState.endBattle(true).
                                    GameCore.panel.drawTextWithIcons((360 - world.actorStats[index].statusTimers[s]) / 12, world.actors[index].attackStats[0], world.actors[index].attackStats[1] - 50, 1, true);
                                    if (world.actorStats[index].statusTimers[s] >= 360) {
                                        GameCore.battleState.endBattle(true);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                // Cooldowns tick down once per drawn frame and stop at 0.
                if (world.actors[index].y > 0) {
                    --world.actors[index].y;
                }

                // The hurt timer drops for every hurt actor, but only the player (kind 0) and
                // partner (kind 1) leave the hurt state here when it runs out.
                if (2 == world.actors[index].state) {
                    --world.actors[index].flags;
                    if (world.actors[index].flags <= 0 && (world.actors[index].mp == 0 || 1 == world.actors[index].mp)) {
                        world.actors[index].state = 0;
                        world.actors[index].flags = 0;
                    }
                }

                // A result of 0 or less from updatePlayer stops the whole pass, including the
                // deferred objects of this and later rows.
                if (playerResult <= 0) {
                    keepGoing = false;
                    break;
                }
                slot++;
            }

            if (!keepGoing) {
                return;
            }

            // Deferred objects are drawn only when sprites are not hidden. Because the view starts
            // one tile above cameraTile, object row row + 1 lines up with view row row; at
            // cameraTile 0 there is no extra row, so rows line up directly.
            if (GameCore.playerData.nextState < 2) {
                if (GameCore.stats.view.velocity[1] == 0) {
                    GameCore.stats.drawZone(row);
                } else {
                    if (row == 0) {
                        GameCore.stats.drawZone(row);
                    }

                    GameCore.stats.drawZone(row + 1);
                }
            }
        }
    }

    /**
     * Draws the HUD: zero-padded gold, the bottom frame, six quick-slot icons, the failure flash,
     * point-available icons, hp, mp and experience bars, blinking low-durability warnings on
     * screen 14, and the timed banner.
     */
    final void drawHud() {
        String prefix;
        // Gold is padded to five digits. For example, 42 gets "000" and shows 00042, and values of
        // 10000 and up are shown as they are.
        if (GameCore.playerData.player.gold < 10) {
            prefix = "0000";
        } else if (GameCore.playerData.player.gold < 100) {
            prefix = "000";
        } else if (GameCore.playerData.player.gold < 1000) {
            prefix = "00";
        } else if (GameCore.playerData.player.gold < 10000) {
            prefix = "0";
        } else {
            prefix = "";
        }

        GameCore.playerData.message = prefix + GameCore.playerData.player.gold;
        Renderer.drawIconString(GameCore.playerData.message, 305, 3, 1, false);
        // The coloured frame is drawn first and the black panels are drawn 2 pixels inside it,
        // leaving a 2-pixel border.
        GameCore.setColorRgb(226, 145, 12);
        GameCore.screen.fillRectBox(0, 192, 18, 48);
        GameCore.screen.fillRectBox(302, 192, 18, 48);
        GameCore.screen.fillRectBox(18, 210, 284, 30);
        GameCore.setColorRgb(0, 0, 0);
        GameCore.screen.fillRectBox(2, 194, 14, 44);
        GameCore.screen.fillRectBox(304, 194, 14, 44);
        GameCore.screen.fillRectBox(20, 212, 280, 26);

        // Slots go in two columns, even i at x 10 and odd i at x 311, in rows y 203, 217 and 231.
        // For example, i 3 is at x 311, y 217.
        for (int i = 0; i < 6; ++i) {
            int x = i % 2 == 0 ? 10 : 311;
            int y = 203 + (i >> 1) * 14;
            // An empty slot shows its key image from keyOffsets (drawn one pixel lower for slot
            // 4); a filled slot shows the item or skill icon.
            if (GameCore.playerData.weapons[i].first == 0) {
                GameCore.screen.drawSprite(GameCore.screen.imageCache[10][GameCore.screen.unsignedShortAt(keyOffsets, i)], x - 3, y - (4 == i ? 3 : 4), 20, GameCore.screen.getTable(10, GameCore.screen.unsignedShortAt(keyOffsets, i)));
            } else {
                GameMenu.drawSlotIcon(i, x, y, true);
            }
        }

        // The failure flash fills the slot area in red, using count 0 to 3 as the level, then
        // resets itself after four frames.
        if (this.highlight.enabled) {
            int x = this.highlight.index % 2 == 0 ? 10 : 311;
            int y = 203 + (this.highlight.index >> 1) * 14;
            GameCore.setColorRgb(255, 0, 0);
            GameCore.screen.fillRgbRect(x - 7, y - 7, x + 6, y + 5, this.highlight.count, 16711680);
            ++this.highlight.count;
            if (this.highlight.count >= 4) {
                this.highlight.enabled = false;
                this.highlight.index = -1;
                this.highlight.count = 0;
            }
        }

        // Blinking icons show unspent stat and skill points while GameCore.cycleCounter is non-zero.
        if (GameCore.playerData.player.statPoints > 0 && GameCore.cycleCounter != 0) {
            GameCore.screen.drawSprite(GameCore.screen.imageCache[10][264], 30, 208, 20, GameCore.screen.getTable(10, 264));
        }

        if (GameCore.playerData.player.skillPoints > 0 && GameCore.cycleCounter != 0) {
            GameCore.screen.drawSprite(GameCore.screen.imageCache[10][263], 40, 208, 20, GameCore.screen.getTable(10, 263));
        }

        int hpWidth;
        // Bar width is a whole percent scaled to 278 pixels. For example, hp 50 of 200 gives 25,
        // then 25 * 278 / 100 = 69. maxInt(1, max) avoids division by zero, and the 2 added pixels
        // form the bar's end.
        if ((hpWidth = GameCore.playerData.actorStats[0].hp * 100 / Renderer2.max(1, GameCore.playerData.actorStats[0].maxHp) * 278 / 100) > 0) {
            GameCore.setColorRgb(226, 46, 12);
            GameCore.screen.fillRectBox(20, 214, hpWidth + 2, 5);
        }

        int mpWidth;
        if ((mpWidth = GameCore.playerData.actorStats[0].mp * 100 / Renderer2.max(1, GameCore.playerData.actorStats[0].maxMp) * 278 / 100) > 0) {
            GameCore.setColorRgb(70, 48, 201);
            GameCore.screen.fillRectBox(20, 222, mpWidth + 2, 5);
        }

        int expWidth;
        // The experience width comes from scaleToProgress, which caps it at 278.
        if ((expWidth = scaleToProgress(278)) > 0) {
            GameCore.setColorRgb(0, 245, 45);
            GameCore.screen.fillRectBox(20, 230, expWidth + 2, 5);
        }

        // blinking warnings for worn-out equipment
        if (14 == GameCore.screenId) {
            // Up to three warnings stack upward from y 185 in the left column, then move to x 313.
            // A slot shows a warning when equipped, when its data[2] is 3 or less, and only on
            // alternate two-frame spans of turnCount.
            int shown = 0;
            int x = 7;
            int y = 185;

            for (int i = 0; i < 6; ++i) {
                // boxes has to point at slot i's list before equipIndex[i] is used to index it.
                selectEquipmentList(i);
                if (1 <= GameCore.screen.unsignedShortAt(GameCore.playerData.player.effects, i) && GameCore.screen.unsignedShortAt(GameCore.playerData.equippedBag[GameCore.playerData.player.effectValues[i]].tileFlags, 2) <= 3 && (this.turnCount >> 1) % 2 == 0) {
                    GameCore.screen.drawSprite(GameCore.screen.imageCache[10][i + 81], x, y, 20, GameCore.screen.getTable(10, i + 81));
                    if (3 == ++shown) {
                        x = 313;
                        y = 185;
                    } else {
                        y -= 14;
                    }
                }
            }
        }

        // Banner over the top-right corner, shown while running and at elapsed 2 or more. For
        // elapsed up to 4 the text begins with the stage's troop name; later only
        // monsterNames[elapsed] is used. Below it are the limit number and a yellow bar startTime
        // pixels wide.
        if (this.dialog.running && this.dialog.elapsed >= 2) {
            GameCore.setColor(0);
            GameCore.screen.fillRgbRect(254, 24, 319, 49, Integer.MIN_VALUE, 0);
            if (this.dialog.elapsed <= 4) {
                GameCore.playerData.message = GameTables.troopNames[GameCore.stats.view.frame];
                GameCore.screen.joinStrings(GameCore.playerData.message, GameTables.monsterNames[this.dialog.elapsed]);
            } else {
                GameCore.playerData.message = GameTables.monsterNames[this.dialog.elapsed];
            }

            GameCore.setPenColor(16777215);
            GameCore.screen.drawStringWithColor(287, 23, GameCore.playerData.message, 17);
            Renderer.drawNumber(this.dialog.limit, 258, 41);
            GameCore.setColor(0);
            GameCore.screen.fillRectBox(286, 42, 30, 8);
            if (this.dialog.startTime > 0) {
                GameCore.setColorRgb(255, 255, 0);
                GameCore.screen.fillRectBox(287, 43, this.dialog.startTime, 6);
            }

            // The banner closes itself after 13 drawn frames and resets every field, with elapsed
            // -1.
            ++this.dialog.pausedTime;
            if (this.dialog.pausedTime >= 13) {
                this.dialog.running = false;
                this.dialog.elapsed = -1;
                this.dialog.limit = 0;
                this.dialog.startTime = 0;
                this.dialog.pausedTime = 0;
            }
        }
    }

    /**
     * Scales experience progress within the current level to maxValue. exp[0] is the start, exp[1]
     * the current value and exp[2] the end. For example, 100, 150 and 300 give 50 * 100 / 200 = 25
     * percent, so 69 of 278. An empty or reversed range counts as full, and the result is capped
     * at maxValue.
     */
    static int scaleToProgress(int maxValue) {
        int scaled;
        if (GameCore.playerData.player.enemyIds[2] > GameCore.playerData.player.enemyIds[0]) {
            int progressPct = (GameCore.playerData.player.enemyIds[1] - GameCore.playerData.player.enemyIds[0]) * 100 / (GameCore.playerData.player.enemyIds[2] - GameCore.playerData.player.enemyIds[0]);
            scaled = progressPct * maxValue / 100;
        } else {
            scaled = maxValue;
        }

        if (scaled > maxValue) {
            scaled = maxValue;
        }

        return scaled;
    }

    /**
     * Spawns one random enemy for the stage. A roll of 0 to 50 picks tier 1, up to 80 tier 2,
     * otherwise tier 3; a tier above encounterType falls back to 1. For example, encounterType 2
     * with roll 90 gives tier 1. The kind comes from levelCaps column tier, since column 0 holds
     * encounterType itself.
     */
    private static void rollEncounter() {
        if (GameCore.stats.view.kind == 0) return;

        int roll = GameCore.screen.randomInRange(0, 100);
        int tier;
        if (roll <= 50) {
            tier = 1;
        } else if (roll <= 80) {
            tier = 2;
        } else {
            tier = 3;
        }

        if (tier > GameCore.stats.view.kind) {
            tier = 1;
        }

        GameCore.playerData.placeRandomly(GameCore.screen.unsignedShortAt(StageData.levelCaps[GameCore.stats.view.state], tier));
    }

    /**
     * Fills the stage at once with spawnCap rolls, on unguarded stages that have encounters.
     */
    final void markDefeat() {
        if (!GameCore.stats.view.paused && GameCore.stats.view.kind > 0) {
            for (int i = 0; i < GameCore.stats.view.startIndex; ++i) {
                rollEncounter();
            }
        }
    }

    /**
     * Looks at the four tiles around the player, starting with the facing direction, for an
     * interactable object. It shows that object's name as a 2-frame message and stores it as the
     * target. While a message is queued the search is skipped and the target cleared, which lets
     * drawMessages count the label down; the next free frame searches again.
     */
    private void findNearbyTarget() {
        int tileX = GameCore.playerData.actors[0].attackStats[0] / 20;
        // The player's tile row uses pos[1] - 16, the same offset tryInteract uses, as the point
        // that decides the tile.
        int tileY = (GameCore.playerData.actors[0].attackStats[1] - 16) / 20;
        if (0 == this.messageCount) {
            for (int i = 0; i < 4; ++i) {
                int dir;
                // Direction order starts at the facing direction and wraps: facing 3 checks deltas
                // 2, 3, 0, 1. A facing of 0 gives -1 on the first pass and ends the search.
                if ((dir = (GameCore.playerData.actors[0].inventory[0] - 1 + i) % 4) < 0) {
                    return;
                }

                int x = tileX + Renderer2.shortAt(this.directionDeltas[dir], 0);
                int y = tileY + Renderer2.shortAt(this.directionDeltas[dir], 1);
                if (x >= 0 && x < GameCore.stats.view.pos[0] && y >= 0 && y < GameCore.stats.view.pos[1]) {
                    int object = GameCore.screen.unsignedShortAt(GameCore.stats.cellObjects, x + y * GameCore.stats.stageWidth) - 1;
                    // Only these object ids (grid value minus one) count here, and only when they
                    // map to a type of 42 or more (130 and 170 map to 0); the same ids appear in
                    // tryInteract's list.
                    if ((46 == object || 79 == object || 81 == object || object >= 93 && object <= 171) && this.mapTileType(object) >= 42) {
                        this.targetX = tileX + Renderer2.shortAt(this.directionDeltas[dir], 0);
                        this.targetY = tileY + Renderer2.shortAt(this.directionDeltas[dir], 1);
                        this.targetType = this.mapTileType(object);
                        this.targetDir = dir + 1;
                        // npcNames is indexed by type - 42.
                        this.pushMessage(GameTables.npcNames[this.targetType - 42], 2);
                        return;
                    }
                }
            }
        }

        this.targetType = 0;
        this.targetDir = 0;
    }

    /**
     * Acts on the tile 20 pixels in front of the player. It returns false when the collision bit
     * there is 0, when the object maps to no type, or when the stage is hidden and the type is
     * outside 42 to 45. Otherwise it stores the target, stops the player in state 8, starts the
     * event or screen for that type according to chapter, stage and quest state, clears messages
     * and returns true.
     */
    final boolean tryInteract(int key) {
        int tileX = 0;
        int tileY = 0;
        int type = 0;
        // Facings 1 and 2 step vertically, 3 and 4 horizontally. For example, pos (105, 76) facing
        // 1 gives tile (5, (76 - 16 - 20) / 20) = (5, 2).
        if (GameCore.playerData.actors[0].inventory[0] <= 2) {
            int step = 1 == GameCore.playerData.actors[0].inventory[0] ? -20 : 20;
            tileX = GameCore.playerData.actors[0].attackStats[0] / 20;
            tileY = (GameCore.playerData.actors[0].attackStats[1] - 16 + step) / 20;
        } else if (GameCore.playerData.actors[0].inventory[0] <= 4) {
            int step = 3 == GameCore.playerData.actors[0].inventory[0] ? -20 : 20;
            tileX = (GameCore.playerData.actors[0].attackStats[0] + step) / 20;
            tileY = (GameCore.playerData.actors[0].attackStats[1] - 16) / 20;
        }

        int object = GameCore.screen.unsignedShortAt(GameCore.stats.cellObjects, tileX + tileY * GameCore.stats.stageWidth) - 1;
        // A collision bit of 0 at the target tile ends the attempt before any type lookup.
        if (GameCore.stats.getMoveBit(tileX + tileY * GameCore.stats.stageWidth) == 0) {
            return false;
        }

        if (46 == object || 54 == object || 79 == object || 80 == object || 81 == object || object >= 88 && object <= 91 || object >= 93 && object <= 171) {
            // mapTileType compares the stored target with (16, 12) on stage 20.
            this.targetX = tileX;
            this.targetY = tileY;
            type = this.mapTileType(object);
        }

        // Hidden stages allow only types 42 to 45; a type of 0 or less always fails.
        if (!GameCore.stats.view.looping && (type < 42 || type > 45) || type <= 0) {
            return false;
        }

        this.targetType = type;
        this.targetDir = GameCore.playerData.actors[0].inventory[0];
        GameCore.playerData.setState(0, 8);
        // facing[0] is written again after setState, so the stored direction holds even if
        // setState changes the facing.
        GameCore.playerData.actors[0].inventory[0] = this.targetDir;
        // Scene data[0] is the story chapter and data[2] the progress counter within it; both
        // choose events below.
        int chapter = Renderer2.shortAt(GameCore.playerData.mainQuest.progress, 0);
        int progress = GameCore.screen.unsignedShortAt(GameCore.playerData.mainQuest.progress, 2);
        switch (this.targetType) {
            // Types 42 to 45 start one event per chapter, with chapters 2 and 3 depending on the
            // exact type.
            case 42: case 43: case 44: case 45:
                switch (chapter) {
                    case 0:
                        GameCore.battleLogic.loadEvent(381, 250);
                        break;
                    case 1:
                        GameCore.battleLogic.loadEvent(382, 250);
                        break;
                    case 2:
                        if (42 == this.targetType) {
                            if (GameCore.stats.view.state == 0) {
                                GameCore.battleLogic.loadEvent(383, 250);
                            }
                            break;
                        }
                        GameCore.battleLogic.loadEvent(238, 211);
                        break;
                    case 3:
                        if (43 == this.targetType) {
                            GameCore.battleLogic.loadEvent(239, 211);
                            break;
                        }
                        if (44 == this.targetType) {
                            GameCore.battleLogic.loadEvent(240, 211);
                        }
                        break;
                    case 4:
                        // In chapter 4 on stage 34 the scene state in data[3] moves from 0 to 1
                        // and starts the kill counter (data[4] = 0, target randomBetween(15, 31)
                        // in data[5]) with event 50; state 1 replays event 51.
                        if (34 == GameCore.stats.view.state) {
                            switch (GameCore.screen.unsignedShortAt(GameCore.playerData.mainQuest.progress, 3)) {
                                case 0:
                                    GameCore.playerData.mainQuest.progress[3] = (short) 1;
                                    GameCore.playerData.mainQuest.progress[4] = (short) 0;
                                    GameCore.playerData.mainQuest.progress[5] = (short) GameCore.screen.randomInRange(15, 31);
                                    switch (GameCore.stats.view.state) {
                                        case 34:
                                            GameCore.battleLogic.loadEvent(50, 50);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                    switch (GameCore.stats.view.state) {
                                        case 34:
                                            GameCore.battleLogic.loadEvent(51, 51);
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
            case 46:
                // After chapter 4, type 46 also advances the chapter progress counter.
                if (chapter <= 4) {
                    GameCore.battleLogic.loadEvent(253, 212);
                    break;
                }
                GameCore.battleLogic.loadEvent(254, 212);
                GameCore.playerData.mainQuest.progress[2] = (short) (progress + 1);
                break;
            case 48:
                // Chest: finds the itemNames row for this stage and tile, checks room by its
                // questTexts kind (0 and 1 always, 2 needs a free consumable slot, 3 needs fewer
                // than 20 in list column 1), then opens the reward screen or removes the item at
                // once.
                GameCore.shopPanel.mzaindex = -1;
                for (int i = 0; i < 28; ++i) {
                    if (GameCore.screen.unsignedShortAt(ChestData.info[i], 0) == GameCore.stats.view.state && GameCore.screen.unsignedShortAt(ChestData.info[i], 1) == this.targetX && GameCore.screen.unsignedShortAt(ChestData.info[i], 2) == this.targetY) {
                        GameCore.shopPanel.mzaindex = i;
                        break;
                    }
                }

                if (GameCore.shopPanel.mzaindex >= 0) {
                    boolean hasRoom = false;
                    switch (GameCore.screen.unsignedShortAt(ChestData.contents[GameCore.shopPanel.mzaindex], 0)) {
                        case 0:
                        case 1:
                            hasRoom = true;
                            break;
                        case 2:
                            hasRoom = hasEmptySlot();
                            break;
                        case 3: {
                            int list = GameCore.screen.unsignedShortAt(ChestData.contents[GameCore.shopPanel.mzaindex], 1);
                            if (GameCore.playerData.levelCounts[list] < 20) {
                                hasRoom = true;
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    if (hasRoom) {
                        if (91 != GameCore.shopPanel.mzaindex) {
                            if (GameCore.screen.unsignedShortAt(ChestData.info[GameCore.shopPanel.mzaindex], 3) == 0) {
                                GameCore.shopPanel.giveChestReward(GameCore.shopPanel.mzaindex);
                                this.queueMenu(4);
                            } else {
                                GameCore.setScreen(15, true);
                            }
                        }
                    } else {
                        this.pushMessage("\u7a7a\u680f\u4e0d\u8db3\u3002", 26);
                    }
                }

                // The queued facing is cleared for chests whether or not anything was taken.
                GameCore.playerData.actors[0].buffs = Renderer2.newIntArray(0, 8);
                break;
            case 50:
                // Heals the player to full only when hurt, and then shows a message box that
                // freezes update() until it is closed.
                if (GameCore.playerData.actorStats[0].hp < GameCore.playerData.actorStats[0].maxHp) {
                    GameCore.playerData.actorStats[0].hp = GameCore.playerData.actorStats[0].maxHp;
                    GameCore.shopPanel.messageText = "\u4f53\u529b\u6062\u590d\u4e86\u3002";
                    GameCore.shopPanel.messageActive = 1;
                    GameCore.shopPanel.messageFrame = 0;
                    GameCore.shopPanel.messageDuration = 26;
                    this.queueMenu(4);
                }
                break;
            case 51:
                // For quest tiles, itemCosts holds the quest state: 0 starts it, 1 gives the
                // completion event if hasFlag says the goal is met, else a reminder, and 2 gives
                // the finished line.
                if (findMatchingIndex(this.targetX, this.targetY) >= 0) {
                    switch (GameCore.stats.view.state) {
                        case 6:
                            switch (GameCore.screen.unsignedShortAt(GameData.spriteSizes, 1)) {
                                case 0:
                                    GameCore.battleLogic.loadEvent(62, 62);
                                    break;
                                case 1:
                                    if (hasFlag(1)) {
                                        GameCore.battleLogic.loadEvent(63, 63);
                                        break;
                                    }
                                    GameCore.battleLogic.loadEvent(255, 213);
                                    break;
                                case 2:
                                    GameCore.battleLogic.loadEvent(256, 213);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 20:
                            switch (GameCore.screen.unsignedShortAt(GameData.spriteSizes, 6)) {
                                case 0:
                                    GameCore.battleLogic.loadEvent(77, 77);
                                    break;
                                case 1:
                                    if (hasFlag(6)) {
                                        GameCore.battleLogic.loadEvent(78, 78);
                                        break;
                                    }
                                    GameCore.battleLogic.loadEvent(257, 213);
                                    break;
                                case 2:
                                    GameCore.battleLogic.loadEvent(258, 213);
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
                // On stage 20, quest 5 active but not met starts event 73 instead of the item
                // shop.
                if (20 == GameCore.stats.view.state) {
                    if (1 == GameCore.screen.unsignedShortAt(GameData.spriteSizes, 5) && !hasFlag(5)) {
                        GameCore.battleLogic.loadEvent(73, 73);
                        break;
                    }
                    openItemMenu();
                    break;
                }
                openItemMenu();
                break;
            case 53:
                if (findMatchingIndex(this.targetX, this.targetY) >= 0) {
                    if (20 == GameCore.stats.view.state) {
                        switch (GameCore.screen.unsignedShortAt(GameData.spriteSizes, 4)) {
                            case 0:
                                GameCore.battleLogic.loadEvent(70, 70);
                                break;
                            case 1:
                                if (hasFlag(4)) {
                                    GameCore.battleLogic.loadEvent(71, 71);
                                    break;
                                }
                                GameCore.battleLogic.loadEvent(282, 219);
                                break;
                            case 2:
                                openSkillMenu();
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                openSkillMenu();
                break;
            case 54:
                // The forge opens only when no quest is tied to this tile.
                if (findMatchingIndex(this.targetX, this.targetY) < 0) {
                    openForgeMenu();
                }
                break;
            case 55:
                // On stage 20 a finished quest 5 opens screen 18; tiles without a quest open it on
                // every stage.
                if (findMatchingIndex(this.targetX, this.targetY) >= 0) {
                    switch (GameCore.stats.view.state) {
                        case 20:
                            switch (GameCore.screen.unsignedShortAt(GameData.spriteSizes, 5)) {
                                case 0:
                                    GameCore.battleLogic.loadEvent(72, 72);
                                    break;
                                case 1:
                                    if (hasFlag(5)) {
                                        GameCore.battleLogic.loadEvent(74, 74);
                                        break;
                                    }
                                    GameCore.battleLogic.loadEvent(283, 220);
                                    break;
                                case 2:
                                    GameCore.setScreen(18, true);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (35 == GameCore.stats.view.state) {
                    GameCore.setScreen(18, true);
                    break;
                }
                GameCore.setScreen(18, true);
                break;
            case 56:
            case 57:
                if (chapter <= 4) {
                    GameCore.battleLogic.loadEvent(373, 249);
                    break;
                }
                if (GameCore.stats.view.state == 0) {
                    GameCore.battleLogic.loadEvent(379, 249);
                }
                break;
            case 58:
                // In chapter 1, progress 0 starts event 3 and progress 1 event 358; others fall
                // back to the chapter checks.
                if (1 == chapter) {
                    if (progress == 0) {
                        GameCore.battleLogic.loadEvent(3, 3);
                        break;
                    }
                    if (1 == progress) {
                        GameCore.battleLogic.loadEvent(358, 247);
                    }
                    break;
                }
                if (chapter <= 4) {
                    GameCore.battleLogic.loadEvent(359, 247);
                    break;
                }
                GameCore.battleLogic.loadEvent(367, 247);
                break;
            case 59:
                if (chapter <= 4) {
                    GameCore.battleLogic.loadEvent(234, 209);
                }
                break;
            case 65:
                // Types 65 and 67 only run the quest lookup and start nothing.
                findMatchingIndex(this.targetX, this.targetY);
                break;
            case 66:
                if (findMatchingIndex(this.targetX, this.targetY) >= 0) {
                    switch (GameCore.stats.view.state) {
                        case 6:
                            switch (GameCore.screen.unsignedShortAt(GameData.spriteSizes, 3)) {
                                case 0:
                                    GameCore.battleLogic.loadEvent(66, 66);
                                    break;
                                case 1:
                                    GameCore.battleLogic.loadEvent(270, 215);
                                    break;
                                case 2:
                                    GameCore.battleLogic.loadEvent(271, 215);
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
                findMatchingIndex(this.targetX, this.targetY);
                break;
            case 69:
                if (findMatchingIndex(this.targetX, this.targetY) >= 0) {
                    switch (GameCore.stats.view.state) {
                        case 6:
                            switch (GameCore.screen.unsignedShortAt(GameData.spriteSizes, 2)) {
                                case 0:
                                    GameCore.battleLogic.loadEvent(64, 64);
                                    break;
                                case 1:
                                    GameCore.battleLogic.loadEvent(259, 214);
                                    break;
                                case 2:
                                    GameCore.battleLogic.loadEvent(260, 214);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 20:
                            switch (GameCore.screen.unsignedShortAt(GameData.spriteSizes, 7)) {
                                case 0:
                                    GameCore.battleLogic.loadEvent(262, 214);
                                    break;
                                case 1:
                                    GameCore.battleLogic.loadEvent(80, 80);
                                    break;
                                case 2:
                                    GameCore.battleLogic.loadEvent(263, 214);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 35:
                            if (GameCore.screen.unsignedShortAt(GameData.spriteSizes, 7) == 0) {
                                GameCore.battleLogic.loadEvent(79, 79);
                                break;
                            }
                            GameCore.battleLogic.loadEvent(261, 214);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 70:
                if (chapter <= 4) {
                    GameCore.battleLogic.loadEvent(208, 202);
                }
                break;
            case 71:
                if (chapter <= 4) {
                    GameCore.battleLogic.loadEvent(213, 203);
                    break;
                }
                GameCore.battleLogic.loadEvent(219, 203);
                break;
            case 72:
                if (chapter < 3) {
                    GameCore.battleLogic.loadEvent(5, 5);
                    break;
                }
                GameCore.battleLogic.loadEvent(221, 204);
                break;
            case 74:
                if (chapter <= 4) {
                    GameCore.battleLogic.loadEvent(371, 248);
                    break;
                }
                GameCore.battleLogic.loadEvent(372, 248);
                break;
            case 75:
                if (chapter <= 4) {
                    GameCore.battleLogic.loadEvent(222, 205);
                    break;
                }
                GameCore.battleLogic.loadEvent(228, 205);
                break;
            case 76:
                if (findMatchingIndex(this.targetX, this.targetY) >= 0) {
                    switch (GameCore.stats.view.state) {
                        case 7:
                            switch (GameCore.screen.unsignedShortAt(GameData.spriteSizes, 0)) {
                                case 0:
                                    GameCore.battleLogic.loadEvent(60, 60);
                                    break;
                                case 1:
                                    if (hasFlag(0)) {
                                        GameCore.battleLogic.loadEvent(61, 61);
                                        break;
                                    }
                                    GameCore.battleLogic.loadEvent(244, 211);
                                    break;
                                case 2:
                                    GameCore.battleLogic.loadEvent(245, 211);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                switch (GameCore.stats.view.state) {
                    case 7:
                        GameCore.battleLogic.loadEvent(237, 211);
                        break;
                    case 34:
                    case 35:
                        GameCore.battleLogic.loadEvent(246, 211);
                        break;
                    default:
                        break;
                }
                break;
            case 80:
                if (chapter <= 4) {
                    GameCore.battleLogic.loadEvent(201, 201);
                    break;
                }
                GameCore.battleLogic.loadEvent(207, 201);
                break;
            case 83:
                // Types 83 and 84 choose by quest 3 and quest 2 state without a position lookup.
                if (1 == GameCore.screen.unsignedShortAt(GameData.spriteSizes, 3)) {
                    GameCore.battleLogic.loadEvent(67, 67);
                    break;
                }
                GameCore.battleLogic.loadEvent(277, 216);
                break;
            case 84:
                switch (GameCore.screen.unsignedShortAt(GameData.spriteSizes, 2)) {
                    case 0:
                        GameCore.battleLogic.loadEvent(278, 217);
                        break;
                    case 1:
                        GameCore.battleLogic.loadEvent(65, 65);
                        break;
                    case 2:
                        GameCore.battleLogic.loadEvent(279, 217);
                        break;
                    default:
                        break;
                }
                break;
            case 86:
                GameCore.battleLogic.loadEvent(84, 84);
                break;
            case 91:
                GameCore.battleLogic.loadEvent(322, 231);
                break;
            case 92:
                GameCore.battleLogic.loadEvent(325, 232);
                break;
            case 93:
                GameCore.battleLogic.loadEvent(329, 233);
                break;
            case 99:
                switch (GameCore.screen.unsignedShortAt(GameData.spriteSizes, 8)) {
                    case 0:
                        GameCore.battleLogic.loadEvent(144, 144);
                        break;
                    case 1:
                        if (hasFlag(8)) {
                            GameCore.battleLogic.loadEvent(145, 145);
                            break;
                        }
                        GameCore.battleLogic.loadEvent(346, 241);
                        break;
                    case 2:
                        GameCore.battleLogic.loadEvent(347, 241);
                        break;
                    default:
                        break;
                }
                break;
            case 100:
                if (findMatchingIndex(this.targetX, this.targetY) >= 0) {
                    GameCore.battleLogic.loadEvent(348, 242);
                }
                break;
            case 105:
                switch (GameCore.screen.unsignedShortAt(GameData.spriteSizes, 9)) {
                    case 0:
                        GameCore.battleLogic.loadEvent(162, 162);
                        break;
                    case 1:
                        if (hasFlag(9)) {
                            GameCore.battleLogic.loadEvent(163, 163);
                            break;
                        }
                        GameCore.battleLogic.loadEvent(390, 251);
                        break;
                    case 2:
                        GameCore.battleLogic.loadEvent(391, 251);
                        break;
                    default:
                        break;
                }
                break;
            case 106:
                switch (GameCore.screen.unsignedShortAt(GameData.spriteSizes, 10)) {
                    case 0:
                        GameCore.battleLogic.loadEvent(164, 164);
                        break;
                    case 1:
                        if (hasFlag(10)) {
                            GameCore.battleLogic.loadEvent(165, 165);
                            break;
                        }
                        GameCore.battleLogic.loadEvent(392, 252);
                        break;
                    case 2:
                        GameCore.battleLogic.loadEvent(393, 252);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // Messages are kept after a chest so its room warning stays on screen; every other type
        // clears the queue.
        if (48 != this.targetType) {
            this.messageCount = 0;
            this.messageIndex = 0;
        }

        this.targetType = 0;
        return true;
    }

    /**
     * Converts an object id (grid value minus one) into an interaction type; 0 means none.
     * Explicit cases, some depending on the stage, come first. The default maps ranges: 88 to 91
     * become 42 to 45, 93 to 129 become 51 + (id - 93) / 2 (101 gives 55), and 131 to 169 become
     * 70 + (id - 131) / 4 (143 gives 73).
     */
    private int mapTileType(int tile) {
        int result = 0;
        switch (tile) {
            case 46:
                result = 48;
                break;
            case 54:
                result = 47;
                break;
            case 79:
                result = 50;
                break;
            case 80:
                result = 46;
                break;
            case 81:
                result = 49;
                break;
            case 105:
                result = 57;
                break;
            case 109:
                result = 59;
                break;
            case 113:
                switch (GameCore.stats.view.state) {
                    case 29:
                        result = 103;
                        break;
                    default:
                        result = 61;
                        break;
                }
                break;
            case 115:
                switch (GameCore.stats.view.state) {
                    case 20:
                        result = 99;
                        break;
                    case 35:
                        result = 85;
                        break;
                    default:
                        result = 62;
                        break;
                }
                break;
            case 119:
                switch (GameCore.stats.view.state) {
                    case 12:
                        result = 97;
                        break;
                    case 17:
                        result = 105;
                        break;
                    case 28:
                        result = 106;
                        break;
                    default:
                        result = 64;
                        break;
                }
                break;
            case 121:
                switch (GameCore.stats.view.state) {
                    case 6:
                        result = 87;
                        break;
                    default:
                        result = 65;
                        break;
                }
                break;
            case 123:
                if (38 == GameCore.stats.view.state) {
                    result = 86;
                    break;
                }

                result = 66;
                break;
            case 125:
                result = 67;
                break;
            case 127:
                switch (GameCore.stats.view.state) {
                    case 6:
                        result = 83;
                        break;
                    default:
                        result = 68;
                        break;
                }
                break;
            case 129:
                result = 69;
                break;
            case 155:
            case 157:
                switch (GameCore.stats.view.state) {
                    case 20:
                        // This one case also compares the stored targetX and targetY fields with
                        // tile (16, 12) on stage 20.
                        if (16 == this.targetX && 12 == this.targetY) {
                            result = 84;
                            break;
                        }
                        result = 76;
                        break;
                    default:
                        result = 76;
                        break;
                }
                break;
            case 171:
                result = 80;
                break;
            default:
                // The 88 to 91 range falls through to the range checks below, which do not match
                // it, so its result stays.
                if (tile >= 88 && tile <= 91) {
                    result = 42 + (tile - 88);
                }

                if (tile >= 93 && tile <= 129) {
                    result = 51 + (tile - 93 >> 1);
                    break;
                }
                if (tile >= 131 && tile <= 169) {
                    result = 70 + (tile - 131 >> 2);
                }
                break;
        }

        return result;
    }

    /**
     * Loads the stage in pendingIds[0] - 1 and rebuilds the field state for it: spawn settings
     * from StageData.counters, a clamped camera, an empty occupancy grid, the placed player, reset
     * actors, markers, effects and projectiles, story-dependent actors and objects, opened chests,
     * pickups, visibility and guard state. A target id of 0 leaves stageId at -1, so update()
     * draws nothing until a stage is requested.
     */
    final void enterLevel(boolean restart) {
        GameCore.stats.view.state = this.pendingIds[0] - 1;
        if (GameCore.stats.view.state < 0) {
            return;
        }

        if (restart) {
            Renderer2.hideDialog();
        }

        StageMap world = GameCore.stats;

        // Drops stage-specific images so the new stage loads its own on demand.
        for (int i = 0; i < 16; ++i) {
            GameCore.screen.imageCache[13][i] = null;
        }

        GameCore.screen.imageCache[12][0] = null;
        GameCore.screen.imageCache[10][244] = null;
        GameCore.screen.imageCache[10][0] = null;
        world.loadStage(world.view.state);
        world.view.pos[0] = world.stageWidth;
        world.view.pos[1] = world.stageHeight;
        // counters columns: 0 spawn limit, 1 spawn cap, 2 roll interval, 3 banner title index, 4
        // music id (offset by bgmOffset), 5 area type, 6 guarded flag.
        world.view.endIndex = Renderer2.shortAt(StageData.counters[world.view.state], 0);
        world.view.startIndex = Renderer2.shortAt(StageData.counters[world.view.state], 1);
        world.view.count = 0;
        world.view.tick = 0;
        world.view.speed = GameCore.screen.unsignedShortAt(StageData.counters[world.view.state], 2);
        world.view.frame = Renderer2.shortAt(StageData.counters[world.view.state], 3);
        world.view.dir = Renderer2.shortAt(StageData.counters[world.view.state], 4) + world.tileSize;
        world.view.index = Renderer2.shortAt(StageData.counters[world.view.state], 5);
        world.view.paused = Renderer2.shortAt(StageData.counters[world.view.state], 6) > 0;
        world.view.looping = true;
        world.view.done = false;
        world.view.kind = Renderer2.shortAt(StageData.levelCaps[world.view.state], 0);
        // Camera clamp for the entry tile. For example, tile x 10 with cursorY 160 gives 10 * 20 +
        // 10 - 160 = 50, kept within 0 to mapWidth * 20 - 320. Vertically the range allows 20
        // extra pixels.
        world.view.offsetPos[0] = Renderer2.min(world.stageWidth * 20 - 320, Renderer2.max(0, GameCore.battleState.pendingIds[1] * 20 + 10 - GameCore.screen.textPage));
        world.view.offsetPos[1] = Renderer2.min(world.stageHeight * 20 - 240 + 20, Renderer2.max(0, GameCore.battleState.pendingIds[2] * 20 - GameCore.screen.textCount + 20));
        world.view.velocity[0] = world.view.offsetPos[0] / 20;
        world.view.velocity[1] = world.view.offsetPos[1] / 20;
        world.view.target[0] = 20;
        world.view.target[1] = 16;
        world.view.frameCount = world.view.pos[0] * world.view.pos[1];
        // Clearing the request stops update() from loading the level again next frame.
        this.pendingIds[0] = 0;
        // The grid is cleared before the player is placed and registered, so stale indices from
        // the old stage are gone.
        for (int row = 0; row < 16; ++row) {
            GameCore.playerData.rowActors[row] = new short[20];
            for (int col = 0; col < 20; ++col) {
                GameCore.playerData.rowActors[row][col] = -1;
            }
        }
        GameCore.playerData.placePlayer(this.pendingIds[1], this.pendingIds[2], GameCore.playerData.actors[0].inventory[0]);
        GameCore.playerData.registerInGrid(0);
        GameCore.playerData.setState(0, 8);
        GameCore.playerData.player.statusB = Renderer2.newIntArray(0, 8);
        GameCore.playerData.resetActor(1);
        // With pendingIds[3] above 0 every actor is reset; otherwise actors whose enemyInfo column
        // 2 is 5, 6 or 7 are kept.
        refreshUnits(this.pendingIds[3] > 0);
        GameCore.playerData.inputState = Renderer2.newIntArray(0, 12);
        for (int i = 0; i < 35; ++i) {
            UnitState marker = GameCore.playerData.projectiles[i];
            marker.frames = new short[6];
        }
        for (int i = 0; i < 10; ++i) {
            GameCore.playerData.clearDrop(i);
        }
        for (int i = 0; i < 20; ++i) {
            GameCore.playerData.effectSlots[i].mapId = 0;
        }
        GameCore.stats.toggleSwitchCells(1, 1);
        int chapter = Renderer2.shortAt(GameCore.playerData.mainQuest.progress, 0);
        int progress = GameCore.screen.unsignedShortAt(GameCore.playerData.mainQuest.progress, 2);
        // Story setup by stage and chapter: spawns actors with spawnActor, places objects with
        // setObject and opens or closes passages with setBlocked.
        if (chapter >= 0) {
            // story-dependent actors and tiles per stage
            switch (GameCore.stats.view.state) {
                case 0:
                    if (chapter <= 4) {
                        GameCore.stats.toggleSwitchCells(88, 0);
                    }
                    break;
                case 6:
                    if (chapter <= 4) {
                        GameCore.stats.toggleSwitchCells(89, 0);
                        if (chapter <= 4) {
                            GameCore.stats.toggleSwitchCells(90, 0);
                        }
                        if (2 == chapter) {
                            GameCore.stats.toggleSwitchCells(88, 0);
                            if (2 == chapter) {
                                GameCore.stats.setCell(1, 14, 141);
                            }
                        }
                    }
                    break;
                case 7:
                    if (1 == chapter) {
                        GameCore.stats.toggleSwitchCells(89, 0);
                    }
                    break;
                case 17:
                    if (2 != GameCore.screen.unsignedShortAt(GameData.spriteSizes, 9)) {
                        for (int i = 0; i < 6; ++i) {
                            GameCore.stats.setCell(GameCore.screen.unsignedShortAt(GameData.mapTable[i], 0), GameCore.screen.unsignedShortAt(GameData.mapTable[i], 1), 34);
                        }
                    }
                    break;
                case 21:
                    if (chapter <= 4) {
                        GameCore.stats.clearCell(1, 21, true);
                        GameCore.stats.clearCell(1, 24, false);
                    }
                    break;
                case 23:
                    // Stages 23, 26 and 32 start a wave battle on first entry; once their
                    // eventData flag is set by update(), they are only marked guarded.
                    if (1 <= Renderer2.shortAt(GameCore.stats.counterSlots, 1)) {
                        GameCore.stats.view.paused = true;
                        break;
                    }
                    this.startWaveBattle();
                    break;
                case 26:
                    if (1 <= Renderer2.shortAt(GameCore.stats.counterSlots, 2)) {
                        GameCore.stats.view.paused = true;
                        break;
                    }
                    this.startWaveBattle();
                    break;
                case 27:
                    if (4 == chapter && progress < 3) {
                        GameCore.stats.setCell(17, 11, 145);
                        GameCore.stats.setCell(15, 10, 157);
                        GameCore.stats.setCell(14, 11, 157);
                        GameCore.stats.setCell(15, 13, 157);
                        GameCore.stats.setCell(14, 14, 157);
                        GameCore.stats.setCell(16, 14, 157);
                        GameCore.stats.view.kind = 0;
                    }
                    break;
                case 28:
                    if (2 != GameCore.screen.unsignedShortAt(GameData.spriteSizes, 10)) {
                        GameCore.stats.toggleSwitchCells(89, 0);
                    }
                    break;
                case 32:
                    if (1 <= Renderer2.shortAt(GameCore.stats.counterSlots, 3)) {
                        GameCore.stats.view.paused = true;
                        break;
                    }
                    this.startWaveBattle();
                    break;
                case 34:
                    if (4 == chapter) {
                        if (GameCore.screen.unsignedShortAt(GameCore.playerData.mainQuest.progress, 3) < 2) {
                            GameCore.stats.toggleSwitchCells(90, 0);
                        }
                        break;
                    }
                    if (chapter > 4) {
                        GameCore.stats.view.paused = true;
                    }
                    break;
                case 35:
                    if (chapter > 4) {
                        GameCore.stats.view.paused = true;
                    }
                    break;
                case 36:
                    if (chapter > 4) {
                        GameCore.stats.view.paused = true;
                    }
                    break;
                case 38:
                    if (chapter <= 4) {
                        GameCore.stats.clearCell(26, 11, true);
                        GameCore.stats.clearCell(28, 12, false);
                    }
                    break;
                case 89:
                    if (4 == chapter) {
                        GameCore.stats.clearCell(10, 6, true);
                    }
                    break;
                default:
                    break;
            }
            // Guarded stages show no banner title.
            if (GameCore.stats.view.paused) {
                GameCore.stats.view.frame = 0;
            }
            // Chests already opened (openedChests entry at least 1) are rewritten as grid value
            // 83, read back as object 82, which is not in tryInteract's chest id.
            for (int i = 0; i < 28; ++i) {
                if (GameCore.screen.unsignedShortAt(ChestData.info[i], 0) == GameCore.stats.view.state && 1 <= GameCore.screen.unsignedShortAt(GameCore.stats.slotStates, i)) {
                    GameCore.stats.cellObjects[GameCore.screen.unsignedShortAt(ChestData.info[i], 1) + GameCore.screen.unsignedShortAt(ChestData.info[i], 2) * GameCore.stats.view.pos[0]] = (short) 83;
                }
            }
            for (int i = 0; i < 20; ++i) {
                // Pickups whose flag is still 0 or less are placed back on this stage at their
                // listed tile.
                if (GameCore.screen.unsignedShortAt(GameData.spriteFrames, i) <= 0 && GameCore.stats.view.state == GameCore.screen.unsignedShortAt(GameData.monsterTable[i], 0)) {
                    GameCore.stats.setCell(GameCore.screen.unsignedShortAt(GameData.monsterTable[i], 1), GameCore.screen.unsignedShortAt(GameData.monsterTable[i], 2), 54);
                }
            }
        }
        // Sprites are shown again at once, dropping any hide count left from the old stage.
        GameCore.playerData.nextState = 0;
        switch (GameCore.stats.view.state) {
            case 23:
            case 26:
            case 32:
            case 34:
            case 35:
            case 36:
                GameCore.stats.view.looping = false;
                break;
            default:
                GameCore.stats.view.looping = true;
                break;
        }
        // Guarded stages are always visible, have enemies disabled and clear the player's poison;
        // other stages enable enemies.
        if (GameCore.stats.view.paused) {
            GameCore.stats.view.looping = true;
            GameCore.playerData.setWeaponLevel(false);
            clearStatus();
        } else {
            GameCore.playerData.setWeaponLevel(true);
        }
        // On hidden stages every object in the 93 to 171 range is made blocking, matching
        // tryInteract, which rejects those types when the stage is hidden.
        if (!GameCore.stats.view.looping) {
            StageMap map = GameCore.stats;
            for (int y = 0; y < map.view.pos[1]; ++y) {
                for (int x = 0; x < map.view.pos[0]; ++x) {
                    int index = x + y * map.view.pos[0];
                    int object;
                    if ((object = GameCore.screen.unsignedShortAt(map.cellObjects, index) - 1) >= 93 && object <= 171) {
                        map.clearCell(x, y, true);
                    }
                }
            }
        }
        // Message queue, roll timer, target and banner are reset so nothing from the previous
        // stage is drawn.
        this.waitTicks = 0;
        this.targetType = 0;
        this.messageCount = 0;
        this.dialog.running = false;
        this.dialog.elapsed = -1;
        this.dialog.limit = 0;
        this.dialog.startTime = 0;
        this.dialog.pausedTime = 0;
        // A restart stops music above and then restarts music 1 here through resetCounters.
        if (restart) {
            this.resetCounters();
        }
    }

    /**
     * Clears the poison array only when poisonState[0] is at least 1.
     */
    static void clearStatus() {
        if (1 <= GameCore.playerData.player.mpDeltas[0]) {
            GameCore.playerData.player.mpDeltas = Renderer2.newIntArray(0, 12);
        }
    }

    /**
     * Resets slots 1 to 19 that hold an actor (kind 0 or more). Without restart, kinds whose
     * enemyInfo column 2 is 5, 6 or 7 are kept.
     */
    static void refreshUnits(boolean restart) {
        for (int i = 1; i < 20; ++i) {
            if (GameCore.playerData.actors[i].mp >= 0 && (restart || 5 != GameCore.screen.unsignedShortAt(GameTables.skillTable[GameCore.playerData.actors[i].mp], 2) && 6 != GameCore.screen.unsignedShortAt(GameTables.skillTable[GameCore.playerData.actors[i].mp], 2) && 7 != GameCore.screen.unsignedShortAt(GameTables.skillTable[GameCore.playerData.actors[i].mp], 2))) {
                GameCore.playerData.resetActor(i);
            }
        }
    }

    /**
     * Starts a wave battle on entry: it blocks the level-change event and the pause menu, spawns
     * the wave actor, sets pending, and copies spawnLimit into spawnGoal. Encounter rolls in
     * update() then run until spawnTimer reaches the limit.
     */
    private void startWaveBattle() {
        this.blocked = true;
        GameCore.menuState.pendingSave = false;
        GameCore.stats.toggleSwitchCells(1, 0);
        GameCore.stats.view.done = true;
        GameCore.stats.spawnCount = GameCore.stats.view.endIndex;
    }

    /**
     * Sends a key to the handler of the current screen. Screen 13 goes to battleLogic, 14 is the
     * field, 15, 17 and 18 are the reward, shop and forge panels, 20 is the pause menu and 22 the
     * game-over choice. A panel handler that returns false sends the game back to screen 14 and
     * restarts music through resetCounters.
     */
    final void handleKey(int key) {
        screens:
        switch (GameCore.screenId) {
            case 13:
                GameCore.battleLogic.onKey(key);
                return;
            case 14: {
                // An open message box takes every key on the field.
                if (GameCore.shopPanel.messageActive != 0) {
                    GameCore.shopPanel.handleMessageKey(key);
                    break;
                }
                boolean accepted;
                check: {
                    // While the player's second status slot is 8, any key other than -6 ends the
                    // battle as a failure.
                    if (8 == GameCore.playerData.actorStats[0].statuses[1] && -6 != key) {
                        this.endBattle(false);
                        accepted = false;
                    } else {
                        if (-6 != key) {
                            // In these action states, direction keys only store moveDir (-1 or 116
                            // is 1, -2 or 98 is 2, -3 or 102 is 3, -4 or 104 is 4), and only with
                            // no ailment in status slot 0.
                            switch (GameCore.playerData.actors[0].hp) {
                                case 4:
                                case 6:
                                case 7:
                                case 10:
                                case 12:
                                case 13:
                                case 14:
                                    if (GameCore.playerData.actorStats[0].statuses[0] == 0) {
                                        switch (key) {
                                            case -4:
                                            case 104:
                                                GameCore.playerData.pendingAction = 4;
                                                break;
                                            case -3:
                                            case 102:
                                                GameCore.playerData.pendingAction = 3;
                                                break;
                                            case -2:
                                            case 98:
                                                GameCore.playerData.pendingAction = 2;
                                                break;
                                            case -1:
                                            case 116:
                                                GameCore.playerData.pendingAction = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            states:
                            switch (GameCore.playerData.actors[0].hp) {
                                // States 1 to 5, 7 and 12 to 14 take no keys. Other states take
                                // every key unless the player is in state 6 or has status 4 or 3;
                                // in those cases only -7 and item quick-slot keys pass.
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 7:
                                case 12:
                                case 13:
                                case 14:
                                    accepted = false;
                                    break check;
                                default:
                                    if (6 != GameCore.playerData.actors[0].hp && 4 != GameCore.playerData.actorStats[0].statuses[0] && 3 != GameCore.playerData.actorStats[0].statuses[0]) {
                                        break;
                                    }
                                    switch (key) {
                                        case -7:
                                            accepted = true;
                                            break check;
                                        case 106:
                                        case 110:
                                        case 114:
                                        case 117:
                                        case 118:
                                        case 121:
                                            for (int i = 0; i < 6; ++i) {
                                                if (this.keyCodes[i] == key && 1 == GameCore.playerData.weapons[i].first) {
                                                    break states;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // while stunned, pressing keys shortens the stun
                                    if (3 == GameCore.playerData.actorStats[0].statuses[0]) {
                                        switch (key) {
                                            case -5:
                                            case -4:
                                            case -3:
                                            case -2:
                                            case -1:
                                            case 98:
                                            case 102:
                                            case 103:
                                            case 104:
                                            case 116:
                                                GameCore.playerData.actorStats[0].statusTimers[0]++;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    accepted = false;
                                    break check;
                            }
                        }
                        accepted = true;
                    }
                }
                if (accepted) {
                    switch (key) {
                        case -7:
                            // -7 opens the pause menu screen.
                            GameCore.setScreen(20, true);
                            break screens;
                        case -6:
                            // -6 ends a held key. A direction held is simply released. With a fire
                            // key held: pendingCancel gives state 12, and a press shorter than 3
                            // counts (keyState[2] below 3) while in state 8 with a weapon starts
                            // attack state 10 at phase 0.
                            if (-5 != GameCore.playerData.inputState[0] && 103 != GameCore.playerData.inputState[0]) {
                                GameCore.setReady(true);
                            } else if (this.pendingCancel) {
                                GameCore.playerData.setState(0, 12);
                                GameCore.playerData.comboIndex = 0;
                                this.selIndex = 0;
                                this.pendingCancel = false;
                            } else {
                                if (GameCore.playerData.inputState[2] < 3 && GameCore.playerData.actors[0].direction > 0 && GameCore.playerData.actors[0].hp == 8) {
                                    GameCore.playerData.setState(0, 10);
                                    GameCore.playerData.actors[0].exp = 0;
                                    GameCore.playerData.comboIndex = 0;
                                    this.selIndex = 0;
                                }
                                GameCore.setReady(true);
                            }
                            // The released direction is moved to keyState[1], keyState[2] is set
                            // to 3 and keyState[0] is cleared, so quick-slot keys work again.
                            switch (GameCore.playerData.inputState[0]) {
                                case -4:
                                case 104:
                                    GameCore.playerData.inputState[1] = 4;
                                    break;
                                case -3:
                                case 102:
                                    GameCore.playerData.inputState[1] = 3;
                                    break;
                                case -2:
                                case 98:
                                    GameCore.playerData.inputState[1] = 2;
                                    break;
                                case -1:
                                case 116:
                                    GameCore.playerData.inputState[1] = 1;
                                    break;
                                default:
                                    break;
                            }
                            GameCore.playerData.inputState[2] = 3;
                            GameCore.playerData.inputState[0] = 0;
                            // In state 9 the release applies any queued facing before turning.
                            if (9 == GameCore.playerData.actors[0].hp) {
                                if (GameCore.playerData.actors[0].buffs[0] != 0) {
                                    GameCore.playerData.actors[0].inventory[0] = GameCore.playerData.actors[0].buffs[0];
                                    GameCore.playerData.actors[0].buffs[0] = 0;
                                }
                                GameCore.playerData.startMove(0, 0);
                            }
                            GameCore.playerData.pendingAction = 0;
                            break;
                        case -5:
                        case 103:
                            // Fire with a weapon records the key in state 8 so the release can
                            // decide the attack. In state 10 a press while selIndex equals the
                            // current phase moves selIndex on, chaining the combo.
                            if (GameCore.playerData.actors[0].direction != 0) {
                                if (8 == GameCore.playerData.actors[0].hp) {
                                    GameCore.playerData.inputState[0] = key;
                                    GameCore.playerData.inputState[2] = 0;
                                    break screens;
                                }
                                if (GameCore.playerData.actors[0].hp == 10 && this.selIndex == GameCore.playerData.actors[0].exp) {
                                    this.selIndex++;
                                    break screens;
                                }
                            }
                            break;
                        case -4:
                        case 104:
                            // Directions turn the player at once and are recorded as held with
                            // counter 0, for the release step.
                            GameCore.playerData.startMove(0, 4);
                            GameCore.playerData.inputState[0] = key;
                            GameCore.playerData.inputState[2] = 0;
                            break screens;
                        case -3:
                        case 102:
                            GameCore.playerData.startMove(0, 3);
                            GameCore.playerData.inputState[0] = key;
                            GameCore.playerData.inputState[2] = 0;
                            break screens;
                        case -2:
                        case 98:
                            GameCore.playerData.startMove(0, 2);
                            GameCore.playerData.inputState[0] = key;
                            GameCore.playerData.inputState[2] = 0;
                            break screens;
                        case -1:
                        case 116:
                            GameCore.playerData.startMove(0, 1);
                            GameCore.playerData.inputState[0] = key;
                            GameCore.playerData.inputState[2] = 0;
                            break screens;
                        case 106:
                        case 110:
                        case 114:
                        case 117:
                        case 118:
                        case 121:
                            // Quick slots work only while no key is held; slotType 1 uses an item
                            // and slotType 2 casts a skill.
                            if (GameCore.playerData.inputState[0] == 0) {
                                for (int i = 0; i < 6; ++i) {
                                    if (this.keyCodes[i] == key) {
                                        int slotIndex = i;
                                        if (GameCore.playerData.weapons[slotIndex].first != 0) {
                                            if (1 == GameCore.playerData.weapons[slotIndex].first) {
                                                GameCore.mapData.useItem(GameCore.playerData.weapons[slotIndex].second);
                                            } else if (2 == GameCore.playerData.weapons[slotIndex].first) {
                                                GameWorld world = GameCore.playerData;
                                                int skill = GameCore.playerData.weapons[slotIndex].second;
                                                // Skill record: data[1] is the skill type and
                                                // data[3] its level; the mana cost is
                                                // skillCosts[type][level - 1].
                                                int skillType = GameCore.screen.unsignedShortAt(world.skills[skill].flags, 1);
                                                int level = GameCore.screen.unsignedShortAt(world.skills[skill].flags, 3);
                                                int cost = GameCore.screen.unsignedShortAt(GameItemData.weaponAttributes[skillType], level - 1);
                                                boolean used;
                                                cast: {
                                                    ready: {
                                                        // Breaking out of ready counts as used without
                                                        // casting, for example curing poison or curse.
                                                        // Breaking out of cast counts as a failure and
                                                        // flashes the slot.
                                                        switch (skillType) {
                                                            case 2:
                                                                if (world.player.mpDeltas[0] > 0) {
                                                                    world.player.mpDeltas = Renderer2.newIntArray(0, 12);
                                                                    GameCore.battleState.setEffect(2, 0, 16777215, -16777216, 0, 0, true);
                                                                    break ready;
                                                                }
                                                                if (world.actors[0].direction == 0) {
                                                                    break ready;
                                                                }
                                                                break;
                                                            case 5:
                                                                if (1 <= world.player.statusA[0]) {
                                                                    world.player.statusA = Renderer2.newIntArray(0, 8);
                                                                    GameCore.battleState.setEffect(2, 0, 16777215, -16777216, 0, 0, true);
                                                                    break ready;
                                                                }
                                                                break;
                                                            case 6:
                                                                // The partner skill (type 6) is skipped without
                                                                // effect while a partner is already active.
                                                                if (world.player.statusB[0] <= 0) {
                                                                    break;
                                                                }
                                                                break ready;
                                                            default:
                                                                break;
                                                        }
                                                        // On guarded stages only type 5 goes on; the other
                                                        // types do nothing and count as used, so no flash is
                                                        // shown.
                                                        if (!GameCore.stats.view.paused || 5 == skillType) {
                                                            if (3 == skillType && 2 != world.actors[0].direction) {
                                                                GameCore.battleState.pushMessage("\u4f60\u73b0\u5728\u7684\u6b66\u5668\u4e0d\u80fd\u4f7f\u7528\uff01", 13);
                                                                used = false;
                                                                break cast;
                                                            }
                                                            // A skill still cooling down does nothing and counts
                                                            // as used; otherwise it needs enough mp.
                                                            if (world.skills[skill].savedValues[0] <= 0) {
                                                                if (world.actorStats[0].mp < cost) {
                                                                    GameCore.battleState.pushMessage("\u6c14\u529b\u4e0d\u8db3\uff01", 13);
                                                                    used = false;
                                                                    break cast;
                                                                }
                                                                // Casting stops the player, pays the cost and
                                                                // restarts the cooldown from cooldown[1].
                                                                world.actors[0].equipment[0] = 0;
                                                                world.actors[0].equipment[1] = 0;
                                                                world.actorStats[0].mp -= cost;
                                                                world.skills[skill].savedValues[0] = world.skills[skill].savedValues[1];
                                                                switch (skillType) {
                                                                    case 3:
                                                                    case 4:
                                                                    case 8:
                                                                    case 9:
                                                                        world.clearProjectiles(false);
                                                                        GameCore.battleState.setEffect(1, 0, 0, -16777216, 0, 0, true);
                                                                        if (9 == skillType) {
                                                                            // builds the puzzle grid and shuffles its cells
                                                                            int puzzle = GameWorld.levelTier(level);
                                                                            int swaps = GameCore.screen.unsignedShortAt(GameTables.growthRates[puzzle], 0);
                                                                            world.pathData = new short[50];
                                                                            int columns = GameCore.screen.unsignedShortAt(GameTables.growthRates[puzzle], 1);
                                                                            int rows = GameCore.screen.unsignedShortAt(GameTables.growthRates[puzzle], 2);
                                                                            for (int r = 0; r < rows; ++r) {
                                                                                for (int c = 0; c < columns; ++c) {
                                                                                    world.pathData[r * columns + c << 1] = (short) c;
                                                                                    world.pathData[(r * columns + c << 1) + 1] = (short) r;
                                                                                }
                                                                            }
                                                                            for (int n = 0; n < swaps; ++n) {
                                                                                // Both swap positions come from randomBetween(0,
                                                                                // swaps), so the puzzleSizes swap count also limits
                                                                                // which cells can move.
                                                                                int first = GameCore.screen.randomInRange(0, swaps) << 1;
                                                                                int second = GameCore.screen.randomInRange(0, swaps) << 1;
                                                                                int savedX = GameCore.screen.unsignedShortAt(world.pathData, first);
                                                                                world.pathData[first] = (short) GameCore.screen.unsignedShortAt(world.pathData, second);
                                                                                world.pathData[second] = (short) savedX;
                                                                                int savedY = GameCore.screen.unsignedShortAt(world.pathData, first + 1);
                                                                                world.pathData[first + 1] = (short) GameCore.screen.unsignedShortAt(world.pathData, second + 1);
                                                                                world.pathData[second + 1] = (short) savedY;
                                                                            }
                                                                        }
                                                                        break;
                                                                    case 7: {
                                                                        int offset;
                                                                        int shots;
                                                                        // Projectile offsets index pairs in shotOffsets[2]
                                                                        // and shotVelocities. Level 1 fires one shot at pair
                                                                        // facing - 1. Level 2 fires two shots from pair 0
                                                                        // for facings 1 and 2, or pair 2 for facings 3 and
                                                                        // 4. Higher levels fire four shots from pair 0.
                                                                        switch (level) {
                                                                            case 1:
                                                                                offset = world.actors[0].inventory[0] - 1 << 1;
                                                                                shots = 1;
                                                                                break;
                                                                            case 2:
                                                                                offset = (world.actors[0].inventory[0] - 1 - (world.actors[0].inventory[0] % 2 == 0 ? 1 : 0)) << 1;
                                                                                shots = 2;
                                                                                break;
                                                                            default:
                                                                                offset = 0;
                                                                                shots = 4;
                                                                                break;
                                                                        }
                                                                        for (int n = 0; n < shots; ++n) {
                                                                            world.addProjectile(3, world.actors[0].attackStats[0] + Renderer2.shortAt(GameTables.moveVectors[2], offset), world.actors[0].attackStats[1] + Renderer2.shortAt(GameTables.moveVectors[2], offset + 1), Renderer2.shortAt(GameTables.combatModifiers, offset), Renderer2.shortAt(GameTables.combatModifiers, offset + 1), level, world.actorStats[0].attack);
                                                                            offset += 2;
                                                                        }
                                                                        GameCore.battleState.queueMenu(4);
                                                                        break;
                                                                    }
                                                                    case 10:
                                                                        world.clearProjectiles(false);
                                                                        GameCore.battleState.setEffect(1, 0, 0, -16777216, 0, 0, true);
                                                                        GameCore.battleState.queueMenu(4);
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                                // Skills other than type 7 store their type and
                                                                // level in castInfo and put the player in cast state
                                                                // 13.
                                                                if (7 != skillType) {
                                                                    world.player.hpDeltas[0] = skillType;
                                                                    world.player.hpDeltas[2] = level;
                                                                    world.setState(0, 13);
                                                                }
                                                                // A skillFlags entry of 1 queues world mode 2, which
                                                                // update() applies at the start of the next frame.
                                                                if (1 == GameCore.screen.unsignedShortAt(GameItemData.lockedFlags, skillType)) {
                                                                    world.phase = 2;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    used = true;
                                                }
                                                // A failed skill starts the four-frame red flash on
                                                // its slot.
                                                if (!used) {
                                                    this.highlight.enabled = true;
                                                    this.highlight.index = slotIndex;
                                                    this.highlight.count = 0;
                                                }
                                            }
                                        }
                                    }
                                }
                                break screens;
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            case 15:
                // The reward, shop and forge handlers return false when closed, and the game then
                // goes back to the field.
                if (!GameCore.shopPanel.handleChestKey(key)) {
                    GameCore.setScreen(14, false);
                    this.resetCounters();
                    return;
                }
                break;
            case 17:
                if (!GameCore.shopPanel.handleShopKey(key)) {
                    GameCore.setScreen(14, false);
                    this.resetCounters();
                    return;
                }
                break;
            case 18:
                if (!GameCore.shopPanel.handleSmithKey(key)) {
                    GameCore.setScreen(14, false);
                    this.resetCounters();
                    return;
                }
                break;
            case 20: {
                GameMenu menu = GameCore.mapData;
                boolean stay;
                // With the help text open, -7 or 117 closes it and up or down scroll by 6 within
                // textBox limits.
                if (menu.helpOpen) {
                    switch (key) {
                        case -7:
                        case 117:
                            menu.helpOpen = false;
                            break;
                        case -2:
                        case 98:
                            if (GameCore.screen.textState.lineHeight > 0 && GameCore.screen.textState.lineCount < GameCore.screen.textState.lineHeight) {
                                GameCore.screen.scrollText(6);
                                Renderer2.showMenu(4);
                            }
                            break;
                        case -1:
                        case 116:
                            if (GameCore.screen.textState.lineCount > 0) {
                                GameCore.screen.scrollText(-6);
                                Renderer2.showMenu(4);
                            }
                            break;
                        default:
                            break;
                    }
                    stay = true;
                } else if (menu.cursorHidden) {
                    switch (key) {
                        case -7:
                            stay = false;
                            break;
                        case -5:
                        case -2:
                        case 98:
                        case 103:
                            menu.cursorHidden = false;
                            menu.cursor = 0;
                            if (1 == menu.tabIndex) {
                                menu.actionMenuOpen = false;
                                GameCore.shopPanel.pendingAction = 0;
                                GameCore.shopPanel.popupState = 0;
                            } else if (2 != menu.tabIndex && 3 != menu.tabIndex) {
                                if (4 == menu.tabIndex) {
                                    menu.listScroll = 0;
                                }
                            } else {
                                menu.gridMode = false;
                                menu.actionState = 0;
                                menu.actionSource = -1;
                            }
                            GameCore.shopPanel.messageActive = 0;
                            stay = true;
                            break;
                        case -4:
                        case 104:
                            menu.tabIndex = (menu.tabIndex + 1) % 6;
                            menu.pageOffset = 0;
                            Renderer2.showMenu(4);
                            stay = true;
                            break;
                        case -3:
                        case 102:
                            // Adding 5 before the modulo wraps left without going negative, e.g.
                            // tab 0 gives 5.
                            menu.tabIndex = (menu.tabIndex + 6 - 1) % 6;
                            menu.pageOffset = 0;
                            Renderer2.showMenu(4);
                            stay = true;
                            break;
                        case 117:
                            GameCore.screen.layoutText(menu.helpTexts[menu.tabIndex], (short) 1, 6, false);
                            menu.helpOpen = true;
                            stay = true;
                            break;
                        default:
                            stay = true;
                            break;
                    }
                } else {
                    switch (menu.tabIndex) {
                        // Stats tab: up and down wrap the cursor over four entries, and confirm
                        // spends one stat point on the selected stat.
                        case 0: {
                            boolean inTab;
                            switch (key) {
                                case -7:
                                    inTab = false;
                                    break;
                                case -5:
                                case 103:
                                    if (GameCore.playerData.player.statPoints > 0) {
                                        GameMenu.adjustAttribute(menu.cursor, 1);
                                        GameCore.playerData.player.statPoints--;
                                        Renderer2.showMenu(4);
                                    }
                                    inTab = true;
                                    break;
                                case -2:
                                case 98:
                                    menu.cursor = (menu.cursor + 1) % 4;
                                    Renderer2.showMenu(4);
                                    inTab = true;
                                    break;
                                case -1:
                                case 116:
                                    menu.cursor = (menu.cursor + 3) % 4;
                                    Renderer2.showMenu(4);
                                    inTab = true;
                                    break;
                                case 117:
                                    GameCore.screen.layoutText(menu.helpTexts[0], (short) 1, 6, false);
                                    menu.helpOpen = true;
                                    inTab = true;
                                    break;
                                default:
                                    inTab = true;
                                    break;
                            }
                            if (!inTab) {
                                menu.cursorHidden = true;
                            }
                            break;
                        }
                        case 1: {
                            boolean inTab;
                            equip: {
                                // Equipment tab: subMode 0 picks a slot, with an option popup for
                                // equipping or repairing; subMode 1 lists the candidates for that
                                // slot.
                                switch (menu.subTab) {
                                    case 0: {
                                        if (GameCore.shopPanel.messageActive != 0) {
                                            GameCore.shopPanel.handleMessageKey(key);
                                        } else if (GameCore.shopPanel.confirmState != 0) {
                                            GameCore.shopPanel.handleConfirmKey(key);
                                        } else if (GameCore.shopPanel.pendingAction == 0) {
                                            if (GameCore.shopPanel.popupState != 0) {
                                                if (!GameCore.shopPanel.handleForgeKey(key)) {
                                                    switch (GameCore.shopPanel.popupState) {
                                                        case 2:
                                                            GameCore.shopPanel.pendingAction = 1;
                                                            GameCore.shopPanel.popupState = 0;
                                                            break;
                                                        case 3:
                                                            // The repair chance is maxInt(5, 170 - data[1] * 20)
                                                            // compared with randomBetween(0, 101). For example,
                                                            // data[1] 7 gives 30, and 9 or more gives the floor
                                                            // of 5.
                                                            if (GameCore.screen.randomInRange(0, 101) <= Renderer2.max(5, 170 - GameCore.screen.unsignedShortAt(GameCore.playerData.equippedBag[GameCore.playerData.player.effectValues[menu.cursor]].tileFlags, 1) * 20)) {
                                                                GameCore.shopPanel.pendingAction = 2;
                                                                GameCore.shopPanel.popupState = 0;
                                                                break;
                                                            }
                                                            GameCore.shopPanel.pendingAction = 3;
                                                            GameCore.shopPanel.popupState = 0;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                                inTab = true;
                                                break equip;
                                            }
                                            if (menu.actionMenuOpen) {
                                                switch (key) {
                                                    case -7:
                                                        menu.actionMenuOpen = false;
                                                        break;
                                                    case -5:
                                                    case 103:
                                                        switch (menu.actionIndex) {
                                                            case 0:
                                                                menu.subTab = 1;
                                                                menu.scrollOffset = 0;
                                                                menu.listCursor = 0;
                                                                selectEquipmentList(menu.cursor);
                                                                break;
                                                            case 1:
                                                                if (1 <= GameCore.screen.unsignedShortAt(GameCore.playerData.player.effects, menu.cursor)) {
                                                                    // Repair is offered only when data[2] is below
                                                                    // data[9] and at least one item of id 5 is held.
                                                                    if (GameCore.screen.unsignedShortAt(GameCore.playerData.equippedBag[GameCore.playerData.player.effectValues[menu.cursor]].tileFlags, 2) >= GameCore.screen.unsignedShortAt(GameCore.playerData.equippedBag[GameCore.playerData.player.effectValues[menu.cursor]].tileFlags, 9)) {
                                                                        GameCore.shopPanel.messageText = "\u4e0d\u7528\u4fee\u7406\u3002";
                                                                        GameCore.shopPanel.messageActive = 1;
                                                                        GameCore.shopPanel.messageFrame = 0;
                                                                        GameCore.shopPanel.messageDuration = 26;
                                                                        Renderer2.showMenu(4);
                                                                    } else {
                                                                        GameCore.shopPanel.countMaterials(5);
                                                                        if (GameCore.shopPanel.steelCount > 0) {
                                                                            GameCore.shopPanel.popupState = 2;
                                                                            GameCore.shopPanel.confirmIndex = 0;
                                                                            GameCore.shopPanel.message = "\u4f7f\u7528\u4fee\u7406\u5de5\u5177\u5417\uff1f\uff08\u73b0\u5728\u4fdd\u6709\uff1a " + GameCore.shopPanel.steelCount + "  \u4e2a\uff09";
                                                                        }
                                                                    }
                                                                }
                                                                break;
                                                            case 2:
                                                                menu.actionMenuOpen = false;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        break;
                                                    case -2:
                                                    case 98:
                                                        menu.actionIndex = (menu.actionIndex + 1) % 3;
                                                        Renderer2.showMenu(4);
                                                        break;
                                                    case -1:
                                                    case 116:
                                                        menu.actionIndex = (menu.actionIndex + 2) % 3;
                                                        Renderer2.showMenu(4);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            } else {
                                                switch (key) {
                                                    case -7:
                                                        inTab = false;
                                                        break equip;
                                                    case -5:
                                                    case 103:
                                                        menu.actionMenuOpen = true;
                                                        menu.actionIndex = 0;
                                                        Renderer2.showMenu(4);
                                                        break;
                                                    case -4:
                                                    case -3:
                                                    case 102:
                                                    case 104:
                                                        // Slots form two columns of three. Adding 3 mod 6
                                                        // switches column, e.g. 1 gives 4. Up and down wrap
                                                        // inside a column, e.g. 5 down gives (6 % 3) + 3 =
                                                        // 3.
                                                        menu.cursor = (menu.cursor + 3) % 6;
                                                        Renderer2.showMenu(4);
                                                        break;
                                                    case -2:
                                                    case 98:
                                                        menu.cursor = (menu.cursor + 1) % 3 + (menu.cursor < 3 ? 0 : 3);
                                                        Renderer2.showMenu(4);
                                                        break;
                                                    case -1:
                                                    case 116:
                                                        menu.cursor = (menu.cursor + 2) % 3 + (menu.cursor < 3 ? 0 : 3);
                                                        Renderer2.showMenu(4);
                                                        break;
                                                    case 117:
                                                        GameCore.screen.layoutText(menu.helpTexts[1], (short) 1, 6, false);
                                                        menu.helpOpen = true;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                        inTab = true;
                                        break equip;
                                    }
                                    case 1: {
                                        if (GameCore.shopPanel.messageActive != 0) {
                                            GameCore.shopPanel.handleMessageKey(key);
                                            break;
                                        }
                                        switch (key) {
                                            case -7:
                                                menu.actionMenuOpen = false;
                                                menu.actionIndex = 0;
                                                menu.subTab = 0;
                                                break;
                                            case -5:
                                            case 103:
                                                // An entry can be equipped when it exists and is not
                                                // already equipped; canEquip checks its data[12].
                                                // The old item's effect is removed before the new
                                                // one is applied, so stats are never counted twice.
                                                if (menu.scrollOffset + menu.listCursor < GameCore.playerData.levelCounts[menu.cursor] && GameCore.playerData.player.effectValues[menu.cursor] != menu.scrollOffset + menu.listCursor) {
                                                    if (GameMenu.meetsLevel(GameCore.screen.unsignedShortAt(GameCore.playerData.equippedBag[menu.scrollOffset + menu.listCursor].tileFlags, 12))) {
                                                        if (1 <= GameCore.screen.unsignedShortAt(GameCore.playerData.player.effects, menu.cursor)) {
                                                            menu.applyItemBonus(GameCore.playerData.equippedBag[GameCore.playerData.player.effectValues[menu.cursor]].tileFlags, false);
                                                        }
                                                        GameCore.playerData.player.effectValues[menu.cursor] = menu.scrollOffset + menu.listCursor;
                                                        GameCore.playerData.player.effects[menu.cursor] = (short) 1;
                                                        menu.applyItemBonus(GameCore.playerData.equippedBag[GameCore.playerData.player.effectValues[menu.cursor]].tileFlags, true);
                                                        GameCore.shopPanel.messageText = "\u7ed3\u675f\u88c5\u5907!!";
                                                        // Changing slot 0 resets the player to state 8, so
                                                        // the new weapon's animations are used.
                                                        if (menu.cursor == 0) {
                                                            GameCore.playerData.setState(0, 8);
                                                        }
                                                    } else {
                                                        GameCore.shopPanel.messageText = "\u4e0d\u80fd\u88c5\u5907!!";
                                                    }
                                                    GameCore.shopPanel.messageActive = 1;
                                                    GameCore.shopPanel.messageFrame = 0;
                                                    GameCore.shopPanel.messageDuration = 13;
                                                    Renderer2.showMenu(4);
                                                }
                                                break;
                                            case -4:
                                            case 104:
                                                // Seven rows show at once and the cursor scrolls
                                                // after row 3. For example, with 10 entries, listTop
                                                // goes up to 3 and then the cursor moves on to 6.
                                                // Going past 6 wraps to the top, and moving up from
                                                // the top wraps to the last page.
                                                if (menu.listCursor >= 3 && menu.scrollOffset < GameCore.playerData.levelCounts[menu.cursor] - 7) {
                                                    menu.scrollOffset++;
                                                } else {
                                                    menu.listCursor++;
                                                }
                                                if (menu.listCursor >= 7) {
                                                    menu.scrollOffset = 0;
                                                    menu.listCursor = 0;
                                                }
                                                Renderer2.showMenu(4);
                                                break;
                                            case -3:
                                            case 102:
                                                if (menu.listCursor <= 3 && menu.scrollOffset > 0) {
                                                    menu.scrollOffset--;
                                                } else {
                                                    menu.listCursor--;
                                                }
                                                if (menu.listCursor < 0) {
                                                    menu.scrollOffset = Renderer2.max(0, GameCore.playerData.levelCounts[menu.cursor] - 7);
                                                    menu.listCursor = 6;
                                                }
                                                Renderer2.showMenu(4);
                                                break;
                                            case 117:
                                                GameCore.screen.layoutText(menu.helpTexts[1], (short) 1, 6, false);
                                                menu.helpOpen = true;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                inTab = true;
                            }
                            if (!inTab) {
                                menu.cursorHidden = true;
                            }
                            break;
                        }
                        case 2:
                            if (!menu.handleKey(key)) {
                                menu.cursorHidden = true;
                            }
                            break;
                        case 3:
                            if (!menu.handleEquipKey(key)) {
                                menu.cursorHidden = true;
                            }
                            break;
                        case 4:
                            if (!menu.handleListKey(key)) {
                                menu.cursorHidden = true;
                            }
                            break;
                        case 5:
                            if (!menu.handleMenuKey(key)) {
                                menu.cursorHidden = true;
                            }
                            break;
                        default:
                            break;
                    }
                    stay = true;
                }
                if (!stay) {
                    this.resetCounters();
                    GameCore.setScreen(14, false);
                    return;
                }
                break;
            }
            case 22: {
                if (GameCore.shopPanel.messageActive != 0) {
                    GameCore.shopPanel.handleMessageKey(key);
                    return;
                }
                if (GameCore.shopPanel.confirmState != 0) {
                    GameCore.shopPanel.handleConfirmKey(key);
                    return;
                }
                switch (key) {
                    case -5:
                    case 103:
                        // Game over: choice 0 asks for confirmation (confirm type 2), choice 1
                        // resets the menu cursor and game-over flag and loads the save as 继续游戏
                        // does (无存档 without one), and choice 2 plays music 0 and changes state.
                        switch (GameCore.shopPanel.confirmIndex) {
                            case 0:
                                GameCore.shopPanel.confirmText = "\u82b1\u8d39100\u91d1\u3002\u8981\u590d\u6d3b\u5417\uff1f";
                                GameCore.shopPanel.confirmState = 2;
                                GameCore.shopPanel.confirmChoice = 0;
                                return;
                            case 1:
                                GameCore.menuState.selectedItem = 0;
                                GameCore.menuState.pendingLoad = false;
                                if (Renderer2.loadRecord("save0") != null) {
                                    GameCore.setScreen(4, 40, false);
                                } else {
                                    GameCore.screen.showDialog(0);
                                    GameCore.setScreen(1, 7, true);
                                }
                                return;
                            case 2:
                                GameCore.screen.showDialog(0);
                                GameCore.setScreen(1, 6, true);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 98:
                        GameCore.shopPanel.confirmIndex = (GameCore.shopPanel.confirmIndex + 1) % 3;
                        Renderer2.showMenu(4);
                        return;
                    case -1:
                    case 116:
                        GameCore.shopPanel.confirmIndex = (GameCore.shopPanel.confirmIndex + 2) % 3;
                        Renderer2.showMenu(4);
                        return;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Opens the shop screen for the current stage when the stage is in the skill shop table;
     * stages without a shop leave the screen unchanged.
     */
    static void openSkillMenu() {
        GameCore.shopPanel.shopType = 0;
        for (int i = 0; i < 5; ++i) {
            if (GameCore.screen.unsignedShortAt(GameCore.shopPanel.tierCounts, i) == GameCore.stats.view.state) {
                GameCore.shopPanel.shopIndex = i;
                GameCore.setScreen(17, true);
                return;
            }
        }
    }

    /**
     * Same lookup over the four-entry item shop table, with shopType 1.
     */
    static void openItemMenu() {
        GameCore.shopPanel.shopType = 1;
        for (int i = 0; i < 4; ++i) {
            if (GameCore.screen.unsignedShortAt(GameCore.shopPanel.dropPool, i) == GameCore.stats.view.state) {
                GameCore.shopPanel.shopIndex = i;
                GameCore.setScreen(17, true);
                return;
            }
        }
    }

    /**
     * Same lookup over the forge table, with shopType 2, opening screen 17.
     */
    static void openForgeMenu() {
        GameCore.shopPanel.shopType = 2;
        for (int i = 0; i < 5; ++i) {
            if (GameCore.screen.unsignedShortAt(GameCore.shopPanel.dropIds, i) == GameCore.stats.view.state) {
                GameCore.shopPanel.shopIndex = i;
                GameCore.setScreen(17, true);
                return;
            }
        }
    }

    // draws an image at a map position relative to the camera
    static void drawImageAt(Image image, int x, int y, int flags, short[] row) {
        // Converts map pixel coordinates to screen coordinates by subtracting the camera position,
        // after setting the clip to the full 320 by 240 screen.
        Renderer2.setClipRect(0, 0, 320, 240);
        GameCore.screen.drawImageFlipped(image, x - GameCore.stats.view.offsetPos[0], y - GameCore.stats.view.offsetPos[1], 20, flags, row);
    }

    /**
     * Advances the current chapter mission when it is not yet complete (data[1] is 0 or less) and
     * its goal type matches. For kills (type 2) matching kinds raise progress until the goal marks
     * it done. For actor checks (type 4) the actor id must be 88 + column 2 - 1, e.g. column 2
     * value 3 gives 90. It returns true only when chapter 0 finishes, or when a type 4 match
     * leaves the screen at 13.
     */
    static boolean advanceMission(int goalType, int value) {
        boolean finished = false;
        int chapter = Renderer2.shortAt(GameCore.playerData.mainQuest.progress, 0);
        int progress = GameCore.screen.unsignedShortAt(GameCore.playerData.mainQuest.progress, 2);
        if (chapter >= 0 && GameCore.screen.unsignedShortAt(GameCore.playerData.mainQuest.progress, 1) <= 0 && goalType == GameCore.screen.unsignedShortAt(GameData.mapLinks[chapter], 0)) {
            switch (goalType) {
                case 2:
                    if (GameCore.screen.unsignedShortAt(GameData.mapLinks[chapter], 1) == value) {
                        progress++;
                        GameCore.playerData.mainQuest.progress[2] = (short) progress;
                        if (progress >= GameCore.screen.unsignedShortAt(GameData.mapLinks[chapter], 2)) {
                            GameCore.playerData.mainQuest.progress[1] = (short) 1;
                            if (chapter == 0) {
                                GameCore.battleLogic.loadEvent(2, 2);
                                finished = true;
                            }
                        }
                    }
                    break;
                case 4:
                    if (GameCore.screen.unsignedShortAt(GameData.mapLinks[chapter], 1) == GameCore.stats.view.state && 88 + GameCore.screen.unsignedShortAt(GameData.mapLinks[chapter], 2) - 1 == value) {
                        switch (chapter) {
                            case 1:
                                GameCore.battleLogic.loadEvent(4, 4);
                                break;
                            case 3:
                                GameCore.battleLogic.loadEvent(6, 6);
                                break;
                            case 4:
                                GameCore.battleLogic.loadEvent(12, 12);
                                break;
                            default:
                                break;
                        }
                        if (13 == GameCore.screenId) {
                            finished = true;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return finished;
    }

    /**
     * Item ids 1, 2, 8, 9, 10 and 11 go through collection-quest updates when added.
     */
    static boolean isSpecialTile(int id) {
        switch (id) {
            case 1:
            case 2:
            case 8:
            case 9:
            case 10:
            case 11:
                return true;
            default:
                return false;
        }
    }

    /**
     * Updates collection quests (questInfo column 0 is 1) for an item. A positive amount adds to
     * progress up to the goal in column 8 and marks the quest done when reached; for example, 7 of
     * 10 plus 5 is capped to 10. Zero or less recounts the inventory and reopens the quest if the
     * count is below the goal. Returns true when a quest completed.
     */
    static boolean applyItemEffect(int goalType, int itemId, int amount) {
        if (GameCore.playerData.sideQuestCount == 0) {
            return false;
        }
        boolean finished = false;
        for (int i = 0; i < GameCore.playerData.sideQuestCount; ++i) {
            int quest;
            if ((quest = GameCore.screen.unsignedShortAt(GameCore.playerData.sideQuests[i].progress, 0)) >= 0 && quest < 11 && 1 == GameCore.screen.unsignedShortAt(GameData.npcTable[quest], 0) && itemId == GameCore.screen.unsignedShortAt(GameData.npcTable[quest], 7)) {
                if (amount > 0) {
                    if (GameCore.screen.unsignedShortAt(GameCore.playerData.sideQuests[i].progress, 1) <= 0) {
                        int goal = GameCore.screen.unsignedShortAt(GameData.npcTable[quest], 8);
                        int total;
                        if ((total = GameCore.screen.unsignedShortAt(GameCore.playerData.sideQuests[i].progress, 2) + amount) >= goal) {
                            total = goal;
                            finished = true;
                            GameCore.playerData.sideQuests[i].progress[1] = (short) 1;
                            GameCore.screen.joinStrings(GameCore.playerData.message, "\u7ed3\u675f");
                        } else {
                            String text = Renderer2.formatTriple("/", total, goal);
                            GameCore.screen.joinStrings(GameCore.playerData.message, text);
                        }
                        GameCore.playerData.sideQuests[i].progress[2] = (short) total;
                    }
                } else {
                    int goal = GameCore.screen.unsignedShortAt(GameData.npcTable[quest], 8);
                    GameCore.shopPanel.countMaterials(itemId);
                    if (GameCore.shopPanel.steelCount < goal) {
                        GameCore.playerData.sideQuests[i].progress[1] = (short) 0;
                        GameCore.playerData.sideQuests[i].progress[2] = (short) GameCore.shopPanel.steelCount;
                    }
                }
            }
        }
        return finished;
    }

    // returns the quest at the tile, plus 11 when it is the quest's hand-in spot, or -1
    static int findMatchingIndex(int x, int y) {
        // A quest is available when its gate holds. With no gate index (below 0) it is blocked
        // only when both its gate value and its own state are 2; otherwise the state at the gate
        // index must equal the gate value. Giver tiles are in columns 3 to 5 and hand-in tiles,
        // for type 3 quests, in 7 to 9.
        for (int i = 0; i < 11; ++i) {
            int flagIndex = Renderer2.shortAt(GameData.npcTable[i], 1);
            int flagValue = GameCore.screen.unsignedShortAt(GameData.npcTable[i], 2);
            if (flagIndex < 0 ? 2 != flagValue || 2 != GameCore.screen.unsignedShortAt(GameData.spriteSizes, i) : GameCore.screen.unsignedShortAt(GameData.spriteSizes, flagIndex) == flagValue) {
                if (GameCore.stats.view.state == GameCore.screen.unsignedShortAt(GameData.npcTable[i], 3) && x == GameCore.screen.unsignedShortAt(GameData.npcTable[i], 4) && y == GameCore.screen.unsignedShortAt(GameData.npcTable[i], 5)) {
                    return i;
                }
                if ((flagIndex >= 0 || 1 != flagValue || 2 != GameCore.screen.unsignedShortAt(GameData.spriteSizes, i)) && 3 == GameCore.screen.unsignedShortAt(GameData.npcTable[i], 0) && GameCore.stats.view.state == GameCore.screen.unsignedShortAt(GameData.npcTable[i], 7) && x == GameCore.screen.unsignedShortAt(GameData.npcTable[i], 8) && y == GameCore.screen.unsignedShortAt(GameData.npcTable[i], 9)) {
                    return i + 11;
                }
            }
        }
        return -1;
    }

    /**
     * True when the quest is in the player's list and its data[1] marks it done; quests not in the
     * list, or negative ids, give false.
     */
    static boolean hasFlag(int quest) {
        if (quest < 0) {
            return false;
        }
        for (int i = 0; i < GameCore.playerData.sideQuestCount; ++i) {
            if (quest == GameCore.screen.unsignedShortAt(GameCore.playerData.sideQuests[i].progress, 0)) {
                return GameCore.screen.unsignedShortAt(GameCore.playerData.sideQuests[i].progress, 1) > 0;
            }
        }
        return false;
    }

    /**
     * Marks the first matching entry in the player's list as done; unknown or negative ids change
     * nothing.
     */
    static void markQuestDone(int quest) {
        if (quest < 0) {
            return;
        }
        for (int i = 0; i < GameCore.playerData.sideQuestCount; ++i) {
            if (quest == GameCore.screen.unsignedShortAt(GameCore.playerData.sideQuests[i].progress, 0)) {
                GameCore.playerData.sideQuests[i].progress[1] = (short) 1;
                return;
            }
        }
    }

    /**
     * Resets the player's second status slot and shows a 26-frame result message, chosen by
     * success, which freezes the field until closed.
     */
    final void endBattle(boolean success) {
        GameCore.playerData.setStatus(0, 1, 0);
        TradeScreen panel = GameCore.shopPanel;
        String text = success ? "成功" : "失败";
        panel.messageText = text;
        GameCore.shopPanel.messageActive = 1;
        GameCore.shopPanel.messageFrame = 0;
        GameCore.shopPanel.messageDuration = 26;
        this.queueMenu(4);
    }

    /**
     * Adds an equipment entry of type count to list slot 0 to 5, up to 20 entries. It copies 14
     * values from spriteSizes into data[3] to data[16], sets data[0] to the type and data[1] to 1,
     * and starts data[2] equal to data[9], the value the repair option compares against.
     */
    final boolean addMonster(int slot, int count) {
        if (slot >= 0 && slot < 6 && count > 0) {
            if (GameCore.playerData.levelCounts[slot] >= 20) {
                return false;
            }

            // boxes has to point at this slot's list before the new entry is written.
            selectEquipmentList(slot);
            TileSet box = GameCore.playerData.equippedBag[GameCore.playerData.levelCounts[slot]];
            box.tileFlags = new short[17];
            GameCore.playerData.equippedBag[GameCore.playerData.levelCounts[slot]].tileCount = GameItemData.equipmentCosts[slot][count] >> 1;

            for (int i = 0; i < 14; ++i) {
                GameCore.playerData.equippedBag[GameCore.playerData.levelCounts[slot]].tileFlags[i + 3] = GameItemData.equipmentMaterials[slot][count][i];
            }

            GameCore.playerData.equippedBag[GameCore.playerData.levelCounts[slot]].tileFlags[0] = (short) count;
            GameCore.playerData.equippedBag[GameCore.playerData.levelCounts[slot]].tileFlags[1] = (short) 1;
            GameCore.playerData.equippedBag[GameCore.playerData.levelCounts[slot]].tileFlags[2] = (short) GameCore.screen.unsignedShortAt(GameCore.playerData.equippedBag[GameCore.playerData.levelCounts[slot]].tileFlags, 9);
            GameCore.playerData.levelCounts[slot]++;
            return true;
        }
        return false;
    }

    /**
     * Points playerData.equippedBag at one of the six equipment lists, so later boxes indexing reads
     * that list. Callers switch before every use with equipIndex.
     */
    static void selectEquipmentList(int listId) {
        switch (listId) {
            case 0:
                GameCore.playerData.equippedBag = GameCore.playerData.weaponBag;
                return;
            case 1:
                GameCore.playerData.equippedBag = GameCore.playerData.armorBag;
                return;
            case 2:
                GameCore.playerData.equippedBag = GameCore.playerData.helmetBag;
                return;
            case 3:
                GameCore.playerData.equippedBag = GameCore.playerData.glovesBag;
                return;
            case 4:
                GameCore.playerData.equippedBag = GameCore.playerData.bootsBag;
                return;
            case 5:
                GameCore.playerData.equippedBag = GameCore.playerData.accessoryBag;
                break;
            default:
                break;
        }
    }

    /**
     * A consumable slot is free when its data[0] is 0; true if any of the 40 is free.
     */
    static boolean hasEmptySlot() {
        for (int i = 0; i < 40; ++i) {
            if (GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[i].flags, 0) == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds a consumable with id 1 to 11. Stackable items (effects column 1 at least 1) top up
     * existing stacks to 200 first, e.g. a stack of 190 plus 25 becomes 200 and leaves 15. Any
     * rest goes to the first free slot. Returns false when no slot is free, after stacks have
     * already been topped up.
     */
    final boolean addItem(int itemId, int amount) {
        if (itemId > 0 && itemId <= 11 && amount > 0) {
            int remaining = amount;
            // fill existing stacks up to 200 first
            if (1 <= GameCore.screen.unsignedShortAt(GameItemData.consumableEffects[itemId], 1)) {
                for (int i = 0; i < 40; ++i) {
                    int stack;
                    if (itemId == GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[i].flags, 1) && (stack = GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[i].flags, 3)) < 200) {
                        int total;
                        if ((total = stack + remaining) > 200) {
                            remaining = total - 200;
                            total = 200;
                        } else {
                            remaining = 0;
                        }
                        GameCore.playerData.skillBook[i].flags[3] = (short) total;
                    }
                    if (remaining == 0) {
                        break;
                    }
                }
            }

            if (remaining > 0) {
                int free;
                for (free = 0; free < 40 && GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[free].flags, 0) != 0; ++free) {
                }

                if (free >= 40) {
                    return false;
                }

                GameCore.playerData.skillBook[free].index = GameItemData.consumablePrices[itemId] >> 1;
                GameCore.playerData.skillBook[free].savedValues[0] = GameCore.screen.unsignedShortAt(GameItemData.consumableEffects[itemId], 1);
                GameCore.playerData.skillBook[free].savedValues[1] = GameCore.screen.unsignedShortAt(GameItemData.consumableEffects[itemId], 2);
                GameCore.playerData.skillBook[free].flags[0] = (short) 1;
                GameCore.playerData.skillBook[free].flags[1] = (short) itemId;
                GameCore.playerData.skillBook[free].flags[2] = (short) GameCore.screen.unsignedShortAt(GameItemData.consumableEffects[itemId], 0);
                GameCore.playerData.skillBook[free].flags[3] = (short) remaining;
            }

            // Items that collection quests watch also update quest progress, with the full amount
            // added.
            if (isSpecialTile(itemId)) {
                applyItemEffect(1, itemId, amount);
            }

            return true;
        }
        return false;
    }

    /**
     * Appends a skill with id 1 to 12 to the next of 12 slots, tagged 2 in data[0], with its cost
     * from consumableCosts and data[3] set to 0; when full it does nothing.
     */
    static void addSummon(int summonId) {
        if (summonId > 0 && summonId <= 12) {
            if (GameCore.playerData.skillCount >= 12) {
                return;
            }

            GameCore.playerData.skills[GameCore.playerData.skillCount].index = 0;
            GameCore.playerData.skills[GameCore.playerData.skillCount].savedValues[0] = 0;
            GameCore.playerData.skills[GameCore.playerData.skillCount].savedValues[1] = 0;
            GameCore.playerData.skills[GameCore.playerData.skillCount].flags[0] = (short) 2;
            GameCore.playerData.skills[GameCore.playerData.skillCount].flags[1] = (short) summonId;
            GameCore.playerData.skills[GameCore.playerData.skillCount].flags[2] = (short) GameCore.screen.unsignedShortAt(GameItemData.dropTable[summonId], 0);
            GameCore.playerData.skills[GameCore.playerData.skillCount].flags[3] = (short) 0;
            ++GameCore.playerData.skillCount;
        }
    }

    /**
     * Adds a message at the end of the queue; when five are already queued the new one is dropped.
     * The first message restarts the display counter.
     */
    final void pushMessage(String text, int duration) {
        if (this.messageCount >= 5) {
            return;
        }

        this.messageSlots[this.messageCount].name = text;
        this.messageSlots[this.messageCount].id = duration;
        if (this.messageCount == 0) {
            this.messageIndex = 0;
        }

        ++this.messageCount;
    }

    /**
     * Draws the head message on a dark band. While no target is set it counts frames and, at the
     * head's duration, removes the head by shifting the rest down one place.
     */
    private void drawMessages() {
        GameCore.setColor(0);
        GameCore.screen.fillRgbRect(0, 30, 320, 60, Integer.MIN_VALUE, 0);
        GameCore.setPenColor(16777215);
        Renderer.drawShadowText(this.messageSlots[0].name, 160, 35, 17);
        if (this.targetType <= 0) {
            ++this.messageIndex;
            if (this.messageIndex >= this.messageSlots[0].id) {
                --this.messageCount;
                this.messageIndex = 0;

                for (int i = 0; i < this.messageCount; ++i) {
                    this.messageSlots[i].name = this.messageSlots[i + 1].name;
                    this.messageSlots[i].id = this.messageSlots[i + 1].id;
                }
            }
        }
    }

    /**
     * Stores flash settings for the next drawFlash. An opaque (alpha 0) mode 1 flash also raises
     * nextState to hide sprites: 0 becomes 2 when isFirst, else 1; 1 becomes 3; higher values go
     * up by one. update() then counts it back down to 0.
     */
    final void setEffect(int effectType, int effectX, int effectY, int effectDx, int effectDy, int effectSlot, boolean isFirst) {
        this.drawParams.x = effectType;
        this.drawParams.y = effectX;
        this.drawParams.height = effectY;
        this.drawParams.frame = effectDx;
        this.drawParams.width = effectDy;
        if (effectDx == 0 && 1 == effectType) {
            if (GameCore.playerData.nextState == 0) {
                if (isFirst) {
                    GameCore.playerData.nextState = 2;
                } else {
                    GameCore.playerData.nextState = 1;
                }
            } else if (1 == GameCore.playerData.nextState) {
                GameCore.playerData.nextState = 3;
            } else {
                ++GameCore.playerData.nextState;
            }
        }
    }

    private void drawFlash() {
        // Colour 109 is replaced with pure red, 0xFF0000.
        if (this.drawParams.height == 109) {
            this.drawParams.height = 16711680;
        }

        GameCore.setColor(this.drawParams.height);
        // alpha levels 0..3 become ARGB alpha masks
        if (this.drawParams.frame == 0) {
            this.drawParams.frame = -16777216;
        } else if (this.drawParams.frame == 3) {
            this.drawParams.frame = 1073741824;
        } else if (this.drawParams.frame == 2) {
            this.drawParams.frame = Integer.MIN_VALUE;
        } else if (this.drawParams.frame == 1) {
            this.drawParams.frame = -1073741824;
        }

        // Style 0 fills the whole screen. Other styles draw a full-height bar centred on x 160,
        // e.g. width 40 starts at 140.
        if (this.drawParams.y == 0) {
            GameCore.screen.fillRgbRect(0, 0, 320, 240, this.drawParams.frame, this.drawParams.height);
        } else {
            GameCore.screen.fillRectBox(160 - (this.drawParams.width >> 1), 0, this.drawParams.width, 240);
        }

        // Resetting the mode limits the flash to one frame per setEffect call.
        this.drawParams.x = 0;
    }

    /**
     * Stops the sound timer and restarts music 1; called after a queued sound finishes, when
     * panels close and when a level restarts.
     */
    final void resetCounters() {
        this.timerActive = 0;
        this.timerTicks = 0;
        if (!this.blocked && 4 == GameCore.stats.view.index) {
            boolean guarded = GameCore.stats.view.paused;
        }
        GameCore.screen.showDialog(1);
    }

    /**
     * Queues a sound for tickTimer. Code 4 is ignored. With nothing queued, music stops and the
     * code is stored. With one queued, the new code replaces it when its entry in
     * GameCore.screen.soundPriority is at least the queued one's.
     */
    final void queueMenu(int menuCode) {
        if (menuCode == 4) {
            return;
        }

        if (this.pendingKey < 0) {
            Renderer2.hideDialog();
            this.pendingKey = menuCode;
            return;
        }
        if (GameCore.screen.unsignedShortAt(GameCore.screen.soundPriority, menuCode) >= GameCore.screen.unsignedShortAt(GameCore.screen.soundPriority, this.pendingKey)) {
            this.pendingKey = menuCode;
        }
    }

    /**
     * Keeps the largest index passed in, updating on ties too.
     */
    final void updateMaxIndex(int index) {
        if (index >= this.maxIndex) {
            this.maxIndex = index;
        }
    }
}

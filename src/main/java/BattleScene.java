/*
 * Runs one battle field: it keeps fixed pools of unit states and stats, effects, particles and
 * pickup projectiles, steps them each frame and draws them. Slot 0 of the unit arrays is the
 * player, slot 1 a double created by one special move, and slots 2 to 19 hold spawned units. A
 * direction command goes through applyAction into a velocity, then planMovement and the recursive
 * sweepPath resolve it against map tiles and push other units out of the way. Hits flow from
 * updateAttack, the special moves in renderPlayerFrame and killParticle into computeDamage and
 * applyDamage, which drive experience, loot drops and state changes. Shared game state is read and
 * written through the static MainCanvas objects throughout.
 */
import javax.microedition.lcdui.Image;

final class BattleScene
{

    /**
     * Every pool slot gets an object here, so the rest of the class indexes any slot of any pool
     * without null checks. The pool sizes (20 units, 20 effects, 35 particles, 10 projectiles, 40
     * and 12 timers, 6 summons) are also the loop bounds written into the methods below.
     */
    public BattleScene()
    {
        // Starts with seven counters; spawnUnit swaps in a 28-entry array when a type 25 or higher
        // unit of category 5 or 6 appears. Index 1 counts the rounds that make type 25 summon
        // helpers, and index 2 counts its wall bounces.
        hitCounters = new int[7];
        counters = new BattleCounters(this);
        zoneSlots = new ItemSlot[20];
        tileSlots = new ItemSlot[20];
        itemSlots = new ItemSlot[20];
        tmpSlots = new ItemSlot[20];
        spareSlots = new ItemSlot[20];
        cacheSlots = new ItemSlot[20];
        timers = new ShopSlot[40];
        shortTimers = new ShopSlot[12];
        summons = new Summon[6];
        unitStats = new UnitStats[20];
        unitStates = new UnitState[20];
        pathNodes = new TimerState[20];
        // Kept apart from the missiles pool: applyDamage reads missile.values[0] to choose between
        // switching scene and starting the death state when the player's hp reaches 0.
        missile = new ShortTable(this);
        missiles = new ShortTable[20];
        effects = new EffectSlot[20];
        particles = new Particle[35];
        projectiles = new ProjectileSlot[10];
        tempCounters = new int[3];
        scratch = new int[6];
        // Only the outer array of 21 rows is made here. registerTile and canPlace index rows 0 to
        // 13, so those row arrays must exist before the first unit is placed.
        tileRows = new short[21][];
        rotations = new int[5];
        basePosition = new int[2];
        // Each resource is a flat run of little-endian 16-bit values. Entry i is read from bytes
        // 2i and 2i+1 by readShortLE, so bytes 6 and 7 give entry 3. The loop runs bytes.length /
        // 2 times.
        byte[] bytes = MainCanvas.assets.loadResourceBytes("SPriteData.dat");
        spriteData = new short[bytes.length];
        for(int i = 0; i < bytes.length / 2; i++)
            spriteData[i] = GameRenderer.readShortLE(bytes, i << 1);

        // Three shorts per sprite (part kind, first part offset in spriteData, part count), read
        // by drawSprite as spriteInfo[sprite*3 + n].
        bytes = MainCanvas.assets.loadResourceBytes("SPriteInfo.dat");
        spriteInfo = new short[bytes.length];
        for(int j = 0; j < bytes.length / 2; j++)
            spriteInfo[j] = GameRenderer.readShortLE(bytes, j << 1);

        // Read three shorts per animation row: the first selects the frame stride through
        // GameTables.animStrides, the second is the start offset in animationData, and the third,
        // used by renderPlayerFrame, is the frame count that ends a pose.
        bytes = MainCanvas.assets.loadResourceBytes("AnimationInfo.dat");
        animationInfo = new short[bytes.length];
        for(int k = 0; k < bytes.length / 2; k++)
            animationInfo[k] = GameRenderer.readShortLE(bytes, k << 1);

        // Each frame here starts with a sprite id followed by an x and a y offset, which
        // drawSprite applies and, for anchor 1, turns into player movement.
        bytes = MainCanvas.assets.loadResourceBytes("AnimationData.dat");
        animationData = new short[bytes.length];
        for(int l = 0; l < bytes.length / 2; l++)
            animationData[l] = GameRenderer.readShortLE(bytes, l << 1);

        // The six item pools share one loop, so all six always have the same length.
        for(int i1 = 0; i1 < 20; i1++)
        {
            zoneSlots[i1] = new ItemSlot();
            tileSlots[i1] = new ItemSlot();
            itemSlots[i1] = new ItemSlot();
            tmpSlots[i1] = new ItemSlot();
            spareSlots[i1] = new ItemSlot();
            cacheSlots[i1] = new ItemSlot();
        }

        for(int j1 = 0; j1 < 40; j1++)
            timers[j1] = new ShopSlot();

        for(int k1 = 0; k1 < 12; k1++)
            shortTimers[k1] = new ShopSlot();

        // Each unit-related object receives this scene so it can reach back into the shared pools.
        for(int l1 = 0; l1 < 6; l1++)
            summons[l1] = new Summon(this);

        // unitStats, unitStates and pathNodes are built in lockstep; index i of the first two
        // always describes the same unit slot.
        for(int i2 = 0; i2 < 20; i2++)
        {
            unitStats[i2] = new UnitStats(this);
            unitStates[i2] = new UnitState(this);
            pathNodes[i2] = new TimerState(this);
        }

        for(int j2 = 0; j2 < 20; j2++)
            missiles[j2] = new ShortTable(this);

        for(int k2 = 0; k2 < 20; k2++)
            effects[k2] = new EffectSlot(this);

        for(int l2 = 0; l2 < 35; l2++)
            particles[l2] = new Particle(this);

        for(int i3 = 0; i3 < 10; i3++)
            projectiles[i3] = new ProjectileSlot(this);

    }

    /**
     * Returns a unit slot to empty. State 0 is what spawnUnit scans for as free, and unitType -1
     * makes updateHitbox skip the slot. The position, box, velocity, facing, intent, rest position
     * and status arrays are replaced through newFilledIntArray rather than cleared in place. mp
     * and maxMp are not touched.
     */
    final void resetUnit(int unitIndex)
    {
        unitStates[unitIndex].state = 0;
        unitStates[unitIndex].unitType = -1;
        unitStates[unitIndex].pos = GameRenderer.newFilledIntArray(0, 8);
        // The box gets 16 slots, but the collision code reads only indices 0 to 3 (top, bottom,
        // left, right), which updateHitbox fills.
        unitStates[unitIndex].box = GameRenderer.newFilledIntArray(0, 16);
        unitStates[unitIndex].velocity = GameRenderer.newFilledIntArray(0, 8);
        unitStates[unitIndex].facing = GameRenderer.newFilledIntArray(0, 8);
        unitStates[unitIndex].intent = GameRenderer.newFilledIntArray(0, 8);
        unitStates[unitIndex].chain = 0;
        unitStates[unitIndex].frame = 0;
        unitStates[unitIndex].animFrame = 0;
        unitStates[unitIndex].restPos = GameRenderer.newFilledIntArray(0, 8);
        unitStates[unitIndex].aiTimer = 0;
        unitStates[unitIndex].pauseTimer = 0;
        unitStates[unitIndex].counter = 0;
        unitStates[unitIndex].actionPhase = 0;
        unitStates[unitIndex].actionTimer = 0;
        unitStats[unitIndex].level = 0;
        unitStats[unitIndex].hp = 0;
        unitStats[unitIndex].maxHp = 0;
        unitStats[unitIndex].attack = 0;
        unitStats[unitIndex].defense = 0;
        unitStats[unitIndex].accuracy = 0;
        unitStats[unitIndex].evasion = 0;
        unitStats[unitIndex].speed = 0;
        unitStats[unitIndex].statusCode = GameRenderer.newFilledIntArray(0, 8);
        unitStats[unitIndex].statusTimer = GameRenderer.newFilledIntArray(0, 8);
    }

    /**
     * Sets one status channel of a unit (typeIndex 0 or 1) and restarts its timer. Here and below,
     * category means column 2 of the unit's row in GameTables.unitTypes. Categories 4 to 7 never
     * take a status, not even a clear.
     */
    final void setStatusFlag(int unitIndex, int typeIndex, int statusCode)
    {
        if(6 == MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 2) || 7 == MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 2) || 5 == MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 2) || 4 == MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 2))
            return;
        // A code of 0 clears the channel and skips every blocking rule below, so clearing always
        // goes through for units that can hold a status.
        boolean flag = true;
        if(statusCode != 0)
            switch(typeIndex)
            {
            // Channel 0 rules: while it holds 3, only another 3 may replace it, and 3 cannot be
            // applied while channel 1 holds 6.
            case 0:
                if(3 == unitStats[unitIndex].statusCode[0] && 3 != statusCode)
                    flag = false;
                if(6 == unitStats[unitIndex].statusCode[1] && 3 == statusCode)
                    flag = false;
                break;

            // Channel 1 rules: codes 7 or 8 already there lock the channel. A 6 aimed at a unit
            // whose channel 0 holds 3 becomes a clear of channel 0 instead. For example, (u, 1, 6)
            // on a unit with channel 0 = 3 and channel 1 = 0 ends with channel 0 = 0 and channel 1
            // unchanged.
            case 1:
                if(7 == unitStats[unitIndex].statusCode[1] || 8 == unitStats[unitIndex].statusCode[1])
                    flag = false;
                if(3 == unitStats[unitIndex].statusCode[0] && 6 == statusCode)
                {
                    typeIndex = 0;
                    statusCode = 0;
                }
                break;

            default:
                break;
            }
        if(flag)
        {
            // Clearing a channel-0 code 3 leaves effect 11 at the unit's feet for three frames.
            // Death through setUnitState, tickCooldown2 and killParticle all come through here.
            if(3 == unitStats[unitIndex].statusCode[0] && typeIndex == 0 && statusCode == 0)
                addEffect(11, unitStates[unitIndex].pos[0], unitStates[unitIndex].pos[1], -1, 3);
            unitStats[unitIndex].statusCode[typeIndex] = statusCode;
            unitStats[unitIndex].statusTimer[typeIndex] = 0;
        }
    }

    /**
     * Changes a unit's state and resets whatever parts of its motion and animation the new state
     * needs. The guard refuses changes for a unit at 0 hp unless the target is state 1, its
     * category is 5, 6 or 7, or it is still in a hit reaction (actionPhase not 0).
     */
    final void setUnitState(int unitIndex, int state)
    {
        if(unitStats[unitIndex].hp <= 0 && 6 != MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 2) && 7 != MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 2) && 5 != MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 2) && 1 != state && unitStates[unitIndex].actionPhase == 0)
            return;
        unitStates[unitIndex].state = state;
        // animFrame always restarts so the new pose begins at its first frame; renderPlayerFrame
        // and the unit drawing index animations by it.
        unitStates[unitIndex].animFrame = 0;
        // These states stand still, so velocity left over from walking is dropped. State 9 keeps
        // its velocity, which planMovement consumes.
        if(2 == state || 3 == state || 4 == state || 5 == state || 6 == state || 7 == state || 18 == state || 8 == state)
        {
            unitStates[unitIndex].velocity[0] = 0;
            unitStates[unitIndex].velocity[1] = 0;
        }
        // States 8, 10 and 17 restart their frame counter. A non-player unit entering 8 keeps part
        // of its chain: the new value is drawn from randomInRange(0, max(1, chain - 1)), so a
        // chain of 5 becomes randomInRange(0, 4).
        if(8 == state || 10 == state || 17 == state)
        {
            if(unitIndex != 0 && 8 == state)
                unitStates[unitIndex].chain = MainCanvas.assets.randomInRange(0, GameRenderer.max(1, unitStates[unitIndex].chain - 1));
            else
                unitStates[unitIndex].chain = 0;
            unitStates[unitIndex].frame = 0;
            unitStates[unitIndex].animFrame = 0;
        }
        // State 1 clears both status channels and the hit reaction, so a dying unit carries no
        // status into its death pose.
        if(1 == state)
        {
            setStatusFlag(unitIndex, 0, 0);
            setStatusFlag(unitIndex, 1, 0);
            unitStates[unitIndex].actionPhase = 0;
        }
        // Player-only bookkeeping. Every state up to 8 closes a pending menu, resets gameScreen
        // mode to 0 and forgets any detour intent planMovement set.
        if(unitIndex == 0)
            if(state <= 8)
            {
                MainCanvas.gameScreen.mode = 0;
                MainCanvas.gameScreen.pendingMenu = false;
                unitStates[0].frame = 0;
                if(state < 8)
                    tempCounters[0] = 0;
                unitStates[0].intent = GameRenderer.newFilledIntArray(0, 8);
                // Returning to idle turns the running flag back on and replays a direction queued
                // in pendingTarget. pendingTarget is cleared only after applyAction returns;
                // applyAction moves the player to state 9 or 14, so it does not re-enter this
                // branch.
                if(8 == state)
                {
                    MainCanvas.setRunning(true);
                    if(pendingTarget != 0)
                    {
                        applyAction(0, pendingTarget);
                        pendingTarget = 0;
                    }
                } else
                if(1 == state)
                {
                    // When the player dies, phase becomes 2, non-flying particles are cleared, the
                    // screen offsets are zeroed and scrolling stops before the death pose plays.
                    phase = 2;
                    resetParticles(false);
                    MainCanvas.assets.offsetX = 0;
                    MainCanvas.assets.offsetY = 0;
                    MainCanvas.assets.scrollState.enabled = false;
                }
            } else
            if(13 == state)
            {
                // Entering a special move (state 13) zeroes its phase counter (frame) and the tick
                // counter battleState[1] that renderPlayerFrame advances each frame.
                unitStates[0].frame = 0;
                counters.battleState[1] = 0;
            }
    }

    /**
     * Ends the special move named by battleState[0] and starts any aura it leaves behind. Kind 2
     * turns the shield on at the move's level (battleState[2]), kind 5 starts rage, kind 6 starts
     * haste, and kind 4 drops non-flying particles and sets sceneMode 2. Each started aura's tick
     * count begins at 0 for updateTimers.
     */
    final void resetTurn()
    {
        switch(counters.battleState[0])
        {
        case 2:
            counters.shield[0] = 1;
            counters.shield[1] = 0;
            counters.shield[2] = counters.battleState[2];
            break;

        case 4:
            resetParticles(false);
            sceneMode = 2;
            break;

        case 5:
            counters.rage[0] = 1;
            counters.rage[1] = 0;
            break;

        case 6:
            counters.haste[0] = 1;
            counters.haste[1] = 0;
            break;

        default:
            break;
        }
        // All twelve battleState entries are cleared, so battleState[0] == 0 afterwards means no
        // special move is active.
        counters.battleState = GameRenderer.newFilledIntArray(0, 12);
        setUnitState(0, 8);
        phase = 1;
        // Adds nothing but runs the level-up check that addExperience skips while the player is in
        // state 13. The player is now back in state 8, so experience earned during the move can
        // level up here.
        addExperience(0);
    }

    /**
     * Per-frame upkeep of timers, auras and regeneration for the player. The first loop counts
     * down values[0] of the first activeTimers short timers whose flag column 0 is set, stopping
     * at 0.
     */
    final void updateTimers()
    {
        for(int i = 0; i < activeTimers; i++)
            if(MainCanvas.assets.unsignedShortAt(shortTimers[i].flags, 0) != 0 && shortTimers[i].values[0] > 0)
                shortTimers[i].values[0]--;

        // The shield costs 1 mp every 5 ticks and rage 1 mp every 3. With 12 mp, rage alone lasts
        // 36 ticks before the mp check below ends it.
        if(counters.shield[0] > 0)
        {
            counters.shield[1]++;
            if(counters.shield[1] % 5 == 0 && unitStats[0].mp > 0)
                unitStats[0].mp--;
        }
        if(counters.rage[0] > 0)
        {
            counters.rage[1]++;
            if(counters.rage[1] % 3 == 0 && unitStats[0].mp > 0)
                unitStats[0].mp--;
        }
        // After 130 ticks of haste the double in slot 1 is sent to state 1. The state > 1 test
        // stops this from firing again on later ticks, since the count stays above 130.
        if(counters.haste[0] > 0)
        {
            counters.haste[1]++;
            if(counters.haste[1] >= 130 && unitStates[1].state > 1)
                setUnitState(1, 1);
        }
        // Guard ends when its tick count reaches 26. State 2 ends by setting the count to 13, so
        // that guard lasts 13 ticks, during which computeDamage and applyDamage ignore hits on the
        // player.
        if(counters.guard[0] > 0)
        {
            counters.guard[1]++;
            if(counters.guard[1] >= 26)
            {
                counters.guard[0] = 0;
                counters.guard[1] = 0;
            }
        }
        // Running out of mp cancels shield and rage, and only the end of rage flashes the screen.
        // Haste does not depend on mp and is not touched.
        if(unitStats[0].mp <= 0)
        {
            if(counters.shield[0] > 0)
                counters.shield = GameRenderer.newFilledIntArray(0, 12);
            if(counters.rage[0] > 0)
            {
                counters.rage = GameRenderer.newFilledIntArray(0, 8);
                MainCanvas.gameScreen.showEffect(2, 0, 0xffffff, 0xff000000, 0, 0, true);
            }
        }
        // Three timed flags count down and clear at 0. computeDamage reads them as 30% boosts to
        // the player's attack, defense and accuracy.
        for(int j = 0; j < 3; j++)
            if(1 <= counters.flags[j])
            {
                counters.flagTimers[j]--;
                if(counters.flagTimers[j] <= 0)
                    counters.flags[j] = 0;
            }

        // Regeneration gives 1 hp every 100 - spawnBoost ticks and 1 mp every 50 - respawnBoost
        // ticks, each capped at its maximum. With spawnBoost 20, hp rises every 80 ticks.
        counters.regenCounters[0]++;
        if(counters.regenCounters[0] >= 100 - counters.spawnBoost)
        {
            unitStats[0].hp++;
            unitStats[0].hp = GameRenderer.min(unitStats[0].hp, unitStats[0].maxHp);
            counters.regenCounters[0] = 0;
        }
        counters.regenCounters[1]++;
        if(counters.regenCounters[1] >= 50 - counters.respawnBoost)
        {
            unitStats[0].mp++;
            unitStats[0].mp = GameRenderer.min(unitStats[0].mp, unitStats[0].maxMp);
            counters.regenCounters[1] = 0;
        }
    }

    /**
     * Rebuilds the box as [top, bottom, left, right] from the foot point pos, using unitSizes
     * column 1 as height and column 0 as half-width. Example: pos (110, 39), half-width 8 and
     * height 20 give box [19, 39, 102, 117], 16 pixels wide because the right edge subtracts 1.
     * Empty slots (unitType < 0) keep their old box.
     */
    final void updateHitbox(int unitIndex)
    {
        if(unitStates[unitIndex].unitType < 0)
            return;
        unitStates[unitIndex].box[0] = unitStates[unitIndex].pos[1] - MainCanvas.assets.unsignedShortAt(GameTables.unitSizes[unitStates[unitIndex].unitType], 1);
        unitStates[unitIndex].box[1] = unitStates[unitIndex].pos[1];
        unitStates[unitIndex].box[2] = unitStates[unitIndex].pos[0] - MainCanvas.assets.unsignedShortAt(GameTables.unitSizes[unitStates[unitIndex].unitType], 0);
        unitStates[unitIndex].box[3] = unitStates[unitIndex].pos[0] + MainCanvas.assets.unsignedShortAt(GameTables.unitSizes[unitStates[unitIndex].unitType], 0) - 1;
    }

    /**
     * Spawns only when canPlace accepts the tile. The unit always starts with direction 6, which
     * setDirection turns into facing [3, 2].
     */
    final boolean tryPlace(int unitType, int tileX, int tileY)
    {
        if(canPlace(unitType, tileX, tileY))
        {
            spawnUnit(unitType, tileX, tileY, 6);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Accepts a tile when none of the tiles the unit would cover is a wall (tile value 1) and its
     * box would not overlap any unit listed in tileRows nearby. Tiles are 20 pixels square, and
     * tileX, tileY must lie inside stage.size.
     */
    private boolean canPlace(int unitType, int tileX, int tileY)
    {
        int rect[] = new int[4];
        if(tileX < 0 || tileX >= MainCanvas.menuItems.stage.size[0] || tileY < 0 || tileY >= MainCanvas.menuItems.stage.size[1])
            return false;
        // Units taller than 20 pixels also test the tile row above, and units with a half-width
        // above 10 test three columns. With tileX 5 and spanX 2, tx runs 3 to 5 and checkX 4 to 6:
        // the tile itself and one on each side.
        int spanY = MainCanvas.assets.unsignedShortAt(GameTables.unitSizes[unitType], 1) <= 20 ? 0 : 1;
        int spanX = MainCanvas.assets.unsignedShortAt(GameTables.unitSizes[unitType], 0) <= 10 ? 0 : 2;
        for(int ty = tileY - spanY; ty <= tileY; ty++)
        {
            if(ty < 0 || ty >= MainCanvas.menuItems.stage.size[1])
                continue;
            for(int tx = tileX - spanX; tx <= tileX; tx++)
            {
                int checkX = spanX <= 0 ? tx : tx + 1;
                if(checkX < 0 || checkX >= MainCanvas.menuItems.stage.size[0])
                    continue;
                int tileIndex = ty * MainCanvas.menuItems.stage.size[0] + checkX;
                if(1 == MainCanvas.menuItems.tileAt(tileIndex))
                    return false;
            }

        }

        // The test box is exactly the one spawnUnit and placeCharacter would give: foot at pixel
        // (tileX*20 + 10, tileY*20 + 19).
        rect[0] = tileY * 20 + 19 - MainCanvas.assets.unsignedShortAt(GameTables.unitSizes[unitType], 1);
        rect[1] = tileY * 20 + 19;
        rect[2] = tileX * 20 + 10 - MainCanvas.assets.unsignedShortAt(GameTables.unitSizes[unitType], 0);
        rect[3] = tileX * 20 + 10 + MainCanvas.assets.unsignedShortAt(GameTables.unitSizes[unitType], 0) - 1;
        // tileRows is indexed relative to the top visible tile row stage.view[1]. Rows from one
        // above to two below the unit's row are checked, clipped to the 14 visible rows, and each
        // row list ends at its first negative entry.
        int last = tileY - MainCanvas.menuItems.stage.view[1] + 2;
        for(int row = tileY - MainCanvas.menuItems.stage.view[1] - 1; row <= last; row++)
        {
            if(row < 0 || row >= 14)
                continue;
            for(int col = 0; col < 12; col++)
            {
                int occupant = GameRenderer.shortAt(tileRows[row], col);
                if(occupant < 0)
                    break;
                if(rectsOverlap(rect, unitStates[occupant].box, 0))
                    return false;
            }

        }

        return true;
    }

    /**
     * While the stage's spawn quota is not met, tries up to five tiles whose coordinates come from
     * randomInRange(1, size - 1) per axis. After five failures nothing is spawned and nothing is
     * reported. spawnUnit raises stage.spawned for types below 25, which is what eventually stops
     * these calls.
     */
    final void placeRandomly(int unitType)
    {
        int tile[] = new int[2];
        if(MainCanvas.menuItems.stage.spawned < MainCanvas.menuItems.stage.total)
        {
            int tries = 0;
            do
            {
                tile[0] = MainCanvas.assets.randomInRange(1, MainCanvas.menuItems.stage.size[0] - 1);
                tile[1] = MainCanvas.assets.randomInRange(1, MainCanvas.menuItems.stage.size[1] - 1);
                tries++;
            } while(!tryPlace(unitType, tile[0], tile[1]) && tries < 5);
        }
    }

    /**
     * Converts one of the eight movement directions (1 and 2 along y, 3 and 4 along x, 5 to 8
     * diagonal, as applyAction moves them) into the sprite facing pair: facing[0] becomes 3 or 4
     * and facing[1] becomes 1 or 2. The player keeps the raw direction instead.
     */
    final void setDirection(int unitIndex, int direction)
    {
        if(unitIndex == 0)
        {
            unitStates[unitIndex].facing[0] = direction;
            return;
        }
        // Directions 1, 3, 5 and 6 give facing 3; all others give 4.
        switch(direction)
        {
        case 1:
        case 3:
        case 5:
        case 6:
            unitStates[unitIndex].facing[0] = 3;
            break;

        default:
            unitStates[unitIndex].facing[0] = 4;
            break;
        }
        // For directions 1, 4, 5 and 7 the vertical facing depends on the type range. Types up to
        // 14 take 1 (type 4 takes 2), types 15 to 20 leave the switch and get 2, types 21 to 25
        // take 1, and higher types take 2. Every other direction gives 2. Example: direction 5 on
        // type 22 gives [3, 1].
        switch(direction)
        {
        case 1:
        case 4:
        case 5:
        case 7:
            if(unitStates[unitIndex].unitType <= 14)
            {
                unitStates[unitIndex].facing[1] = unitStates[unitIndex].unitType != 4 ? 1 : 2;
                return;
            }
            if(unitStates[unitIndex].unitType <= 20)
                break;
            if(unitStates[unitIndex].unitType <= 25)
            {
                unitStates[unitIndex].facing[1] = 1;
                return;
            } else
            {
                unitStates[unitIndex].facing[1] = 2;
                return;
            }

        default:
            break;
        }
        unitStates[unitIndex].facing[1] = 2;
    }

    /**
     * Puts the player on a tile with its foot at the bottom-centre pixel, so tile (3, 4) gives pos
     * (70, 99), and records that point as the rest position. Motion, combo chain and hit reaction
     * are cleared, but the state itself is left to the caller.
     */
    final void placeCharacter(int tileX, int tileY, int direction)
    {
        MainCanvas.gameScreen.mode = 0;
        unitStates[0].intent[0] = 0;
        unitStates[0].facing[0] = direction;
        unitStates[0].pos[0] = tileX * 20 + 10;
        unitStates[0].pos[1] = (tileY + 1) * 20 - 1;
        updateHitbox(0);
        unitStates[0].velocity[0] = 0;
        unitStates[0].velocity[1] = 0;
        unitStates[0].restPos[0] = unitStates[0].pos[0];
        unitStates[0].restPos[1] = unitStates[0].pos[1];
        unitStates[0].chain = 0;
        unitStates[0].frame = 0;
        unitStates[0].pauseTimer = 0;
        unitStates[0].actionPhase = 0;
        unitStates[0].actionTimer = 0;
    }

    /**
     * Fills the first free unit slot from 2 upward and returns its index. It returns 0 when the
     * type is below 2 (the player or the double) or no slot qualifies; 0 can signal failure
     * because slot 0 is never a spawn result. The search stops at 20, but any slot of 19 or above
     * is turned away, so spawns land in slots 2 to 18.
     */
    final int spawnUnit(int unitType, int tileX, int tileY, int direction)
    {
        int y = (tileY + 1) * 20 - 1;
        int x = tileX * 20 + 10;
        if(unitType < 2)
            return 0;
        int slot;
        for(slot = 2; slot < 20 && unitStates[slot].state != 0; slot++);
        if(slot >= 19)
            return 0;
        unitStates[slot].unitType = unitType;
        setDirection(slot, direction);
        unitStates[slot].pos[0] = x;
        unitStates[slot].pos[1] = y;
        updateHitbox(slot);
        unitStates[slot].velocity[0] = 0;
        unitStates[slot].velocity[1] = 0;
        unitStates[slot].counter = 0;
        unitStates[slot].restPos[0] = x;
        unitStates[slot].restPos[1] = y;
        unitStates[slot].chain = 0;
        unitStates[slot].frame = 0;
        unitStates[slot].aiTimer = 0;
        unitStates[slot].pauseTimer = 0;
        unitStates[slot].actionPhase = 0;
        unitStates[slot].actionTimer = 0;
        // Stats are the base values from unitBaseStats (row unitType - 2) plus per-level growth
        // from unitGrowth for each level above 1. Categories 5, 6 and 7 are one level above the
        // stage level.
        unitStats[slot].level = MainCanvas.menuItems.stage.level;
        if(6 == MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitType], 2) || 7 == MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitType], 2) || 5 == MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitType], 2))
            unitStats[slot].level++;
        unitStats[slot].mp = 0;
        unitStats[slot].maxMp = 0;
        // Categories 5 and 6 get ten times the base hp before growth is added. Base 30, growth 5
        // and level 3 give 300 + 2*5 = 310.
        unitStats[slot].hp = MainCanvas.assets.unsignedShortAt(GameTables.unitBaseStats[unitType - 2], 0);
        if(6 == MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitType], 2) || 5 == MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitType], 2))
            unitStats[slot].hp *= 10;
        unitStats[slot].attack = MainCanvas.assets.unsignedShortAt(GameTables.unitBaseStats[unitType - 2], 1);
        unitStats[slot].defense = MainCanvas.assets.unsignedShortAt(GameTables.unitBaseStats[unitType - 2], 2);
        unitStats[slot].speed = MainCanvas.assets.unsignedShortAt(GameTables.unitBaseStats[unitType - 2], 3);
        // Accuracy and evasion both start from column 4 of the base row, and each gains one point
        // per three levels above 1.
        unitStats[slot].accuracy = MainCanvas.assets.unsignedShortAt(GameTables.unitBaseStats[unitType - 2], 4);
        unitStats[slot].evasion = MainCanvas.assets.unsignedShortAt(GameTables.unitBaseStats[unitType - 2], 4);
        unitStats[slot].hp += (unitStats[slot].level - 1) * MainCanvas.assets.unsignedShortAt(GameTables.unitGrowth[unitType - 2], 0);
        unitStats[slot].attack += (unitStats[slot].level - 1) * MainCanvas.assets.unsignedShortAt(GameTables.unitGrowth[unitType - 2], 1);
        // Defense grows by one per level plus growth times half the levels, rounded down. Level 5
        // with growth 2 gives 4 + 2*2 = 8 extra.
        unitStats[slot].defense += (unitStats[slot].level - 1) + ((unitStats[slot].level - 1) >> 1) * MainCanvas.assets.unsignedShortAt(GameTables.unitGrowth[unitType - 2], 2);
        unitStats[slot].speed += (unitStats[slot].level - 1) * MainCanvas.assets.unsignedShortAt(GameTables.unitGrowth[unitType - 2], 3);
        unitStats[slot].accuracy += (unitStats[slot].level - 1) / 3;
        unitStats[slot].evasion += (unitStats[slot].level - 1) / 3;
        // maxHp is taken after growth, so a fresh unit starts at full health.
        unitStats[slot].maxHp = unitStats[slot].hp;
        unitStats[slot].statusCode = GameRenderer.newFilledIntArray(0, 8);
        unitStats[slot].statusTimer = GameRenderer.newFilledIntArray(0, 8);
        // Types 25 and up do not count toward the stage quota. They start idle (8), or in state 15
        // for category 6, which canBeTargeted and computeDamage treat as untouchable. Categories 5
        // and 6 also restart hitCounters.
        if(unitType >= 25)
        {
            unitStates[slot].state = 8;
            if(5 == MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitType], 2) || 6 == MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitType], 2))
                hitCounters = GameRenderer.newFilledIntArray(0, 28);
            if(6 == MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitType], 2))
                unitStates[slot].state = 15;
        } else
        {
            // Ordinary units raise both stage counters that placeRandomly compares with the quota.
            // Category 3 starts in state 15 instead of idle.
            MainCanvas.menuItems.stage.spawned++;
            MainCanvas.menuItems.stage.totalSpawned++;
            if(3 == MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitType], 2))
                unitStates[slot].state = 15;
            else
                unitStates[slot].state = 8;
        }
        // Listing the slot in tileRows makes it visible to canPlace's overlap test.
        registerTile(slot);
        return slot;
    }

    /**
     * Claims the first free effect slot (type 0); if all 20 are busy, the effect is dropped.
     * drawEffects draws value as a number only when it is above 0, and it frees the slot once
     * frame reaches duration.
     */
    private void addEffect(int type, int x, int y, int value, int duration)
    {
        for(int i = 0; i < 20; i++)
        {
            if(effects[i].type != 0)
                continue;
            effects[i].type = type;
            effects[i].x = x;
            effects[i].y = y;
            effects[i].value = value;
            effects[i].frame = 0;
            effects[i].duration = duration;
            return;
        }

    }

    /**
     * Turns a direction command (0 to stop, 1 to 8 as listed at setDirection) into a state and a
     * velocity. Units in state 10 or 14 ignore commands until those states end, and any earlier
     * velocity is dropped first.
     */
    final void applyAction(int unitIndex, int action)
    {
        if(10 == unitStates[unitIndex].state || 14 == unitStates[unitIndex].state)
            return;
        unitStates[unitIndex].velocity[0] = 0;
        unitStates[unitIndex].velocity[1] = 0;
        if(action == 0)
        {
            setUnitState(unitIndex, 8);
            return;
        }
        // confusion swaps the directions
        if(1 == unitStats[unitIndex].statusCode[0])
        {
            switch(action)
            {
            default:
                break;

            case 1:
                action = 2;
                break;

            case 2:
                action = 1;
                break;

            case 3:
                action = 4;
                break;

            case 4:
                action = 3;
                break;
            }
            // Mirroring a command also forgets the remembered previous direction, so a confused
            // repeat cannot trigger the state-14 branch below.
            tempCounters[1] = 0;
        }
        switch(unitStates[unitIndex].unitType)
        {
        // The player (type 0) enters state 14 instead of walking only when all of these hold:
        // short timer 3 is enabled with a positive column 3, the command equals tempCounters[1],
        // the combo counter is below 3, channel-0 status is not 2, and no detour is in progress.
        // gameScreen mode 1 makes sweepPath leave an effect and switch to mode 2 on the next move
        // that succeeds.
        case 0:
            if(MainCanvas.assets.unsignedShortAt(shortTimers[3].flags, 0) != 0 && MainCanvas.assets.unsignedShortAt(shortTimers[3].flags, 3) > 0)
            {
                if(tempCounters[1] == action && unitStates[0].counter < 3 && 2 != unitStats[0].statusCode[0] && unitStates[0].intent[0] == 0)
                {
                    setUnitState(0, 14);
                    MainCanvas.gameScreen.mode = 1;
                    tempCounters[1] = 0;
                    MainCanvas.gameScreen.setPendingCommand(4);
                } else
                {
                    setUnitState(0, 9);
                }
            } else
            {
                setUnitState(0, 9);
            }
            // The player's facing is the raw command; renderPlayerFrame turns it into a pose row
            // with min(2, facing - 1).
            unitStates[unitIndex].facing[0] = action;
            break;

        default:
            setDirection(unitIndex, action);
            setUnitState(unitIndex, 9);
            break;
        }
        if(unitIndex == 0)
        {
            switch(action)
            {
            case 0:
                unitStates[0].intent[0] = 0;
                break;

            case 1:
            case 2:
                // Player speed is column 0 of unitTypes[0], signed through signMultipliers at
                // index 0 or 1 on either axis. Only one axis is set, so the player never moves
                // diagonally through this method.
                unitStates[0].velocity[1] = MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[0], 0) * MainCanvas.assets.signMultipliers[action - 1];
                break;

            case 3:
            case 4:
                unitStates[0].velocity[0] = MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[0], 0) * MainCanvas.assets.signMultipliers[action - 3];
                break;

            default:
                break;
            }
            // Rage in scene 14 raises speed by half: 6 becomes 9, and -6 becomes -9 because the
            // shift keeps the sign.
            if(counters.rage[0] > 0 && 14 == MainCanvas.scene)
            {
                unitStates[0].velocity[0] += unitStates[0].velocity[0] >> 1;
                unitStates[0].velocity[1] += unitStates[0].velocity[1] >> 1;
            }
        } else
        {
            // Other units move at full speed along x and half speed along y, and the fall-throughs
            // build the diagonals. Speed 8 with command 5 gives velocity (-8, -4); with command 8
            // it gives (8, 4).
            switch(action)
            {
            case 5:
                unitStates[unitIndex].velocity[0] = -MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 0);
                // fall through
            case 1:
                unitStates[unitIndex].velocity[1] = -(MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 0) >> 1);
                break;

            case 8:
                unitStates[unitIndex].velocity[0] = MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 0);
                // fall through
            case 2:
                unitStates[unitIndex].velocity[1] = MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 0) >> 1;
                break;

            case 6:
                unitStates[unitIndex].velocity[1] = MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 0) >> 1;
                // fall through
            case 3:
                unitStates[unitIndex].velocity[0] = -MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 0);
                break;

            case 7:
                unitStates[unitIndex].velocity[1] = -(MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 0) >> 1);
                // fall through
            case 4:
                unitStates[unitIndex].velocity[0] = MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 0);
                break;

            default:
                break;
            }
            // In scene 13, types up to 4 move at exactly 10 pixels on every moving axis, whatever
            // their table speed.
            if(13 == MainCanvas.scene && unitStates[unitIndex].unitType <= 4)
            {
                if(unitStates[unitIndex].velocity[0] > 0)
                    unitStates[unitIndex].velocity[0] = 10;
                else
                if(unitStates[unitIndex].velocity[0] < 0)
                    unitStates[unitIndex].velocity[0] = -10;
                if(unitStates[unitIndex].velocity[1] > 0)
                    unitStates[unitIndex].velocity[1] = 10;
                else
                if(unitStates[unitIndex].velocity[1] < 0)
                    unitStates[unitIndex].velocity[1] = -10;
            }
        }
    }

    /**
     * Picks which way to slide around an obstacle and stores it in intent[0]: baseDir 0 gives 1 or
     * 2 (along y), baseDir 2 gives 3 or 4 (along x). The side with more open tiles wins (from > to
     * picks baseDir + 1), and a tie is broken by randomInRange(0, 2).
     */
    private void placeSome(int unitIndex, int from, int to, int baseDir)
    {
        if(from > to)
            unitStates[unitIndex].intent[0] = baseDir + 1;
        else
        if(from < to)
            unitStates[unitIndex].intent[0] = baseDir + 2;
        else
        if(1 == MainCanvas.assets.randomInRange(0, 2))
            unitStates[unitIndex].intent[0] = baseDir + 1;
        else
            unitStates[unitIndex].intent[0] = baseDir + 2;
        // While the player walks, the facing it had before the detour is saved in intent[1] for
        // planMovement to restore. The facing turns toward the detour only if the blocked sweep
        // touched no other unit (forceFlag 0).
        if(unitIndex == 0 && unitStates[0].state == 9)
        {
            unitStates[unitIndex].intent[1] = unitStates[unitIndex].facing[0];
            if(forceFlag == 0)
                unitStates[unitIndex].facing[0] = unitStates[unitIndex].intent[0];
        }
    }

    /**
     * Adds the unit to the occupancy list of the visible tile row under its feet; foot y 139 with
     * view top row 3 gives row 6 - 3 = 3. Units outside the 14 visible rows are not listed, except
     * categories 5, 6 and 7, which are filed under row 13.
     */
    final void registerTile(int unitIndex)
    {
        int row = unitStates[unitIndex].pos[1] / 20 - MainCanvas.menuItems.stage.view[1];
        if(row < 0 || row >= 14)
        {
            if(5 != MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 2) && 6 != MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 2) && 7 != MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 2))
                return;
            row = 13;
        }
        // The unit takes the first negative entry, and when room remains a -1 after it keeps the
        // list terminated. A row already holding 12 units has no negative entry, and the unit is
        // not added.
        for(int i = 0; i < 12; i++)
        {
            int occupant = GameRenderer.shortAt(tileRows[row], i);
            if(occupant >= 0)
                continue;
            tileRows[row][i] = (short)unitIndex;
            if(i < 11)
                tileRows[row][i + 1] = -1;
            break;
        }

    }

    /**
     * Moves a unit by its velocity, x first and then y, through sweepPath, and starts a detour
     * when a walking unit is blocked. pathNodes is a stack of push levels: tail is the unit moved
     * at that level, size the side it moves toward (1 top, 2 bottom, 3 left, 4 right, i.e. box
     * index + 1), head the scan cursor and buffer the swept box. The whole stack is reset on every
     * call.
     */
    final void planMovement(int unitIndex)
    {
        int rect[] = new int[4];
        int upCount = 0;
        int downCount = 0;
        int dx = unitStates[unitIndex].velocity[0];
        int dy = unitStates[unitIndex].velocity[1];
        for(int l = 0; l < 20; l++)
        {
            pathNodes[l].head = 0;
            pathNodes[l].tail = -1;
            pathNodes[l].size = -1;
            for(int k = 0; k < 4; k++)
                pathNodes[l].buffer[k] = 0;

        }

        pathNodes[0].tail = unitIndex;
        // Channel-0 status 2 quarters movement: 8 becomes 2 and -8 becomes -2.
        if(dx != 0)
        {
            if(2 == unitStats[unitIndex].statusCode[0])
                dx >>= 2;
            // forceFlag is cleared per axis, so placeSome only sees whether this axis's sweep
            // touched another unit.
            forceFlag = 0;
            pathNodes[0].size = dx < 0 ? 3 : 4;
            // A result of 0 means the leading edge was already against a wall or an unpushable
            // unit. For the player, an interact(20) call that returns true ends movement for this
            // frame.
            if(sweepPath(dx, 0) == 0 && unitStates[unitIndex].state == 9)
            {
                if(unitStates[unitIndex].unitType == 0 && MainCanvas.gameScreen.interact(20))
                    return;
                if(isAttackable(unitIndex))
                    if(unitStates[unitIndex].intent[0] == 0)
                    {
                        // blocked: look for the shorter way around
                        rect[0] = unitStates[unitIndex].box[0] / 20;
                        rect[1] = unitStates[unitIndex].box[1] / 20;
                        rect[2] = unitStates[unitIndex].box[unitStates[unitIndex].velocity[0] < 0 ? 2 : 3] / 20;
                        rect[3] = rect[2] + GameRenderer.sign(unitStates[unitIndex].velocity[0]);
                        // Counts open tiles (value 0) up to five rows above and below the blocked
                        // edge: in the edge's own column and, only where that is open, in the next
                        // column in the direction of travel. Scanning stops at the first row where
                        // the two counts differ. For example, open above but not below at k = 0
                        // gives upCount 2 and downCount 0, so placeSome chooses intent 1.
                        for(int k = 0; k < 5; k++)
                        {
                            if(MainCanvas.menuItems.tileAt((rect[0] - k) * MainCanvas.menuItems.stage.size[0] + rect[2]) == 0)
                            {
                                upCount++;
                                if(MainCanvas.menuItems.tileAt((rect[0] - k) * MainCanvas.menuItems.stage.size[0] + rect[3]) == 0)
                                    upCount++;
                            }
                            if(MainCanvas.menuItems.tileAt((rect[1] + k) * MainCanvas.menuItems.stage.size[0] + rect[2]) == 0)
                            {
                                downCount++;
                                if(MainCanvas.menuItems.tileAt((rect[1] + k) * MainCanvas.menuItems.stage.size[0] + rect[3]) == 0)
                                    downCount++;
                            }
                            if(upCount != downCount)
                                break;
                        }

                        placeSome(unitIndex, upCount, downCount, 0);
                    } else
                    if(unitStates[unitIndex].intent[0] == 1)
                    {
                        // With a detour already chosen, the unit slides along the perpendicular at
                        // its full table speed; sides 1 and 2 move along y.
                        pathNodes[0].size = unitStates[unitIndex].intent[0];
                        sweepPath(-MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 0), 0);
                    } else
                    if(unitStates[unitIndex].intent[0] == 2)
                    {
                        pathNodes[0].size = unitStates[unitIndex].intent[0];
                        sweepPath(MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 0), 0);
                    }
            } else
            if(unitStates[unitIndex].intent[0] != 0)
            {
                // A successful move ends any detour and gives the player back the facing it had
                // before the detour.
                unitStates[unitIndex].intent[0] = 0;
                if(unitIndex == 0)
                    unitStates[unitIndex].facing[0] = unitStates[unitIndex].intent[1];
            }
        }
        // The y axis repeats the same steps with rows and columns swapped, and its detours use
        // intents 3 and 4 (slides along x).
        if(dy != 0)
        {
            forceFlag = 0;
            if(2 == unitStats[unitIndex].statusCode[0])
                dy >>= 2;
            pathNodes[0].size = dy < 0 ? 1 : 2;
            if(sweepPath(dy, 0) == 0 && unitStates[unitIndex].state == 9)
            {
                if(unitStates[unitIndex].unitType == 0 && MainCanvas.gameScreen.interact(20))
                    return;
                if(isAttackable(unitIndex))
                {
                    if(unitStates[unitIndex].intent[0] == 0)
                    {
                        rect[0] = unitStates[unitIndex].box[unitStates[unitIndex].velocity[1] < 0 ? 0 : 1] / 20;
                        rect[1] = rect[0] + GameRenderer.sign(unitStates[unitIndex].velocity[1]);
                        rect[2] = unitStates[unitIndex].box[2] / 20;
                        rect[3] = unitStates[unitIndex].box[3] / 20;
                        for(int k = 0; k < 5; k++)
                        {
                            if(MainCanvas.menuItems.tileAt(rect[0] * MainCanvas.menuItems.stage.size[0] + rect[2] - k) == 0)
                            {
                                upCount++;
                                if(MainCanvas.menuItems.tileAt(rect[1] * MainCanvas.menuItems.stage.size[0] + rect[2] - k) == 0)
                                    upCount++;
                            }
                            if(MainCanvas.menuItems.tileAt(rect[0] * MainCanvas.menuItems.stage.size[0] + rect[3] + k) == 0)
                            {
                                downCount++;
                                if(MainCanvas.menuItems.tileAt(rect[1] * MainCanvas.menuItems.stage.size[0] + rect[3] + k) == 0)
                                    downCount++;
                            }
                            if(upCount != downCount)
                                break;
                        }

                        placeSome(unitIndex, upCount, downCount, 2);
                        return;
                    }
                    if(unitStates[unitIndex].intent[0] == 3)
                    {
                        pathNodes[0].size = unitStates[unitIndex].intent[0];
                        sweepPath(-MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 0), 0);
                        return;
                    }
                    if(unitStates[unitIndex].intent[0] == 4)
                    {
                        pathNodes[0].size = unitStates[unitIndex].intent[0];
                        sweepPath(MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 0), 0);
                        return;
                    }
                }
            } else
            if(unitStates[unitIndex].intent[0] != 0)
            {
                unitStates[unitIndex].intent[0] = 0;
                if(unitIndex == 0)
                    unitStates[unitIndex].facing[0] = unitStates[unitIndex].intent[1];
            }
        }
    }

    /**
     * Returns false only for type 25 in state 10; such a unit neither starts a detour in
     * planMovement nor bounces off walls in sweepPath.
     */
    private boolean isAttackable(int unitIndex)
    {
        return 25 != unitStates[unitIndex].unitType || 10 != unitStates[unitIndex].state;
    }

    /**
     * Moves the unit at pathNodes[depth] by up to pixels toward its side and returns how far it
     * really moved. It checks the two corner tiles the leading edge would enter, cuts the move
     * back to the tile boundary when blocked, pushes overlapping units by recursing one level
     * deeper, and finally writes the move into pos and box. Recursion stops at depth 18, which
     * also keeps every pathNodes index below 20.
     */
    private int sweepPath(int pixels, int depth)
    {
        int cells[] = new int[4];
        if(depth >= 18)
            return 0;
        int step = 0;
        int unit = pathNodes[depth].tail;
        int side = pathNodes[depth].size;
        // cells holds two tile coordinates, (cells[0], cells[1]) and (cells[2], cells[3]). For
        // vertical sides they are the box's left and right columns at the row the edge would
        // reach; for horizontal sides, its top and bottom rows at the column it would reach. A
        // target above or left of pixel 0 becomes tile -1.
        switch(side)
        {
        case 1:
        case 2:
            cells[0] = unitStates[unit].box[2] / 20;
            cells[2] = unitStates[unit].box[3] / 20;
            if(unitStates[unit].box[side - 1] + pixels >= 0)
                cells[1] = (unitStates[unit].box[side - 1] + pixels) / 20;
            else
                cells[1] = -1;
            cells[3] = cells[1];
            break;

        case 3:
        case 4:
            cells[1] = unitStates[unit].box[0] / 20;
            cells[3] = unitStates[unit].box[1] / 20;
            if(unitStates[unit].box[side - 1] + pixels >= 0)
                cells[0] = (unitStates[unit].box[side - 1] + pixels) / 20;
            else
                cells[0] = -1;
            cells[2] = cells[0];
            break;

        default:
            break;
        }
        switch(side)
        {
        // Moving toward lower coordinates, off the map or into a wall, the step shrinks to the
        // distance back to the start of the current tile. Top 43 moving -5 into a blocked row
        // gives step -3 and top 40. An edge already at a tile start gets 0.
        case 1:
        case 3:
            if(cells[side % 3] < 0)
            {
                step = -(unitStates[unit].box[side - 1] % 20);
                break;
            }
            if(MainCanvas.menuItems.tileAt(cells[1] * MainCanvas.menuItems.stage.size[0] + cells[0]) == 0 && MainCanvas.menuItems.tileAt(cells[3] * MainCanvas.menuItems.stage.size[0] + cells[2]) == 0)
            {
                step = pixels;
                break;
            }
            step = -(unitStates[unit].box[side - 1] % 20);
            break;

        // Moving toward higher coordinates, (side - 1) % 3 picks the row for side 2 and the column
        // for side 4 to compare with the stage size. When blocked, the edge advances to the last
        // pixel of its tile: bottom 35 gives step 4, and bottom 39 gives 0.
        case 2:
        case 4:
            if(cells[(side - 1) % 3] < MainCanvas.menuItems.stage.size[(side - 1) % 3] && MainCanvas.menuItems.tileAt(cells[1] * MainCanvas.menuItems.stage.size[0] + cells[0]) == 0 && MainCanvas.menuItems.tileAt(cells[3] * MainCanvas.menuItems.stage.size[0] + cells[2]) == 0)
            {
                step = pixels;
                break;
            }
            step = 19 - unitStates[unit].box[side - 1] % 20;
            break;

        default:
            break;
        }
        if(step != 0)
        {
            // The first successful player move after applyAction set mode 1 leaves an effect,
            // whose type is the player's facing, at the player and moves gameScreen to mode 2.
            if(pathNodes[depth].tail == 0 && MainCanvas.gameScreen.mode == 1)
            {
                addEffect(unitStates[0].facing[0], unitStates[0].pos[0], unitStates[0].pos[1], -1, 2);
                MainCanvas.gameScreen.mode = 2;
            }
            // push any unit standing in the way
            pathNodes[depth].buffer[0] = unitStates[unit].box[2] + (side > 2 ? step : 0);
            // buffer is the unit's box shifted by step along the travel axis. Any live unit (the
            // player, or any unit in a state above 1) overlapping it is in the way, and shared
            // edges count as overlap.
            pathNodes[depth].buffer[1] = unitStates[unit].box[0] + (side > 2 ? 0 : step);
            pathNodes[depth].buffer[2] = unitStates[unit].box[3] + (side > 2 ? step : 0);
            pathNodes[depth].buffer[3] = unitStates[unit].box[1] + (side > 2 ? 0 : step);
            pathNodes[depth].head = 0;
            while(pathNodes[depth].head < 20)
            {
                int other = pathNodes[depth].head;
                if(other != pathNodes[depth].tail && (other == 0 || unitStates[other].state > 1) && pathNodes[depth].buffer[2] >= unitStates[other].box[2] && pathNodes[depth].buffer[1] <= unitStates[other].box[1] && pathNodes[depth].buffer[3] >= unitStates[other].box[0] && pathNodes[depth].buffer[0] <= unitStates[other].box[3])
                {
                    // A pushable unit (targetable and not the double) is moved one level deeper
                    // along the same side, and its actual movement becomes this unit's step. A
                    // non-player unit at depth 0 cannot push and stops instead. While the player
                    // is in state 10 or 14 the push uses the full step; otherwise it uses
                    // sign(step) + (step >> 1), so 6 becomes 4.
                    if(canBeTargeted(other) && unitStates[other].unitType != 1)
                    {
                        if(pathNodes[depth].tail != 0 && depth <= 0)
                            step = 0;
                        else
                        if(unitStates[0].state != 10 && unitStates[0].state != 14)
                        {
                            depth++;
                            pathNodes[depth].tail = pathNodes[depth - 1].head;
                            pathNodes[depth].size = pathNodes[depth - 1].size;
                            step = sweepPath(GameRenderer.sign(step) + (step >> 1), depth);
                            depth--;
                        } else
                        {
                            depth++;
                            pathNodes[depth].tail = pathNodes[depth - 1].head;
                            pathNodes[depth].size = pathNodes[depth - 1].size;
                            step = sweepPath(step, depth);
                            depth--;
                        }
                    } else
                    {
                        // Units that cannot be pushed block completely.
                        step = 0;
                    }
                    // Marks that this sweep touched another unit; placeSome reads the mark to
                    // decide whether the player's facing turns.
                    forceFlag = 1;
                }
                pathNodes[depth].head++;
            }
            // size above 2 means an x side, so pos[0] changes; otherwise pos[1] does. The box is
            // rebuilt at once so deeper and later sweeps in the same frame see the new position.
            unitStates[pathNodes[depth].tail].pos[pathNodes[depth].size > 2 ? 0 : 1] += step;
            updateHitbox(pathNodes[depth].tail);
            return step;
        }
        // A blocked unit other than the player and the double reverses its velocity on this axis
        // and resets its pause timer, if isAttackable allows it. For the player or the double, a
        // block in gameScreen mode 2 stops the player through applyAction(0, 0).
        if(pathNodes[depth].tail != 0 && 1 != pathNodes[depth].tail)
        {
            if(isAttackable(pathNodes[depth].tail))
            {
                int velocity[] = unitStates[pathNodes[depth].tail].velocity;
                int axis = pathNodes[depth].size > 2 ? 0 : 1;
                velocity[axis] = -velocity[axis];
                unitStates[pathNodes[depth].tail].pauseTimer = 0;
            }
        } else
        if(MainCanvas.gameScreen.mode == 2)
            applyAction(0, 0);
        return step;
    }

    /**
     * Draws frame `frame` of animation row anim at (x, y), part by part. animationInfo[anim]
     * selects the frame stride through animStrides and animationInfo[anim + 1] is the row start,
     * so a frame begins at base + frame * stride in animationData. When the selector is 0, the
     * frame offsets are ignored and the sprite is drawn at (x, y).
     */
    final void drawSprite(int anchor, int frame, int x, int y, int anim, boolean flip, boolean attacking, boolean tiled)
    {
        short frameCount = animationInfo[anim];
        short base = animationInfo[anim + 1];
        int offset = base + frame * GameTables.animStrides[frameCount];
        int drawX;
        int drawY;
        if(frameCount > 0)
        {
            // The one-off velocity fed to planMovement is zeroed right after, so it does not carry
            // into the next frame. Drawing then uses the player's resolved position, 16 pixels
            // above the foot, instead of x and y. flip mirrors the x offset in both branches.
            if(anchor == 1 && 13 != unitStates[0].state && 18 != unitStates[0].state)
            {
                // the animation step moves the player itself
                unitStates[0].velocity[0] = animationData[offset + 1] * (flip ? -1 : 1);
                unitStates[0].velocity[1] = animationData[offset + 2];
                planMovement(0);
                unitStates[0].velocity[0] = 0;
                unitStates[0].velocity[1] = 0;
                drawX = unitStates[0].pos[0];
                drawY = unitStates[0].pos[1] - 16;
            } else
            {
                drawX = x + animationData[offset + 1] * (flip ? -1 : 1);
                drawY = y + animationData[offset + 2];
            }
        } else
        {
            drawX = x;
            drawY = y;
        }
        // spriteInfo gives the sprite's part kind, first part offset and part count. Each part
        // record in spriteData starts with an image set and an index, and kind 1 parts add an x
        // and y offset at +2 and +3.
        short sprite = animationData[offset];
        short kind = spriteInfo[sprite * 3];
        short start = spriteInfo[sprite * 3 + 1];
        short parts = spriteInfo[sprite * 3 + 2];
        for(int p = 0; p < parts; p++)
        {
            // spriteFlip, imageSet and imageIndex are fields recomputed for every part, so no part
            // inherits the previous part's choice.
            spriteFlip = flip ? 1 : 0;
            int part = start + p * GameTables.spriteStrides[kind];
            imageIndex = 0;
            imageSet = 0;
            short set = spriteData[part];
            int index = spriteData[part + 1];
            // Each set selects an image bank. In most sets, indices above a threshold stand for a
            // mirrored copy of a lower image, so the flip is toggled and the index reduced: set 0
            // with index 85 draws bank 3 image 5 mirrored. Set 4 has no mirrored range.
            switch(set)
            {
            case 0:
                if(index > 79)
                {
                    spriteFlip = 1 == spriteFlip ? 0 : 1;
                    index -= 80;
                }
                imageSet = 3;
                imageIndex = index;
                break;

            case 1:
                if(index > 59)
                {
                    spriteFlip = 1 == spriteFlip ? 0 : 1;
                    index -= 60;
                }
                imageSet = 4;
                imageIndex = index;
                break;

            case 2:
                if(index > 143)
                {
                    spriteFlip = 1 == spriteFlip ? 0 : 1;
                    index -= 4;
                }
                imageSet = 8;
                imageIndex = index;
                break;

            case 3:
                if(index > 34)
                {
                    spriteFlip = 1 == spriteFlip ? 0 : 1;
                    index -= 35;
                }
                imageSet = 5;
                imageIndex = index;
                break;

            case 4:
                imageSet = 6;
                imageIndex = index;
                break;

            case 5:
                if(index > 139)
                {
                    spriteFlip = 1 == spriteFlip ? 0 : 1;
                    index -= 23;
                }
                imageSet = 7;
                imageIndex = index;
                break;

            case 6:
                if(index > 36)
                {
                    spriteFlip = 1 == spriteFlip ? 0 : 1;
                    index -= 2;
                }
                imageSet = 12;
                imageIndex = index;
                break;

            default:
                break;
            }
            // map image variants onto the images actually shipped
            switch(imageSet)
            {
            // Each index is rewritten at most once, because no rewrite target is the source of a
            // later test, so the order of these tests does not change the result.
            case 6:
                if(imageIndex == 2)
                    imageIndex = 1;
                if(imageIndex == 19)
                    imageIndex = 21;
                if(imageIndex == 20)
                    imageIndex = 22;
                if(imageIndex == 25)
                    imageIndex = 23;
                if(imageIndex == 32)
                    imageIndex = 30;
                if(imageIndex == 33)
                    imageIndex = 31;
                if(imageIndex == 12)
                    imageIndex = 5;
                if(imageIndex == 13)
                    imageIndex = 6;
                if(imageIndex == 14)
                    imageIndex = 7;
                if(imageIndex == 15)
                    imageIndex = 8;
                if(imageIndex == 212 || imageIndex == 210)
                    imageIndex = 35;
                if(imageIndex == 38)
                    imageIndex = 35;
                if(imageIndex == 34 || imageIndex == 37 || imageIndex == 39)
                    imageIndex = 36;
                if(imageIndex == 42)
                    imageIndex = 40;
                if(imageIndex == 43)
                    imageIndex = 41;
                if(imageIndex == 38)
                    imageIndex = 35;
                if(imageIndex == 201)
                    imageIndex = 198;
                if(imageIndex == 202 || imageIndex == 199)
                    imageIndex = 40;
                if(imageIndex == 204 || imageIndex == 205 || imageIndex == 29)
                    imageIndex = 26;
                if(imageIndex == 206 || imageIndex == 207 || imageIndex == 27)
                    imageIndex = 28;
                if(imageIndex == 47)
                    imageIndex = 44;
                if(imageIndex == 48 || imageIndex == 49 || imageIndex == 46)
                    imageIndex = 45;
                if(imageIndex == 55)
                    imageIndex = 52;
                if(imageIndex == 54 || imageIndex == 56 || imageIndex == 57)
                    imageIndex = 53;
                if(imageIndex == 61)
                    imageIndex = 58;
                if(imageIndex == 60 || imageIndex == 62 || imageIndex == 63)
                    imageIndex = 59;
                if(imageIndex == 67)
                    imageIndex = 64;
                if(imageIndex == 66 || imageIndex == 68 || imageIndex == 69)
                    imageIndex = 65;
                if(imageIndex == 127)
                    imageIndex = 121;
                if(imageIndex == 128)
                    imageIndex = 122;
                if(imageIndex == 129)
                    imageIndex = 123;
                if(imageIndex == 130)
                    imageIndex = 124;
                if(imageIndex == 131)
                    imageIndex = 125;
                break;

            case 7:
                if(imageIndex == 2)
                    imageIndex = 0;
                if(imageIndex == 3)
                    imageIndex = 1;
                break;

            default:
                break;
            }
            // Images are loaded on first use and kept in imageBank. File names are the bank's path
            // plus "[index].png", so bank 3 index 5 loads "/img/ImgDamAct[5].png".
            if(MainCanvas.assets.imageBank[imageSet][imageIndex] == null)
            {
                Image images[] = MainCanvas.assets.imageBank[imageSet];
                String path = "";
                switch(imageSet)
                {
                case 0:
                    path = "/img/ImgMapTile";
                    break;

                case 1:
                    path = "/img/ImgMapBack";
                    break;

                case 2:
                    path = "/img/ImgObject";
                    break;

                case 3:
                    path = "/img/ImgDamAct";
                    break;

                case 4:
                    path = "/img/ImgDamWeapon";
                    break;

                case 5:
                    path = "/img/ImgDamEffect";
                    break;

                case 6:
                    path = "/img/ImgMonNormal";
                    break;

                case 7:
                    path = "/img/ImgMonBoss";
                    break;

                case 8:
                    path = "/img/ImgEtcEffect";
                    break;

                case 9:
                    path = "/img/ImgFace";
                    break;

                case 10:
                    path = "/img/ImgUI";
                    break;

                case 11:
                    path = "/img/ImgItem";
                    break;

                case 12:
                    path = "/img/ImgIntro";
                    break;

                case 13:
                    path = "/img/ImgLogo";
                    break;

                case 14:
                    path = "/img/ImgMiniMap";
                    break;

                case 15:
                    path = "/img/ImgFade";
                    break;

                default:
                    break;
                }
                images[imageIndex] = MainCanvas.loadImage(new StringBuffer(String.valueOf(path)).append("[").append(imageIndex).append("].png").toString());
            }
            // Images 88 and 89 of bank 8 are drawn only while the shield is active; every other
            // image is always drawn.
            if(counters.shield[0] > 0 || 8 != imageSet || 88 != imageIndex && 89 != imageIndex)
                if(kind == 0)
                {
                    // Kind 0 parts draw at the frame position. Kind 1 parts add their own offset,
                    // with the x offset multiplied by signMultipliers[1] when flipped and [0]
                    // otherwise. tiled picks StageController.drawTileAt over a direct drawImage
                    // with anchor value 20. Other kinds draw nothing.
                    if(tiled)
                        StageController.drawTileAt(MainCanvas.assets.imageBank[imageSet][imageIndex], drawX, drawY, spriteFlip, MainCanvas.assets.getTable(imageSet, imageIndex));
                    else
                        MainCanvas.assets.drawImage(MainCanvas.assets.imageBank[imageSet][imageIndex], drawX, drawY, 20, spriteFlip, MainCanvas.assets.getTable(imageSet, imageIndex));
                } else
                if(kind == 1)
                {
                    int sign = flip ? 1 : 0;
                    if(tiled)
                        StageController.drawTileAt(MainCanvas.assets.imageBank[imageSet][imageIndex], drawX - spriteData[part + 2] * MainCanvas.assets.signMultipliers[sign], drawY + spriteData[part + 3], spriteFlip, MainCanvas.assets.getTable(imageSet, imageIndex));
                    else
                        MainCanvas.assets.drawImage(MainCanvas.assets.imageBank[imageSet][imageIndex], drawX - spriteData[part + 2] * MainCanvas.assets.signMultipliers[sign], drawY + spriteData[part + 3], 20, spriteFlip, MainCanvas.assets.getTable(imageSet, imageIndex));
                }
        }

    }

    /**
     * Returns the pixel distance between two points, running the update r = (r + s / r) / 2 a
     * fixed 19 times from r = 1. A difference of (3, 4) gives s = 25 and r = 13, 7, 5, 5, so 5.
     * Equal points return 0 before the loop, which also keeps the division away from r = 0.
     */
    private static int distance(int x1, int y1, int x2, int y2)
    {
        int dx = x1 - x2;
        int dy = y1 - y2;
        int squared = dx * dx + dy * dy;
        int root = 1;
        if(squared == 0)
            return 0;
        // integer square root by Newton iteration
        for(int k = 1; k < 20; k++)
            root = (root + squared / root) / 2;

        return root;
    }

    /**
     * Distance between the foot points of two unit slots.
     */
    final int distanceBetween(int first, int second)
    {
        return distance(unitStates[first].pos[0], unitStates[first].pos[1], unitStates[second].pos[0], unitStates[second].pos[1]);
    }

    /**
     * True when a pixel box [top, bottom, left, right] touches the visible area: columns view[0]
     * to view[0] + 12 and rows view[1] to view[1] + 14, ends included. Most update and draw loops
     * skip units, particles and pickups outside it.
     */
    static boolean isOnScreen(int top, int bottom, int left, int right)
    {
        return left / 20 <= MainCanvas.menuItems.stage.view[0] + 12 && right / 20 >= MainCanvas.menuItems.stage.view[0] && top / 20 <= MainCanvas.menuItems.stage.view[1] + 14 && bottom / 20 >= MainCanvas.menuItems.stage.view[1];
    }

    /**
     * Sets a fresh velocity toward (sense 1) or away from (sense -1) the current target;
     * categories 5, 6 and 7 always aim at slot 0. Directions are compared by tile, so a target in
     * the same tile column gives 0 on x.
     */
    private void computeVelocity(int unitIndex, int sense)
    {
        unitStates[unitIndex].velocity[0] = 0;
        unitStates[unitIndex].velocity[1] = 0;
        int target = 5 != MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 2) && 6 != MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 2) && 7 != MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 2) ? targetIndex : 0;
        // A roll of 0 moves along one randomly chosen axis, a roll of 1 along both, and any other
        // result leaves the unit standing until the next call.
        switch(MainCanvas.assets.randomInRange(0, 2))
        {
        case 0:
            if(MainCanvas.assets.randomInRange(0, 2) > 0)
                unitStates[unitIndex].velocity[0] = MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 0) * GameRenderer.sign(unitStates[target].pos[0] / 20 - unitStates[unitIndex].pos[0] / 20) * sense;
            else
                unitStates[unitIndex].velocity[1] = MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 0) * GameRenderer.sign(unitStates[target].pos[1] / 20 - unitStates[unitIndex].pos[1] / 20) * sense;
            break;

        case 1:
            unitStates[unitIndex].velocity[0] = MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 0) * GameRenderer.sign(unitStates[target].pos[0] / 20 - unitStates[unitIndex].pos[0] / 20) * sense;
            unitStates[unitIndex].velocity[1] = MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 0) * GameRenderer.sign(unitStates[target].pos[1] / 20 - unitStates[unitIndex].pos[1] / 20) * sense;
            break;

        default:
            break;
        }
        // Type 4 keeps its distance: within 3 tile columns of the target it moves away
        // horizontally, whatever the roll chose.
        if(4 == unitStates[unitIndex].unitType && GameRenderer.abs(unitStates[unitIndex].pos[0] / 20 - unitStates[target].pos[0] / 20) < 3)
            unitStates[unitIndex].velocity[0] = -1 * MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 0) * GameRenderer.sign(unitStates[target].pos[0] / 20 - unitStates[unitIndex].pos[0] / 20);
        // Fleeing is half again as fast: 8 becomes 12 and -8 becomes -12.
        if(sense == -1)
        {
            unitStates[unitIndex].velocity[0] = unitStates[unitIndex].velocity[0] * 3 >> 1;
            unitStates[unitIndex].velocity[1] = unitStates[unitIndex].velocity[1] * 3 >> 1;
        }
    }

    /**
     * Runs one frame of behaviour for every unit slot from 2 to 19 according to its state (idle 8,
     * walking 9, special 10), then applies knockback from the player's combo.
     */
    final void updateUnits()
    {
        int saved[] = new int[2];
        for(int j = 2; j < 20; j++)
        {
            // A unit is skipped when its state is 0 or 1, when a channel-0 status other than 2
            // holds it, when mode is 2, when mode is 3 and it is not category 6, or when it is off
            // screen and of type 20 or below.
            if(unitStates[j].state <= 1 || unitStats[j].statusCode[0] != 0 && 2 != unitStats[j].statusCode[0] || 2 == mode || 3 == mode && 6 != MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[j].unitType], 2) || !isOnScreen(unitStates[j].box[0], unitStates[j].box[1], unitStates[j].box[2], unitStates[j].box[3]) && unitStates[j].unitType <= 20)
                continue;
            switch(unitStates[j].state)
            {
            // Idle units act only in scene 14, outside a hit reaction, and once pauseTimer is 0.
            case 8:
                if(14 == MainCanvas.scene && unitStates[j].actionPhase == 0 && unitStates[j].pauseTimer == 0)
                    switch(unitStates[j].unitType)
                    {
                    // Type 25 moves in direction 1 + randomInRange(0, 8). When hitCounters[1] has
                    // reached 3 rounds, it tries to place four type-2 units and restarts the
                    // count.
                    case 25:
                        applyAction(j, 1 + MainCanvas.assets.randomInRange(0, 8));
                        if(hitCounters[1] >= 3)
                        {
                            hitCounters[1] = 0;
                            for(int k = 0; k < 4; k++)
                                placeRandomly(2);

                        }
                        break;

                    default:
                        // Other units start walking once they are farther than 20 pixels from the
                        // target, or 40 when column 1 of their type row is 5.
                        if(distanceBetween(j, targetIndex) > (MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[j].unitType], 1) == 5 ? 40 : 20))
                            setUnitState(j, 9);
                        break;
                    }
                break;

            case 9:
                if(unitStates[j].actionPhase == 0)
                {
                    switch(unitStates[j].unitType)
                    {
                    case 25:
                        // While walking, type 25 may change direction at chain values that are
                        // multiples of 12.
                        if(unitStates[j].chain > 0 && unitStates[j].chain % 12 == 0 && MainCanvas.assets.randomInRange(0, 1) == 0)
                            applyAction(j, 1 + MainCanvas.assets.randomInRange(0, 8));
                        planMovement(j);
                        break;

                    default:
                        // The sign of aiTimer selects the behaviour: negative backs off, 0
                        // wanders, positive chases. The attack range is GameTables.attackRange
                        // indexed by column 1 of the unit's type row.
                        if(14 == MainCanvas.scene)
                            switch(GameRenderer.sign(unitStates[j].aiTimer))
                            {
                            case -1:
                                // retreating
                                if(distanceBetween(j, targetIndex) > MainCanvas.assets.unsignedShortAt(GameTables.attackRange, MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[j].unitType], 1)))
                                {
                                    // Out of range again, the unit goes back to wandering with
                                    // aiTimer 0. The setUnitState call keeps state 9 but restarts
                                    // the animation.
                                    setUnitState(j, 9);
                                    unitStates[j].aiTimer = 0;
                                    break;
                                }
                                computeVelocity(j, -1);
                                // While backing off, the unit uses the reverse of the facing
                                // values set while chasing.
                                unitStates[j].facing[0] = unitStates[j].pos[0] >= unitStates[targetIndex].pos[0] ? 4 : 3;
                                unitStates[j].facing[1] = unitStates[j].pos[1] >= unitStates[targetIndex].pos[1] ? 2 : 1;
                                break;

                            case 0:
                                // wandering
                                if(distanceBetween(j, targetIndex) <= MainCanvas.assets.unsignedShortAt(GameTables.attackRange, MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[j].unitType], 1)))
                                {
                                    // With the target in range, aiTimer becomes 30 for chasing,
                                    // and pauseTimer 15 must run down to 0 before the first chase
                                    // velocity is chosen.
                                    unitStates[j].aiTimer = 30;
                                    unitStates[j].pauseTimer = 15;
                                    break;
                                }
                                // Otherwise a wandering step heads back toward the rest position
                                // along one axis; rest x 110 with pos x 130 gives command 3
                                // (negative x). pauseTimer is then set to 10.
                                if(unitStates[j].pauseTimer == 0 && MainCanvas.assets.randomInRange(0, 2) > 0)
                                {
                                    if(MainCanvas.assets.randomInRange(0, 2) > 0)
                                        applyAction(j, GameRenderer.sign(unitStates[j].restPos[0] - unitStates[j].pos[0]) < 0 ? 3 : 4);
                                    else
                                        applyAction(j, GameRenderer.sign(unitStates[j].restPos[1] - unitStates[j].pos[1]) < 0 ? 1 : 2);
                                    unitStates[j].pauseTimer = 10;
                                }
                                break;

                            // Each frame spent out of range costs one unit of aiTimer, so 30 such
                            // frames return the unit to wandering. Units whose type column 1 is 5
                            // switch to backing off (aiTimer -30) when closer than 60 pixels.
                            case 1:
                                // chasing
                                if(distanceBetween(j, targetIndex) > MainCanvas.assets.unsignedShortAt(GameTables.attackRange, MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[j].unitType], 1)))
                                    unitStates[j].aiTimer--;
                                else
                                if(MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[j].unitType], 1) == 5 && distanceBetween(j, targetIndex) < 60)
                                    unitStates[j].aiTimer = -30;
                                // A new chase velocity is chosen only when pauseTimer is 0, and
                                // pauseTimer is set to 26 after each choice.
                                if(unitStates[j].state == 9 && unitStates[j].pauseTimer == 0)
                                {
                                    computeVelocity(j, 1);
                                    unitStates[j].pauseTimer = 26;
                                }
                                unitStates[j].facing[0] = unitStates[j].pos[0] >= unitStates[targetIndex].pos[0] ? 3 : 4;
                                unitStates[j].facing[1] = unitStates[j].pos[1] >= unitStates[targetIndex].pos[1] ? 1 : 2;
                                break;

                            default:
                                break;
                            }
                        break;
                    }
                    // Units of categories 5, 6 and 7 are not moved here.
                    if(5 != MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[j].unitType], 2) && 6 != MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[j].unitType], 2) && 7 != MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[j].unitType], 2))
                        planMovement(j);
                }
                break;

            case 10:
                // State 10 is handled here only for categories 5, 6 and 7.
                if(5 != MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[j].unitType], 2) && 6 != MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[j].unitType], 2) && 7 != MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[j].unitType], 2))
                    break;
                switch(unitStates[j].unitType)
                {
                case 25:
                    // On frame 1, type 25 moves, then checks each axis; moving less than half its
                    // velocity on either axis counts as a bounce.
                    if(1 == unitStates[j].frame)
                    {
                        saved[0] = unitStates[j].pos[0];
                        saved[1] = unitStates[j].pos[1];
                        planMovement(j);
                        boolean movedX = true;
                        boolean movedY = true;
                        if(GameRenderer.abs(unitStates[j].pos[0] - saved[0]) < GameRenderer.abs(unitStates[j].velocity[0] >> 1))
                            movedX = false;
                        if(GameRenderer.abs(unitStates[j].pos[1] - saved[1]) < GameRenderer.abs(unitStates[j].velocity[1] >> 1))
                            movedY = false;
                        if(movedX && movedY)
                            break;
                        // bounced off a wall
                        hitCounters[2]++;
                        // Five bounces end the run: a round is added to hitCounters[1] and the
                        // unit goes idle.
                        if(hitCounters[2] >= 5)
                        {
                            hitCounters[2] = 0;
                            hitCounters[1]++;
                            setUnitState(j, 8);
                            unitStates[j].pauseTimer = 0;
                        } else
                        {
                            // Otherwise a new velocity points away on the blocked axis, with
                            // magnitude randomInRange(8, 20), and 15 minus that on the other axis,
                            // which keeps its direction. Velocity (12, -6) blocked on x with a
                            // draw of 10 becomes (-10, -5). When both axes were blocked, the y
                            // rule's values are the ones kept.
                            if(!movedX)
                            {
                                saved[0] = MainCanvas.assets.randomInRange(8, 20) * (unitStates[j].velocity[0] < 0 ? 1 : -1);
                                saved[1] = (15 - GameRenderer.abs(saved[0])) * (unitStates[j].velocity[1] < 0 ? -1 : 1);
                            }
                            if(!movedY)
                            {
                                saved[1] = MainCanvas.assets.randomInRange(8, 20) * (unitStates[j].velocity[1] < 0 ? 1 : -1);
                                saved[0] = (15 - GameRenderer.abs(saved[1])) * (unitStates[j].velocity[0] < 0 ? -1 : 1);
                            }
                            unitStates[j].velocity = GameRenderer.copyIntArray(saved, 2);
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
            // knockback from the player's combo
            if(10 != unitStates[j].state && 2 == unitStates[j].actionPhase && (7 == unitStates[j].actionTimer || 8 == unitStates[j].actionTimer) && canBeTargeted(j))
            {
                // A unit in hit phase 2 is pushed on actionTimer 7 and 8 when canBeTargeted
                // allows. The push runs along the player's facing by comboTable[counter -
                // 1][attackStep] and sideways by a fifth of the unit's offset from the player, and
                // it is halved on timer 7. The unit's own velocity is restored afterwards, so
                // walking resumes unchanged.
                saved[0] = unitStates[j].velocity[0];
                saved[1] = unitStates[j].velocity[1];
                switch(unitStates[0].facing[0])
                {
                case 1:
                case 2:
                    unitStates[j].velocity[1] = MainCanvas.assets.signMultipliers[unitStates[0].facing[0] - 1] * MainCanvas.assets.unsignedShortAt(GameTables.comboTable[unitStates[0].counter - 1], attackStep);
                    unitStates[j].velocity[0] = (unitStates[j].pos[0] - unitStates[0].pos[0]) / 5;
                    if(7 == unitStates[j].actionTimer)
                        unitStates[j].velocity[1] >>= 1;
                    break;

                case 3:
                case 4:
                    unitStates[j].velocity[0] = MainCanvas.assets.signMultipliers[unitStates[0].facing[0] - 3] * MainCanvas.assets.unsignedShortAt(GameTables.comboTable[unitStates[0].counter - 1], attackStep);
                    unitStates[j].velocity[1] = (unitStates[j].pos[1] - unitStates[0].pos[1]) / 5;
                    if(7 == unitStates[j].actionTimer)
                        unitStates[j].velocity[0] >>= 1;
                    break;

                default:
                    break;
                }
                planMovement(j);
                unitStates[j].velocity[0] = saved[0];
                unitStates[j].velocity[1] = saved[1];
            }
        }

    }

    /**
     * True for categories 4 to 7. Such units keep animating during hit reactions, and a hit never
     * sends them back to idle.
     */
    final boolean isMelee(int unitIndex)
    {
        return 5 == MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 2) || 6 == MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 2) || 7 == MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 2) || 4 == MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 2);
    }

    /**
     * False for units in state 15 and for categories 4, 6 and 7. sweepPath cannot push such units,
     * and the combo knockback skips them.
     */
    private boolean canBeTargeted(int unitIndex)
    {
        return !(15 == unitStates[unitIndex].state || 4 == MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 2) || 6 == MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 2) || 7 == MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 2));
    }

    /**
     * Advances hit reactions of units on screen or of type 25 and above. Phase 1, set by
     * applyDamage, becomes phase 2 with a timer of 10. In phase 2 non-melee units hold their first
     * frame, and once mode is 1 and the timer has run out the reaction ends; a living non-melee
     * unit then idles for a pause of 2 + randomInRange(0, 5).
     */
    final void updateStatus()
    {
        for(int i = 2; i < 20; i++)
            if(unitStates[i].state > 0 && (isOnScreen(unitStates[i].box[0], unitStates[i].box[1], unitStates[i].box[2], unitStates[i].box[3]) || unitStates[i].unitType >= 25))
                if(1 == unitStates[i].actionPhase)
                {
                    unitStates[i].actionPhase = 2;
                    unitStates[i].actionTimer = 10;
                } else
                if(2 == unitStates[i].actionPhase)
                {
                    if(!isMelee(i))
                        unitStates[i].animFrame = 0;
                    if(1 == mode && unitStates[i].actionTimer <= 0)
                    {
                        unitStates[i].actionPhase = 0;
                        unitStates[i].actionTimer = 0;
                        if(unitStats[i].hp > 0 && !isMelee(i))
                        {
                            setUnitState(i, 8);
                            unitStates[i].pauseTimer = 2 + MainCanvas.assets.randomInRange(0, 5);
                        }
                    }
                }

    }

    /**
     * Picks a unit's animation row by type range, with pairs of rows whose second member is used
     * in state 10. Type 6 with facing[1] 1 in state 10 gives 65 + 4 + 2 + 1 = 72.
     */
    final int getSpriteIndex(int unitIndex)
    {
        int i = 0;
        if(unitStates[unitIndex].unitType <= 4)
            if(2 != unitStates[unitIndex].actionPhase)
            {
                // Types 2 to 4 use 54 + 4·(type - 2), plus 2 for facing[1] 1 except on type 4.
                // During a hit reaction they use 128 + 2·(type - 2) instead.
                i = 54 + (unitStates[unitIndex].unitType - 2 << 2);
                if(unitStates[unitIndex].facing[1] == 1 && unitStates[unitIndex].unitType != 4)
                    i += 2;
            } else
            {
                i = 128 + (unitStates[unitIndex].unitType - 2 << 1);
            }
        else
        if(unitStates[unitIndex].unitType <= 14)
            i = 65 + (unitStates[unitIndex].unitType - 5 << 2) + (unitStates[unitIndex].facing[1] != 1 ? 0 : 2);
        else
        if(unitStates[unitIndex].unitType <= 18)
        {
            // Types 15 to 18 return at once, so the state-10 step at the end never applies to
            // them.
            int j;
            if(10 == unitStates[unitIndex].state)
                j = 18 != unitStates[unitIndex].unitType ? 116 : 115;
            else
                j = 114;
            return j;
        } else
        if(unitStates[unitIndex].unitType == 20)
            i = 117;
        else
        if(unitStates[unitIndex].unitType < 25)
        {
            i = 119 + 2 * (unitStates[unitIndex].unitType - 21);
        } else
        {
            switch(unitStates[unitIndex].unitType)
            {
            case 25:
                i = 160;
                i += unitStates[unitIndex].facing[1] != 1 ? 0 : 2;
                break;

            default:
                break;
            }
        }
        if(10 == unitStates[unitIndex].state)
            i++;
        return i;
    }

    /**
     * Draws the player for this frame and advances its animation and state machine. pose is an
     * animation row, and drawSprite receives pose * 3 because animationInfo keeps three shorts per
     * row; the third short is the number of frames after which the pose ends. Returns 0 on frames
     * that clear the screen for a full-screen picture, 1 otherwise.
     */
    final int renderPlayerFrame()
    {
        int pose = 0;
        int shake = 0;
        int result = 1;
        int drawBody = 1;
        // Idle during a hit reaction holds frame 1 and shakes: while actionTimer is above 3, odd
        // values shift the drawing by 2 pixels.
        if(2 == unitStates[0].actionPhase && 8 == unitStates[0].state)
        {
            if(unitStates[0].actionTimer > 3)
                shake = unitStates[0].actionTimer % 2 << 1;
            unitStates[0].animFrame = 1;
        }
        switch(unitStates[0].state)
        {
        case 1:
        case 6:
            if(unitStates[0].frame == 0)
                pose = 193;
            else
            if(6 == unitStates[0].state)
                pose = 194;
            break;

        case 2:
            pose = 278;
            drawSprite(1, unitStates[0].animFrame, unitStates[0].pos[0] + shake, unitStates[0].pos[1] - 16, 834, false, false, true);
            drawBody = 0;
            break;

        case 3:
            pose = 245;
            break;

        case 4:
            pose = unitStates[0].frame == 0 ? 249 : 194;
            break;

        case 5:
            unitStates[0].animFrame = 0;
            drawBody = 0;
            break;

        case 7:
            // min(2, facing - 1) maps facings 1, 2, 3 and 4 to 0, 1, 2 and 2, so facings 3 and 4
            // share a row and facing 3 is drawn flipped. With counter 1 and facing 4 the row is 2
            // + 3 = 5.
            pose = GameRenderer.min(2, unitStates[0].facing[0] - 1) + unitStates[0].counter * 3;
            break;

        case 8:
            if(MainCanvas.gameScreen.pendingMenu)
                pose = 151 + GameRenderer.min(2, unitStates[0].facing[0] - 1) + (unitStates[0].counter - 1) * 3;
            else
                pose = GameRenderer.min(2, unitStates[0].facing[0] - 1) + unitStates[0].counter * 3;
            break;

        case 9:
            pose = GameRenderer.min(14, unitStates[0].facing[0] + 11) + unitStates[0].counter * 3;
            break;

        case 10:
            if(unitStates[0].counter - 1 << 1 < 0)
                unitStates[0].counter = 1;
            // Combo step rows come from spriteIndexTable. stepTable holds a pair (first index,
            // last step) per combo counter, and the row is first + frame + (last + 1)·facing
            // index: first 10, last 2, frame 1 and facing 4 give 10 + 1 + 3·2 = 17. A counter of 0
            // is raised to 1 first, so the pair index is never negative.
            pose = MainCanvas.assets.unsignedShortAt(GameTables.spriteIndexTable, GameTables.stepTable[unitStates[0].counter - 1 << 1] + unitStates[0].frame + (GameTables.stepTable[(unitStates[0].counter - 1 << 1) + 1] + 1) * GameRenderer.min(2, unitStates[0].facing[0] - 1));
            break;

        case 12:
            pose = 133 + GameRenderer.min(2, unitStates[0].facing[0] - 1) + (unitStates[0].counter - 1) * 3;
            break;

        case 13:
            // Special moves: battleState[0] is the kind, battleState[2] the level, and frame the
            // phase within the move. Phases advance in the end-of-animation switch further down.
            switch(counters.battleState[0])
            {
            case 1:
                pose = 172 + GameRenderer.min(2, unitStates[0].facing[0] - 1);
                break;

            case 2:
            {
                int body = GameRenderer.min(2, unitStates[0].facing[0] - 1) + unitStates[0].counter * 3;
                drawSprite(1, 0, unitStates[0].pos[0] + shake, unitStates[0].pos[1] - 16, body * 3, unitStates[0].facing[0] == 3, 10 == unitStates[0].state, true);
                pose = 281;
                drawSprite(1, unitStates[0].animFrame, unitStates[0].pos[0] + shake, unitStates[0].pos[1] - 16, 843, false, 10 == unitStates[0].state, true);
                drawBody = 0;
                // Frames 3 and 5 of this overlay call setPendingCommand(4), as other hit moments
                // below do.
                if(3 == unitStates[0].animFrame || 5 == unitStates[0].animFrame)
                    MainCanvas.gameScreen.setPendingCommand(4);
                break;
            }

            case 3:
                switch(unitStates[0].frame)
                {
                case 0:
                {
                    pose = 179;
                    int color = unitStates[0].animFrame % 2 == 0 ? 0xffffff : 0;
                    MainCanvas.gameScreen.showEffect(1, 0, color, 0xff000000, 0, 0, false);
                    break;
                }

                case 1:
                    MainCanvas.gameScreen.showEffect(1, 0, 0, 0xff000000, 0, 0, false);
                    if(unitStates[0].animFrame > 0)
                    {
                        // Each unit in play on screen gets a row of markers to its left,
                        // animationInfo[539] - animFrame copies 10 pixels apart, one fewer each
                        // frame.
                        for(int u = 2; u < 20; u++)
                            if(unitStates[u].state > 6 && isOnScreen(unitStates[u].box[0], unitStates[u].box[1], unitStates[u].box[2], unitStates[u].box[3]))
                            {
                                int x = unitStates[u].box[2] - 10;
                                int y = unitStates[u].pos[1] - 16;
                                for(int k = 0; k < animationInfo[539] - unitStates[0].animFrame; k++)
                                {
                                    x -= 10;
                                    drawSprite(1, 0, x, y, 24, false, false, true);
                                }

                            }

                    }
                    pose = 179;
                    break;

                case 2:
                    MainCanvas.gameScreen.showEffect(1, 0, 0, 0xff000000, 0, 0, false);
                    drawSprite(1, unitStates[0].animFrame % 4, unitStates[0].pos[0] + shake, unitStates[0].pos[1] - 16, 537, unitStates[0].facing[0] == 3, false, true);
                    drawBody = 0;
                    for(int u = 2; u < 20; u++)
                        if(unitStates[u].state > 6 && isOnScreen(unitStates[u].box[0], unitStates[u].box[1], unitStates[u].box[2], unitStates[u].box[3]))
                        {
                            int x = unitStates[u].box[2] - 20;
                            int y = unitStates[u].pos[1] - 16;
                            if(unitStates[0].animFrame < 8)
                                drawSprite(1, unitStates[0].animFrame % 4, x, y, 120, false, false, true);
                        }

                    pose = 183;
                    // This phase lasts levelCaps[level - 1] frames.
                    if(unitStates[0].animFrame >= MainCanvas.assets.unsignedShortAt(GameTables.levelCaps, counters.battleState[2] - 1))
                        resetTurn();
                    break;

                default:
                    break;
                }
                break;

            case 4:
                switch(unitStates[0].frame)
                {
                case 0:
                {
                    int color = unitStates[0].animFrame % 2 == 0 ? 0xffffff : 0;
                    MainCanvas.gameScreen.showEffect(1, 0, color, 0xff000000, 0, 0, false);
                    pose = 179;
                    break;
                }

                case 1:
                    pose = 180;
                    MainCanvas.assets.fillBlack();
                    // In this phase the screen is blacked out and a picture is drawn at screen
                    // position (88, 0); the method returns 0 and sets sceneMode 2.
                    drawSprite(1, unitStates[0].animFrame, 88, 0, 540, false, false, false);
                    drawBody = 0;
                    result = 0;
                    sceneMode = 2;
                    break;

                case 2:
                    MainCanvas.gameScreen.showEffect(1, 0, 0, 0xff000000, 0, 0, false);
                    drawSprite(1, unitStates[0].animFrame % 2, unitStates[0].pos[0] + shake, unitStates[0].pos[1] - 16, 537, unitStates[0].facing[0] == 3, 10 == unitStates[0].state, true);
                    pose = 181;
                    break;

                case 3:
                    drawSprite(1, unitStates[0].animFrame % 2, unitStates[0].pos[0] + shake, unitStates[0].pos[1] - 16, 537, unitStates[0].facing[0] == 3, 10 == unitStates[0].state, true);
                    pose = 190;
                    if(unitStates[0].animFrame < animationInfo[572] - 1)
                        MainCanvas.gameScreen.showEffect(1, 0, 0, 0xff000000, 0, 0, false);
                    drawBody = 0;
                    break;

                default:
                    break;
                }
                break;

            case 5:
                switch(unitStates[0].frame)
                {
                case 0:
                {
                    int body = GameRenderer.min(2, unitStates[0].facing[0] - 1) + unitStates[0].counter * 3;
                    drawSprite(1, 0, unitStates[0].pos[0] + shake, unitStates[0].pos[1] - 16, body * 3, unitStates[0].facing[0] == 3, 10 == unitStates[0].state, true);
                    pose = 175;
                    drawSprite(1, unitStates[0].animFrame, unitStates[0].pos[0] + shake, unitStates[0].pos[1] - 16, 525, false, 10 == unitStates[0].state, true);
                    drawBody = 0;
                    if(3 == unitStates[0].animFrame || 5 == unitStates[0].animFrame)
                        MainCanvas.gameScreen.setPendingCommand(4);
                    break;
                }

                case 1:
                    pose = GameRenderer.min(2, unitStates[0].facing[0] - 1) + unitStates[0].counter * 3;
                    unitStates[0].animFrame = 0;
                    // This phase lasts until battleState[1] reaches 4; on earlier ticks the tick
                    // count is passed to showEffect.
                    if(counters.battleState[1] >= 4)
                    {
                        resetTurn();
                        break;
                    }
                    MainCanvas.gameScreen.showEffect(2, 0, 0xffffff, counters.battleState[1], 0, 0, false);
                    break;

                default:
                    break;
                }
                break;

            case 6:
                switch(unitStates[0].frame)
                {
                case 0:
                {
                    int body = GameRenderer.min(2, unitStates[0].facing[0] - 1) + unitStates[0].counter * 3;
                    drawSprite(1, 0, unitStates[0].pos[0] + shake, unitStates[0].pos[1] - 16, body * 3, unitStates[0].facing[0] == 3, 10 == unitStates[0].state, true);
                    pose = 176;
                    drawSprite(1, unitStates[0].animFrame, unitStates[0].pos[0] + shake, unitStates[0].pos[1] - 16, 528, false, 10 == unitStates[0].state, true);
                    drawBody = 0;
                    if(3 == unitStates[0].animFrame || 5 == unitStates[0].animFrame)
                        MainCanvas.gameScreen.setPendingCommand(4);
                    break;
                }

                case 1:
                    pose = GameRenderer.min(2, unitStates[0].facing[0] - 1) + unitStates[0].counter * 3;
                    unitStates[0].animFrame = 0;
                    break;

                default:
                    break;
                }
                break;

            case 8:
                switch(unitStates[0].frame)
                {
                case 0:
                {
                    pose = 182;
                    int color = unitStates[0].animFrame % 2 == 0 ? 0xffffff : 0;
                    MainCanvas.gameScreen.showEffect(1, 0, color, 0xff000000, 0, 0, false);
                    drawSprite(1, 0, unitStates[0].pos[0] + shake, unitStates[0].pos[1] - 16, 546, unitStates[0].facing[0] == 3, 10 == unitStates[0].state, true);
                    drawBody = 0;
                    break;
                }

                case 1:
                    MainCanvas.gameScreen.showEffect(1, 0, 0, 0xff000000, 0, 0, false);
                    pose = 182;
                    break;

                case 2:
                    pose = 183;
                    if(5 == unitStates[0].animFrame)
                    {
                        MainCanvas.gameScreen.showEffect(2, 0, 0xffffff, 0xff000000, 0, 0, false);
                    } else
                    {
                        MainCanvas.assets.fillBlack();
                        drawSprite(1, unitStates[0].animFrame, 88, 0, 549, false, false, false);
                        // From frame 20 on, a red bar 6 pixels wide and 208 high is drawn at x 85.
                        if(20 <= unitStates[0].animFrame)
                        {
                            MainCanvas.setPenRgb(255, 0, 0);
                            MainCanvas.assets.fillRectAt(85, 0, 6, 208);
                        }
                    }
                    if(11 == unitStates[0].animFrame || 13 == unitStates[0].animFrame || 15 == unitStates[0].animFrame || 17 == unitStates[0].animFrame)
                        MainCanvas.gameScreen.setPendingCommand(4);
                    drawBody = 0;
                    result = 0;
                    sceneMode = 2;
                    break;

                case 3:
                    if(unitStates[0].animFrame > 0 && unitStates[0].animFrame < 4)
                    {
                        MainCanvas.gameScreen.showEffect(2, 1, 109, 0, unitStates[0].animFrame * 44, 104 + unitStates[0].animFrame * 20, false);
                        sceneMode = 0;
                    } else
                    if(unitStates[0].animFrame != 0)
                        MainCanvas.gameScreen.showEffect(2, 0, 109, unitStates[0].animFrame - 4, 0, 0, false);
                    pose = 180;
                    drawBody = 0;
                    break;

                case 4:
                    pose = 184;
                    break;

                default:
                    break;
                }
                break;

            case 9:
                switch(unitStates[0].frame)
                {
                case 0:
                {
                    int color = unitStates[0].animFrame % 2 == 0 ? 0xffffff : 0;
                    MainCanvas.gameScreen.showEffect(1, 0, color, 0xff000000, 0, 0, false);
                    pose = 177;
                    break;
                }

                case 1:
                {
                    int body = GameRenderer.min(2, unitStates[0].facing[0] - 1) + unitStates[0].counter * 3;
                    drawSprite(1, 0, unitStates[0].pos[0] + shake, unitStates[0].pos[1] - 16, body * 3, unitStates[0].facing[0] == 3, 10 == unitStates[0].state, true);
                    pose = 183;
                    drawBody = 0;
                    if(3 == unitStates[0].animFrame)
                    {
                        // On frame 3, scrollState is armed for tierFrameCount(level) +
                        // animationInfo[569] - 1 steps, with both ranges taken from column 0 of
                        // mapSizes. The phase ends when animFrame reaches tierFrameCount(level).
                        GameRenderer assets = MainCanvas.assets;
                        int total = tierFrameCount(counters.battleState[2]) + animationInfo[569] - 1;
                        int rangeX = MainCanvas.assets.unsignedShortAt(GameTables.mapSizes, 0);
                        int rangeY = MainCanvas.assets.unsignedShortAt(GameTables.mapSizes, 0);
                        assets.scrollState.enabled = true;
                        assets.scrollState.step = 0;
                        assets.scrollState.total = total;
                        assets.scrollState.rangeX = rangeX;
                        assets.scrollState.rangeY = rangeY;
                    }
                    if(unitStates[0].animFrame >= tierFrameCount(counters.battleState[2]))
                        resetTurn();
                    break;
                }

                default:
                    break;
                }
                break;

            case 10:
                switch(unitStates[0].frame)
                {
                case 0:
                {
                    int color = unitStates[0].animFrame % 2 == 0 ? 0xffffff : 0;
                    MainCanvas.gameScreen.showEffect(1, 0, color, 0xff000000, 0, 0, false);
                    pose = 178;
                    break;
                }

                case 1:
                case 2:
                    pose = GameRenderer.min(2, unitStates[0].facing[0] - 1) + unitStates[0].counter * 3;
                    drawSprite(1, 0, unitStates[0].pos[0] + shake, unitStates[0].pos[1] - 16, pose * 3, unitStates[0].facing[0] == 3, 10 == unitStates[0].state, true);
                    drawBody = 0;
                    if(2 == unitStates[0].frame)
                    {
                        // Phase 2 ends only once no orbiting particle (type 6) is still active
                        // from firstOrbitParticle upward.
                        int active = 0;
                        for(int k = firstOrbitParticle; k < 35; k++)
                            if(MainCanvas.assets.unsignedShortAt(particles[k].data, 0) > 0 && 6 == MainCanvas.assets.unsignedShortAt(particles[k].data, 1))
                                active = 1;

                        if(active <= 0)
                            resetTurn();
                    }
                    break;

                default:
                    break;
                }
                break;

            default:
                break;
            }
            break;

        case 14:
            pose = 142 + GameRenderer.min(2, unitStates[0].facing[0] - 1) + unitStates[0].counter * 3;
            break;

        case 18:
            pose = 179;
            break;

        default:
            break;
        }
        // afterimages while raging
        if(1 <= counters.rage[0] && 9 == unitStates[0].state)
        {
            // The two copies sit 10 and 20 pixels from the player on the side opposite its facing,
            // since the offsets accumulate across the loop.
            int x = unitStates[0].pos[0] + shake;
            int y = unitStates[0].pos[1] - 16;
            for(int k = 1; k < 3; k++)
            {
                switch(unitStates[0].facing[0])
                {
                case 1:
                    y += 10;
                    break;

                case 2:
                    y -= 10;
                    break;

                case 3:
                    x += 10;
                    break;

                case 4:
                    x -= 10;
                    break;

                default:
                    break;
                }
                drawSprite(1, unitStates[0].animFrame, x, y, pose * 3, unitStates[0].facing[0] == 3, false, true);
            }

        }
        // drawBody was cleared by branches that already drew the body, or an overlay in its place.
        if(drawBody > 0)
            drawSprite(1, unitStates[0].animFrame, unitStates[0].pos[0] + shake, unitStates[0].pos[1] - 16, pose * 3, unitStates[0].facing[0] == 3, 10 == unitStates[0].state, true);
        // Hit moments run after drawing and are keyed on the frame just shown.
        switch(unitStates[0].state)
        {
        case 10:
            switch(unitStates[0].counter)
            {
            // Counter-2 combo steps hit on frames 0 and 2 of the first two steps, and on frames 2
            // and 5 of later steps.
            case 2:
                if(unitStates[0].frame < 2)
                {
                    if(unitStates[0].animFrame == 0 || unitStates[0].animFrame == 2)
                        updateAttack(0);
                } else
                if(unitStates[0].animFrame == 2 || unitStates[0].animFrame == 5)
                    updateAttack(0);
                break;

            default:
                break;
            }
            break;

        case 12:
            switch(unitStates[0].counter)
            {
            case 2:
                if(1 == unitStates[0].animFrame)
                {
                    // A counter-2 skill launches a type-1 particle on frame 1. It starts at a
                    // per-facing offset from offsetTable[0], takes its speed from dims (two shorts
                    // per facing), and carries the player's attack as power.
                    int offset = (unitStates[0].facing[0] - 1) * GameTables.frameSizes[1];
                    addParticle(1, unitStates[0].pos[0] + GameRenderer.shortAt(GameTables.offsetTable[0], offset), unitStates[0].pos[1] + GameRenderer.shortAt(GameTables.offsetTable[0], offset + 1), GameRenderer.shortAt(GameTables.dims, unitStates[0].facing[0] - 1 << 1), GameRenderer.shortAt(GameTables.dims, (unitStates[0].facing[0] - 1 << 1) + 1), 0, unitStats[0].attack);
                    MainCanvas.gameScreen.setPendingCommand(4);
                }
                break;

            default:
                break;
            }
            break;

        case 13:
            switch(counters.battleState[0])
            {
            case 1:
                if(3 == unitStates[0].animFrame)
                {
                    int offset = unitStates[0].facing[0] - 1 << 1;
                    // Kind 1 launches a type-2 particle that carries the move level; computeDamage
                    // and canBeHit read it back from data[5].
                    addParticle(2, unitStates[0].pos[0] + GameRenderer.shortAt(GameTables.offsetTable[1], offset), unitStates[0].pos[1] + GameRenderer.shortAt(GameTables.offsetTable[1], offset + 1), GameRenderer.shortAt(GameTables.dims, unitStates[0].facing[0] - 1 << 1), GameRenderer.shortAt(GameTables.dims, (unitStates[0].facing[0] - 1 << 1) + 1), counters.battleState[2], unitStats[0].attack);
                    MainCanvas.gameScreen.setPendingCommand(4);
                }
                break;

            case 3:
                if(2 == unitStates[0].frame)
                    switch(unitStates[0].animFrame)
                    {
                    case 0:
                    case 2:
                    case 4:
                    case 6:
                    case 10:
                    case 13:
                        // On selected frames of phase 2, kind 3 strikes every unit in play on
                        // screen directly, and computeDamage gives the player a sure hit in state
                        // 13.
                        for(int u = 2; u < 20; u++)
                            if(unitStates[u].state > 6 && isOnScreen(unitStates[u].box[0], unitStates[u].box[1], unitStates[u].box[2], unitStates[u].box[3]))
                                computeDamage(0, 0, u);

                        MainCanvas.gameScreen.setPendingCommand(4);
                        MainCanvas.gameScreen.updateMaxTurn(100);
                        break;

                    default:
                        break;
                    }
                break;

            case 4:
                if(2 == unitStates[0].frame && unitStates[0].animFrame >= animationInfo[pose * 3 + 2] - 1)
                {
                    // At the last frame of phase 2, kind 4 scatters 16 type-4 particles, one per
                    // cell of a 4 by 4 grid of 44 by 52 pixels starting at stage.origin, covering
                    // 176 by 208 pixels.
                    for(int row = 0; row < 4; row++)
                    {
                        for(int col = 0; col < 4; col++)
                            addParticle(4, MainCanvas.menuItems.stage.origin[0] + MainCanvas.assets.randomInRange(col * 44, (col + 1) * 44), MainCanvas.menuItems.stage.origin[1] + MainCanvas.assets.randomInRange(row * 52, (row + 1) * 52), 0, 0, counters.battleState[2], unitStats[0].attack);

                    }

                }
                if(3 == unitStates[0].frame && 3 == unitStates[0].animFrame)
                {
                    for(int u = 2; u < 20; u++)
                        if(unitStates[u].state > 6 && isOnScreen(unitStates[u].box[0], unitStates[u].box[1], unitStates[u].box[2], unitStates[u].box[3]))
                            computeDamage(0, 0, u);

                    MainCanvas.gameScreen.setPendingCommand(4);
                }
                break;

            case 8:
                if(3 == unitStates[0].frame && 4 == unitStates[0].animFrame)
                {
                    for(int u = 2; u < 20; u++)
                        if(unitStates[u].state > 6 && isOnScreen(unitStates[u].box[0], unitStates[u].box[1], unitStates[u].box[2], unitStates[u].box[3]))
                            computeDamage(0, 0, u);

                }
                break;

            case 9:
                if(1 == unitStates[0].frame && unitStates[0].animFrame < tierFrameCount(counters.battleState[2]))
                {
                    // Kind 9 drops one type-5 particle per frame inside the grid cell named by
                    // that frame's levelCoords pair. The grid size comes from mapSizes2 for the
                    // move's tier; 4 columns give cells 44 pixels wide.
                    int cellW = 176 / MainCanvas.assets.unsignedShortAt(GameTables.mapSizes2[tierOf(counters.battleState[2])], 1);
                    int cellH = 208 / MainCanvas.assets.unsignedShortAt(GameTables.mapSizes2[tierOf(counters.battleState[2])], 2);
                    addParticle(5, MainCanvas.menuItems.stage.origin[0] + MainCanvas.assets.randomInRange(MainCanvas.assets.unsignedShortAt(levelCoords, unitStates[0].animFrame << 1) * cellW, (MainCanvas.assets.unsignedShortAt(levelCoords, unitStates[0].animFrame << 1) + 1) * cellW), MainCanvas.menuItems.stage.origin[1] + MainCanvas.assets.randomInRange(MainCanvas.assets.unsignedShortAt(levelCoords, (unitStates[0].animFrame << 1) + 1) * cellH, (MainCanvas.assets.unsignedShortAt(levelCoords, (unitStates[0].animFrame << 1) + 1) + 1) * cellH), 0, 0, counters.battleState[2], unitStats[0].attack);
                    if(unitStates[0].animFrame == 0 || 5 == unitStates[0].animFrame || 10 == unitStates[0].animFrame)
                        MainCanvas.gameScreen.setPendingCommand(4);
                    if(unitStates[0].animFrame % 2 == 0)
                        MainCanvas.gameScreen.updateMaxTurn(100);
                }
                break;

            case 10:
                if(1 == unitStates[0].frame && unitStates[0].animFrame == 0)
                {
                    // Kind 10 spawns five orbiting particles around an offset from the player, 72
                    // degrees apart. rotations has five entries indexed by particle slot minus
                    // firstOrbitParticle, so these particles must occupy five consecutive slots
                    // starting at the first one found below.
                    basePosition[0] = unitStates[0].pos[0] + GameRenderer.shortAt(GameTables.offsetTable[3], 0);
                    basePosition[1] = unitStates[0].pos[1] + GameRenderer.shortAt(GameTables.offsetTable[3], 1);
                    for(int k = 0; k < 5; k++)
                    {
                        addParticle(6, basePosition[0], basePosition[1], 0, k + 1, counters.battleState[2], unitStats[0].attack);
                        rotations[k] = k * 72;
                    }

                    firstOrbitParticle = 0;
                    for(int k = 0; k < 35; k++)
                        if(MainCanvas.assets.unsignedShortAt(particles[k].data, 0) > 0 && 6 == MainCanvas.assets.unsignedShortAt(particles[k].data, 1))
                        {
                            firstOrbitParticle = k;
                            break;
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
        // battleState[1] counts the frames of the active special move; the phases of kinds 5 and 6
        // use it.
        unitStates[0].animFrame++;
        if(counters.battleState[0] != 0)
            counters.battleState[1]++;
        // The pose has ended, so this switch decides the next state or phase.
        if(unitStates[0].animFrame >= animationInfo[pose * 3 + 2])
        {
            switch(unitStates[0].state)
            {
            case 1:
                // The death pose ends by handing control to MainCanvas.setState(2, 22, true).
                // animFrame keeps counting in state 1 because it is not reset below.
                MainCanvas.setState(2, 22, true);
                break;

            case 2:
                setUnitState(0, 8);
                // Guard starts at tick 13, so it lasts until updateTimers counts it to 26.
                counters.guard[0] = 1;
                counters.guard[1] = 13;
                break;

            case 3:
                if(unitStats[0].hp > 0)
                    setUnitState(0, 6);
                else
                    setUnitState(0, 1);
                break;

            case 4:
            case 6:
                if(unitStates[0].frame == 0)
                    unitStates[0].frame++;
                else
                if(1 == unitStates[0].frame)
                    setUnitState(0, 8);
                break;

            case 10:
                // A facing chosen by updateAttack after a miss takes effect between combo steps.
                if(nextFace != 0)
                {
                    unitStates[0].facing[0] = nextFace;
                    nextFace = 0;
                }
                // In scene 13 the next step is queued automatically. The combo moves on to the
                // queued step when it lies past the current one and not past the last step for
                // this counter; otherwise the player idles.
                if(13 == MainCanvas.scene)
                    MainCanvas.gameScreen.cursorIndex++;
                if(MainCanvas.gameScreen.cursorIndex > unitStates[0].frame && ((unitStates[0].counter - 1 << 1) + 1 < 0 || MainCanvas.gameScreen.cursorIndex <= GameTables.stepTable[(unitStates[0].counter - 1 << 1) + 1]))
                {
                    unitStates[0].frame = MainCanvas.gameScreen.cursorIndex;
                    break;
                }
                setUnitState(0, 8);
                break;

            case 12:
                setUnitState(0, 8);
                break;

            case 13:
                switch(counters.battleState[0])
                {
                case 1:
                case 2:
                    resetTurn();
                    break;

                case 3:
                    if(unitStates[0].frame < 2)
                        unitStates[0].frame++;
                    break;

                case 4:
                    switch(unitStates[0].frame)
                    {
                    case 0:
                    case 1:
                    case 2:
                        unitStates[0].frame++;
                        if(1 == unitStates[0].frame)
                            MainCanvas.gameScreen.showEffect(1, 0, 0, 0xff000000, 0, 0, false);
                        break;

                    case 3:
                        resetTurn();
                        break;

                    default:
                        break;
                    }
                    break;

                case 5:
                    if(unitStates[0].frame == 0)
                    {
                        unitStates[0].frame++;
                        unitStates[0].animFrame = 0;
                        counters.battleState[1] = 0;
                    }
                    break;

                case 6:
                    if(unitStates[0].frame == 0)
                    {
                        // summon a double of the player
                        unitStates[0].frame++;
                        unitStates[0].animFrame = 0;
                        counters.battleState[1] = 0;
                        // The double copies the player's position, facing, combo counter, hp and
                        // defensive stats, and its velocity is a tenth of the way to a random free
                        // tile in view. The do-while repeats until canPlace accepts a tile, with
                        // no limit on attempts.
                        unitStates[1].state = 9;
                        unitStates[1].unitType = 1;
                        unitStates[1].pos = GameRenderer.copyIntArray(unitStates[0].pos, 2);
                        unitStates[1].facing = GameRenderer.copyIntArray(unitStates[0].facing, 2);
                        unitStates[1].animFrame = 0;
                        unitStates[1].counter = unitStates[0].counter;
                        unitStats[1].hp = unitStats[0].hp;
                        unitStats[1].maxHp = unitStats[0].maxHp;
                        unitStats[1].defense = unitStats[0].defense;
                        unitStats[1].evasion = unitStats[0].evasion;
                        unitStats[1].speed = unitStats[0].speed;
                        int tileX;
                        int tileY;
                        do
                        {
                            tileX = MainCanvas.menuItems.stage.view[0] + MainCanvas.assets.randomInRange(2, 10);
                            tileY = MainCanvas.menuItems.stage.view[1] + MainCanvas.assets.randomInRange(2, 12);
                        } while(!canPlace(1, tileX, tileY));
                        unitStates[1].restPos[0] = tileX * 20 + 10;
                        unitStates[1].restPos[1] = tileY * 20 + 19;
                        unitStates[1].velocity[0] = (unitStates[1].restPos[0] - unitStates[1].pos[0]) / 10;
                        unitStates[1].velocity[1] = (unitStates[1].restPos[1] - unitStates[1].pos[1]) / 10;
                        MainCanvas.gameScreen.setPendingCommand(4);
                    }
                    break;

                case 8:
                    switch(unitStates[0].frame)
                    {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        if(2 == unitStates[0].frame)
                            MainCanvas.gameScreen.setPendingCommand(4);
                        unitStates[0].frame++;
                        break;

                    case 4:
                        resetTurn();
                        break;

                    default:
                        break;
                    }
                    break;

                case 9:
                    if(unitStates[0].frame <= 0)
                        unitStates[0].frame++;
                    break;

                case 10:
                    if(unitStates[0].frame < 2)
                        unitStates[0].frame++;
                    break;

                default:
                    break;
                }
                break;

            case 14:
                setUnitState(0, 8);
                break;

            case 18:
                if(unitStates[0].frame < 3)
                {
                    unitStates[0].frame++;
                    break;
                }
                setUnitState(0, 8);
                MainCanvas.gameScreen.showEffect(2, 0, 0xffffff, 0xff000000, 0, 0, true);
                break;

            default:
                break;
            }
            // animFrame restarts for the next pose except in the death state.
            if(1 != unitStates[0].state)
                unitStates[0].animFrame = 0;
        }
        // When short timer 2 is enabled and tempCounters[0] is -5 or 53, tempCounters[2] climbs
        // each frame. From 4 on, a cycling bank 8 image (22 + n % 3) is drawn above the player,
        // and at 6 the pending menu opens with a flash.
        if(MainCanvas.assets.unsignedShortAt(shortTimers[2].flags, 0) != 0 && MainCanvas.assets.unsignedShortAt(shortTimers[2].flags, 3) > 0 && (-5 == tempCounters[0] || 53 == tempCounters[0]))
        {
            tempCounters[2]++;
            if(tempCounters[2] > 3)
            {
                if(6 == tempCounters[2])
                {
                    MainCanvas.gameScreen.pendingMenu = true;
                    MainCanvas.gameScreen.showEffect(2, 0, 0xffffff, 0xff000000, 0, 0, true);
                    MainCanvas.gameScreen.updateMaxTurn(100);
                }
                if(MainCanvas.assets.imageBank[8][22 + tempCounters[2] % 3] == null)
                    MainCanvas.assets.imageBank[8][22 + tempCounters[2] % 3] = MainCanvas.loadImage(new StringBuffer("/img/ImgEtcEffect[").append(22 + tempCounters[2] % 3).append("].png").toString());
                StageController.drawTileAt(MainCanvas.assets.imageBank[8][22 + tempCounters[2] % 3], unitStates[0].pos[0], unitStates[0].pos[1] - 10, 0, MainCanvas.assets.getTable(8, 22 + tempCounters[2] % 3));
            }
        }
        // When tempCounters[0] returns to 0 the count winds down by one per frame, and reaching 0
        // forgets the remembered direction in tempCounters[1].
        if(tempCounters[0] == 0 && tempCounters[2] > 0)
        {
            tempCounters[2]--;
            if(tempCounters[2] == 0)
                tempCounters[1] = 0;
        }
        return result;
    }

    /**
     * Returns the frame count for a special-move level, read from tierTable: levels up to 2 use
     * tier 0, 3 and 4 tier 1, and higher levels tier 2.
     */
    private static int tierFrameCount(int level)
    {
        int tier;
        if(level <= 2)
            tier = 0;
        else
        if(level <= 4)
            tier = 1;
        else
            tier = 2;
        return MainCanvas.assets.unsignedShortAt(GameTables.tierTable, tier);
    }

    /**
     * Same tier split as tierFrameCount: level 4 gives 1 and level 5 gives 2.
     */
    static int tierOf(int level)
    {
        int tier;
        if(level <= 2)
            tier = 0;
        else
        if(level <= 4)
            tier = 1;
        else
            tier = 2;
        return tier;
    }

    /**
     * Adds experience and performs at most one level-up per call. expCounters holds the previous
     * threshold, the total so far and the next threshold. Level 99 stops all gains.
     */
    final void addExperience(int exp)
    {
        if(unitStats[0].level >= 99)
            return;
        counters.expCounters[1] += exp;
        // During a special move the points are kept but the level check waits; resetTurn calls
        // this with 0 afterwards to catch up.
        if(13 == unitStates[0].state)
            return;
        if(counters.expCounters[1] >= counters.expCounters[2])
        {
            unitStats[0].level++;
            int previous = counters.expCounters[2];
            // The next threshold is 2·current + 4·new level - previous. With previous 0 and
            // current 10, reaching level 2 sets 20 + 8 - 0 = 28, and previous becomes 10. At 99
            // the total is pinned to the threshold.
            if(unitStats[0].level < 99)
                counters.expCounters[2] = (counters.expCounters[2] << 1) + (unitStats[0].level << 2) - counters.expCounters[0];
            else
                counters.expCounters[1] = counters.expCounters[2];
            counters.expCounters[0] = previous;
            // A level raises maxHp and maxMp by random amounts and fully heals. In scene 14 it
            // also plays state 2, which ends in a short guard.
            unitStats[0].maxHp += MainCanvas.assets.randomInRange(4, 7);
            unitStats[0].maxMp += MainCanvas.assets.randomInRange(2, 5);
            counters.bonusXp += 4;
            counters.stageCount++;
            unitStats[0].hp = unitStats[0].maxHp;
            unitStats[0].mp = unitStats[0].maxMp;
            if(14 == MainCanvas.scene)
            {
                setUnitState(0, 2);
                MainCanvas.gameScreen.setPendingCommand(4);
            }
        }
    }

    /**
     * Drops a pickup into the first free of 10 slots, 7 pixels above the given y; data holds
     * [state 1, kind, value1, value2]. If every slot is taken, the pickup is lost.
     */
    private void addProjectile(int x, int y, int kind, int value1, int value2)
    {
        for(int i = 0; i < 10; i++)
            if(MainCanvas.assets.unsignedShortAt(projectiles[i].data, 0) == 0)
            {
                projectiles[i].x = x;
                projectiles[i].y = y - 7;
                projectiles[i].data[0] = 1;
                projectiles[i].data[1] = (short)kind;
                projectiles[i].data[2] = (short)value1;
                projectiles[i].data[3] = (short)value2;
                projectiles[i].age = 0;
                return;
            }

    }

    /**
     * A fresh zeroed data array sets state 0, which frees the slot for addProjectile.
     */
    final void clearProjectile(int index)
    {
        projectiles[index].x = 0;
        projectiles[index].y = 0;
        projectiles[index].data = new short[4];
        projectiles[index].age = 0;
    }

    /**
     * Draws live pickups inside the visible area, using a 14 by 14 box around their point. Bank 11
     * images are used directly here, so they must be loaded before pickups appear.
     */
    final void drawProjectiles()
    {
        for(int i = 0; i < 10; i++)
        {
            int state = MainCanvas.assets.unsignedShortAt(projectiles[i].data, 0);
            if(state == 0 || !isOnScreen(projectiles[i].y - 7, projectiles[i].y + 7, projectiles[i].x - 7, projectiles[i].x + 7))
                continue;
            // blink before disappearing
            if(1 == state || (MainCanvas.gameScreen.frameCount >> 1) % 2 != 0)
            {
                // State 2 pickups blink: they are drawn while (frameCount >> 1) is odd, i.e. two
                // frames on and two off.
                int id = MainCanvas.assets.unsignedShortAt(projectiles[i].data, 2);
                switch(MainCanvas.assets.unsignedShortAt(projectiles[i].data, 1))
                {
                default:
                    break;

                case 1:
                    StageController.drawTileAt(MainCanvas.assets.imageBank[11][0], projectiles[i].x, projectiles[i].y, 0, MainCanvas.assets.getTable(11, 0));
                    break;

                case 2:
                    StageController.drawTileAt(MainCanvas.assets.imageBank[11][MainCanvas.assets.unsignedShortAt(ItemCatalog.itemKinds[id], 0)], projectiles[i].x, projectiles[i].y, 0, MainCanvas.assets.getTable(11, MainCanvas.assets.unsignedShortAt(ItemCatalog.itemKinds[id], 0)));
                    break;

                case 3:
                    StageController.drawTileAt(MainCanvas.assets.imageBank[11][MainCanvas.creditsScreen.tempCounters[id] + MainCanvas.assets.unsignedShortAt(ItemCatalog.itemIndexTable[id][MainCanvas.assets.unsignedShortAt(projectiles[i].data, 3)], 2)], projectiles[i].x, projectiles[i].y, 0, MainCanvas.assets.getTable(11, MainCanvas.creditsScreen.tempCounters[id] + MainCanvas.assets.unsignedShortAt(ItemCatalog.itemIndexTable[id][MainCanvas.assets.unsignedShortAt(projectiles[i].data, 3)], 2)));
                    break;
                }
            }
        }

    }

    /**
     * Ages pickups and collects those touching the player. A pickup spends 130 frames in state 1
     * and 65 blinking frames in state 2, then is removed.
     */
    final void updateProjectiles()
    {
        int rect[] = new int[4];
        for(int i = 0; i < 10; i++)
        {
            int state = MainCanvas.assets.unsignedShortAt(projectiles[i].data, 0);
            if(state == 0)
                continue;
            projectiles[i].age++;
            if(1 == state)
            {
                if(projectiles[i].age >= 130)
                {
                    projectiles[i].data[0] = 2;
                    projectiles[i].age = 0;
                }
            } else
            if(2 == state && projectiles[i].age >= 65)
            {
                clearProjectile(i);
                continue;
            }
            if(isOnScreen(projectiles[i].y - 7, projectiles[i].y + 7, projectiles[i].x - 7, projectiles[i].x + 7))
            {
                rect[0] = projectiles[i].y - 7;
                rect[1] = projectiles[i].y + 7;
                rect[2] = projectiles[i].x - 7;
                rect[3] = projectiles[i].x + 7;
                if(rectsOverlap(rect, unitStates[0].box, 0))
                {
                    boolean picked = false;
                    int id = MainCanvas.assets.unsignedShortAt(projectiles[i].data, 2);
                    int sub = MainCanvas.assets.unsignedShortAt(projectiles[i].data, 3);
                    switch(MainCanvas.assets.unsignedShortAt(projectiles[i].data, 1))
                    {
                    case 1:
                    {
                        // applyDamage split the gold into value1 = gold / 255 and value2 = gold %
                        // 255, so 300 arrives as 1 and 45 and is rebuilt as 255 + 45 = 300.
                        int gold = MainCanvas.assets.unsignedShortAt(projectiles[i].data, 2) * 255 + MainCanvas.assets.unsignedShortAt(projectiles[i].data, 3);
                        ScoreSaver.addGold(gold);
                        message = new StringBuffer(String.valueOf(gold)).append("\u91d1").toString();
                        picked = true;
                        break;
                    }

                    case 2:
                        message = GameRenderer.concatStrings("", ItemCatalog.itemNames[id]);
                        // Items and units are taken only if addItem or addUnit accepts them;
                        // otherwise the pickup stays on the ground and is tried again on a later
                        // frame.
                        if(MainCanvas.gameScreen.addItem(id, sub))
                            picked = true;
                        break;

                    case 3:
                        if(MainCanvas.gameScreen.addUnit(id, sub))
                        {
                            message = GameRenderer.concatStrings("", ItemCatalog.itemLabels[id][MainCanvas.assets.unsignedShortAt(ItemCatalog.itemIndexTable[id][sub], 2)]);
                            picked = true;
                        }
                        break;

                    default:
                        break;
                    }
                    // A successful pickup shows its message, frees the slot and calls
                    // setPendingCommand(4).
                    if(picked)
                    {
                        MainCanvas.gameScreen.pushMessage(message, 13);
                        clearProjectile(i);
                        MainCanvas.gameScreen.setPendingCommand(4);
                    }
                }
            }
        }

    }

    /**
     * Draws every active effect slot by type, then advances its frame and frees it at its
     * duration. Types 5 to 8 show damage numbers, 9 a critical burst with its number, and 13 the
     * rising marker computeDamage leaves when damage is 0.
     */
    final void drawEffects()
    {
        for(int i = 0; i < 20; i++)
        {
            switch(effects[i].type)
            {
            default:
                break;

            // Types 1 to 4 play bank 8 frames starting at 29 or at 25; the second type of each
            // pair is drawn with a different transform value.
            case 1:
            case 2:
                if(MainCanvas.assets.imageBank[8][29 + effects[i].frame] == null)
                    MainCanvas.assets.imageBank[8][29 + effects[i].frame] = MainCanvas.loadImage(new StringBuffer("/img/ImgEtcEffect[").append(29 + effects[i].frame).append("].png").toString());
                StageController.drawTileAt(MainCanvas.assets.imageBank[8][29 + effects[i].frame], effects[i].x, effects[i].y, effects[i].type == 1 ? 0 : 2, MainCanvas.assets.getTable(8, 29 + effects[i].frame));
                break;

            case 3:
            case 4:
                if(MainCanvas.assets.imageBank[8][25 + effects[i].frame] == null)
                    MainCanvas.assets.imageBank[8][25 + effects[i].frame] = MainCanvas.loadImage(new StringBuffer("/img/ImgEtcEffect[").append(25 + effects[i].frame).append("].png").toString());
                StageController.drawTileAt(MainCanvas.assets.imageBank[8][25 + effects[i].frame], effects[i].x, effects[i].y, effects[i].type == 3 ? 0 : 1, MainCanvas.assets.getTable(8, 25 + effects[i].frame));
                break;

            case 5:
            case 6:
                // Types 5 and 6 add an impact picture for frames 0 to 2. On frame 0, extra sparks
                // are drawn only in gameScreen mode 0 and only on certain random rolls.
                switch(effects[i].frame)
                {
                case 0:
                    if(MainCanvas.assets.imageBank[8][98] == null)
                        MainCanvas.assets.imageBank[8][98] = MainCanvas.loadImage("/img/ImgEtcEffect[98].png");
                    StageController.drawTileAt(MainCanvas.assets.imageBank[8][98], effects[i].x, effects[i].y, 0, MainCanvas.assets.getTable(8, 98));
                    if(MainCanvas.gameScreen.mode == 0)
                    {
                        if(MainCanvas.assets.randomInRange(0, 2) > 0)
                        {
                            if(MainCanvas.assets.imageBank[8][90] == null)
                                MainCanvas.assets.imageBank[8][90] = MainCanvas.loadImage("/img/ImgEtcEffect[90].png");
                            StageController.drawTileAt(MainCanvas.assets.imageBank[8][90], effects[i].x, effects[i].y, MainCanvas.assets.randomInRange(0, 2) == 0 ? 0 : 1, MainCanvas.assets.getTable(8, 90));
                        }
                        if(MainCanvas.assets.randomInRange(0, 4) == 0)
                        {
                            if(MainCanvas.assets.imageBank[8][112] == null)
                                MainCanvas.assets.imageBank[8][112] = MainCanvas.loadImage("/img/ImgEtcEffect[112].png");
                            StageController.drawTileAt(MainCanvas.assets.imageBank[8][112], effects[i].x, effects[i].y, 0, MainCanvas.assets.getTable(8, 112));
                        }
                    }
                    break;

                case 1:
                case 2:
                    if(MainCanvas.assets.imageBank[8][99] == null)
                        MainCanvas.assets.imageBank[8][99] = MainCanvas.loadImage("/img/ImgEtcEffect[99].png");
                    StageController.drawTileAt(MainCanvas.assets.imageBank[8][99], effects[i].x, effects[i].y, 0, MainCanvas.assets.getTable(8, 99));
                    break;

                default:
                    break;
                }
                // fall through
            case 7:
            case 8:
                // Numbers are centred by half their width at 13 pixels per digit and rise 8 pixels
                // per frame. The style is (type - 5) % 2, so types 5 and 7 use 0 and types 6 and 8
                // use 1.
                if(effects[i].value > 0)
                {
                    message = GameRenderer.concatInt("", effects[i].value);
                    HudRenderer.drawEffectDigits(message, effects[i].x + ((message.length() - 1) * 13 >> 1), effects[i].y - (effects[i].frame << 3), (effects[i].type - 5) % 2, true);
                }
                break;

            case 9:
                if(effects[i].frame < 3)
                {
                    if(MainCanvas.assets.imageBank[8][145 + effects[i].frame] == null)
                        MainCanvas.assets.imageBank[8][145 + effects[i].frame] = MainCanvas.loadImage(new StringBuffer("/img/ImgEtcEffect[").append(145 + effects[i].frame).append("].png").toString());
                    StageController.drawTileAt(MainCanvas.assets.imageBank[8][145 + effects[i].frame], effects[i].x, effects[i].y, 0, MainCanvas.assets.getTable(8, 145 + effects[i].frame));
                }
                if(effects[i].value > 0)
                {
                    message = GameRenderer.concatInt("", effects[i].value);
                    HudRenderer.drawEffectDigits(message, effects[i].x + ((message.length() - 1) * 13 >> 1), effects[i].y - (effects[i].frame << 3), 1, true);
                }
                break;

            case 10:
                if(MainCanvas.assets.imageBank[8][67 + effects[i].frame % 2] == null)
                    MainCanvas.assets.imageBank[8][67 + effects[i].frame % 2] = MainCanvas.loadImage(new StringBuffer("/img/ImgEtcEffect[").append(67 + effects[i].frame % 2).append("].png").toString());
                StageController.drawTileAt(MainCanvas.assets.imageBank[8][67 + effects[i].frame % 2], effects[i].x, effects[i].y, 0, MainCanvas.assets.getTable(8, 67 + effects[i].frame % 2));
                break;

            case 11:
                // Type 11 shows picture 37 + frame - 1 only for frames 1 to duration - 1.
                if(MainCanvas.assets.imageBank[8][37 + (effects[i].frame - 1)] == null)
                    MainCanvas.assets.imageBank[8][37 + (effects[i].frame - 1)] = MainCanvas.loadImage(new StringBuffer("/img/ImgEtcEffect[").append(37 + (effects[i].frame - 1)).append("].png").toString());
                if(effects[i].frame > 0 && effects[i].frame < effects[i].duration)
                    StageController.drawTileAt(MainCanvas.assets.imageBank[8][37 + (effects[i].frame - 1)], effects[i].x, effects[i].y, 0, MainCanvas.assets.getTable(8, 37 + (effects[i].frame - 1)));
                break;

            case 12:
                drawSprite(3, effects[i].frame % 2, effects[i].x, effects[i].y - 13, 576, false, false, true);
                break;

            case 13:
                if(MainCanvas.assets.imageBank[8][144] == null)
                    MainCanvas.assets.imageBank[8][144] = MainCanvas.loadImage("/img/ImgEtcEffect[144].png");
                StageController.drawTileAt(MainCanvas.assets.imageBank[8][144], effects[i].x, effects[i].y - (effects[i].frame << 3), 0, MainCanvas.assets.getTable(8, 144));
                break;
            }
            // Type 0 marks a free slot; the other fields are set to -1 or 0 on release.
            if(effects[i].type > 0)
            {
                effects[i].frame++;
                if(effects[i].frame >= effects[i].duration)
                {
                    effects[i].type = 0;
                    effects[i].x = -1;
                    effects[i].y = -1;
                    effects[i].value = -1;
                    effects[i].frame = 0;
                    effects[i].duration = 0;
                }
            }
        }

    }

    /**
     * Starts a particle in the first free of 35 slots (data[0] == 0); if none is free, it is
     * dropped. data holds [owner, type, dx, dy, direction, level]. Types up to 6 get owner 1 and
     * hit units 2 to 19, higher types get owner 2 and hit slots 0 and 1, as killParticle shows.
     * power is the damage base, and halfW and halfH, taken from effectDefs, give its hit box.
     */
    final void addParticle(int type, int x, int y, int dx, int dy, int level, int power)
    {
        for(int i = 0; i < 35; i++)
            if(MainCanvas.assets.unsignedShortAt(particles[i].data, 0) == 0)
            {
                if(type <= 6)
                    particles[i].data[0] = 1;
                else
                    particles[i].data[0] = 2;
                particles[i].data[1] = (short)type;
                particles[i].x = x;
                particles[i].y = y;
                particles[i].data[2] = (short)dx;
                particles[i].data[3] = (short)dy;
                switch(type)
                {
                case 1:
                case 2:
                case 4:
                case 5:
                    // Player skill types take the player's facing and restart mirror, the count of
                    // units already hit that computeDamage uses as the type-1 multiplier column.
                    particles[i].data[4] = (short)unitStates[0].facing[0];
                    mirror = 0;
                    break;

                case 3:
                    particles[i].data[4] = (short)directionCode(dx, dy);
                    break;

                case 6:
                case 18:
                    // Orbit particles keep their orbit number in both dy and the direction field.
                    particles[i].data[4] = (short)dy;
                    break;

                case 7:
                    // Type 7 direction is 1 when vertical speed exceeds horizontal by 5 or more,
                    // -1 when horizontal exceeds vertical by 5 or more, and 0 otherwise; (2, 9)
                    // gives sign(7 / 5) = 1.
                    particles[i].data[4] = (short)GameRenderer.sign((GameRenderer.abs(dy) - GameRenderer.abs(dx)) / 5);
                    break;

                case 16:
                    particles[i].data[4] = (short)directionCode(dx, dy);
                    break;

                default:
                    particles[i].data[4] = (short)(dx > 0 ? 1 : 0);
                    break;
                }
                particles[i].data[5] = (short)level;
                particles[i].power = power;
                particles[i].halfW = MainCanvas.assets.unsignedShortAt(GameTables.effectDefs[type], 0);
                particles[i].halfH = MainCanvas.assets.unsignedShortAt(GameTables.effectDefs[type], 1);
                particles[i].age = 0;
                return;
            }

    }

    /**
     * Encodes the signs of (x, y) as the eight movement directions applyAction uses: (0,-) 1,
     * (0,+) 2, (-,0) 3, (+,0) 4, (-,-) 5, (-,+) 6, (+,-) 7, (+,+) 8, and (0,0) 0.
     */
    private static int directionCode(int x, int y)
    {
        if(x > 0)
        {
            if(y > 0)
                return 8;
            return y != 0 ? 7 : 4;
        }
        if(x == 0)
        {
            if(y > 0)
                return 2;
            return y >= 0 ? 0 : 1;
        }
        if(y > 0)
            return 6;
        return y != 0 ? 5 : 3;
    }

    /**
     * Frees every particle slot, or, with all false, every slot except those of type 19. Empty
     * slots count as non-flying and also get a fresh zeroed array.
     */
    final void resetParticles(boolean all)
    {
        for(int i = 0; i < 35; i++)
            if(all || !isFlying(MainCanvas.assets.unsignedShortAt(particles[i].data, 1)))
                particles[i].data = new short[6];

    }

    /**
     * Draws active on-screen particles by type. Type 19 is drawn only in mode 1, as in
     * updateParticles, and some types also free themselves here when their drawing runs out.
     */
    final void drawParticles()
    {
        for(int i = 0; i < 35; i++)
        {
            int type = MainCanvas.assets.unsignedShortAt(particles[i].data, 1);
            if(1 != mode && isFlying(type) || MainCanvas.assets.unsignedShortAt(particles[i].data, 0) <= 0)
                continue;
            int dx = GameRenderer.shortAt(particles[i].data, 2);
            int dy = GameRenderer.shortAt(particles[i].data, 3);
            int dir = GameRenderer.shortAt(particles[i].data, 4);
            if(!isOnScreen(particles[i].y - particles[i].halfH, particles[i].y + particles[i].halfH, particles[i].x - particles[i].halfW, particles[i].x + particles[i].halfW))
                continue;
            switch(type)
            {
            default:
                break;

            case 1:
                drawSprite(3, particles[i].age % 2, particles[i].x, particles[i].y, (169 + GameRenderer.min(2, dir - 1)) * 3, dir == 3, false, true);
                break;

            case 2:
                if(MainCanvas.assets.imageBank[8][dir + 113] == null)
                    MainCanvas.assets.imageBank[8][dir + 113] = MainCanvas.loadImage(new StringBuffer("/img/ImgEtcEffect[").append(dir + 113).append("].png").toString());
                StageController.drawTileAt(MainCanvas.assets.imageBank[8][dir + 113], particles[i].x, particles[i].y, 0, MainCanvas.assets.getTable(8, dir + 113));
                break;

            case 3:
                drawSprite(3, particles[i].age % 2, particles[i].x, particles[i].y, (186 + GameRenderer.min(2, dir - 1)) * 3, dir == 3, false, true);
                break;

            case 4:
                drawSprite(3, unitStates[0].animFrame, particles[i].x, particles[i].y, 570, false, false, true);
                break;

            case 5:
            case 17:
                // Types 5 and 17 play animation 567 and end once age reaches the frame count
                // stored in animationInfo[569].
                if(particles[i].age >= animationInfo[569])
                    particles[i].data = new short[6];
                else
                    drawSprite(3, particles[i].age, particles[i].x, particles[i].y, 567, false, true, true);
                break;

            case 6:
            case 18:
            {
                int anim;
                // The move level picks the orbit animation: level 1 gives row 191, level 2 row
                // 192, and any other level 185.
                switch(MainCanvas.assets.unsignedShortAt(particles[i].data, 5))
                {
                case 1:
                    anim = 191;
                    break;

                case 2:
                    anim = 192;
                    break;

                default:
                    anim = 185;
                    break;
                }
                drawSprite(3, particles[i].age % 2, particles[i].x, particles[i].y, anim * 3, false, false, true);
                break;
            }

            case 7:
                if(MainCanvas.assets.imageBank[6][dir + 98] == null)
                    MainCanvas.assets.imageBank[6][dir + 98] = MainCanvas.loadImage(new StringBuffer("/img/ImgMonNormal[").append(dir + 98).append("].png").toString());
                StageController.drawTileAt(MainCanvas.assets.imageBank[6][dir + 98], particles[i].x, particles[i].y, GameRenderer.sign(dx) == GameRenderer.sign(dy) ? 2 : 0, MainCanvas.assets.getTable(6, dir + 98));
                break;

            case 8:
                if(MainCanvas.assets.imageBank[8][104 + particles[i].age % 2] == null)
                    MainCanvas.assets.imageBank[8][104 + particles[i].age % 2] = MainCanvas.loadImage(new StringBuffer("/img/ImgEtcEffect[").append(104 + particles[i].age % 2).append("].png").toString());
                StageController.drawTileAt(MainCanvas.assets.imageBank[8][104 + particles[i].age % 2], particles[i].x, particles[i].y, dir, MainCanvas.assets.getTable(8, 104 + particles[i].age % 2));
                break;

            case 9:
                if(MainCanvas.assets.imageBank[6][50 + particles[i].age % 2] == null)
                    MainCanvas.assets.imageBank[6][50 + particles[i].age % 2] = MainCanvas.loadImage(new StringBuffer("/img/ImgMonNormal[").append(50 + particles[i].age % 2).append("].png").toString());
                StageController.drawTileAt(MainCanvas.assets.imageBank[6][50 + particles[i].age % 2], particles[i].x, particles[i].y, dir, MainCanvas.assets.getTable(6, 50 + particles[i].age % 2));
                break;

            case 10:
                if(MainCanvas.assets.imageBank[6][106] == null)
                    MainCanvas.assets.imageBank[6][106] = MainCanvas.loadImage("/img/ImgMonNormal[106].png");
                StageController.drawTileAt(MainCanvas.assets.imageBank[6][106], particles[i].x, particles[i].y, 0, MainCanvas.assets.getTable(6, 106));
                break;

            case 11:
                if(MainCanvas.assets.imageBank[6][107] == null)
                    MainCanvas.assets.imageBank[6][107] = MainCanvas.loadImage("/img/ImgMonNormal[107].png");
                StageController.drawTileAt(MainCanvas.assets.imageBank[6][107], particles[i].x, particles[i].y, 0, MainCanvas.assets.getTable(6, 107));
                // Type 11 falls onto its spot: it starts dx·dy pixels above and drops dy per
                // frame, landing at age dx, so dx 10 and dy 6 start 60 pixels up. Ages dx to dx +
                // 4 play the impact, and the next frame frees it.
                if(particles[i].age >= dx)
                {
                    switch(particles[i].age - dx)
                    {
                    case 0:
                        if(MainCanvas.assets.imageBank[6][111] == null)
                            MainCanvas.assets.imageBank[6][111] = MainCanvas.loadImage("/img/ImgMonNormal[111].png");
                        if(MainCanvas.assets.imageBank[6][112] == null)
                            MainCanvas.assets.imageBank[6][112] = MainCanvas.loadImage("/img/ImgMonNormal[112].png");
                        StageController.drawTileAt(MainCanvas.assets.imageBank[6][112], particles[i].x, particles[i].y, 0, MainCanvas.assets.getTable(6, 112));
                        StageController.drawTileAt(MainCanvas.assets.imageBank[6][111], particles[i].x, particles[i].y, 0, MainCanvas.assets.getTable(6, 111));
                        break;

                    case 1:
                        if(MainCanvas.assets.imageBank[6][111] == null)
                            MainCanvas.assets.imageBank[6][111] = MainCanvas.loadImage("/img/ImgMonNormal[111].png");
                        if(MainCanvas.assets.imageBank[6][113] == null)
                            MainCanvas.assets.imageBank[6][113] = MainCanvas.loadImage("/img/ImgMonNormal[113].png");
                        StageController.drawTileAt(MainCanvas.assets.imageBank[6][113], particles[i].x, particles[i].y, 0, MainCanvas.assets.getTable(6, 113));
                        StageController.drawTileAt(MainCanvas.assets.imageBank[6][111], particles[i].x, particles[i].y - 6, 0, MainCanvas.assets.getTable(6, 111));
                        break;

                    case 2:
                        if(MainCanvas.assets.imageBank[6][111] == null)
                            MainCanvas.assets.imageBank[6][111] = MainCanvas.loadImage("/img/ImgMonNormal[111].png");
                        StageController.drawTileAt(MainCanvas.assets.imageBank[6][111], particles[i].x, particles[i].y - 8, 0, MainCanvas.assets.getTable(6, 111));
                        break;

                    case 3:
                    case 4:
                        if(MainCanvas.assets.imageBank[6][110] == null)
                            MainCanvas.assets.imageBank[6][110] = MainCanvas.loadImage("/img/ImgMonNormal[110].png");
                        StageController.drawTileAt(MainCanvas.assets.imageBank[6][110], particles[i].x, particles[i].y, 0, MainCanvas.assets.getTable(6, 110));
                        break;

                    default:
                        particles[i].data = new short[6];
                        break;
                    }
                    break;
                }
                if(MainCanvas.assets.imageBank[6][111] == null)
                    MainCanvas.assets.imageBank[6][111] = MainCanvas.loadImage("/img/ImgMonNormal[111].png");
                StageController.drawTileAt(MainCanvas.assets.imageBank[6][111], particles[i].x, particles[i].y + (dx - particles[i].age) * dy, 0, MainCanvas.assets.getTable(6, 111));
                break;

            case 12:
                if(MainCanvas.assets.imageBank[6][107] == null)
                    MainCanvas.assets.imageBank[6][107] = MainCanvas.loadImage("/img/ImgMonNormal[107].png");
                StageController.drawTileAt(MainCanvas.assets.imageBank[6][107], particles[i].x, particles[i].y + 7, 0, MainCanvas.assets.getTable(6, 107));
                if(particles[i].age == 0)
                {
                    if(MainCanvas.assets.imageBank[6][25] == null)
                        MainCanvas.assets.imageBank[6][25] = MainCanvas.loadImage("/img/ImgMonNormal[25].png");
                    StageController.drawTileAt(MainCanvas.assets.imageBank[6][25], particles[i].x, particles[i].y, dir, MainCanvas.assets.getTable(6, 25));
                } else
                {
                    if(MainCanvas.assets.imageBank[6][23 + particles[i].age % 2] == null)
                        MainCanvas.assets.imageBank[6][23 + particles[i].age % 2] = MainCanvas.loadImage(new StringBuffer("/img/ImgMonNormal[").append(23 + particles[i].age % 2).append("].png").toString());
                    StageController.drawTileAt(MainCanvas.assets.imageBank[6][23 + particles[i].age % 2], particles[i].x, particles[i].y - 2, 0, MainCanvas.assets.getTable(6, 23 + particles[i].age % 2));
                }
                // Type 12 lasts 130 frames of age, type 13 lasts 35 and type 14 lasts 12.
                if(particles[i].age >= 130)
                    particles[i].data = new short[6];
                break;

            case 13:
                if(MainCanvas.assets.imageBank[6][78 + particles[i].age % 2] == null)
                    MainCanvas.assets.imageBank[6][78 + particles[i].age % 2] = MainCanvas.loadImage(new StringBuffer("/img/ImgMonNormal[").append(78 + particles[i].age % 2).append("].png").toString());
                StageController.drawTileAt(MainCanvas.assets.imageBank[6][78 + particles[i].age % 2], particles[i].x, particles[i].y, 0, MainCanvas.assets.getTable(6, 78 + particles[i].age % 2));
                if(particles[i].age >= 35)
                    particles[i].data = new short[6];
                break;

            case 14:
                if(MainCanvas.assets.imageBank[8][65] == null)
                    MainCanvas.assets.imageBank[8][65] = MainCanvas.loadImage("/img/ImgEtcEffect[65].png");
                StageController.drawTileAt(MainCanvas.assets.imageBank[8][65], particles[i].x, particles[i].y, 0, MainCanvas.assets.getTable(8, 65));
                switch(particles[i].age)
                {
                case 10:
                    if(MainCanvas.assets.imageBank[8][63] == null)
                        MainCanvas.assets.imageBank[8][63] = MainCanvas.loadImage("/img/ImgEtcEffect[63].png");
                    StageController.drawTileAt(MainCanvas.assets.imageBank[8][63], particles[i].x, particles[i].y - 67, 0, MainCanvas.assets.getTable(8, 63));
                    break;

                case 11:
                    if(MainCanvas.assets.imageBank[8][64] == null)
                        MainCanvas.assets.imageBank[8][64] = MainCanvas.loadImage("/img/ImgEtcEffect[64].png");
                    StageController.drawTileAt(MainCanvas.assets.imageBank[8][64], particles[i].x, particles[i].y - 68, 0, MainCanvas.assets.getTable(8, 64));
                    break;

                default:
                    if(particles[i].age >= 12)
                        particles[i].data = new short[6];
                    break;
                }
                break;

            case 15:
                if(MainCanvas.assets.imageBank[6][107] == null)
                    MainCanvas.assets.imageBank[6][107] = MainCanvas.loadImage("/img/ImgMonNormal[107].png");
                StageController.drawTileAt(MainCanvas.assets.imageBank[6][107], particles[i].x, particles[i].y, 0, MainCanvas.assets.getTable(6, 107));
                if(particles[i].age >= dx)
                {
                    switch(particles[i].age - dx)
                    {
                    case 0:
                        if(MainCanvas.assets.imageBank[6][71 + particles[i].age % 2] == null)
                            MainCanvas.assets.imageBank[6][71 + particles[i].age % 2] = MainCanvas.loadImage(new StringBuffer("/img/ImgMonNormal[").append(71 + particles[i].age % 2).append("].png").toString());
                        StageController.drawTileAt(MainCanvas.assets.imageBank[6][71 + particles[i].age % 2], particles[i].x, particles[i].y + (dx - particles[i].age) * dy, 0, MainCanvas.assets.getTable(6, 71 + particles[i].age % 2));
                        break;

                    case 1:
                        if(MainCanvas.assets.imageBank[6][71] == null)
                            MainCanvas.assets.imageBank[6][71] = MainCanvas.loadImage("/img/ImgMonNormal[71].png");
                        StageController.drawTileAt(MainCanvas.assets.imageBank[6][71], particles[i].x, particles[i].y - 3, 0, MainCanvas.assets.getTable(6, 71));
                        break;

                    case 2:
                        if(MainCanvas.assets.imageBank[8][67] == null)
                            MainCanvas.assets.imageBank[8][67] = MainCanvas.loadImage("/img/ImgEtcEffect[67].png");
                        StageController.drawTileAt(MainCanvas.assets.imageBank[8][67], particles[i].x, particles[i].y - 6, 0, MainCanvas.assets.getTable(8, 67));
                        break;

                    case 3:
                        if(MainCanvas.assets.imageBank[8][68] == null)
                            MainCanvas.assets.imageBank[8][68] = MainCanvas.loadImage("/img/ImgEtcEffect[68].png");
                        StageController.drawTileAt(MainCanvas.assets.imageBank[8][68], particles[i].x, particles[i].y - 8, 0, MainCanvas.assets.getTable(8, 68));
                        break;

                    default:
                        particles[i].data = new short[6];
                        break;
                    }
                    break;
                }
                if(MainCanvas.assets.imageBank[6][71 + particles[i].age % 2] == null)
                    MainCanvas.assets.imageBank[6][71 + particles[i].age % 2] = MainCanvas.loadImage(new StringBuffer("/img/ImgMonNormal[").append(71 + particles[i].age % 2).append("].png").toString());
                StageController.drawTileAt(MainCanvas.assets.imageBank[6][71 + particles[i].age % 2], particles[i].x, particles[i].y + (dx - particles[i].age) * dy, 0, MainCanvas.assets.getTable(6, 71 + particles[i].age % 2));
                break;

            case 16:
                if(dir <= 4)
                    drawSprite(3, particles[i].age % 2, particles[i].x, particles[i].y, (186 + GameRenderer.min(2, dir - 1)) * 3, dir == 3, false, true);
                else
                    drawSprite(3, particles[i].age % 2, particles[i].x, particles[i].y, (195 + (dir - 5) % 2) * 3, dir >= 7, false, true);
                break;

            case 19:
                drawSprite(3, particles[i].age % 2, particles[i].x, particles[i].y, 654, false, false, true);
                break;
            }
        }

    }

    /**
     * Moves particles, resolves their hits through killParticle and ages them. Nothing is updated
     * while special-move kind 2, 5 or 6 is active.
     */
    final void updateParticles()
    {
        int targetX = 0;
        int targetY = 0;
        if(2 == counters.battleState[0] || 6 == counters.battleState[0] || 5 == counters.battleState[0])
            return;
        for(int i = 0; i < 35; i++)
        {
            int type = MainCanvas.assets.unsignedShortAt(particles[i].data, 1);
            if(1 != mode && isFlying(type) || MainCanvas.assets.unsignedShortAt(particles[i].data, 0) <= 0)
                continue;
            int dx = GameRenderer.shortAt(particles[i].data, 2);
            int dy = GameRenderer.shortAt(particles[i].data, 3);
            if(isOnScreen(particles[i].y - particles[i].halfH, particles[i].y + particles[i].halfH, particles[i].x - particles[i].halfW, particles[i].x + particles[i].halfW))
                switch(type)
                {
                default:
                    break;

                case 5:
                case 17:
                    // Delayed-hit types strike once: types 5 and 17 at age 3, 11 and 15 when they
                    // land, and 14 at age 11.
                    if(3 == particles[i].age)
                        killParticle(i);
                    break;

                case 11:
                    if(particles[i].age - dx == 0)
                        killParticle(i);
                    break;

                case 12:
                    // creep toward the target
                    if(particles[i].age != 0)
                    {
                        // Type 12 creeps one pixel per axis toward the target each frame after its
                        // first.
                        if(particles[i].x > unitStates[targetIndex].pos[0])
                            particles[i].x--;
                        else
                        if(particles[i].x < unitStates[targetIndex].pos[0])
                            particles[i].x++;
                        if(particles[i].y > unitStates[targetIndex].pos[1])
                            particles[i].y--;
                        else
                        if(particles[i].y < unitStates[targetIndex].pos[1])
                            particles[i].y++;
                    }
                    break;

                case 13:
                    // accelerate toward the target
                    if(particles[i].x < unitStates[targetIndex].pos[0])
                    {
                        // Type 13 accelerates by one per frame toward the target on each axis,
                        // capped at 10.
                        if(dx < 10)
                            particles[i].data[2] = (short)(dx + 1);
                    } else
                    if(dx > -10)
                        particles[i].data[2] = (short)(dx - 1);
                    if(particles[i].y < unitStates[targetIndex].pos[1])
                    {
                        if(dy < 10)
                            particles[i].data[3] = (short)(dy + 1);
                    } else
                    if(dy > -10)
                        particles[i].data[3] = (short)(dy - 1);
                    break;

                case 14:
                    if(11 == particles[i].age)
                        killParticle(i);
                    break;

                case 15:
                    // Type 15 also draws its base picture here, in addition to drawParticles.
                    StageController.drawTileAt(MainCanvas.assets.imageBank[6][107], particles[i].x, particles[i].y, 0, MainCanvas.assets.getTable(6, 107));
                    if(particles[i].age - dx == 0)
                        killParticle(i);
                    break;
                }
            switch(type)
            {
            case 6:
            case 18:
                // orbit around the cast point while the radius grows
                particles[i].x = basePosition[0] + (MainCanvas.cosDeg(rotations[i - firstOrbitParticle]) * dx << 1) / 100;
                particles[i].y = basePosition[1] + (MainCanvas.sinDeg(rotations[i - firstOrbitParticle]) * dx << 1) / 100;
                // Offsets from basePosition are cosDeg and sinDeg of the angle times 2·dx, divided
                // by 100. The angle advances 15 degrees and the radius dx 5 per frame, and the
                // particle ends at age 30.
                rotations[i - firstOrbitParticle] = (rotations[i - firstOrbitParticle] + 15) % 360;
                dx += 5;
                particles[i].data[2] = (short)dx;
                if(6 == type && particles[i].age >= 30 || 18 == type && particles[i].age >= 30)
                    particles[i].data = new short[6];
                break;

            case 19:
            {
                // Type 19 follows the shared GameTables.homingState [phase, goal x, goal y]. In
                // phase 0 it flies to the goal, in phase 1 it waits there until age 5, and in
                // phase 2 it chases a point offset from slot 2 by dirOffsets and that unit's
                // facing.
                int goalX = GameTables.homingState[1];
                int goalY = GameTables.homingState[2];
                int px = particles[i].x;
                int py = particles[i].y;
                boolean arrived = false;
                // Arrival on an axis means the next step would reach or pass the goal, or the
                // particle is already on the far side of it.
                if(dx < 0)
                {
                    if(GameRenderer.abs(px - goalX) < GameRenderer.abs(dx) || px <= goalX)
                        arrived = true;
                } else
                if(dx > 0 && (GameRenderer.abs(px - goalX) < GameRenderer.abs(dx) || px >= goalX))
                    arrived = true;
                if(dy < 0)
                {
                    if(GameRenderer.abs(py - goalY) < GameRenderer.abs(dy) || py <= goalY)
                        arrived = true;
                } else
                if(dy > 0 && (GameRenderer.abs(py - goalY) < GameRenderer.abs(dy) || py >= goalY))
                    arrived = true;
                if(goalX == px && goalY == py)
                    arrived = true;
                if(arrived)
                {
                    particles[i].x = GameTables.homingState[1];
                    particles[i].y = GameTables.homingState[2];
                    switch(GameTables.homingState[0])
                    {
                    // The first arrival stops the particle and keeps only the parity of its age
                    // for the animation.
                    case 0:
                        GameTables.homingState[0] = 1;
                        dx = 0;
                        dy = 0;
                        particles[i].age %= 2;
                        break;

                    case 1:
                        if(particles[i].age >= 5)
                        {
                            GameTables.homingState[0] = 2;
                            GameTables.homingState[1] = unitStates[2].pos[0] + GameRenderer.shortAt(GameTables.dirOffsets[unitStates[2].facing[1] - 1], 0) * (3 == unitStates[2].facing[0] ? 1 : -1);
                            GameTables.homingState[2] = unitStates[2].pos[1] + GameRenderer.shortAt(GameTables.dirOffsets[unitStates[2].facing[1] - 1], 1);
                        }
                        break;

                    // The return to slot 2 ends the run: hitCounters[0] is reset, a round is
                    // counted in hitCounters[1], and the unit goes back to idle.
                    case 2:
                        hitCounters[0] = 0;
                        hitCounters[1]++;
                        setUnitState(2, 8);
                        unitStates[2].pauseTimer = 0;
                        particles[i].data = new short[6];
                        break;

                    default:
                        break;
                    }
                } else
                {
                    if(1 == GameTables.homingState[0])
                    {
                        targetX = particles[i].x;
                        targetY = particles[i].y;
                    }
                    if(GameTables.homingState[0] == 0 || 2 == GameTables.homingState[0])
                    {
                        if(2 == GameTables.homingState[0])
                        {
                            GameTables.homingState[1] = unitStates[2].pos[0] + GameRenderer.shortAt(GameTables.dirOffsets[unitStates[2].facing[1] - 1], 0) * (3 == unitStates[2].facing[0] ? 1 : -1);
                            GameTables.homingState[2] = unitStates[2].pos[1] + GameRenderer.shortAt(GameTables.dirOffsets[unitStates[2].facing[1] - 1], 1);
                        }
                        // Steps are about 10 pixels long: a distance of 95 gives 9 steps, and dx =
                        // 95 / 9 = 10 on a pure x path.
                        int steps = GameRenderer.max(1, distance(particles[i].x, particles[i].y, GameTables.homingState[1], GameTables.homingState[2]) / 10);
                        dx = (GameTables.homingState[1] - particles[i].x) / steps;
                        dy = (GameTables.homingState[2] - particles[i].y) / steps;
                        targetX = GameTables.homingState[1];
                        targetY = GameTables.homingState[2];
                    }
                    // The step is clipped so the particle never passes its goal.
                    if(dx < 0 && particles[i].x + dx < targetX || dx > 0 && particles[i].x + dx > targetX)
                        dx = targetX - particles[i].x;
                    if(dy < 0 && particles[i].y + dy < targetY || dy > 0 && particles[i].y + dy > targetY)
                        dy = targetY - particles[i].y;
                }
                particles[i].data[2] = (short)dx;
                particles[i].data[3] = (short)dy;
                break;
            }

            default:
                break;
            }
            // Every other active particle tests for hits each frame; the listed types strike only
            // at their set moments above.
            if(MainCanvas.assets.unsignedShortAt(particles[i].data, 0) > 0)
                switch(type)
                {
                case 4:
                case 5:
                case 11:
                case 14:
                case 15:
                case 17:
                    break;

                default:
                    killParticle(i);
                    break;
                }
            // Types placed by their own rules above are not moved by dx and dy.
            switch(type)
            {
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
                particles[i].x += dx;
                particles[i].y += dy;
                break;
            }
            particles[i].age++;
        }

    }

    /**
     * Only type 19 counts as flying; such particles survive resetParticles(false) and are frozen
     * outside mode 1.
     */
    private static boolean isFlying(int type)
    {
        boolean flag = false;
        switch(type)
        {
        default:
            break;

        case 19:
            flag = true;
            break;
        }
        return flag;
    }

    /**
     * Resolves the hits of one on-screen particle. Owner-1 particles hit units 2 to 19 that are in
     * play and not in a hit reaction, are not used up, and raise mirror per hit. Owner-2 particles
     * hit the player and the double, and are used up on overlap unless their type is 11 or 19.
     */
    private void killParticle(int index)
    {
        int type = MainCanvas.assets.unsignedShortAt(particles[index].data, 1);
        if(isOnScreen(particles[index].y - particles[index].halfH, particles[index].y + particles[index].halfH, particles[index].x - particles[index].halfW, particles[index].x + particles[index].halfW))
        {
            int best = 0;
            // player-owned particles hit monsters
            if(MainCanvas.assets.unsignedShortAt(particles[index].data, 0) == 1)
            {
                for(int u = 2; u < 20; u++)
                    if(unitStates[u].state > 6 && unitStates[u].actionPhase == 0 && overlapsParticle(index, u))
                    {
                        int damage = computeDamage(1, index, u);
                        // Thanks to the && order, canBeHit runs only for landed hits on survivors.
                        // If it sets no status, the hit removes a channel-0 status 3.
                        if(damage != 0 && unitStats[u].hp > 0 && !canBeHit(u, index, type) && 3 == unitStats[u].statusCode[0])
                            setStatusFlag(u, 0, 0);
                        mirror++;
                    }

                return;
            }
            for(int u = 0; u < 2; u++)
                if(unitStates[u].state > 6 && unitStates[u].actionPhase == 0 && overlapsParticle(index, u))
                {
                    int damage = computeDamage(1, index, u);
                    if(damage > best)
                        best = damage;
                    if(damage != 0)
                    {
                        // Hits on the player wear party slots 1 to 5 through tickCooldown(1).
                        if(u == 0)
                            tickCooldown(1);
                        if(best != 0)
                        {
                            MainCanvas.gameScreen.setPendingCommand(4);
                            MainCanvas.gameScreen.updateMaxTurn(100);
                        }
                        if(unitStats[u].hp > 0 && !canBeHit(u, index, type) && 3 == unitStats[u].statusCode[0])
                        {
                            setStatusFlag(u, 0, 0);
                            if(u == 0)
                                setUnitState(u, 6);
                        }
                    }
                    switch(type)
                    {
                    case 11:
                    case 19:
                        break;

                    default:
                        particles[index].data = new short[6];
                        break;
                    }
                }

            return;
        }
        // Off screen, particles vanish, except type 6 and types 18 and above.
        if(6 != type && type < 18)
            particles[index].data = new short[6];
    }

    /**
     * Applies on-hit extras after a hit that did not kill. The player's hits clear status 3 on the
     * target. While the shield is up they also leave effect 10, and they apply channel-1 status 6
     * when randomInRange(0, 100) is below ((shield level >> 1) + 2)·10, which is 30 at level 3.
     */
    private void tickCooldown2(int attacker, int target)
    {
        if(unitStates[attacker].unitType == 0)
        {
            if(3 == unitStats[target].statusCode[0])
                setStatusFlag(target, 0, 0);
            if(1 <= counters.shield[0])
            {
                addEffect(10, unitStates[target].pos[0], unitStates[target].pos[1] - 15, -1, 4);
                if(MainCanvas.assets.randomInRange(0, 100) < ((counters.shield[2] >> 1) + 2) * 10)
                    setStatusFlag(target, 1, 6);
            }
        } else
        {
            // Unit types add their own status to the player: type 8 channel-0 status 4 on a roll
            // below 20, type 20 status 2 on a roll below 10, and type 25 knocks the player into
            // state 6. A target holding status 3 then loses it, and the player is knocked down.
            switch(unitStates[attacker].unitType)
            {
            default:
                break;

            case 8:
                if(target == 0 && MainCanvas.assets.randomInRange(0, 100) < 20)
                    setStatusFlag(target, 0, 4);
                break;

            case 20:
                if(target == 0 && MainCanvas.assets.randomInRange(0, 100) < 10)
                    setStatusFlag(target, 0, 2);
                break;

            case 25:
                if(target == 0)
                    setUnitState(target, 6);
                break;
            }
            if(3 == unitStats[target].statusCode[0])
            {
                setStatusFlag(target, 0, 0);
                if(target == 0)
                    setUnitState(target, 6);
            }
        }
    }

    /**
     * Applies particle-type side effects to the unit hit and returns true only when a status was
     * set. A type 2 particle at level 1 is used up on hitting; at level 3 or more it leaves effect
     * 12.
     */
    private boolean canBeHit(int unitIndex, int particle, int type)
    {
        boolean flag = false;
        switch(type)
        {
        case 2:
        {
            int level = MainCanvas.assets.unsignedShortAt(particles[particle].data, 5);
            if(1 == level)
                particles[particle].data = new short[6];
            else
            if(level >= 3)
                addEffect(12, unitStates[unitIndex].pos[0], unitStates[unitIndex].pos[1], -1, 2);
            break;
        }

        // Types 3, 8 and 16 set channel-0 status 3 on any unit when the roll is below 70.
        case 3:
        case 8:
        case 16:
            if(MainCanvas.assets.randomInRange(0, 100) < 70)
            {
                setStatusFlag(unitIndex, 0, 3);
                flag = true;
            }
            break;

        case 7:
            if(unitIndex == 0)
            {
                if(MainCanvas.assets.randomInRange(0, 100) < 10)
                {
                    setStatusFlag(unitIndex, 0, 2);
                    flag = true;
                }
                if(type != 7)
                    setUnitState(unitIndex, 6);
            }
            break;

        case 9:
        case 10:
        case 15:
            if(unitIndex == 0 && MainCanvas.assets.randomInRange(0, 100) < 70)
            {
                setStatusFlag(unitIndex, 1, 6);
                flag = true;
            }
            if(10 == type)
                addEffect(10, unitStates[unitIndex].pos[0], unitStates[unitIndex].pos[1] - 15, -1, 4);
            break;

        case 11:
        case 17:
        case 19:
            if(unitIndex == 0)
            {
                if(MainCanvas.assets.randomInRange(0, 100) < 20)
                {
                    setStatusFlag(unitIndex, 0, 4);
                    flag = true;
                }
                if(type != 17)
                    setUnitState(unitIndex, 6);
            }
            break;

        case 12:
        case 13:
            if(unitIndex == 0 && MainCanvas.assets.randomInRange(0, 100) < 70)
            {
                setStatusFlag(unitIndex, 1, 5);
                flag = true;
            }
            break;

        case 14:
        case 18:
            if(unitIndex == 0)
            {
                if(MainCanvas.assets.randomInRange(0, 100) < 30)
                {
                    setStatusFlag(unitIndex, 0, 1);
                    flag = true;
                }
                if(type != 14 && type != 18)
                    setUnitState(unitIndex, 6);
            }
            break;

        default:
            break;
        }
        return flag;
    }

    /**
     * Advances a spawned unit's animation by one frame. Slots 0 and 1 are skipped, as are all
     * units while mode freezes them (mode 2, or mode 3 outside category 6) and idle units in scene
     * 13.
     */
    final void advanceCounter(int unitIndex)
    {
        if(unitIndex == 0 || unitIndex == 1)
            return;
        if(2 == mode || 3 == mode && 6 != MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 2))
            return;
        if(13 != MainCanvas.scene || 8 != unitStates[unitIndex].state)
            unitStates[unitIndex].animFrame++;
    }

    /**
     * Runs one attack frame. For the player, it builds a hit rectangle from tables and damages
     * every unit in play inside it. For another unit, it extends that unit's box toward its facing
     * and tests the player and the double.
     */
    final void updateAttack(int unitIndex)
    {
        int rect[] = new int[4];
        // attackStep is 0 while the player's rectangle and damage are computed and 1 afterwards.
        // The knockback in updateUnits reads the later value; unit attacks leave it at 0.
        attackStep = 0;
        if(unitIndex == 0)
        {
            switch(unitStates[0].state)
            {
            case 10:
            {
                // rect[k] adds a table offset to pos[0] and pos[1] in turn, so rect holds x, y, x,
                // y values that mode 1 of rectsOverlap reads as left, top, right, bottom.
                int offset = (unitStates[0].facing[0] - 1) * GameTables.frameSizes2[unitStates[0].counter - 1] + (attackStep << 2);
                for(int k = 0; k < 4; k++)
                    rect[k] = unitStates[0].pos[k % 2] + GameRenderer.shortAt(GameTables.targetOffsets[unitStates[0].counter - 1], offset + k);

                break;
            }

            case 12:
            {
                int offset = (unitStates[0].facing[0] - 1) * GameTables.frameSizes[unitStates[0].counter - 1];
                for(int k = 0; k < 4; k++)
                    rect[k] = unitStates[0].pos[k % 2] + GameRenderer.shortAt(GameTables.targetOffsets2[unitStates[0].counter - 1], offset + k);

                break;
            }

            default:
                break;
            }
            // best keeps the strongest result: 2 for a critical, 1 for a normal hit, 0 for no hit.
            int best = 0;
            for(int u = 2; u < 20; u++)
                if(unitStates[u].state > 6 && rectsOverlap(rect, unitStates[u].box, 1))
                {
                    int damage = computeDamage(0, 0, u);
                    if(damage > best)
                        best = damage;
                    if(damage != 0)
                    {
                        // Each landed hit wears the weapon through tickCooldown(0), and survivors
                        // also get tickCooldown2's extras.
                        tickCooldown(0);
                        if(unitStats[u].hp > 0)
                            tickCooldown2(0, u);
                    }
                }

            // on a miss, turn toward the nearest enemy for the next swing
            if(best == 0)
            {
                int nearest = 0;
                // Only units closer than 100 pixels are candidates, and the turn happens only
                // within 60. The larger axis gap decides: player (100, 50) and unit (140, 60) give
                // dx -40 and facing 4.
                int nearestDistance = 100;
                for(int u = 2; u < 20; u++)
                    if(unitStates[u].state > 6)
                    {
                        int d = distanceBetween(0, u);
                        if(d < nearestDistance)
                        {
                            nearest = u;
                            nearestDistance = d;
                        }
                    }

                if(nearestDistance <= 60)
                {
                    int dx = unitStates[0].pos[0] - unitStates[nearest].pos[0];
                    int dy = unitStates[0].pos[1] - unitStates[nearest].pos[1];
                    int face;
                    if(GameRenderer.abs(dx) > GameRenderer.abs(dy))
                        face = dx >= 0 ? 3 : 4;
                    else
                        face = dy >= 0 ? 1 : 2;
                    nextFace = face;
                }
            }
            // Counter-2 combos report the strength through updateMaxTurn: 150 for a critical, 100
            // for a hit, 50 for a miss.
            switch(unitStates[0].counter)
            {
            default:
                break;

            case 2:
                if(2 == best)
                {
                    MainCanvas.gameScreen.setPendingCommand(4);
                    MainCanvas.gameScreen.updateMaxTurn(150);
                } else
                {
                    MainCanvas.gameScreen.setPendingCommand(4);
                    MainCanvas.gameScreen.updateMaxTurn(1 == best ? 100 : 50);
                }
                break;
            }
            attackStep++;
            return;
        }
        int boxCopy[] = GameRenderer.copyIntArray(unitStates[unitIndex].box, 4);
        // Normal units reach extraOffsets pixels further on the sides they face. Categories 5 and
        // 6 use the knockback row for their type instead, with the x offsets mirrored by facing.
        if(5 != MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 2) && 6 != MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 2))
        {
            if(3 == unitStates[unitIndex].facing[0])
                boxCopy[2] -= GameRenderer.shortAt(GameTables.extraOffsets, 1);
            else
                boxCopy[3] += GameRenderer.shortAt(GameTables.extraOffsets, 1);
            if(1 == unitStates[unitIndex].facing[1])
                boxCopy[0] -= GameRenderer.shortAt(GameTables.extraOffsets, 0);
            else
                boxCopy[1] += GameRenderer.shortAt(GameTables.extraOffsets, 0);
        } else
        {
            int boss = unitStates[unitIndex].unitType - 25;
            boxCopy[0] += GameRenderer.shortAt(GameTables.knockback[boss], 0);
            boxCopy[1] += GameRenderer.shortAt(GameTables.knockback[boss], 1);
            if(3 == unitStates[unitIndex].facing[0] && 2 == unitStates[unitIndex].facing[1] || 4 == unitStates[unitIndex].facing[0] && 1 == unitStates[unitIndex].facing[1])
            {
                boxCopy[2] += GameRenderer.shortAt(GameTables.knockback[boss], 2);
                boxCopy[3] += GameRenderer.shortAt(GameTables.knockback[boss], 3);
            } else
            {
                boxCopy[2] -= GameRenderer.shortAt(GameTables.knockback[boss], 3);
                boxCopy[3] -= GameRenderer.shortAt(GameTables.knockback[boss], 2);
            }
        }
        int best = 0;
        for(int u = 0; u < 2; u++)
            if(unitStates[u].state > 6 && rectsOverlap(boxCopy, unitStates[u].box, 0))
            {
                int damage = computeDamage(0, unitIndex, u);
                if(damage > best)
                    best = damage;
                if(damage != 0)
                {
                    if(u == 0)
                        tickCooldown(1);
                    if(unitStats[u].hp > 0)
                        tickCooldown2(unitIndex, u);
                }
            }

        if(best != 0)
        {
            MainCanvas.gameScreen.setPendingCommand(4);
            MainCanvas.gameScreen.updateMaxTurn(100);
        }
    }

    /**
     * Rolls one hit and returns 0 (miss or immune), 1 (hit) or 2 (critical). damageType 0 is a
     * strike by unit attackerIndex; damageType 1 is a particle hit, where attackerIndex is the
     * particle slot.
     */
    private int computeDamage(int damageType, int attackerIndex, int defenderIndex)
    {
        if(unitStats[defenderIndex].hp <= 0 || 1 == unitStates[defenderIndex].state)
            return 0;
        boolean vulnerable = true;
        // The player cannot be hurt in states up to 4 and other units in states up to 6. Nobody
        // can be hurt in state 15 or 16, and the player cannot be hurt while the guard runs.
        if(defenderIndex == 0)
        {
            if(unitStates[defenderIndex].state <= 4)
                vulnerable = false;
        } else
        if(unitStates[defenderIndex].state <= 6)
            vulnerable = false;
        if(15 == unitStates[defenderIndex].state || 16 == unitStates[defenderIndex].state)
            vulnerable = false;
        if(!vulnerable)
            return 0;
        if(defenderIndex == 0 && 1 <= counters.guard[0])
            return 0;
        int multiplier = 1;
        int damage = 0;
        if(0 == damageType)
        {
            int hitChance;
            // Hit chance is 80 for the player; for other units it is 80 minus a sixth of the
            // defender's speed, but at least 10. Each point of speed advantage adds 2, capped at
            // ±20, so player speed 12 against 8 gives 88. Special moves always hit.
            if(attackerIndex == 0)
                hitChance = 80;
            else
                hitChance = GameRenderer.max(10, 80 - unitStats[defenderIndex].speed / 6);
            if(unitStats[attackerIndex].speed >= unitStats[defenderIndex].speed)
                hitChance += GameRenderer.min(10, unitStats[attackerIndex].speed - unitStats[defenderIndex].speed) << 1;
            else
                hitChance += GameRenderer.max(-10, unitStats[attackerIndex].speed - unitStats[defenderIndex].speed) << 1;
            if(attackerIndex == 0 && 13 == unitStates[0].state)
                hitChance = 100;
            if(MainCanvas.assets.randomInRange(0, 100) < hitChance)
            {
                if(attackerIndex == 0)
                {
                    // Player criticals use chance max(5, attacker speed / defender speed · 10)
                    // with integer division, so 12 against 8 gives 10 and 7 against 8 gives 5. A
                    // critical doubles or triples the damage.
                    int critChance = GameRenderer.max(5, unitStats[attackerIndex].speed / unitStats[defenderIndex].speed * 10);
                    if(MainCanvas.assets.randomInRange(0, 100) < critChance)
                        multiplier = MainCanvas.assets.randomInRange(0, 2) == 0 ? 2 : 3;
                }
                // elemental bonus
                int elementBonus;
                int resist = 0;
                if(attackerIndex == 0)
                {
                    if(13 == unitStates[0].state)
                    {
                        elementBonus = 0;
                    } else
                    {
                        // The player's element is column 10 of the weapon's zoneSlots data divided
                        // by 3. The bonus is accuracy (times 1.3 with flag 2) minus the defender's
                        // evasion when that element matches the defender's weakness (column 5 of
                        // its type row); otherwise it is plain accuracy.
                        int element = MainCanvas.assets.unsignedShortAt(zoneSlots[counters.partyIndex[0]].data, 10) / 3;
                        if(element == 0)
                        {
                            elementBonus = 0;
                        } else
                        {
                            int accuracy = unitStats[attackerIndex].accuracy;
                            if(1 <= counters.flags[2])
                                accuracy = accuracy * 130 / 100;
                            int weakness = MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[defenderIndex].unitType], 5);
                            if(weakness == 0)
                                resist = 0;
                            else
                            if(element == weakness)
                                resist = unitStats[defenderIndex].evasion;
                            elementBonus = accuracy - resist;
                        }
                    }
                } else
                {
                    // A unit's element bonus is its accuracy minus the player's evasion and the
                    // player's statBonus for that element.
                    int element = MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[attackerIndex].unitType], 5);
                    if(element == 0)
                        elementBonus = 0;
                    else
                        elementBonus = unitStats[attackerIndex].accuracy - (unitStats[0].evasion + MainCanvas.assets.unsignedShortAt(counters.statBonus, element - 1));
                }
                int attack = unitStats[attackerIndex].attack;
                if(attackerIndex == 0 && 1 <= counters.flags[0])
                    attack = attack * 130 / 100;
                int defense = unitStats[defenderIndex].defense;
                if(defenderIndex == 0 && 1 <= counters.flags[1])
                    defense = defense * 130 / 100;
                // Base damage is the larger of a small random value and attack - defense, scaled
                // in percent by a random 80 to 120 plus the element bonus. Attack 50, defense 30,
                // roll 100 and bonus 10 give 20·110/100 = 22.
                int base = GameRenderer.max(MainCanvas.assets.randomInRange(1, attack / 10), attack - defense) * (MainCanvas.assets.randomInRange(80, 120) + elementBonus) / 100;
                if(attackerIndex == 0)
                    if(13 == unitStates[0].state)
                    {
                        // Special-move kinds 4 and 8 scale damage by their bonusTable row at the
                        // move's level, in 5 percent steps. Every special-move hit also adds the
                        // player's accuracy.
                        switch(counters.battleState[0])
                        {
                        case 4:
                            base = base * MainCanvas.assets.unsignedShortAt(ItemCatalog.bonusTable[4], counters.battleState[2] - 1) * 5 / 100;
                            break;

                        case 8:
                            base = base * MainCanvas.assets.unsignedShortAt(ItemCatalog.bonusTable[8], counters.battleState[2] - 1) * 5 / 100;
                            break;

                        default:
                            break;
                        }
                        base += unitStats[0].accuracy;
                    } else
                    {
                        if(12 == unitStates[0].state)
                        {
                            // Skill strikes (state 12) scale by skillMultipliers in tenths, then
                            // by the short-timer-2 level bonus. The shield scales every
                            // non-special player strike by its level bonus.
                            base = base * MainCanvas.assets.unsignedShortAt(GameTables.skillMultipliers[unitStates[0].counter - 1], attackStep) * 10 / 100;
                            if(MainCanvas.assets.unsignedShortAt(shortTimers[2].flags, 3) > 0)
                                base = base * MainCanvas.assets.unsignedShortAt(ItemCatalog.bonusTable[11], MainCanvas.assets.unsignedShortAt(shortTimers[2].flags, 3) - 1) * 5 / 100;
                        }
                        if(1 <= counters.shield[0])
                            base = base * MainCanvas.assets.unsignedShortAt(ItemCatalog.bonusTable[2], counters.shield[2] - 1) * 5 / 100;
                    }
                damage = base * multiplier;
            } else
            {
                damage = 0;
            }
        } else
        if(1 == damageType)
        {
            int power = particles[attackerIndex].power;
            if(MainCanvas.assets.unsignedShortAt(particles[attackerIndex].data, 0) == 1 && 1 <= counters.flags[0])
                power = power * 130 / 100;
            int kind = MainCanvas.assets.unsignedShortAt(particles[attackerIndex].data, 1);
            // Particle damage uses the particle's power instead of attack and ignores element and
            // speed. Type 1 scales by how many units this volley already hit (mirror). Types 2, 3,
            // 5 and 6 use bonusTable rows 1, 7, 9 and 10 at the particle's level, plus the
            // player's accuracy.
            damage = GameRenderer.max(MainCanvas.assets.randomInRange(1, power / 10), power - unitStats[defenderIndex].defense) * MainCanvas.assets.randomInRange(80, 120) / 100;
            if(1 == kind)
            {
                damage = damage * MainCanvas.assets.unsignedShortAt(GameTables.skillMultipliers[1], mirror) * 10 / 100;
                if(MainCanvas.assets.unsignedShortAt(shortTimers[2].flags, 3) > 0)
                    damage = damage * MainCanvas.assets.unsignedShortAt(ItemCatalog.bonusTable[11], MainCanvas.assets.unsignedShortAt(shortTimers[2].flags, 3) - 1) * 5 / 100;
            } else
            if(2 == kind || 3 == kind || 6 == kind || 5 == kind)
            {
                if(2 == kind)
                    kind--;
                else
                    kind += 4;
                damage = damage * MainCanvas.assets.unsignedShortAt(ItemCatalog.bonusTable[kind], MainCanvas.assets.unsignedShortAt(particles[attackerIndex].data, 5) - 1) * 5 / 100 + unitStats[0].accuracy;
            }
        }
        // A miss leaves effect 13 with no number.
        if(damage > 0)
        {
            applyDamage(defenderIndex, damage, 0, multiplier > 1);
            if(multiplier > 1)
                return 2;
            return 1 == multiplier ? 1 : 0;
        } else
        {
            addEffect(13, unitStates[defenderIndex].pos[0], unitStates[defenderIndex].pos[1] - 30, 0, 4);
            return 0;
        }
    }

    /**
     * Subtracts hp, floored at 0, shows the number and handles the consequences: stagger, death,
     * experience and loot. effectType 0 is an ordinary hit; other values shift the number style
     * and skip the stagger handling.
     */
    final void applyDamage(int unitIndex, int damage, int effectType, boolean critical)
    {
        if(unitStats[unitIndex].hp <= 0 || 1 == unitStates[unitIndex].state)
            return;
        if(unitIndex == 0 && 1 <= counters.guard[0])
            return;
        if(critical)
            addEffect(9, unitStates[unitIndex].pos[0], unitStates[unitIndex].pos[1] - 30, damage, 6);
        else
            addEffect(5 + (unitIndex < 2 ? 0 : 1) + effectType, unitStates[unitIndex].pos[0], unitStates[unitIndex].pos[1] - 30, damage, 6);
        unitStats[unitIndex].hp = GameRenderer.max(0, unitStats[unitIndex].hp - damage);
        if(unitIndex == 0)
        {
            if(5 != unitStates[unitIndex].state)
            {
                // When the player reaches 0 hp, the scene flow switches with (1, 1) if
                // missile.values[0] is 0; otherwise the death state starts.
                if(unitStats[unitIndex].hp <= 0)
                {
                    if(GameRenderer.shortAt(missile.values, 0) == 0)
                    {
                        MainCanvas.sceneFlow.switchTo(1, 1);
                        return;
                    }
                    setUnitState(unitIndex, 1);
                    return;
                }
                // A hit while the player is still reeling (actionTimer above 0) knocks it down
                // into state 6. Otherwise the hit only staggers: running resumes, menus and
                // tempCounters reset, and a 5-frame hit reaction starts in the idle state.
                if(effectType == 0)
                {
                    if(unitStates[unitIndex].actionTimer > 0)
                    {
                        setUnitState(unitIndex, 6);
                        return;
                    }
                    MainCanvas.setRunning(true);
                    MainCanvas.gameScreen.mode = 0;
                    MainCanvas.gameScreen.pendingMenu = false;
                    tempCounters[0] = 0;
                    tempCounters[2] = 0;
                    unitStates[unitIndex].actionPhase = 2;
                    unitStates[unitIndex].actionTimer = 5;
                    unitStates[unitIndex].velocity[0] = 0;
                    unitStates[unitIndex].velocity[1] = 0;
                    setUnitState(unitIndex, 8);
                }
            }
            return;
        }
        if(1 == unitIndex)
        {
            unitStates[unitIndex].actionPhase = 2;
            unitStates[unitIndex].actionTimer = 5;
            unitStates[unitIndex].velocity[0] = 0;
            unitStates[unitIndex].velocity[1] = 0;
            return;
        }
        // Any ordinary hit on a unit fills gameScreen.mirrorState with the target's type, level
        // and remaining health scaled to 30: 40 of 80 hp gives 50·30/100 = 15.
        if(effectType == 0)
        {
            if(!isMelee(unitIndex))
                setUnitState(unitIndex, 8);
            MainCanvas.gameScreen.mirrorState.visible = true;
            MainCanvas.gameScreen.mirrorState.unitType = unitStates[unitIndex].unitType;
            MainCanvas.gameScreen.mirrorState.level = unitStats[unitIndex].level;
            MainCanvas.gameScreen.mirrorState.gain = unitStats[unitIndex].hp * 100 / GameRenderer.max(1, unitStats[unitIndex].maxHp) * 30 / 100;
            MainCanvas.gameScreen.mirrorState.offset = 0;
        }
        if(unitStats[unitIndex].hp <= 0 && 6 != MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 2) && 7 != MainCanvas.assets.unsignedShortAt(GameTables.unitTypes[unitStates[unitIndex].unitType], 2))
        {
            if(counters.kills < 99999)
                counters.kills++;
            if(MainCanvas.menuItems.stage.flagBoss)
                MainCanvas.menuItems.liveUnits--;
            // Experience is unitPower for the type times max(1, level / 3). It changes by 5
            // percent per level the unit stands above the player, clamped from -70 to +100
            // percent, then rises by boostPercent, and it is at least 1. Power 4, unit level 10
            // and player level 6 give 4·3 = 12, plus 20 percent = 14.
            int exp = MainCanvas.assets.unsignedShortAt(GameTables.unitPower, unitStates[unitIndex].unitType - 2) * GameRenderer.max(1, unitStats[unitIndex].level / 3);
            exp = exp * (100 + GameRenderer.max(-70, GameRenderer.min(100, (unitStats[unitIndex].level - unitStats[0].level) * 5))) / 100;
            if(counters.boostPercent > 0)
                exp += exp * counters.boostPercent / 100;
            addExperience(GameRenderer.max(1, exp));
            // Types 25 and up end the fight instead of dropping loot or entering state 1, and type
            // 25 switches to scene 13.
            if(unitStates[unitIndex].unitType >= 25)
            {
                int bossType = unitStates[unitIndex].unitType;
                StageController.setCombatActive(false);
                switch(bossType)
                {
                default:
                    break;

                case 25:
                    MainCanvas.sceneFlow.switchTo(13, 13);
                    break;
                }
                MainCanvas.shopScreen.setSlot(0, 0, 0);
                MainCanvas.shopScreen.setSlot(0, 1, 0);
                setUnitState(2, 8);
                return;
            }
            // loot drops
            if(MainCanvas.assets.randomInRange(0, 101) <= 70)
                if(MainCanvas.assets.randomInRange(0, 101) <= 40)
                {
                    // Loot uses several rolls of randomInRange(0, 101). The first must be at most
                    // 70 for anything to drop, and a second roll of at most 40 picks gold:
                    // randomInRange(1, 4·stage level + 1) + 4, passed as the two 255-based halves
                    // that updateProjectiles rebuilds. Otherwise a third roll of at most 75 picks
                    // a normal item, and anything higher picks a stage reward.
                    int gold = MainCanvas.assets.randomInRange(1, (MainCanvas.menuItems.stage.level << 2) + 1) + 4;
                    addProjectile(unitStates[unitIndex].pos[0], unitStates[unitIndex].pos[1], 1, gold / 255, gold % 255);
                } else
                if(MainCanvas.assets.randomInRange(0, 101) <= 75)
                {
                    // Types up to 4 drop item 6, 7 or 5 on rolls up to 30, 35 and 36 and nothing
                    // above. Other types drop their dropTable item, where 0 means none.
                    if(unitStates[unitIndex].unitType <= 4)
                    {
                        int roll = MainCanvas.assets.randomInRange(0, 101);
                        if(roll <= 30)
                            addProjectile(unitStates[unitIndex].pos[0], unitStates[unitIndex].pos[1], 2, 6, 1);
                        else
                        if(roll <= 35)
                            addProjectile(unitStates[unitIndex].pos[0], unitStates[unitIndex].pos[1], 2, 7, 1);
                        else
                        if(roll <= 36)
                            addProjectile(unitStates[unitIndex].pos[0], unitStates[unitIndex].pos[1], 2, 5, 1);
                    } else
                    {
                        int drop = MainCanvas.assets.unsignedShortAt(GameTables.dropTable, unitStates[unitIndex].unitType - 2);
                        if(drop > 0)
                            addProjectile(unitStates[unitIndex].pos[0], unitStates[unitIndex].pos[1], 2, drop, 1);
                    }
                } else
                {
                    // Stage rewards pick a tier by roll (up to 55, up to 95, above that) and read
                    // the kind at column tier·3 of the area's row. Tier 0 drops the item in column
                    // 1. Tiers 1 and 2 drop an item (kind 2) or a unit (kind 3) described by
                    // columns 4 and 5 or columns 7 and 8.
                    int tier;
                    int roll = MainCanvas.assets.randomInRange(0, 101);
                    if(roll <= 55)
                        tier = 0;
                    else
                    if(roll <= 95)
                        tier = 1;
                    else
                        tier = 2;
                    int kind = MainCanvas.assets.unsignedShortAt(GameData.stageRewards[MainCanvas.menuItems.stage.area], tier * 3);
                    if(kind != 0)
                        switch(tier)
                        {
                        case 1:
                            if(2 == kind)
                            {
                                addProjectile(unitStates[unitIndex].pos[0], unitStates[unitIndex].pos[1], 2, MainCanvas.assets.unsignedShortAt(GameData.stageRewards[MainCanvas.menuItems.stage.area], 4), MainCanvas.assets.unsignedShortAt(GameData.stageRewards[MainCanvas.menuItems.stage.area], 5));
                                break;
                            }
                            if(3 == kind)
                                addProjectile(unitStates[unitIndex].pos[0], unitStates[unitIndex].pos[1], 3, MainCanvas.assets.unsignedShortAt(GameData.stageRewards[MainCanvas.menuItems.stage.area], 4), MainCanvas.assets.unsignedShortAt(GameData.stageRewards[MainCanvas.menuItems.stage.area], 5));
                            break;

                        case 2:
                            if(2 == kind)
                            {
                                addProjectile(unitStates[unitIndex].pos[0], unitStates[unitIndex].pos[1], 2, MainCanvas.assets.unsignedShortAt(GameData.stageRewards[MainCanvas.menuItems.stage.area], 7), MainCanvas.assets.unsignedShortAt(GameData.stageRewards[MainCanvas.menuItems.stage.area], 8));
                                break;
                            }
                            if(3 == kind)
                                addProjectile(unitStates[unitIndex].pos[0], unitStates[unitIndex].pos[1], 3, MainCanvas.assets.unsignedShortAt(GameData.stageRewards[MainCanvas.menuItems.stage.area], 7), MainCanvas.assets.unsignedShortAt(GameData.stageRewards[MainCanvas.menuItems.stage.area], 8));
                            break;

                        default:
                            addProjectile(unitStates[unitIndex].pos[0], unitStates[unitIndex].pos[1], 2, MainCanvas.assets.unsignedShortAt(GameData.stageRewards[MainCanvas.menuItems.stage.area], 1), 1);
                            break;
                        }
                }
            setUnitState(unitIndex, 1);
        } else
        if(effectType == 0)
            unitStates[unitIndex].actionPhase = 1;
    }

    /**
     * The particle box uses the same [top, bottom, left, right] layout as unit boxes, so mode 0
     * applies.
     */
    private boolean overlapsParticle(int index, int unitIndex)
    {
        int rect[] = new int[4];
        rect[0] = particles[index].y - particles[index].halfH;
        rect[1] = particles[index].y + particles[index].halfH;
        rect[2] = particles[index].x - particles[index].halfW;
        rect[3] = particles[index].x + particles[index].halfW;
        return rectsOverlap(rect, unitStates[unitIndex].box, 0);
    }

    /**
     * Overlap test with inclusive edges, so touching boxes count. Mode 0 compares two [top,
     * bottom, left, right] boxes; mode 1 takes rect1 as [left, top, right, bottom] against a
     * normal box. Any other mode returns false.
     */
    static boolean rectsOverlap(int[] rect1, int[] rect2, int rest)
    {
        switch(rest)
        {
        case 0:
            if(rect1[2] <= rect2[3] && rect1[3] >= rect2[2] && rect1[0] <= rect2[1] && rect1[1] >= rect2[0])
                return true;
            break;

        case 1:
            if(rect1[0] <= rect2[3] && rect1[2] >= rect2[2] && rect1[1] <= rect2[1] && rect1[3] >= rect2[0])
                return true;
            break;

        default:
            break;
        }
        return false;
    }

    /**
     * Sets the player's combo counter to 2 when flag is set and party slot 0 holds something, else
     * to 0. Pose rows and attack tables are indexed by this counter.
     */
    final void setCallScene(boolean flag)
    {
        if(flag && MainCanvas.assets.unsignedShortAt(counters.partySlots, 0) > 0)
            unitStates[0].counter = 2;
        else
            unitStates[0].counter = 0;
    }

    // wears down equipped items; broken ones are removed
    private void tickCooldown(int type)
    {
        // Type 0 counts the player's landed hits, and every 80th costs the item in party slot 0
        // one point. Type 1 counts hits taken, and every 8th costs each filled slot from 1 to 5
        // one point. Durability is column 2 of the slot's pooledSlots data, so 3 becomes 2.
        counters.slotTimers[type]++;
        if(type == 0)
        {
            if(counters.slotTimers[type] >= 80)
            {
                if(1 <= MainCanvas.assets.unsignedShortAt(counters.partySlots, 0))
                {
                    // selectUnitList(i) is called before pooledSlots is read for slot i.
                    StageController.selectUnitList(0);
                    int durability = MainCanvas.assets.unsignedShortAt(pooledSlots[counters.partyIndex[0]].data, 2) - 1;
                    // At 0 the item breaks: its label is shown in a message, its effect is removed
                    // through applyItemEffect(..., false), the item is deleted and the slot
                    // emptied. A broken slot-0 item also ends the shield.
                    if(durability <= 0)
                    {
                        message = GameRenderer.concatStrings(" \u7834\u574f", ItemCatalog.itemLabels[0][MainCanvas.assets.unsignedShortAt(pooledSlots[counters.partyIndex[0]].data, 5)]);
                        MainCanvas.gameScreen.pushMessage(message, 13);
                        MainCanvas.creditsScreen.applyItemEffect(pooledSlots[counters.partyIndex[0]].data, false);
                        TradePanel.removeItemAt(0, counters.partyIndex[0]);
                        counters.partySlots[0] = 0;
                        counters.partyIndex[0] = -1;
                        if(1 <= counters.shield[0])
                            counters.shield = GameRenderer.newFilledIntArray(0, 12);
                    } else
                    {
                        pooledSlots[counters.partyIndex[0]].data[2] = (short)durability;
                    }
                }
                counters.slotTimers[type] = 0;
            }
        } else
        if(counters.slotTimers[type] >= 8)
        {
            for(int i = 1; i < 6; i++)
                if(1 <= MainCanvas.assets.unsignedShortAt(counters.partySlots, i))
                {
                    StageController.selectUnitList(i);
                    int durability = MainCanvas.assets.unsignedShortAt(pooledSlots[counters.partyIndex[i]].data, 2) - 1;
                    if(durability <= 0)
                    {
                        message = GameRenderer.concatStrings(" \u7834\u574f", ItemCatalog.itemLabels[i][MainCanvas.assets.unsignedShortAt(pooledSlots[counters.partyIndex[i]].data, 5)]);
                        MainCanvas.gameScreen.pushMessage(message, 13);
                        MainCanvas.creditsScreen.applyItemEffect(pooledSlots[counters.partyIndex[i]].data, false);
                        TradePanel.removeItemAt(i, counters.partyIndex[i]);
                        counters.partySlots[i] = 0;
                        counters.partyIndex[i] = -1;
                    } else
                    {
                        pooledSlots[counters.partyIndex[i]].data[2] = (short)durability;
                    }
                }

            counters.slotTimers[type] = 0;
        }
    }

    /**
     * Shared counters for type 25 and its helpers: index 0 is reset when a type-19 particle
     * returns, index 1 counts rounds (3 trigger summons), and index 2 counts wall bounces.
     */
    int hitCounters[];
    private short spriteData[];
    private short spriteInfo[];
    short animationInfo[];
    private short animationData[];
    BattleCounters counters;
    ItemSlot zoneSlots[];
    ItemSlot tileSlots[];
    ItemSlot itemSlots[];
    ItemSlot tmpSlots[];
    ItemSlot spareSlots[];
    ItemSlot cacheSlots[];
    /**
     * Not created in this class; tickCooldown reads it after StageController.selectUnitList.
     */
    ItemSlot pooledSlots[];
    ShopSlot timers[];
    ShopSlot shortTimers[];
    Summon summons[];
    UnitStats unitStats[];
    /**
     * Slot 0 is the player, slot 1 the double, and slots 2 to 18 are filled by spawnUnit.
     */
    UnitState unitStates[];
    /**
     * Push stack used by planMovement and sweepPath; level 0 is the unit whose velocity is being
     * applied.
     */
    private TimerState pathNodes[];
    ShortTable missile;
    ShortTable missiles[];
    EffectSlot effects[];
    Particle particles[];
    private ProjectileSlot projectiles[];
    /**
     * Index 0 is compared with -5 and 53 in renderPlayerFrame, index 1 is the remembered direction
     * applyAction compares with, and index 2 counts frames for the picture drawn above the player.
     */
    int tempCounters[];
    /**
     * Set to 2 when the player enters the death state and to 1 by resetTurn.
     */
    int phase;
    /**
     * 2 freezes spawned units, 3 freezes all but category 6, and 1 lets flying particles run and
     * lets hit reactions end.
     */
    int mode;
    /**
     * Unit slot that idle, wandering and chasing units, and particles of types 12 and 13, measure
     * against or steer toward.
     */
    int targetIndex;
    /**
     * Direction replayed by setUnitState when the player next enters state 8; 0 means none.
     */
    int pendingTarget;
    /**
     * Facing chosen after a missed swing, applied at the end of the current combo step; 0 means
     * none.
     */
    int nextFace;
    int scratch[];
    int activeTimers;
    int frameCount;
    /**
     * Per visible tile row, the unit slots standing there, ended by a negative entry; filled by
     * registerTile and read by canPlace.
     */
    short tileRows[][];
    /**
     * Column of the combo tables for the current swing.
     */
    int attackStep;
    /**
     * Units hit so far by the current volley of player particles; computeDamage uses it as the
     * type-1 multiplier column.
     */
    private int mirror;
    /**
     * Set by sweepPath when a sweep touched another unit.
     */
    private int forceFlag;
    private int spriteFlip;
    int sceneMode;
    String message;
    /**
     * Per frame of special-move kind 9, a pair of grid cell coordinates.
     */
    short levelCoords[];
    /**
     * Slot of the first orbit particle; rotations is indexed by slot minus this value.
     */
    private int firstOrbitParticle;
    /**
     * Current angle in degrees of each of the five orbit particles.
     */
    private int rotations[];
    /**
     * Centre point the orbit particles circle.
     */
    private int basePosition[];
    /**
     * Bank and image picked for the current sprite part in drawSprite.
     */
    private int imageSet;
    private int imageIndex;

}

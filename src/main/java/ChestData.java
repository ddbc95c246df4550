/**
 * Chest tables, one row per chest; StageMap.slotStates holds the opened flag of each of the 28.
 */
interface ChestData {
    /** Chests of the minimal data set, all three on stage 6; the other rows stand on no stage (255). */
    short[] NO_CHEST = {255, 0, 0, 0};

    /**
     * [0] stage, [1] tile x, [2] tile y, [3] number of lock pins (0 opens without the lock screen).
     */
    short[][] info = {
        {6, 15, 10, 0}, {6, 17, 12, 2}, {6, 17, 5, 0}, NO_CHEST, NO_CHEST, NO_CHEST, NO_CHEST, NO_CHEST,
        NO_CHEST, NO_CHEST, NO_CHEST, NO_CHEST, NO_CHEST, NO_CHEST, NO_CHEST, NO_CHEST, NO_CHEST,
        NO_CHEST, NO_CHEST, NO_CHEST, NO_CHEST, NO_CHEST, NO_CHEST, NO_CHEST, NO_CHEST, NO_CHEST,
        NO_CHEST, NO_CHEST
    };

    /**
     * Where script command 1 sends the player after chest i: [0] stage id plus one, [1] tile x, [2]
     * tile y. Rows for the three chests of stage 6 only: the tile below each chest.
     */
    short[][] spawnPoints = {{7, 15, 11}, {7, 17, 13}, {7, 17, 6}};

    /**
     * [0] kind: 0 nothing, 1 gold, 2 consumable, 3 equipment; [1] and [2]: gold amount and
     * multiplier, consumable id and count, or equipment type and id.
     */
    short[][] contents = {
        {2, 3, 2}, {1, 10, 5}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
        {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}
    };
}

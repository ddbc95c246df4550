/**
 * Chest tables, one row per chest; StageMap.slotStates holds the opened flag of each of the 28.
 */
interface ChestData {
    /**
     * [0] stage, [1] tile x, [2] tile y, [3] number of lock pins (0 opens without the lock screen).
     */
    short[][] info = new short[28][];

    /**
     * [0] kind: 0 nothing, 1 gold, 2 consumable, 3 equipment; [1] and [2]: gold amount and
     * multiplier, consumable id and count, or equipment type and id.
     */
    short[][] contents = new short[28][];
}

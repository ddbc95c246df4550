/**
 * Per-stage tables, one row per stage id (93 stages: MapData0-7 hold ten each, MapData8 thirteen).
 * Values are read through Renderer2.unsignedShortAt, so only their low byte counts. The data set
 * shipped is minimal: stage 6, which the opening script loads, is the only stage with content;
 * every other stage is an empty 20x15 map without doors, encounters or objects.
 */
interface StageData {
    /**
     * [0] width and [1] height in 20-pixel cells, [2] number of objects (type, x, y triples) in the
     * stage's Map_Object page.
     */
    short[][] stageInfo = rows(new short[] {20, 15, 0}, new short[] {20, 15, 8});

    /**
     * Three values per door slot 0 to 3 (objects 88 to 91): [slot * 3] target stage id plus one (0:
     * no door), [slot * 3 + 1] and [slot * 3 + 2] the tile x and y the player enters at.
     */
    short[][] slotStats = rows(new short[12], new short[12]);

    /**
     * One value per door slot 0 to 3: the facing (1 to 4, as in an actor's facing[0]) the player
     * must have to pass the door; 0: the slot has no door.
     */
    short[][] slotIds = rows(new short[4], new short[4]);

    /**
     * Read by GameScreen.enterLevel: [0] spawn limit, [1] spawn cap, [2] encounter roll interval,
     * [3] banner title index, [4] music id (before the stage's music offset), [5] area type, [6]
     * above 0 for a guarded stage without encounters. Script command 11 restores [4] too.
     */
    short[][] counters = rows(new short[7], new short[] {-1, 3, 60, 0, 1, 0, 0});

    /**
     * Read by GameScreen: [0] the stage's encounter tier cap, [1] and on the monster type spawned
     * for each tier.
     */
    short[][] levelCaps = rows(new short[4], new short[] {0, 2, 2, 2});

    /** 93 stage rows: stage 6 gets {@code stage6}, every other stage a copy of {@code empty}. */
    static short[][] rows(short[] empty, short[] stage6) {
        short[][] table = new short[93][];
        for (int i = 0; i < table.length; i++) {
            table[i] = i == 6 ? stage6 : (short[]) empty.clone();
        }
        return table;
    }
}

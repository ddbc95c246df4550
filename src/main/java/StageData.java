/**
 * Per-stage tables, one row per stage id (93 stages: MapData0-7 hold ten each, MapData8 thirteen).
 * Values are read through Renderer2.unsignedShortAt, so only their low byte counts. The data set
 * shipped is minimal: stage 6, which the opening script loads, holds the content and encounters;
 * a door leads to stage 7 (one screen, 16x12) and one back; every other stage is an empty 20x15
 * map without doors, encounters or objects.
 */
interface StageData {
    /**
     * [0] width and [1] height in 20-pixel cells, [2] number of objects (type, x, y triples) in the
     * stage's Map_Object page.
     */
    short[][] stageInfo = rows(new short[] {20, 15, 0}, new short[] {20, 15, 9}, new short[] {16, 12, 1});

    /**
     * Three values per door slot 0 to 3 (objects 88 to 91): [slot * 3] target stage id plus one (0:
     * no door), [slot * 3 + 1] and [slot * 3 + 2] the tile x and y the player enters at.
     */
    short[][] slotStats = rows(new short[12], new short[] {8, 1, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            new short[] {7, 18, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0});

    /**
     * One value per door slot 0 to 3: the facing (1 to 4, as in an actor's facing[0]) the player
     * must have to pass the door; 0: the slot has no door.
     */
    short[][] slotIds = rows(new short[4], new short[] {4, 0, 0, 0}, new short[] {3, 0, 0, 0});

    /**
     * Read by GameScreen.enterLevel: [0] spawn limit, [1] spawn cap, [2] encounter roll interval,
     * [3] banner title index, [4] music id (before the stage's music offset), [5] area type, [6]
     * above 0 for a guarded stage without encounters. Script command 11 restores [4] too.
     */
    short[][] counters = rows(new short[7], new short[] {-1, 3, 20, 0, 1, 0, 0}, new short[7]);

    /**
     * Read by GameScreen: [0] the stage's encounter tier cap (0: no encounters), also the level of
     * every monster spawned on the stage, [1] and on the monster type spawned for each tier.
     */
    short[][] levelCaps = rows(new short[4], new short[] {1, 5, 5, 5}, new short[4]);

    /** 93 stage rows: stages 6 and 7 get their own, every other stage a copy of {@code empty}. */
    static short[][] rows(short[] empty, short[] stage6, short[] stage7) {
        short[][] table = new short[93][];
        for (int i = 0; i < table.length; i++) {
            table[i] = i == 6 ? stage6 : i == 7 ? stage7 : (short[]) empty.clone();
        }
        return table;
    }
}

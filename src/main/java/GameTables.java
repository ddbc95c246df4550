/**
 * Holds the program's fixed lookup data as fields of an interface: name lists, per-index rows of
 * stats, ranges, offsets, and small scalar tables. Each field is implicitly public static final,
 * and its initializers run once, in textual order, when the interface is first initialized. Most
 * tables come from the static build methods below. Each build method allocates fresh arrays,
 * writes only the nonzero cells, and relies on Java's default of zero for the rest. No builder
 * reads another field, so reordering the declarations changes no value. The array references are
 * final but their contents are not, so any element write is seen by every reader of that table.
 */
interface GameTables {
    /**
     * Three int slots, all starting at zero. This is the only field whose contents begin entirely
     * at zero. It is a single array shared by the whole program, so a write through it from any
     * class is visible to every other reader.
     */
    int[] counters = new int[3];
    /**
     * Five entries, of which only the first two are non-empty. Indexes 2 to 4 hold empty strings
     * rather than null, so calling a String method on them does not throw.
     */
    String[] troopNames = {"五岳兵", "后燕兵", "", "", ""};
    /**
     * 41 entries, indexes 0 to 40, the same count as the rows of skillTable and the pairs of
     * encounterRanges. Many slots are empty strings, so the array length, not the number of named
     * entries, sets the valid index range.
     */
    String[] monsterNames = {
            "耀天", "", "", "", "", "野狼", "野猪", "老虎", "熊", "岩石巨人",
            "", "", "", "", "九尾妖狐", "后燕火炮", "", "", "史莱姆", "", "乌龟",
            "", "", "", "", "司徒万峰", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", ""
    };
    /**
     * 65 entries, indexes 0 to 64. Indexes 30 and 31 hold the same string, so a front-to-back
     * search by name stops at index 30 and never reaches 31.
     */
    String[] npcNames = {
            "", "", "", "", "", "", "宝箱", "", "五岳祠堂", "张婶", "配饰老板",
            "装备老板", "道具老板", "铁匠", "", "白眉轩辕", "王妃", "乾达", "",
            "学者", "", "大力士", "草药师", "屠夫", "孩童", "", "", "女子",
            "王晋", "吕硕", "飞虎将军", "飞虎将军", "", "大臣", "士兵", "", "", "", "五岳杨王",
            "", "", "吕硕女儿", "", "", "", "青年屠夫", "", "", "", "", "", "", "",
            "", "守卫", "狂人", "", "农夫", "", "", "", "", "???", "壮士", "流浪者"
    };
    /**
     * Always the two values 1 and 3, as returned by buildSeedValues.
     */
    int[] seedValues = buildSeedValues();
    /**
     * 41 rows of six shorts; see buildSkillTable for which cells are ever nonzero.
     */
    short[][] skillTable = buildSkillTable();
    /**
     * statTable, equipTable, levelCaps and tierBonuses each have 39 entries, two fewer than
     * monsterNames. An index of 39 or 40, valid for the 41-entry tables, throws
     * ArrayIndexOutOfBoundsException on these four.
     */
    short[][] statTable = buildStatTable();
    short[][] equipTable = buildEquipTable();
    short[] levelCaps = buildLevelCaps();
    short[] tierBonuses = buildTierBonuses();
    /**
     * Sixteen one-element rows. Only indexes 0, 1, 4, 8, 11 and 14 hold a nonzero value (13, 6,
     * 26, 39, 39 and 65). Every other row is new short[1], whose single entry is zero, and reading
     * index 1 of any row throws.
     */
    short[][] spawnCounts = {
            new short[]{13}, new short[]{6}, new short[1], new short[1], new short[]{26},
            new short[1], new short[1], new short[1], new short[]{39}, new short[1],
            new short[1], new short[]{39}, new short[1], new short[1], new short[]{65},
            new short[1]
    };
    /**
     * 41 pairs, and in every pair the first value is not greater than the second. Two pairs, {15,
     * 15} and {1, 1}, have equal ends, so second minus first gives zero for them. The pair {22,
     * 185} has by far the widest span, 163.
     */
    short[][] encounterRanges = {
            {7, 19}, {7, 19}, {5, 18}, {5, 18}, {5, 18}, {10, 18}, {10, 12},
            {13, 18}, {10, 25}, {12, 27}, {12, 27}, {14, 32}, {13, 17}, {8, 18},
            {12, 28}, {28, 39}, {30, 35}, {25, 32}, {6, 7}, {6, 7}, {10, 14},
            {8, 23}, {8, 23}, {8, 23}, {8, 23}, {10, 25}, {10, 27}, {18, 34},
            {8, 30}, {15, 35}, {9, 27}, {9, 25}, {19, 39}, {22, 185}, {15, 15},
            {1, 1}, {17, 45}, {2, 15}, {25, 35}, {15, 24}, {20, 130}
    };
    int[] pairSizes = {2, 4};
    /**
     * hpSteps and mpSteps both have three entries, so one index from 0 to 2 fits both. For
     * example, index 1 gives 24 and 2.
     */
    int[] hpSteps = {20, 24, 16};
    int[] mpSteps = {4, 2, 4};
    /**
     * Six entries: 0, 4, 15, 2, 24, 3. They are not in ascending order, so they must be read by
     * index rather than searched as a sorted list.
     */
    int[] expThresholds = buildExpThresholds();
    /**
     * Six entries that never decrease: 0, 20, 80, 80, 120, 140.
     */
    short[] goldRewards = buildGoldRewards();
    /**
     * 24 entries. Indexes 0 to 14 are zero, and 15 to 23 rise by 2 every third index: 36 at 15 to
     * 17, 38 at 18 to 20, and 40 at 21 to 23.
     */
    short[] priceTable = buildPriceTable();
    short[] damageBonus = {5, 8};
    /**
     * Three rows of different lengths, 80, 96 and 64, all multiples of eight. A loop over a row
     * must use that row's own length, not a shared width.
     */
    short[][] attackVectors = buildAttackVectors();
    /**
     * Rows 0 and 2 each hold 16 values. Row 1 is a single zero, so reading row 1 beyond index 0
     * throws, unlike the other two rows.
     */
    short[][] defenseOffsets = {
            {-9, -74, 13, -14, -9,
                    -14, 13, 46, -73, -26, -1,
                    11, 3, -26, 74, 11},
            new short[1],
            {-63, -64, 64, -4, -63, -57, 64, 8,
                    -73, -63, 58, 8, -58, -63, 74, 8}
    };
    short[] cooldowns = {10, 10};
    /**
     * Sixteen rows from buildPositionOffsets; five of them have one element instead of four.
     */
    short[][] positionOffsets = buildPositionOffsets();
    /**
     * The first row has five entries and the other two have four, so column 4 exists only in row
     * 0.
     */
    short[][] costTable = {{10, 10, 10, 10, 10}, {30, 20, 10, 10}, {20, 15, 10, 10}};
    short[] rangeLimits = {3, 7, 15};
    /**
     * Rises by 5 per index: 5, 10, 15.
     */
    short[] durations = {5, 10, 15};
    /**
     * A 3 by 3 grid in which every column stays level or grows down the rows. For example, column
     * 0 runs 9, 12, 20 and column 2 runs 3, 3, 4.
     */
    short[][] growthRates = {{9, 3, 3}, {12, 4, 3}, {20, 5, 4}};
    /**
     * Four rows, the last much shorter; see buildMoveVectors.
     */
    short[][] moveVectors = buildMoveVectors();
    short[][] buffModifiers = {{-12, -35}, {21, -38}};
    /**
     * Eight values from buildCombatModifiers: 0, -20, 0, 20, -20, 0, 20, 0.
     */
    short[] combatModifiers = buildCombatModifiers();
    /**
     * 35 entries, indexes 0 to 34. Index 0 has one element, so reading a second value there
     * throws. Index 4 is new short[2], which is {0, 0}. Most pairs differ between their two
     * values; for example, index 21 is {20, 5}, where the first is four times the second.
     */
    short[][] targetSizes = {
            new short[1], {18, 18}, {10, 10}, {17, 18}, new short[2], {25, 25}, {24, 24}, {5, 5}, {14, 14},
            {10, 14}, {4, 4}, {9, 6}, {8, 9}, {13, 13}, {14, 7}, {10, 10}, {17, 18}, {20, 20}, {21, 21}, {27, 28},
            {10, 13}, {20, 5}, {5, 5}, {22, 13}, {10, 10}, {18, 17}, {18, 17}, {21, 21}, {20, 10}, {6, 16}, {10, 12},
            {8, 9}, {10, 16}, {11, 12}, {12, 25}
    };
    /**
     * Three rows of seven from buildElementWeights. The row sums are 20, 20 and 25.
     */
    short[][] elementWeights = buildElementWeights();
    /**
     * Three pairs whose totals are 7, 4 and 4.
     */
    short[][] spawnWeights = {{3, 4}, {2, 2}, {1, 3}};
    /**
     * Three rows of different lengths from buildEffectDeltas.
     */
    short[][] effectDeltas = buildEffectDeltas();

    /**
     * Returns a new two-element array holding 1 and 3 on every call.
     */
    static int[] buildSeedValues() {
        var values = new int[4];
        values[1] = 5;
        values[2] = 6;
        values[3] = 4;
        return new int[]{1, 3};
    }

    /**
     * Fills all 41 slots, from index 0 to 40, so no row is null. Every row is a new short[6] with
     * only its nonzero cells written, and column 5 is never written, so it is zero in every row.
     * Local rowN is stored at table[N - 1]; for example, row1 goes to table[0] and row41 goes to
     * table[40].
     */
    static short[][] buildSkillTable() {
        var table = new short[41][];
        var row1 = new short[6];
        row1[0] = 10;
        table[0] = row1;
        var row2 = new short[6];
        row2[0] = 10;
        row2[2] = 1;
        table[1] = row2;
        // Row 2 is {3, 4, 1, 0, 10, 0}: column 3 is not written, so it reads as zero.
        var row3 = new short[6];
        row3[0] = 3;
        row3[1] = 4;
        row3[2] = 1;
        row3[4] = 10;
        table[2] = row3;
        var row4 = new short[6];
        row4[0] = 3;
        row4[1] = 4;
        row4[2] = 1;
        row4[4] = 15;
        table[3] = row4;
        var row5 = new short[6];
        row5[0] = 2;
        row5[1] = 5;
        row5[2] = 1;
        row5[3] = 2;
        row5[4] = 40;
        table[4] = row5;
        var row6 = new short[6];
        row6[0] = 3;
        row6[1] = 4;
        row6[2] = 2;
        row6[3] = 2;
        row6[4] = 10;
        table[5] = row6;
        var row7 = new short[6];
        row7[0] = 3;
        row7[1] = 2;
        row7[2] = 2;
        row7[3] = 1;
        row7[4] = 10;
        table[6] = row7;
        var row8 = new short[6];
        row8[0] = 3;
        row8[1] = 4;
        row8[2] = 2;
        row8[3] = 1;
        row8[4] = 10;
        table[7] = row8;
        var row9 = new short[6];
        row9[0] = 2;
        row9[1] = 2;
        row9[2] = 2;
        row9[3] = 1;
        row9[4] = 10;
        table[8] = row9;
        var row10 = new short[6];
        row10[0] = 2;
        row10[1] = 1;
        row10[2] = 3;
        row10[3] = 3;
        row10[4] = 10;
        table[9] = row10;
        var row11 = new short[6];
        row11[0] = 2;
        row11[1] = 2;
        row11[2] = 3;
        row11[3] = 3;
        row11[4] = 10;
        table[10] = row11;
        var row12 = new short[6];
        row12[0] = 2;
        row12[1] = 5;
        row12[2] = 3;
        row12[3] = 1;
        row12[4] = 20;
        table[11] = row12;
        var row13 = new short[6];
        row13[0] = 2;
        row13[1] = 1;
        row13[2] = 3;
        row13[4] = 10;
        table[12] = row13;
        var row14 = new short[6];
        row14[0] = 2;
        row14[1] = 4;
        row14[2] = 3;
        row14[3] = 1;
        row14[4] = 10;
        table[13] = row14;
        var row15 = new short[6];
        row15[0] = 2;
        row15[1] = 5;
        row15[2] = 3;
        row15[3] = 4;
        row15[4] = 40;
        table[14] = row15;
        var row16 = new short[6];
        row16[0] = 2;
        row16[1] = 3;
        row16[2] = 4;
        row16[3] = 1;
        row16[4] = 40;
        table[15] = row16;
        var row17 = new short[6];
        row17[0] = 2;
        row17[1] = 3;
        row17[2] = 4;
        row17[3] = 3;
        row17[4] = 40;
        table[16] = row17;
        var row18 = new short[6];
        row18[0] = 2;
        row18[1] = 3;
        row18[2] = 4;
        row18[3] = 11;
        row18[4] = 40;
        table[17] = row18;
        var row19 = new short[6];
        row19[0] = 2;
        row19[1] = 1;
        row19[2] = 3;
        row19[3] = 1;
        row19[4] = 10;
        table[18] = row19;
        var row20 = new short[6];
        row20[0] = 2;
        row20[1] = 5;
        row20[2] = 3;
        row20[3] = 2;
        row20[4] = 50;
        table[19] = row20;
        var row21 = new short[6];
        row21[0] = 2;
        row21[1] = 2;
        row21[2] = 3;
        row21[3] = 4;
        row21[4] = 10;
        table[20] = row21;
        // Rows 21, 23 and 24 end up with equal contents, {2, 5, 1, 5, 40, 0}. Each is still its
        // own array, so a later write to one row leaves the other two unchanged.
        var row22 = new short[6];
        row22[0] = 2;
        row22[1] = 5;
        row22[2] = 1;
        row22[3] = 5;
        row22[4] = 40;
        table[21] = row22;
        var row23 = new short[6];
        row23[0] = 2;
        row23[1] = 5;
        row23[2] = 1;
        row23[3] = 3;
        row23[4] = 40;
        table[22] = row23;
        var row24 = new short[6];
        row24[0] = 2;
        row24[1] = 5;
        row24[2] = 1;
        row24[3] = 5;
        row24[4] = 40;
        table[23] = row24;
        var row25 = new short[6];
        row25[0] = 2;
        row25[1] = 5;
        row25[2] = 1;
        row25[3] = 5;
        row25[4] = 40;
        table[24] = row25;
        // Rows 25 and 26 are the only rows whose column 0 is 6.
        var row26 = new short[6];
        row26[0] = 6;
        row26[1] = 3;
        row26[2] = 5;
        row26[4] = 30;
        table[25] = row26;
        var row27 = new short[6];
        row27[0] = 6;
        row27[1] = 1;
        row27[2] = 5;
        row27[3] = 4;
        row27[4] = 20;
        table[26] = row27;
        var row28 = new short[6];
        row28[0] = 2;
        row28[1] = 5;
        row28[2] = 5;
        row28[3] = 7;
        row28[4] = 20;
        table[27] = row28;
        var row29 = new short[6];
        row29[0] = 2;
        row29[1] = 5;
        row29[2] = 5;
        row29[3] = 6;
        row29[4] = 20;
        table[28] = row29;
        var row30 = new short[6];
        row30[0] = 2;
        row30[1] = 5;
        row30[2] = 5;
        row30[4] = 22;
        table[29] = row30;
        var row31 = new short[6];
        row31[0] = 2;
        row31[1] = 5;
        row31[2] = 5;
        row31[3] = 4;
        row31[4] = 44;
        table[30] = row31;
        var row32 = new short[6];
        row32[0] = 3;
        row32[1] = 5;
        row32[2] = 5;
        row32[3] = 3;
        row32[4] = 15;
        table[31] = row32;
        var row33 = new short[6];
        row33[0] = 5;
        row33[1] = 5;
        row33[2] = 5;
        row33[3] = 8;
        row33[4] = 15;
        table[32] = row33;
        var row34 = new short[6];
        row34[0] = 2;
        row34[1] = 5;
        row34[2] = 6;
        row34[3] = 9;
        row34[4] = 26;
        table[33] = row34;
        // Rows 34, 35 and 37 all hold {0, 5, 7, 0, 0, 0} and are separate arrays. They are among
        // the few rows with column 0 at zero.
        var row35 = new short[6];
        row35[1] = 5;
        row35[2] = 7;
        table[34] = row35;
        var row36 = new short[6];
        row36[1] = 5;
        row36[2] = 7;
        table[35] = row36;
        var row37 = new short[6];
        row37[1] = 5;
        row37[2] = 6;
        row37[3] = 4;
        row37[4] = 20;
        table[36] = row37;
        var row38 = new short[6];
        row38[1] = 5;
        row38[2] = 7;
        table[37] = row38;
        var row39 = new short[6];
        row39[0] = 4;
        row39[1] = 5;
        row39[2] = 6;
        row39[3] = 6;
        row39[4] = 26;
        table[38] = row39;
        var row40 = new short[6];
        row40[0] = 10;
        row40[1] = 5;
        row40[2] = 6;
        row40[3] = 12;
        row40[4] = 40;
        table[39] = row40;
        // Row 40 is the only row with column 0 above 10. It holds 11 there and leaves columns 3
        // and 4 at zero.
        var row41 = new short[6];
        row41[0] = 11;
        row41[1] = 5;
        row41[2] = 7;
        table[40] = row41;
        return table;
    }

    /**
     * Fills all 39 slots with five-column rows. Rows built through a local variable write only
     * columns 0 to 3, so their column 4 stays zero. Rows given as array literals set all five
     * columns; for example, row 3 is {60, 15, 4, 20, 1}. As in buildSkillTable, local rowN is
     * stored at table[N - 1].
     */
    static short[][] buildStatTable() {
        var table = new short[39][];
        var row1 = new short[5];
        row1[0] = 60;
        row1[1] = 18;
        row1[2] = 6;
        row1[3] = 20;
        table[0] = row1;
        var row2 = new short[5];
        row2[0] = 60;
        row2[1] = 23;
        row2[2] = 8;
        row2[3] = 18;
        table[1] = row2;
        var row3 = new short[5];
        row3[0] = 40;
        row3[1] = 14;
        row3[2] = 5;
        row3[3] = 25;
        table[2] = row3;
        // Rows written as literals carry an explicit column 4, which ranges from 1 to 5 in this
        // table.
        table[3] = new short[]{60, 15, 4, 20, 1};
        table[4] = new short[]{60, 14, 5, 15, 2};
        table[5] = new short[]{100, 25, 8, 25, 2};
        table[6] = new short[]{100, 28, 8, 20, 1};
        var row8 = new short[5];
        row8[0] = 120;
        row8[1] = 27;
        row8[2] = 8;
        row8[3] = 15;
        table[7] = row8;
        table[8] = new short[]{130, 30, 8, 15, 5};
        table[9] = new short[]{140, 28, 11, 15, 5};
        table[10] = new short[]{80, 23, 6, 25, 5};
        var row12 = new short[5];
        row12[0] = 70;
        row12[1] = 21;
        row12[2] = 5;
        row12[3] = 20;
        table[11] = row12;
        table[12] = new short[]{60, 25, 6, 20, 4};
        table[13] = new short[]{120, 36, 8, 13, 3};
        table[14] = new short[]{120, 36, 8, 13, 2};
        table[15] = new short[]{120, 27, 8, 13, 2};
        table[16] = new short[]{50, 18, 5, 15, 1};
        table[17] = new short[]{50, 18, 5, 15, 1};
        var row19 = new short[5];
        row19[0] = 60;
        row19[1] = 36;
        row19[2] = 8;
        row19[3] = 20;
        table[18] = row19;
        table[19] = new short[]{50, 23, 5, 15, 2};
        table[20] = new short[]{50, 23, 5, 15, 2};
        var row22 = new short[5];
        row22[0] = 50;
        row22[1] = 23;
        row22[2] = 5;
        row22[3] = 15;
        table[21] = row22;
        table[22] = new short[]{50, 23, 5, 15, 3};
        var row24 = new short[5];
        row24[0] = 25;
        row24[1] = 36;
        row24[2] = 8;
        row24[3] = 20;
        table[23] = row24;
        table[24] = new short[]{27, 36, 8, 18, 4};
        var row26 = new short[5];
        row26[0] = 30;
        row26[1] = 45;
        row26[2] = 8;
        row26[3] = 18;
        table[25] = row26;
        table[26] = new short[]{32, 45, 8, 25, 3};
        var row28 = new short[5];
        row28[0] = 35;
        row28[1] = 54;
        row28[2] = 8;
        row28[3] = 24;
        table[27] = row28;
        table[28] = new short[]{35, 45, 8, 25, 4};
        table[29] = new short[]{37, 46, 8, 20, 3};
        // Rows 31 to 38 share 54, 8 and 30 in columns 1 to 3 and differ only in columns 0 and 4.
        // Row 33 is the exception and is all zeros.
        table[30] = new short[]{40, 50, 8, 20, 2};
        table[31] = new short[]{60, 54, 8, 30, 5};
        table[32] = new short[]{10, 54, 8, 30, 5};
        // An all-zero row. Row 33 is also all zero in equipTable and zero in levelCaps.
        table[33] = new short[5];
        var row35 = new short[5];
        row35[0] = 60;
        row35[1] = 54;
        row35[2] = 8;
        row35[3] = 30;
        table[34] = row35;
        // Rows 32, 35 and 38 have 10 in column 0 where their neighbours have 60. Rows 35 and 38
        // differ in column 4, since 35 is built through a local variable and keeps zero there.
        var row36 = new short[5];
        row36[0] = 10;
        row36[1] = 54;
        row36[2] = 8;
        row36[3] = 30;
        table[35] = row36;
        table[36] = new short[]{60, 54, 8, 30, 5};
        table[37] = new short[]{60, 54, 8, 30, 5};
        table[38] = new short[]{10, 54, 8, 30, 5};
        return table;
    }

    /**
     * Fills all 39 slots with four-column rows. Column 3 is 1 for rows 0 to 22 and 2 for rows 23
     * to 38, except row 33, which is all zeros.
     */
    static short[][] buildEquipTable() {
        var table = new short[39][];
        table[0] = new short[]{10, 2, 2, 1};
        table[1] = new short[]{10, 3, 2, 1};
        table[2] = new short[]{8, 2, 2, 1};
        table[3] = new short[]{12, 2, 2, 1};
        table[4] = new short[]{10, 2, 2, 1};
        table[5] = new short[]{15, 3, 2, 1};
        table[6] = new short[]{15, 2, 2, 1};
        table[7] = new short[]{15, 3, 3, 1};
        table[8] = new short[]{15, 3, 3, 1};
        table[9] = new short[]{15, 2, 2, 1};
        table[10] = new short[]{12, 2, 2, 1};
        table[11] = new short[]{12, 2, 2, 1};
        table[12] = new short[]{10, 2, 2, 1};
        table[13] = new short[]{15, 2, 3, 1};
        table[14] = new short[]{15, 2, 3, 1};
        table[15] = new short[]{15, 2, 3, 1};
        table[16] = new short[]{10, 1, 2, 1};
        table[17] = new short[]{10, 1, 2, 1};
        table[18] = new short[]{10, 2, 3, 1};
        table[19] = new short[]{10, 2, 2, 1};
        table[20] = new short[]{10, 2, 2, 1};
        table[21] = new short[]{10, 2, 2, 1};
        table[22] = new short[]{10, 2, 2, 1};
        // From row 23 on, column 0 climbs in steps: 22, 24, 26, 26, 37, 37, 42, 42, then 80 at row
        // 31.
        table[23] = new short[]{22, 2, 3, 2};
        table[24] = new short[]{24, 2, 3, 2};
        table[25] = new short[]{26, 3, 3, 2};
        table[26] = new short[]{26, 2, 3, 2};
        table[27] = new short[]{37, 2, 3, 2};
        table[28] = new short[]{37, 2, 3, 2};
        table[29] = new short[]{42, 3, 3, 2};
        table[30] = new short[]{42, 2, 3, 2};
        table[31] = new short[]{80, 3, 3, 2};
        // Rows 32, 35 and 38 write only columns 1 to 3, so column 0 stays zero. Their neighbours
        // 31, 34, 36 and 37 hold 80 in column 0.
        var row33 = new short[4];
        row33[1] = 3;
        row33[2] = 3;
        row33[3] = 2;
        table[32] = row33;
        table[33] = new short[4];
        table[34] = new short[]{80, 3, 3, 2};
        var row36 = new short[4];
        row36[1] = 3;
        row36[2] = 3;
        row36[3] = 2;
        table[35] = row36;
        table[36] = new short[]{80, 3, 3, 2};
        table[37] = new short[]{80, 3, 3, 2};
        var row39 = new short[4];
        row39[1] = 3;
        row39[2] = 3;
        row39[3] = 2;
        table[38] = row39;
        return table;
    }

    /**
     * Writes every index except 32, 33, 35 and 38, which keep zero. These are the same four
     * indexes whose column 0 is zero in equipTable. The written values range from 3 to 15, with 15
     * at indexes 13 to 15.
     */
    static short[] buildLevelCaps() {
        var levels = new short[39];
        levels[0] = 3;
        levels[1] = 6;
        levels[2] = 5;
        levels[3] = 3;
        levels[4] = 3;
        levels[5] = 6;
        levels[6] = 6;
        levels[7] = 7;
        levels[8] = 10;
        levels[9] = 10;
        levels[10] = 5;
        levels[11] = 4;
        levels[12] = 5;
        levels[13] = 15;
        levels[14] = 15;
        levels[15] = 15;
        levels[16] = 4;
        levels[17] = 4;
        levels[18] = 7;
        levels[19] = 6;
        levels[20] = 6;
        levels[21] = 6;
        levels[22] = 6;
        levels[23] = 10;
        levels[24] = 10;
        levels[25] = 10;
        levels[26] = 10;
        levels[27] = 10;
        levels[28] = 10;
        levels[29] = 10;
        levels[30] = 10;
        levels[31] = 10;
        levels[34] = 10;
        levels[36] = 10;
        levels[37] = 10;
        return levels;
    }

    /**
     * Only three of the 39 entries are nonzero: 2 at index 3, 1 at index 4 and 9 at index 12.
     */
    static short[] buildTierBonuses() {
        var values = new short[39];
        values[3] = 2;
        values[4] = 1;
        values[12] = 9;
        return values;
    }

    /**
     * Index 0 is never written, so it reads as zero ahead of the five written values.
     */
    static int[] buildExpThresholds() {
        var thresholds = new int[6];
        thresholds[1] = 4;
        thresholds[2] = 15;
        thresholds[3] = 2;
        thresholds[4] = 24;
        thresholds[5] = 3;
        return thresholds;
    }

    /**
     * Index 0 is left at zero; the written values start at index 1.
     */
    static short[] buildGoldRewards() {
        var goldValues = new short[6];
        goldValues[1] = 20;
        goldValues[2] = 80;
        goldValues[3] = 80;
        goldValues[4] = 120;
        goldValues[5] = 140;
        return goldValues;
    }

    /**
     * Indexes 0 to 14 are never written and stay zero. Only the last nine slots carry prices.
     */
    static short[] buildPriceTable() {
        var prices = new short[24];
        prices[15] = 36;
        prices[16] = 36;
        prices[17] = 36;
        prices[18] = 38;
        prices[19] = 38;
        prices[20] = 38;
        prices[21] = 40;
        prices[22] = 40;
        prices[23] = 40;
        return prices;
    }

    /**
     * Builds three rows of 80, 96 and 64 entries. Cells that are not written read as zero and
     * still take part in the repeats described below. In row 0, entries 0 to 3 (-26, -54, 15, 0)
     * repeat as 4 to 7, and entries 8 to 11 repeat as 16 to 19. Editing one copy does not change
     * the other.
     */
    static short[][] buildAttackVectors() {
        var table = new short[3][];
        var row1 = new short[80];
        row1[0] = -26;
        row1[1] = -54;
        row1[2] = 15;
        row1[4] = -26;
        row1[5] = -54;
        row1[6] = 15;
        row1[8] = -41;
        row1[9] = -47;
        row1[10] = 44;
        row1[11] = 9;
        row1[12] = -19;
        row1[13] = -39;
        row1[14] = 17;
        row1[15] = -7;
        row1[16] = -41;
        row1[17] = -47;
        row1[18] = 44;
        row1[19] = 9;
        row1[20] = -20;
        row1[21] = -32;
        row1[22] = 16;
        row1[23] = 28;
        row1[24] = -20;
        row1[25] = -32;
        row1[26] = 16;
        row1[27] = 28;
        row1[28] = -45;
        row1[29] = -21;
        row1[30] = 42;
        row1[31] = 18;
        row1[32] = -18;
        row1[33] = -26;
        row1[34] = 14;
        row1[35] = 12;
        row1[36] = -45;
        row1[37] = -21;
        row1[38] = 42;
        row1[39] = 18;
        row1[40] = -35;
        row1[41] = -44;
        row1[42] = 11;
        row1[43] = -4;
        row1[44] = -35;
        row1[45] = -44;
        row1[46] = 11;
        row1[47] = -4;
        row1[48] = -56;
        row1[49] = -31;
        row1[50] = 7;
        row1[51] = 1;
        row1[52] = -30;
        row1[53] = -34;
        row1[54] = 7;
        row1[55] = 1;
        row1[56] = -56;
        row1[57] = -31;
        row1[58] = 7;
        row1[59] = 1;
        row1[60] = -5;
        row1[61] = -44;
        row1[62] = 35;
        row1[63] = -4;
        row1[64] = -5;
        row1[65] = -44;
        row1[66] = 35;
        row1[67] = -4;
        row1[68] = -8;
        row1[69] = -33;
        row1[70] = 54;
        row1[71] = -3;
        row1[72] = -5;
        row1[73] = -35;
        row1[74] = 30;
        row1[76] = -8;
        row1[77] = -33;
        row1[78] = 54;
        row1[79] = -3;
        table[0] = row1;
        // Row 1 has 96 entries, and its first eight values repeat as indexes 8 to 15. Indexes 51,
        // 59, 75 and 83 are never written and stay zero.
        var row2 = new short[96];
        row2[0] = -17;
        row2[1] = -55;
        row2[2] = 11;
        row2[3] = -11;
        row2[4] = -10;
        row2[5] = -55;
        row2[6] = 19;
        row2[7] = -12;
        row2[8] = -17;
        row2[9] = -55;
        row2[10] = 11;
        row2[11] = -11;
        row2[12] = -10;
        row2[13] = -55;
        row2[14] = 19;
        row2[15] = -12;
        row2[16] = -30;
        row2[17] = -49;
        row2[18] = 45;
        row2[19] = -15;
        row2[20] = -36;
        row2[21] = -55;
        row2[22] = 44;
        row2[23] = -18;
        row2[24] = -12;
        row2[25] = -19;
        row2[26] = 16;
        row2[27] = 18;
        row2[28] = -15;
        row2[29] = -18;
        row2[30] = 13;
        row2[31] = 18;
        row2[32] = -12;
        row2[33] = -19;
        row2[34] = 16;
        row2[35] = 18;
        row2[36] = -15;
        row2[37] = -18;
        row2[38] = 13;
        row2[39] = 18;
        row2[40] = -35;
        row2[41] = -38;
        row2[42] = 35;
        row2[43] = 14;
        row2[44] = -33;
        row2[45] = -26;
        row2[46] = 37;
        row2[47] = 14;
        row2[48] = -39;
        row2[49] = -33;
        row2[50] = -10;
        row2[52] = -36;
        row2[53] = -30;
        row2[54] = 6;
        row2[55] = -3;
        row2[56] = -39;
        row2[57] = -33;
        row2[58] = -10;
        row2[60] = -36;
        row2[61] = -30;
        row2[62] = 6;
        row2[63] = -3;
        row2[64] = -34;
        row2[65] = -37;
        row2[66] = 34;
        row2[67] = -10;
        row2[68] = -37;
        row2[69] = -26;
        row2[70] = 35;
        row2[71] = 4;
        row2[72] = 5;
        row2[73] = -33;
        row2[74] = 40;
        row2[76] = -1;
        row2[77] = -32;
        row2[78] = 37;
        row2[79] = -3;
        row2[80] = 5;
        row2[81] = -33;
        row2[82] = 40;
        row2[84] = -1;
        row2[85] = -32;
        row2[86] = 37;
        row2[87] = -3;
        row2[88] = -35;
        row2[89] = -36;
        row2[90] = 35;
        row2[91] = -10;
        row2[92] = -34;
        row2[93] = -26;
        row2[94] = 37;
        row2[95] = 4;
        table[1] = row2;
        // Row 2 has 64 entries. Indexes 7, 46, 47 and 63 are never written and read as zero.
        var row3 = new short[64];
        row3[0] = -63;
        row3[1] = -43;
        row3[2] = 44;
        row3[3] = 1;
        row3[4] = -42;
        row3[5] = -43;
        row3[6] = 63;
        row3[8] = -14;
        row3[9] = -70;
        row3[10] = 16;
        row3[11] = -5;
        row3[12] = -21;
        row3[13] = -64;
        row3[14] = 12;
        row3[15] = -2;
        row3[16] = -48;
        row3[17] = -27;
        row3[18] = 57;
        row3[19] = 19;
        row3[20] = -55;
        row3[21] = -27;
        row3[22] = 47;
        row3[23] = 18;
        row3[24] = -13;
        row3[25] = -44;
        row3[26] = 26;
        row3[27] = 19;
        row3[28] = -19;
        row3[29] = -29;
        row3[30] = 15;
        row3[31] = 26;
        row3[32] = -56;
        row3[33] = -27;
        row3[34] = 13;
        row3[35] = -1;
        row3[36] = -52;
        row3[37] = -22;
        row3[38] = 31;
        row3[39] = 8;
        row3[40] = -36;
        row3[41] = -69;
        row3[42] = 3;
        row3[43] = 4;
        row3[44] = -67;
        row3[45] = -57;
        row3[48] = -5;
        row3[49] = -29;
        row3[50] = 57;
        row3[51] = 1;
        row3[52] = -16;
        row3[53] = -24;
        row3[54] = 52;
        row3[55] = 8;
        row3[56] = -5;
        row3[57] = -73;
        row3[58] = 36;
        row3[59] = 7;
        row3[60] = 5;
        row3[61] = -62;
        row3[62] = 67;
        table[2] = row3;
        return table;
    }

    /**
     * Rows 5, 9, 10, 11 and 12 are new short[1], a single zero each, while the other eleven rows
     * have four entries. Reading columns 1 to 3 on those five rows throws
     * ArrayIndexOutOfBoundsException. In seven of the four-entry rows, column 3 is the negative of
     * column 2; for example, row 1 holds -25 and 25.
     */
    static short[][] buildPositionOffsets() {
        var table = new short[16][];
        table[0] = new short[]{-20, 10, -13, 13};
        table[1] = new short[]{-30, 10, -25, 25};
        table[2] = new short[]{-25, 10, -10, 10};
        table[3] = new short[]{-22, 14, -30, 30};
        table[4] = new short[]{-26, 5, -5, 30};
        table[5] = new short[1];
        table[6] = new short[]{-22, 10, -25, 15};
        table[7] = new short[]{20, 15, -20, -20};
        table[8] = new short[]{25, 5, -5, 5};
        table[9] = new short[1];
        table[10] = new short[1];
        table[11] = new short[1];
        table[12] = new short[1];
        // Rows 13 to 15 leave column 0 at zero. Row 13 is {0, 20, 0, 20}, and row 14 has the
        // widest column 2 and 3 spread, -87 to 87.
        var row13 = new short[4];
        row13[1] = 20;
        row13[3] = 20;
        table[13] = row13;
        var row14 = new short[4];
        row14[1] = 18;
        row14[2] = -87;
        row14[3] = 87;
        table[14] = row14;
        var row15 = new short[4];
        row15[1] = 10;
        row15[2] = -7;
        row15[3] = 7;
        table[15] = row15;
        return table;
    }

    /**
     * Rows 0 to 2 have eight entries, with indexes 0 and 2 left at zero. In each of these rows,
     * index 6 is the negative of index 4 and index 7 equals index 5. For example, row 1 has -35
     * and 35 at indexes 4 and 6, and -22 at both 5 and 7.
     */
    static short[][] buildMoveVectors() {
        var table = new short[4][];
        var row1 = new short[8];
        row1[1] = -56;
        row1[3] = 15;
        row1[4] = -41;
        row1[5] = -12;
        row1[6] = 41;
        row1[7] = -12;
        table[0] = row1;
        var row2 = new short[8];
        row2[1] = -40;
        row2[3] = 20;
        row2[4] = -35;
        row2[5] = -22;
        row2[6] = 35;
        row2[7] = -22;
        table[1] = row2;
        var row3 = new short[8];
        row3[1] = -60;
        row3[3] = 30;
        row3[4] = -40;
        row3[5] = -15;
        row3[6] = 40;
        row3[7] = -15;
        table[2] = row3;
        // Row 3 has only two entries, {0, -15}, so indexes 2 to 7 do not exist in that row.
        var row4 = new short[2];
        row4[1] = -15;
        table[3] = row4;
        return table;
    }

    /**
     * The returned value is the eight-element array built last, {0, -20, 0, 20, -20, 0, 20, 0}.
     * Read as consecutive pairs, it gives four pairs, each with one zero and one entry of -20 or
     * 20.
     */
    static short[] buildCombatModifiers() {
        var combatMods = new short[16];
        combatMods[0] = -1;
        combatMods[2] = -1;
        combatMods[3] = -1;
        combatMods[4] = -1;
        combatMods[5] = 1;
        combatMods[7] = -1;
        combatMods[9] = 1;
        combatMods[10] = 1;
        combatMods[12] = 1;
        combatMods[13] = -1;
        combatMods[14] = 1;
        combatMods[15] = 1;
        var shapeA = new short[][]{
                {-12, -24, -12, -32, -12, -17},
                {7, -54}
        };
        var shapeB = new short[2][];
        var shapeBRow1 = new short[6];
        shapeBRow1[0] = -20;
        shapeBRow1[2] = -20;
        shapeBRow1[3] = -7;
        shapeBRow1[4] = -20;
        shapeBRow1[5] = 7;
        shapeB[0] = shapeBRow1;
        var shapeBRow2 = new short[8];
        shapeBRow2[1] = -10;
        shapeBRow2[2] = -7;
        shapeBRow2[3] = -7;
        shapeBRow2[4] = -10;
        shapeBRow2[6] = -7;
        shapeBRow2[7] = 7;
        shapeB[1] = shapeBRow2;
        var shapeC = new short[][]{
                {-26, -20},
                {8, -21}
        };
        var coordsA = new short[]{
                -11, -7, -5, -11, 6, -12,
                23, -3, 15, -2, 23, 5, 13, 11, -6, 13,
                -24, 5
        };
        var coordsB = new short[]{
                -64, 31, 47, 13, -13, -10
        };
        var shapeD = new short[2][];
        var shapeDRow1 = new short[6];
        shapeDRow1[1] = 10;
        shapeDRow1[2] = -7;
        shapeDRow1[3] = 7;
        shapeDRow1[4] = 7;
        shapeDRow1[5] = 7;
        shapeD[0] = shapeDRow1;
        var shapeDRow2 = new short[10];
        shapeDRow2[1] = 10;
        shapeDRow2[2] = -5;
        shapeDRow2[3] = 8;
        shapeDRow2[4] = 5;
        shapeDRow2[5] = 8;
        shapeDRow2[6] = -8;
        shapeDRow2[7] = 5;
        shapeDRow2[8] = 8;
        shapeDRow2[9] = 5;
        shapeD[1] = shapeDRow2;
        var shapeE = new short[][]{
                {5, 9},
                {10, 13}
        };
        var coordsC = new short[]{1, 9, 12, 17};
        var coordsD = new short[]{5, 10, 10, 10, 5, 15, 10, 15};
        var partA = new short[4];
        partA[0] = -50;
        partA[2] = 50;
        var partB = new short[8];
        partB[0] = -40;
        partB[1] = 40;
        partB[3] = 20;
        partB[4] = 40;
        partB[5] = 40;
        partB[6] = 80;
        partB[7] = 20;
        var partC = new short[8];
        partC[0] = -56;
        partC[2] = -23;
        partC[3] = 11;
        partC[4] = 23;
        partC[5] = 11;
        partC[6] = 56;
        var shapeG = new short[2][];
        var shapeGRow1 = new short[6];
        shapeGRow1[1] = 15;
        shapeGRow1[2] = -11;
        shapeGRow1[3] = 11;
        shapeGRow1[4] = 11;
        shapeGRow1[5] = 11;
        shapeG[0] = shapeGRow1;
        var shapeGRow2 = new short[10];
        shapeGRow2[1] = 15;
        shapeGRow2[2] = -7;
        shapeGRow2[3] = 12;
        shapeGRow2[4] = 7;
        shapeGRow2[5] = 12;
        shapeGRow2[6] = -12;
        shapeGRow2[7] = 7;
        shapeGRow2[8] = 12;
        shapeGRow2[9] = 7;
        shapeG[1] = shapeGRow2;
        var coordsE = new short[]{
                -121, 46, -86, 56, 86, 56, 121, 46
        };
        var coordsF = new short[]{2, 1, 3, 2};
        // Indexes 0, 2, 5 and 7 are never written and stay zero.
        var table = new short[8];
        table[1] = -20;
        table[3] = 20;
        table[4] = -20;
        table[6] = 20;
        return table;
    }

    /**
     * Index 0 stays zero in every row. Only row 1 has nonzero values at indexes 5 and 6 (4 and 8),
     * because rows 0 and 2 write only indexes 1 to 4.
     */
    static short[][] buildElementWeights() {
        var table = new short[3][];
        var row1 = new short[7];
        row1[1] = 4;
        row1[2] = 4;
        row1[3] = 4;
        row1[4] = 8;
        table[0] = row1;
        var row2 = new short[7];
        row2[1] = 2;
        row2[2] = 2;
        row2[3] = 2;
        row2[4] = 2;
        row2[5] = 4;
        row2[6] = 8;
        table[1] = row2;
        var row3 = new short[7];
        row3[1] = 6;
        row3[2] = 6;
        row3[3] = 4;
        row3[4] = 9;
        table[2] = row3;
        return table;
    }

    /**
     * Rows have 6, 4 and 2 entries, each entry being -1, 0 or 1. Row 0 is {1, -1, -1, -1, 0, 0},
     * row 1 is {1, -1, 1, 0} and row 2 is {1, 0}. In all three rows, index 0 holds 1.
     */
    static short[][] buildEffectDeltas() {
        var table = new short[3][];
        var row1 = new short[6];
        row1[0] = 1;
        row1[1] = -1;
        row1[2] = -1;
        row1[3] = -1;
        table[0] = row1;
        var row2 = new short[4];
        row2[0] = 1;
        row2[1] = -1;
        row2[2] = 1;
        table[1] = row2;
        var row3 = new short[2];
        row3[0] = 1;
        table[2] = row3;
        return table;
    }
}

/**
 * Holds the game's static lookup tables for six equipment categories, for skills and for
 * consumables, as implicitly public static final fields. Each table is built once, when the
 * interface is initialized, by the static init method next to it. Each equipment category has a
 * name array, a ten-slot cost array whose index 0 stays zero, and a ten-row material table. In
 * that table, row 0 is a one-element placeholder and rows 1 to 9 hold 14 shorts each. The
 * skill-indexed tables all have 13 rows, and the consumable tables mostly have 12 entries, so one
 * index addresses each family across several arrays.
 */
interface GameItemData {

    // Per equipment category: weapon, armor, glove, shoe, necklace, ring
    static final String[][] equipmentNames = new String[6][];
    /**
     * All three shared arrays start with six null slots, and no code in this interface fills them
     * from the per-category fields below, so whatever reads them needs those slots filled first.
     */
    static final short[][][] equipmentMaterials = new short[6][][];
    static final int[][] equipmentCosts = new int[6][];

    // 武器
    static final String[] weaponNames = { "木剑", "青铜剑", "阔铁剑", "精钢剑", "暗焰刀", "玄月宝刀" };
    /**
     * Sets indices 1 to 9 only and leaves index 0 at the int default of zero, matching the
     * placeholder row 0 of the material table; for example, weaponCosts[2] is 1500 and
     * weaponCosts[0] is 0.
     */
    static int[] initWeaponCosts() {
        int[] costs = new int[10];
        costs[1] = 90;
        costs[2] = 1500;
        costs[3] = 260;
        costs[4] = 320;
        costs[5] = 360;
        costs[6] = 510;
        costs[7] = 670;
        costs[8] = 760;
        costs[9] = 1110;
        return costs;
    }
    /**
     * Assigned during interface initialization, before any code can read it, because a static
     * field initializer runs when the interface is first initialized.
     */
    static final int[] weaponCosts = initWeaponCosts();

    /**
     * Placed above its init method on purpose: a static call does not depend on textual order, and
     * the method reads no other static field, so this initializer cannot see an unset value.
     */
    static final short[][] weaponMaterials = initWeaponMaterials();
    
    
    static short[][] initWeaponMaterials() {
        final short[][] table = new short[10][];
        // Row 0 is a single zero, so only index [0] exists there; reading any other slot of row 0
        // throws ArrayIndexOutOfBoundsException, while rows 1 to 9 accept indexes 0 to 13.
        table[0] = new short[1];
        // Every weapon row starts with 0, and the other categories use 1 to 5 in that leading
        // slot, in the same weapon, armor, glove, shoe, necklace, ring order as the shared arrays;
        // the second value is 2 here and 0 in every other category.
        table[1] = new short[] { 0, 2, 0, 1, 7, 1, 16, 0, 4, 1, 0, 0, 0, 0 };
        table[2] = new short[] { 0, 2, 5, 1, 43, 3, 20, 0, 0, 29, 3, 3, 0, 0 };
        table[3] = new short[] { 0, 2, 1, 1, 13, 1, 16, 0, 1, 6, 0, 0, 0, 0 };
        table[4] = new short[] { 0, 2, 4, 1, 37, 3, 20, 0, 3, 25, 3, 3, 0, 0 };
        table[5] = new short[] { 0, 2, 2, 1, 17, 1, 18, 0, 5, 10, 0, 0, 0, 0 };
        table[6] = new short[] { 0, 2, 2, 1, 19, 2, 18, 0, 2, 13, 3, 2, 0, 0 };
        table[7] = new short[] { 0, 2, 3, 1, 27, 2, 18, 0, 3, 17, 5, 2, 0, 0 };
        table[8] = new short[] { 0, 2, 3, 1, 27, 1, 18, 0, 2, 18, 0, 0, 0, 0 };
        table[9] = new short[] { 0, 2, 4, 1, 34, 3, 20, 0, 3, 22, 2, 3, 0, 0 };


        return table;
    }


    /**
     * Ten entries, the last five empty, while the cost and material arrays also span ten indexes.
     */
    static final String[] armorNames = { "皮盔甲", "兽骨盔甲", "轻鳞甲", "中锁甲", "重盔甲", "", "", "", "", "" };
    static final int[] armorCosts = initArmorCosts();
    /**
     * Same shape as the weapon costs, with index 0 left at zero; for example, armorCosts[4] is
     * 900.
     */
    static int[] initArmorCosts() {
        int[] costs = new int[10];
        costs[1] = 70;
        costs[2] = 1020;
        costs[3] = 210;
        costs[4] = 900;
        costs[5] = 350;
        costs[6] = 460;
        costs[7] = 600;
        costs[8] = 650;
        costs[9] = 770;
        return costs;
    }
    static final short[][] armorMaterials = initArmorMaterials();
    static short[][] initArmorMaterials() {
        final short[][] table = new short[10][];
        // Same one-element placeholder as in the weapon table, so rows 1 to 9 are the usable ones.
        table[0] = new short[1];
        table[1] = new short[] { 1, 0, 0, 2, 2, 1, 8, 0, 1, 1, 0, 0, 0, 0 };
        table[2] = new short[] { 1, 0, 4, 2, 17, 2, 10, 0, 0, 29, 0, 0, 0, 0 };
        table[3] = new short[] { 1, 0, 1, 2, 4, 2, 8, 0, 2, 6, 0, 0, 0, 0 };
        // Among the armor rows, this is the only one whose last two slots are nonzero.
        table[4] = new short[] { 1, 0, 4, 2, 15, 2, 10, 0, 0, 25, 3, 5, 6, 10 };
        table[5] = new short[] { 1, 0, 2, 2, 6, 2, 9, 0, 3, 10, 0, 0, 0, 0 };
        table[6] = new short[] { 1, 0, 2, 2, 8, 2, 9, 0, 4, 13, 0, 0, 0, 0 };
        table[7] = new short[] { 1, 0, 3, 2, 10, 2, 9, 0, 0, 17, 0, 0, 0, 0 };
        table[8] = new short[] { 1, 0, 3, 2, 11, 2, 9, 0, 2, 18, 5, 2, 0, 0 };
        table[9] = new short[] { 1, 0, 3, 2, 13, 2, 10, 0, 3, 22, 0, 0, 0, 0 };
        return table;
    }

    static final String[] gloveNames = { "普通手套", "厚布手套", "麻布手套", "青铜手套", "铁锁手套", "", "", "", "", "" };
    static final int[] gloveCosts = initGloveCosts();
    /**
     * Follows the armor layout; glove costs differ from armor costs only at index 4 (880 against
     * 900), index 6 (450 against 460) and index 8 (660 against 650).
     */
    static int[] initGloveCosts() {
        int[] costs = new int[10];
        costs[1] = 70;
        costs[2] = 1020;
        costs[3] = 210;
        costs[4] = 880;
        costs[5] = 350;
        costs[6] = 450;
        costs[7] = 600;
        costs[8] = 660;
        costs[9] = 770;
        return costs;
    }
    
    static final short[][] gloveMaterials = initGloveMaterials();

    /**
     * Rows begin with 2, the glove position in the category order; none of them uses the final two
     * slots, and only row 8 fills slots 10 and 11.
     */
    static short[][] initGloveMaterials() {
        final short[][] table = new short[10][];
        table[0] = new short[1];
        table[1] = new short[] { 2, 0, 0, 1, 1, 1, 8, 0, 0, 1, 0, 0, 0, 0 };
        table[2] = new short[] { 2, 0, 4, 5, 9, 2, 10, 0, 0, 29, 0, 0, 0, 0 };
        table[3] = new short[] { 2, 0, 1, 2, 2, 2, 8, 0, 1, 6, 0, 0, 0, 0 };
        table[4] = new short[] { 2, 0, 4, 2, 10, 2, 10, 0, 1, 25, 0, 0, 0, 0 };
        table[5] = new short[] { 2, 0, 2, 5, 3, 2, 9, 0, 3, 10, 0, 0, 0, 0 };
        table[6] = new short[] { 2, 0, 2, 1, 5, 2, 9, 0, 2, 13, 0, 0, 0, 0 };
        table[7] = new short[] { 2, 0, 3, 2, 6, 2, 9, 0, 0, 17, 0, 0, 0, 0 };
        table[8] = new short[] { 2, 0, 3, 5, 5, 2, 9, 0, 2, 18, 3, 3, 0, 0 };
        table[9] = new short[] { 2, 0, 3, 1, 9, 2, 10, 0, 3, 22, 0, 0, 0, 0 };
        return table;
    }



    static final String[] shoeNames = { "草鞋", "木鞋", "皮鞋", "战靴", "锁甲鞋", "", "", "", "", "" };
    static final int[] shoeCosts = initShoeCosts();
    /**
     * Index 0 again stays zero; shoe costs run lower than the armor and glove costs at every
     * filled index.
     */
    static int[] initShoeCosts() {
        int[] costs = new int[10];
        costs[1] = 60;
            costs[2] = 440;
        costs[3] = 130;
        costs[4] = 380;
        costs[5] = 180;
        costs[6] = 215;
        costs[7] = 270;
        costs[8] = 290;
        costs[9] = 340;
        return costs;
    }

    static final short[][] shoeMaterials = initShoeMaterials();

    /**
     * Every row carries 5 in slot 3, and rows 2 and 7 are the only ones with nonzero values in
     * slots 10 and 11.
     */
    static short[][] initShoeMaterials() {
        final short[][] table = new short[10][];
        table[0] = new short[1];
        table[1] = new short[] { 3, 0, 0, 5, 2, 1, 7, 0, 1, 1, 0, 0, 0, 0 };
        table[2] = new short[] { 3, 0, 4, 5, 9, 2, 9, 0, 2, 29, 6, 10, 0, 0 };
        table[3] = new short[] { 3, 0, 1, 5, 3, 1, 7, 0, 0, 6, 0, 0, 0, 0 };
        table[4] = new short[] { 3, 0, 4, 5, 8, 2, 9, 0, 0, 25, 0, 0, 0, 0 };
        table[5] = new short[] { 3, 0, 2, 5, 4, 1, 8, 0, 3, 10, 0, 0, 0, 0 };
        table[6] = new short[] { 3, 0, 2, 5, 5, 1, 8, 0, 2, 13, 0, 0, 0, 0 };
        table[7] = new short[] { 3, 0, 3, 5, 5, 1, 8, 0, 0, 17, 7, 8, 0, 0 };
        table[8] = new short[] { 3, 0, 3, 5, 6, 2, 8, 0, 2, 18, 0, 0, 0, 0 };
        table[9] = new short[] { 3, 0, 3, 5, 7, 2, 9, 0, 3, 22, 0, 0, 0, 0 };
        return table;
    }

    static final short[] lockedFlags = initLockedFlags();
    /**
     * Thirteen entries, the same count as the skill tables below, so a skill index can address it
     * too. Indexes 2 to 6 and 8 to 10 are set to 1, and indexes 0, 1, 7, 11 and 12 stay zero.
     */
    static short[] initLockedFlags() {
        short[] flags = new short[13];
        flags[2] = 1;
        flags[3] = 1;
        flags[4] = 1;
        flags[5] = 1;
        flags[6] = 1;
        flags[8] = 1;
        flags[9] = 1;
        flags[10] = 1;
        return flags;
    }

    /**
     * Row lengths follow skillPowers minus its trailing zero. Rows 1, 2, 4 and 7 to 11 have ten
     * values, row 3 has three, and rows 0, 5, 6 and 12 have one. Row 11 is all zeros, so it yields
     * 0 at every level.
     */
    static final short[][] weaponAttributes = { new short[1], new short[] { 10, 15, 20, 25, 30, 35, 40, 45, 50, 55 }, new short[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 }, new short[] { 50, 70, 100 }, new short[] { 30, 35, 40, 45, 50, 55, 60, 65, 70, 75 }, new short[] { 1 }, new short[] { 30 }, new short[] { 15, 18, 21, 24, 27, 30, 33, 36, 39, 42 }, new short[] { 50, 55, 60, 65, 70, 75, 80, 85, 90, 95 }, new short[] { 30, 35, 40, 50, 55, 60, 70, 75, 80, 85 }, new short[] { 20, 25, 30, 40, 45, 50, 60, 65, 70, 75 }, new short[10], new short[1] };
    /**
     * Uses the same 13-row shape as weaponAttributes, but row 11 here holds ten real values, and
     * rows 5, 6 and 12 are single zeros.
     */
    static final short[][] armorStats = { new short[1], new short[] { 40, 44, 48, 52, 56, 60, 66, 72, 80, 90 }, new short[] { 22, 24, 26, 27, 28, 29, 30, 31, 32, 33 }, new short[] { 20, 20, 20 }, new short[] { 16, 20, 24, 28, 32, 36, 40, 44, 48, 52 }, new short[1], new short[1], new short[] { 16, 17, 18, 19, 20, 21, 22, 23, 24, 25 }, new short[] { 60, 70, 80, 90, 100, 110, 120, 130, 140, 150 }, new short[] { 30, 40, 50, 50, 60, 70, 70, 80, 90, 100 }, new short[] { 30, 32, 34, 40, 44, 48, 60, 66, 72, 80 }, new short[] { 12, 14, 16, 17, 18, 19, 20, 21, 22, 24 }, new short[1] };
    /**
     * Same shape again. Rows 2 and 11 are all zeros, so lookups at those indexes return 0 for
     * every entry.
     */
    static final short[][] shoeStats = { new short[1], new short[] { 20, 20, 25, 25, 30, 30, 35, 35, 40, 40 }, new short[10], new short[] { 40, 60, 80 }, new short[] { 40, 42, 44, 46, 48, 50, 52, 54, 56, 58 }, new short[1], new short[1], new short[] { 25, 25, 25, 30, 30, 30, 35, 35, 35, 35 }, new short[] { 65, 70, 75, 80, 85, 90, 95, 100, 110, 120 }, new short[] { 30, 35, 40, 45, 50, 55, 60, 65, 70, 75 }, new short[] { 35, 35, 35, 40, 40, 40, 45, 45, 45, 45 }, new short[10], new short[1] };
    static final short[][] skillPowers = initSkillPowers();

    /**
     * Each row except row 0 ends with an extra 0 after its values, so a row is one element longer
     * than the matching weaponAttributes row. For example, row 3 is {4, 8, 12, 0} against the
     * three values {50, 70, 100}.
     */
    static short[][] initSkillPowers() {
        final short[][] powers = new short[13][];

        powers[0] = new short[1];
        powers[1] = new short[] { 2, 2, 2, 3, 3, 3, 5, 5, 5, 5, 0 };
        powers[2] = new short[] { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 0 };
        powers[3] = new short[] { 4, 8, 12, 0 };
        powers[4] = new short[] { 3, 2, 2, 3, 3, 4, 4, 5, 5, 5, 0 };
        powers[5] = new short[] { 3, 0 };
        powers[6] = new short[] { 3, 0 };
        powers[7] = new short[] { 2, 2, 2, 2, 3, 3, 3, 4, 4, 5, 0 };
        powers[8] = new short[] { 4, 2, 2, 3, 3, 4, 4, 5, 5, 5, 0 };
        powers[9] = new short[] { 4, 2, 2, 3, 3, 4, 4, 5, 5, 6, 0 };
        powers[10] = new short[] { 3, 2, 2, 2, 3, 3, 4, 4, 5, 5, 0 };
        powers[11] = new short[] { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 0 };
        powers[12] = new short[] { 3, 0 };
        return powers;
    }

    static final int[] consumablePrices = initConsumablePrices();
    /**
     * Covers the 12 consumable indexes. Indexes 0, 8, 10 and 11 keep the default price of zero,
     * and 4 to 7 share the price 50.
     */
    static int[] initConsumablePrices() {
        int[] prices = new int[12];
        prices[1] = 10;
        prices[2] = 20;
        prices[3] = 50;
        prices[4] = 50;
        prices[5] = 50;
        prices[6] = 50;
        prices[7] = 50;
        prices[9] = 100;
        return prices;
    }

    /**
     * Index-aligned with consumableNames and consumablePrices; index 0 is an empty string so item
     * indexes start at 1.
     */
    static final String[] consumableDescriptions = { "", "野猪肉。恢复体力5点。", "狼肉。恢复体力10点。", "生命力恢复满状态。", "气力恢复满状态。", "提高装备的耐久度。", "强化装备时使用的矿石。", "开锁时使用", "证明皇宫武士身份的牌子。", "具有神奇魔力的九尾妖狐尾巴", "可以粉碎石头的铁锤", "除掉恶灵的护符" };

    static final short[][] consumableEffects = initConsumableEffects();
    /**
     * Each row holds three shorts: a leading value followed by two entries that are only 0 or 1.
     * Row 0 is a one-element placeholder, so only rows 1 to 11 expose all three slots.
     */
    static short[][] initConsumableEffects() {
        final short[][] effects = new short[12][];

        effects[0] = new short[1];
        effects[1] = new short[] { 1, 1, 1 };
        effects[2] = new short[] { 1, 1, 1 };
        effects[3] = new short[] { 6, 1, 1 };
        effects[4] = new short[] { 10, 1, 1 };
        effects[5] = new short[] {31, 1, 0};
        effects[6] = new short[] {30, 1, 0};
        effects[7] = new short[] {32, 1, 0};
        effects[8] = new short[] {36, 0, 0};
        effects[9] = new short[] {50, 1, 0};
        effects[10] = new short[] {139, 0, 0};
        effects[11] = new short[] {140, 0, 0};
        return effects;
    }

    static final int[][] consumableValues = initConsumableValues();

    /**
     * Builds 15 two-int rows, more than the 12 consumable indexes, so it is not index-aligned with
     * the consumable arrays. Some rows hold -1 in one or both slots; rows 6, 10 and 14 do.
     */
    static int[][] initConsumableValues() {

        final int[][] values = new int[15][];

        values[0] = new int[] { 5, 0 };
        values[1] = new int[] { 10, 0 };
        values[2] = new int[] { 70, 0 };
        values[3] = new int[] { 30, 0 };
        values[4] = new int[] { 100, 0 };
        values[5] = new int[] { 300, 0 }; 
        values[6] = new int[] { -1, 0 };
        values[7] = new int[] {0, 40 };
        values[8] = new int[] {0, 80 };
        values[9] = new int[] {0, 150 };
        values[10] = new int[] {0, -1 };
        values[11] = new int[] { 50, 30 }; 
        values[12] = new int[] { 100, 60 };
        values[13] = new int[] { 200, 120 };
        values[14] = new int[] { -1, -1 };

        return values;
    }

    /**
     * Thirteen entries; the empty strings at 0, 3, 4 and 7 to 10 line up with the empty
     * descriptions at the same indexes.
     */
    static final String[] skillNames = { "", "驭光箭", "烈焰剑", "", "", "急速迅捷", "分身", "", "", "", "", "蓄力一击", "突进" };
    static final String[] skillDescriptions = initSkillDescriptions();

    static String[] initSkillDescriptions() {
        String[] texts = new String[13];

        texts[0] = "";
        texts[1] = "发射强力的雷光箭";
        texts[2] = "攻击附加火焰伤害";
        texts[3] = "";
        texts[4] = "";
        texts[5] = "一定时间内提高耀天的移动速度。";
        texts[6] = "制造耀天的分身让敌人陷入混乱。";
        texts[7] = "";
        texts[8] = "";
        texts[9] = "";
        texts[10] = "";
        texts[11] = "积蓄气力按武器类型对敌人造成伤害";
        texts[12] = "连按2次方向键突进。（大刀不可）";

        // This 13-entry literal is the value stored in skillDescriptions. Its blanks fall at the
        // same indexes as the blanks in skillNames, so a name and a description can be read with
        // one index.
        return new String[] { "", "积蓄大地气力发射光箭。修炼等级决定伤害和攻击方式", "持续消耗气力提高攻击并造成火焰伤害，再按一次停止", "", "", "持续消耗气力提高移动速度。再按一次停止。", "制造耀天的分身迷惑敌人。一定时间后分身会消失。", "", "", "", "", "按住攻击键积蓄气力攻击。武器种类不同攻击效果不同", "连续按2次方向键，突击敌人。" };
    }

    /**
     * Twelve entries, index-aligned with consumablePrices, consumableDescriptions and
     * consumableEffects, with the empty string at index 0.
     */
    static final String[] consumableNames = { "", "野猪肉", "狼肉", "神奇秘药", "月光石", "维修宝器", "精炼钢", "万能钥匙", "武士牌", "狐狸尾巴", "铁锤", "清化神符" };
    static final short[][] dropTable = initDropTable();

    /**
     * Thirteen rows of two shorts after the one-element row 0. For rows 1 to 10, the first value
     * is the row index minus one; for example, row 4 starts with 3.
     */
    static short[][] initDropTable() {
        short[][] table = new short[13][];
        table[0] = new short[1];
        table[1] = new short[] { 0, 10 };
        table[2] = new short[] { 1, 10 };
        table[3] = new short[] { 2, 3 };
        table[4] = new short[] { 3, 10 };
        table[5] = new short[] { 4, 1 };
        table[6] = new short[] { 5, 1 };
        table[7] = new short[] { 6, 10 };
        table[8] = new short[] { 7, 10 };
        table[9] = new short[] { 8, 10 };
        table[10] = new short[] { 9, 10 };
        // Rows 11 and 12 break the row-minus-one pattern, with leading values 105 and 106.
        table[11] = new short[] { 105, 10 };
        table[12] = new short[] { 106, 1 };
        return table;
    }

    static final String[] ringNames = { "铜戒", "玉戒指", "银戒指", "金戒指", "水晶戒", "", "", "", "", "" };
    static final int[] ringCosts = initRingCosts();

    /**
     * Yields the same nine values as initNecklaceCosts, so rings and necklaces cost the same at
     * every index; for example, both have 1180 at index 2.
     */
    static int[] initRingCosts() {
        int[] costs = new int[10];
        costs[1] = 100;
        costs[2] = 1180;
        costs[3] = 260;
        costs[4] = 1020;
        costs[5] = 420;
        costs[6] = 550;
        costs[7] = 740;
        costs[8] = 740;
        costs[9] = 920;
        return costs;
    }

    static final short[][] ringMaterials = initRingMaterials();

    /**
     * Rows begin with 5, and slots 3 to 5 are zero in every row, as in the necklace table. Rows 6,
     * 7 and 9 are the only ones with a nonzero final pair.
     */
    static short[][] initRingMaterials() {
        final short[][] table = new short[10][];
        table[0] = new short[1];
        table[1] = new short[] { 5, 0, 0, 0, 0, 0, 10, 0, 0, 2, 1, 3, 0, 0 };
        table[2] = new short[] { 5, 0, 4, 0, 0, 0, 15, 0, 3, 29, 1, 16, 0, 0 };
        table[3] = new short[] { 5, 0, 1, 0, 0, 0, 10, 0, 1, 6, 2, 5, 0, 0 };
        table[4] = new short[] { 5, 0, 4, 0, 0, 0, 15, 0, 0, 25, 4, 14, 0, 0 };
        table[5] = new short[] { 5, 0, 2, 0, 0, 0, 20, 0, 2, 10, 3, 7, 0, 0 };
        table[6] = new short[] { 5, 0, 2, 0, 0, 0, 10, 0, 3, 13, 4, 8, 12, 1 };
        table[7] = new short[] { 5, 0, 3, 0, 0, 0, 15, 0, 4, 17, 1, 10, 8, 1 };
        table[8] = new short[] { 5, 0, 3, 0, 0, 0, 20, 0, 0, 18, 2, 11, 0, 0 };
        table[9] = new short[] { 5, 0, 3, 0, 0, 0, 10, 0, 2, 22, 3, 13, 12, 2 };

        return table;
    }

    static final String[] necklaceNames = { "招牌项链", "熊齿项链", "碧玉项链", "珍珠项链", "念珠项链", "", "", "", "", "" };
    static final int[] necklaceCosts = initNecklaceCosts();

    static int[] initNecklaceCosts() {
        int[] costs = new int[10];
        costs[1] = 100;
        costs[2] = 1180;
        costs[3] = 260;
        costs[4] = 1020;
        costs[5] = 420;
        costs[6] = 550;
        costs[7] = 740;
        costs[8] = 740;
        costs[9] = 920;
        return costs;
    }

    static final short[][] necklaceMaterials = initNecklaceMaterials();

    /**
     * Mirrors the ring layout with leading value 4. Slots 3 to 5 are always zero, and rows 6, 7
     * and 9 are again the only ones filling the last two slots.
     */
    static short[][] initNecklaceMaterials() {
        final short[][] table = new short[10][];
        table[0] = new short[1];
        table[1] = new short[] { 4, 0, 0, 0, 0, 0, 10, 0, 0, 2, 5, 2, 0, 0 };
        table[2] = new short[] { 4, 0, 4, 0, 0, 0, 15, 0, 2, 29, 12, 3, 0, 0 };
        table[3] = new short[] { 4, 0, 1, 0, 0, 0, 10, 0, 2, 6, 1, 4, 0, 0 };
        table[4] = new short[] { 4, 0, 4, 0, 0, 0, 15, 0, 0, 25, 3, 10, 0, 0 };
        table[5] = new short[] { 4, 0, 2, 0, 0, 0, 20, 0, 3, 10, 12, 1, 0, 0 };
        table[6] = new short[] { 4, 0, 2, 0, 0, 0, 10, 0, 2, 13, 2, 6, 8, 1 };
        table[7] = new short[] { 4, 0, 3, 0, 0, 0, 15, 0, 3, 17, 12, 2, 9, 2 };
        table[8] = new short[] { 4, 0, 3, 0, 0, 0, 20, 0, 0, 18, 5, 8, 0, 0 };
        table[9] = new short[] { 4, 0, 3, 0, 0, 0, 10, 0, 3, 22, 1, 9, 10, 1 };

        return table;
    }

}

/* * 게임 정적 데이터
 */
interface GameData {
    /**
     * Interface fields are implicitly public static final: the array reference is fixed, but its
     * elements can still be written; all 11 start at zero.
     */
    short[] spriteSizes = new short[11];

    /**
     * Twenty entries, zero until written, shared by every user of the interface.
     */
    short[] spriteFrames = new short[20];

    /**
     * Eight entries, all zero until something writes them.
     */
    short[] itemPrices = new short[8];

    /**
     * Five entries, all zero until written.
     */
    short[] levelRequirements = new short[5];

    // 게임 텍스트
    String[] chapterTitles = new String[] { "\u8000\u5929\u7684\u521d\u6218", "\u8fdc\u5f81\u540e\u71d5", "\u51c6\u5907\u51fa\u6218", "\u5411\u4e1c\u59da\u57ce\u51fa\u53d1", "\u5360\u9886\u540e\u71d5", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};

    /**
     * Five texts, at the same positions as the five non-empty chapterTitles entries; an index of 5
     * or more is valid for chapterTitles but throws ArrayIndexOutOfBoundsException here.
     */
    String[] chapterTexts = new String[] { "\u6d88\u706d\u8000\u5929\u9762\u524d\u7684\u72fc\u3002", "\u7980\u544a\u7236\u7687\u548c\u6bcd\u540e\u8000\u5929\u51b3\u5b9a\u8fdc\u5f81\u540e\u71d5", "\u51c6\u5907\u597d\u540e\u53bb\u5cb3\u5b89\u57ce\u897f\u95e8\u89c1\u98de\u864e\u5c06\u519b", "\u5411\u4e1c\u59da\u57ce\u4e0e\u540e\u71d5\u5bf9\u6301\u7684\u8981\u585e\u51fa\u53d1\u3002", "\u9664\u6389\u654c\u519b\u5c06\u9886\u53f8\u5f92\u4e07\u5cf0."};

    /**
     * Eleven rows of ten shorts; column 1 is -1 in every row except row 5, which holds 4, and
     * column 2 is 1 only in that row.
     */
    short[][] npcTable = new short[][] {
        {1, -1, 0, 7, 9, 13, 0, 8, 1, 0},
        {1, -1, 0, 6, 8, 19, 0, 1, 10, 0},
        {3, -1, 0, 6, 15, 23, 0, 20, 16, 12},
        {3, -1, 0, 6, 17, 10, 0, 6, 34, 8},
        {5, -1, 0, 20, 29, 6, 0, 0, 0, 0},
        {5, 4, 1, 20, 2, 23, 0, 0, 0, 0},
        {1, -1, 0, 20, 22, 5, 0, 2, 20, 0},
        {3, -1, 0, 35, 19, 21, 0, 20, 23, 13},
        {1, -1, 0, 20, 24, 24, 0, 9, 5, 0},
        {1, -1, 0, 17, 14, 7, 0, 10, 1, 0},
        {1, -1, 0, 28, 2, 6, 0, 11, 1, 0}};

    /**
     * Each row is a count followed by that many three-value groups, so its length is 1 + 3 ×
     * count; every count here is 2, giving seven values per row.
     */
    short[][] eventTable = new short[][] {
        {2, 0, 5, 1, 1, 50, 1},
        {2, 0, 10, 1, 1, 50, 1},
        {2, 0, 10, 1, 3, 4, 2},
        {2, 0, 50, 1, 1, 200, 1},
        {2, 0, 150, 1, 3, 4, 1}};

    /**
     * Rows are ragged but follow the eventTable layout: row 0 starts with 1 and holds 4 values,
     * row 1 starts with 3 and holds 1 + 3 × 3 = 10, so a reader must take the length from the
     * leading count.
     */
    short[][] battleTable = new short[][] {
        {1, 0, 10, 1},
        {3, 0, 30, 1, 1, 50, 1, 3, 10, 1},
        {2, 0, 40, 1, 3, 4, 2},
        {2, 0, 5, 1, 3, 7, 2},
        {3, 0, 100, 1, 3, 5, 5, 3, 11, 1},
        {1, 0, 30, 1},
        {2, 0, 80, 1, 3, 4, 10},
        {2, 0, 120, 1, 3, 3, 5},
        {2, 0, 100, 1, 3, 3, 10},
        {1, 0, 50, 1},
        {1, 0, 50, 1}};

    /**
     * Eleven names, indexes 0 to 10.
     */
    String[] itemNames = new String[] { "\u4e22\u5931\u6b66\u58eb\u724c", "\u5f20\u5a76\u7684\u732a\u8089", "\u7956\u4f20\u79d8\u836f", "\u5b69\u7ae5\u7684\u60c5\u4e66", "\u6b66\u5668\u5546\u8bf7\u6c42", "\u5236\u4f5c\u6212\u6307", "\u5f20\u5a76\u997a\u5b50\u9985", "\u7ed9\u6bcd\u4eb2\u7684\u4fe1", "\u4e5d\u5c3e\u5996\u72d0\u5c3e", "\u5927\u77f3\u6321\u8def", "\u90aa\u6bd2\u4e4b\u6c14"};

    /**
     * Five rows of three; the trailing comma after the last row adds no element.
     */
    short[][] mapLinks = new short[][] {
        {2, 5, 2},
        {4, 7, 4},
        {3, 6, 72},
        {4, 19, 2},
        {4, 34, 3},
    };

    /**
     * Twenty rows of three whose first column rises strictly from 17 to 88, so rows are ordered by
     * that key.
     */
    short[][] monsterTable = new short[][] {
        {17, 1, 32},
        {21, 23, 13},
        {24, 6, 9},
        {29, 2, 7},
        {30, 36, 31},
        {31, 13, 4},
        {33, 33, 21},
        {39, 26, 20},
        {40, 8, 16},
        {42, 31, 9},
        {47, 11, 12},
        {57, 13, 3},
        {61, 27, 4},
        {65, 7, 14},
        {67, 23, 20},
        {68, 3, 27},
        {71, 6, 5},
        {75, 12, 5},
        {87, 3, 27},
        {88, 11, 14}};

    /**
     * Eleven texts, the same count as itemNames.
     */
    String[] questTexts = new String[] { "\u8d76\u5728\u62a4\u536b\u961f\u957f\u53d1\u73b0\u4e4b\u524d\uff0c\u627e\u5230\u4e22\u5931\u4e86\u7684\u6b66\u58eb\u724c\u3002", "\u540e\u71d5\u58eb\u5175\u51fa\u6ca1\u4f7f\u91ce\u732a\u8089\u4e0d\u8db3\u3002\u5feb\u53bb\u641c\u96c610\u5757\u3002", "\u7ed9\u5b88\u536b\u4e1c\u59da\u57ce\u7684\u4e08\u592b\u9001\u7956\u4f20\u8865\u836f\u3002", "\u628a\u5bcc\u5bb6\u516c\u5b50\u5199\u7684\u4fe1\u4ea4\u7ed9\u5415\u7855\u7684\u5973\u513f\u3002", "\u7528\u4e1c\u59da\u57ce\u6b66\u5668\u5546\u4eba\u7684\u52fa\u5b50\u5236\u4f5c\u6212\u6307\u3002", "\u505a\u6212\u6307\u9700\u8981\u7684\u5b9d\u77f3\u53ef\u4ee5\u5728\u5546\u4eba\u90a3\u91cc\u5f97\u5230\u3002", "\u627e\u56de20\u5757\u91ce\u72fc\u8089\u3002", "\u7ed9\u4e1c\u59da\u57ce\u7684\u6bcd\u4eb2\u7684\u4fe1\u3002", "\u627e\u52305\u4e2a\u4e5d\u5c3e\u5996\u72d0\u7684\u5c3e\u5df4\u7ed9\u4e1c\u59da\u57ce\u7684\u519c\u592b\u3002", "\u8981\u6709\u94c1\u9524\u624d\u80fd\u6253\u788e\u524d\u65b9\u7684\u969c\u788d\u7269\u3002", "\u4e3a\u4e86\u89e3\u9664\u6d1e\u7a9f\u7684\u90aa\u6bd2\u4e4b\u6c14\u9700\u8981\u627e\u5230\u6e05\u5316\u795e\u7b26\u3002"};

    /**
     * Six rows of two whose first column never decreases (13, 13, 14, 14, 14, 15).
     */
    short[][] mapTable = new short[][] {
        {13, 8},
        {13, 9},
        {14, 9},
        {14, 10},
        {14, 11},
        {15, 10},
    };

    /**
     * Stage drop rolls, one row per stage id (0 to 92): three tiers of {kind, id, amount}, where
     * kind 2 is an item, 3 an equipment piece and 0 no drop (tier 0 drops one of item id whatever
     * its kind). Only stage 6 gives a tier drop: tier 0, one 狼肉 (item 2).
     */
    short[][] stageDrops = StageData.rows(new short[9], new short[] {2, 2, 1, 0, 0, 0, 0, 0, 0}, new short[9]);

    /**
     * Map name per stage id (0 to 92), shown by the script runner's command 56. The names are
     * absent from the repo: the two stages of the minimal data set have placeholder names, every
     * other entry is still null.
     */
    String[] mapNames = mapNames("\u6751\u5b50", "\u6751\u5916");

    /** 93 map names: stages 6 and 7 get theirs, every other stage null. */
    static String[] mapNames(String stage6, String stage7) {
        // Size 93 gives valid indexes 0 to 92; runs once while the interface initializes the
        // mapNames field, and any caller reading another stage gets null and must check it.
        String[] names = new String[93];
        names[6] = stage6;
        names[7] = stage7;
        return names;
    }
}

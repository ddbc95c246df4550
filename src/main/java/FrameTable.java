/**
 * Data holder of two sizes, small fixed-length int tables and counters; the constructor sets
 * nothing, so every value starts at zero.
 */
final class FrameTable {
    int widthA;
    int heightB;
    int[] tableC = new int[2];
    int[] tableD = new int[4];
    int[] tableE = new int[2];
    int[] tableF = new int[2];
    int[] tableG = new int[2];
    int countH;
    int indexI;
    int indexJ;
    int[] tableK = new int[2];
    int countL;
    int countM;
    int countN;
    int countO;
    int countP;

    FrameTable(BattleState battle) {
    }
}

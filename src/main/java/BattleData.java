/**
 * Mutable battle record of counters and fixed-size arrays: three enemy ids, four actions, six
 * effects paired with six values, and three HP and MP deltas. The empty constructor leaves every
 * field at zero for callers to fill.
 */
final class BattleData {
    int turn;
    int[] enemyIds = new int[3];
    int statPoints;
    int skillPoints;
    int kills;
    int[] actions = new int[4];
    short[] actionTypes = new short[3];
    int attackerIndex;
    int defenderIndex;
    int skillId;
    int gold;
    short[] effects = new short[6];
    int[] effectValues = new int[6];
    int[] hpDeltas = new int[3];
    int[] mpDeltas = new int[3];
    int[] statusA = new int[2];
    int[] statusB = new int[2];
    int[] statusC = new int[2];
    int[] targetsA = new int[3];
    int[] targetsB = new int[3];
    int[] orderA = new int[2];
    int[] orderB = new int[2];

    BattleData(GameWorld world) {
    }
}

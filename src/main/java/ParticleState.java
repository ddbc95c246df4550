/**
 * Three counts and four values, all starting at zero.
 */
final class ParticleState {
    int countA;
    int countB;
    int countC;
    int[] values = new int[4];
    ParticleState(BattleState battle) {
    }
}

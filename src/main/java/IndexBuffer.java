/**
 * Holds a seven-slot short array; the constructor sets nothing beyond that allocation.
 */
final class IndexBuffer {
    short[] indices = new short[7];

    IndexBuffer(BattleState battle) {
    }
}

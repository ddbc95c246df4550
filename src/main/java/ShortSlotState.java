/**
 * Plain state holder; ints start at zero, slots holds four zeroed shorts.
 */
final class ShortSlotState {
    int xOffset;
    int yOffset;
    short[] slots = new short[4];
    int flags;
    ShortSlotState(BattleState battle) {
    }
}

/**
 * Holds an active flag and two counts; they start false and zero.
 */
final class ItemSlotState {
    boolean active;
    int countB;
    int countC;
    ItemSlotState(GameplayScreen screen) {
    }
}

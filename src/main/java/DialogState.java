/**
 * Holds a visibility flag and four counters; the constructor sets nothing, so all start at zero.
 */
final class DialogState {
    boolean visible;
    int countB;
    int countC;
    int countD;
    int countE;
    DialogState(GameplayScreen screen) {
    }
}

/**
 * Four counters, all starting at zero.
 */
final class PanelState {
    int countA;
    int countB;
    int countC;
    int countD;

    PanelState(GameplayScreen screen) {
    }
}

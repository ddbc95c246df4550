/**
 * Rectangle holder; all six values, including alpha, start at zero.
 */
final class RectState {
    int left;
    int top;
    int width;
    int height;
    int colorIndex;
    int alpha;

    RectState(BattleState battle) {
    }
}

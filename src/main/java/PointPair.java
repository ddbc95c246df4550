/**
 * Two ints, first and second, both zero after construction.
 */
final class PointPair {
    int first;
    int second;

    PointPair(GameWorld world) {
    }
}

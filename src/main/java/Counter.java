/**
 * Holds min, max and current ints, all zero after construction.
 */
final class Counter {
    int min;
    int max;
    int current;

    Counter(GameMenu2 menu) {
    }
}

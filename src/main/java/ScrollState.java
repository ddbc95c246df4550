/**
 * Scroll position, target, speed, dirty flag and five-entry history, zeroed at construction.
 */
final class ScrollState {
    boolean dirty;
    int position;
    int target;
    int speed;
    int[] history = new int[5];

    ScrollState(EventScript script) {
    }
}

/**
 * Holds an enabled flag, index and count, starting false and zero.
 */
final class Flags {
    boolean enabled;
    int index;
    int count;

    Flags(GameScreen screen) {
    }
}

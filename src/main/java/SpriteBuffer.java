/**
 * Four shorts, zero until callers write them.
 */
final class SpriteBuffer {
    short[] shorts = new short[4];
    SpriteBuffer(SelectionPanel panel) {
    }
}

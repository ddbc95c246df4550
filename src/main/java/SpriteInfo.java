/**
 * Sprite position, size and frame number, all zero when constructed.
 */
final class SpriteInfo {
    int x;
    int y;
    int width;
    int height;
    int frame;

    SpriteInfo(GameScreen screen) {
    }
}

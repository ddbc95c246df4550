/**
 * Map id, seed, and player and camera coordinates, all zero at construction.
 */
final class MapState {
    int mapId;
    int seed;
    int playerX;
    int playerY;
    int cameraX;
    int cameraY;

    MapState(GameWorld world) {
    }
}

/**
 * Tile count plus seventeen short flags; with no constructor, defaults apply.
 */
final class TileSet {
    int tileCount;
    short[] tileFlags = new short[17];
}

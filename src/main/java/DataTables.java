/**
 * Sprite offset tables read by Renderer2.getTable, one per image bank and one row per image of
 * that bank (row counts as GameCore's constructor sizes the banks). Each row holds the image's
 * x and y offset [0] and [1], stored as bytes 0..255 and read as signed -128..127 by the drawing
 * helpers. The offset values are not in the repository, so every row is left at 0, 0.
 */
interface DataTables {
    /** Bank 0, map tiles. */
    short[][] items = new short[240][2];

    /** Bank 2, objects. */
    short[][] skills = new short[206][2];

    /** Bank 3, hero actions. */
    short[][] armor = new short[78][2];

    /** Bank 4, weapons. */
    short[][] weapons = new short[60][2];

    /** Bank 5, hit effects. */
    short[][] bases = new short[23][2];

    /** Bank 6, monsters. */
    short[][] jobs = new short[227][2];

    /** Bank 7, bosses. */
    short[][] icons = new short[6][2];

    /** Bank 8, other effects. */
    short[][] drops = new short[148][2];

    /** Bank 9, faces. */
    short[][] enemies = new short[1][2];

    /** Bank 10, UI. */
    short[][] levels = new short[268][2];

    /** Bank 11, item icons. */
    short[][] monsters = new short[141][2];

    /** Bank 12, intro. */
    short[][] helpers = new short[1][2];

    /** Bank 13, logos. */
    short[][] fonts = new short[16][2];
}

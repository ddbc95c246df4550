/**
 * Wraps a seven-element short array, zero-filled on construction; owner not stored.
 */
final class ShortTable
{

    ShortTable(GameData owner)
    {
        values = new short[7];
    }

    short[] values;
}

/**
 * Save slot with index 0, two saved ints and four short flags.
 */
final class SaveSlot {
    int index = 0;
    int[] savedValues = new int[2];
    short[] flags = new short[4];
}

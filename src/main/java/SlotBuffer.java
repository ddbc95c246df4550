/**
 * Holds an index starting at zero, a two-int pair and a four-short buffer.
 */
final class SlotBuffer {
	int index = 0;
	int pair[] = new int[2];
	short[] buffer = new short[4];
}

/**
 * Holds state, timer and count fields plus a four-entry int history array.
 */
final class StepCounter {
	int state;
	int timer;
	int count;
	int history[] = new int[4];
}

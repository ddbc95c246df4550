/**
 * A mutable record of animation and motion state: position, frame counters, velocity,
 * acceleration, target, an index range and an eight-entry frame table.
 */
final class AnimTrack {
	int state;
	int pos[] = new int[2];
	int frame;
	int frameCount;
	int tick;
	int speed;
	int dir;
	int kind;
	int offsetPos[] = new int[2];
	int velocity[] = new int[2];
	int accel[] = new int[2];
	int target[] = new int[2];
	int count;
	int index;
	int startIndex;
	int endIndex;
	boolean looping;
	boolean paused;
	boolean done;
	int frameTable[] = new int[8];
}

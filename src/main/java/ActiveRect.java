/**
 * Holds an active flag plus the position and size of one rectangle.
 */
final class ActiveRect {
	boolean active;
	int x;
	int y;
	int width;
	int height;
}

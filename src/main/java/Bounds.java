/**
 * Holds the left, top, right and bottom edge coordinates, with no methods or checks.
 */
final class Bounds {

	int left;
	int top;
	int right;
	int bottom;

}

/**
 * Plain holder for a flag and a rectangle; the constructor ignores its renderer.
 */
final class Viewport {

	boolean	flag;
	int		x;
	int		y;
	int		width;
	int		height;
	
	Viewport( GameRenderer renderer ) {
	}
}

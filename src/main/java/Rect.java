/**
 * Edge coordinates left, top, right and bottom, all zero when constructed.
 */
final class Rect {
   int left;
   int top;
   int right;
   int bottom;

   Rect(GameScreen screen) {
   }
}

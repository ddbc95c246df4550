/**
 * Empty class whose constructor accepts a GameScreen and stores nothing.
 */
final class Placeholder {
   Placeholder(GameScreen screen) {
   }
}

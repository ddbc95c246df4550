/**
 * Pairs a name with an id; name starts null, id zero.
 */
final class EventEntry {
   String name;
   int id;

   EventEntry(GameScreen screen) {
   }
}

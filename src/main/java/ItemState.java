/**
 * Item slot record: count, capacity, four short slots, selected index, all zero.
 */
final class ItemState {
   int count;
   int capacity;
   short[] slots = new short[4];
   int selected;

   ItemState(GameWorld world) {
   }
}

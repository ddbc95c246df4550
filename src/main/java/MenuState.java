/**
 * Menu state that starts inactive, at scroll 0, mode 1, level 2.
 */
final class MenuState {
   int selectedIndex;
   boolean active = false;
   int scrollOffset = 0;
   int mode = 1;
   int level = 2;

   public MenuState() {
   }
}

/*
 * Plays the three chests of stage 6 in a running game. Each test stands the hero on the tile below
 * a chest, holds UP to walk into it, then checks the bag, gold, message band and
 * GameCore.stats.slotStates. All tests share the one game started in toTheField, so an opened
 * chest stays open for later tests; each test uses a different chest. The locked-chest test plays
 * the lock screen (screen 15) by polling the slider against pin positions read by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Treasure chests on stage 6: the hero walks into one from the tile below it. */
public class ChestTest {
    @BeforeClass
    public static void toTheField() throws Exception {
        Emulator.startNewGameOnTheField();
        // Empties the monster slots and stops encounters, so no monster blocks the walk or starts
        // a fight during a chest test.
        Emulator.clearMonsters();
    }

    /** Stands the hero below the chest at (x, y), facing it, and walks into it. */
    static void walkInto(int x, int y) throws Exception {
        // Runs on the event thread so the move lands between two game steps; y + 1 is the tile
        // below the chest, and facing 1 with UP held points at it.
        Emulator.onEventThread(() -> GameCore.playerData.placePlayer(x, y + 1, 1));
        Emulator.hold(Emulator.UP, 400);
    }

    /** The texts queued in the field's message band. */
    static List<String> fieldMessages() throws Exception {
        // messageSlots is private, so it is read by reflection from the GameScreen instance in
        // GameCore.battleState.
        Field f = GameScreen.class.getDeclaredField("messageSlots");
        f.setAccessible(true);
        EventEntry[] slots = (EventEntry[]) f.get(GameCore.battleState);
        List<String> texts = new ArrayList<>();
        // Only the first messageCount entries are read.
        for (int i = 0; i < GameCore.battleState.messageCount; i++) {
            texts.add(slots[i].name);
        }
        return texts;
    }

    @Test
    public void aChestRefusesAFullBagThenGivesItsItemAndStaysOpen() throws Exception {
        GameWorld w = GameCore.playerData;
        // Chest 0 holds two of consumable 3 (ChestData.contents {2, 3, 2}); with every empty slot
        // holding item 8 there is no room for them.
        short[][] saved = Emulator.fillTheBag();
        walkInto(15, 10);
        // The chest has 0 lock pins, so the hero stays on the field (screen 14) and no lock screen
        // opens.
        assertEquals(14, GameCore.screenId);
        assertTrue(fieldMessages().contains("\u7a7a\u680f\u4e0d\u8db3\u3002"));
        assertEquals("a full bag leaves the chest shut", 0, GameCore.stats.slotStates[0]);
        Emulator.restoreTheBag(saved);
        // Counted after the bag is restored, so the item 8 fillers are not in the baseline.
        int before = Emulator.bagCount(3);
        walkInto(15, 10);
        assertEquals(14, GameCore.screenId);
        assertEquals("the chest's two 神奇秘药 are in the bag", before + 2, Emulator.bagCount(3));
        assertEquals(1, GameCore.stats.slotStates[0]);
        // Cell index is x + y * 20 on the 20-wide stage: 15 + 10 * 20 = 215.
        assertEquals("the opened chest's object", 83, GameCore.stats.cellObjects[15 + 10 * 20]);
        walkInto(15, 10);
        assertEquals("an opened chest gives nothing again", before + 2, Emulator.bagCount(3));
    }

    @Test
    public void anEmptyChestSaysThereIsNothing() throws Exception {
        int gold = GameCore.playerData.player.gold;
        // Chest 2 at (17, 5) has contents kind 0: the text shows, the chest still counts as
        // opened, and gold stays.
        walkInto(17, 5);
        assertTrue(fieldMessages().contains("\u4ec0\u4e48\u4e5f\u6ca1\u6709\u3002"));
        assertEquals(1, GameCore.stats.slotStates[2]);
        assertEquals(gold, GameCore.playerData.player.gold);
    }

    @Test
    public void theLockedChestNeedsTheMasterKeyAndOpensWithIt() throws Exception {
        TradeScreen chest = GameCore.shopPanel;
        // Chest 1 has 2 lock pins, so walking into it opens the lock screen 15.
        walkInto(17, 12);
        Emulator.waitForScreen(2, 15);
        // With no item 7 in the bag, OK shows the text and the lock game does not start.
        Emulator.key(Emulator.OK);
        assertEquals("\u9700\u8981\u4e07\u80fd\u94a5\u5319\u3002", chest.messageText);
        assertEquals("no key, no lock game", 0, chest.phase);
        Emulator.key(Emulator.OK);
        // The first OK closes the text; the right soft key leaves the lock screen for the field.
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(2, 14);

        // Nine of item 7 go into the bag; steelCount then shows that the lock screen reads this
        // count.
        Emulator.onEventThread(() -> GameCore.battleState.addItem(7, 9));
        int gold = GameCore.playerData.player.gold;
        walkInto(17, 12);
        Emulator.waitForScreen(2, 15);
        assertEquals(9, chest.steelCount);
        for (int i = 0; i < 2; i++) {
            // Pressing through the display directly skips key's 250 ms pause, so the two presses
            // come at once: one starts the try and the next lands before the slider reaches a pin.
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Emulator.OK);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Emulator.OK);
        }
        Emulator.waitFor("OK before the slider reaches a pin to miss", () -> chest.phase == 3);
        assertEquals("the miss cost a key", 8, Emulator.bagCount(7));
        Emulator.waitFor("another try with the same pins", () -> chest.phase == 0);
        // rowSlots is private; per pin, [0] is 0 while the pin is shut and [1] is the slider x
        // that opens it, as the loop below uses them.
        Field pins = TradeScreen.class.getDeclaredField("rowSlots");
        pins.setAccessible(true);
        int[][] rowSlots = (int[][]) pins.get(chest);
        long end = System.currentTimeMillis() + 60000;
        // Each try costs a key; OK while the slider stands on the next shut pin opens that pin.
        while (GameCore.screenId == 15 && System.currentTimeMillis() < end) {
            if (chest.phase == 0) {
                Emulator.key(Emulator.OK);
            } else if (chest.phase == 1) {
                // Only the first shut pin is checked (break), so pins are opened in order; a
                // slider within 2 pixels of it counts as on the pin.
                for (int k = 0; k < 2; k++) {
                    if (rowSlots[k][0] == 0) {
                        if (Math.abs(chest.slideX - rowSlots[k][1]) <= 2) {
                            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Emulator.OK);
                            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Emulator.OK);
                            // The short pause keeps one slider position from sending a second
                            // press.
                            Thread.sleep(40);
                        }
                        break;
                    }
                }
            }
            // A 2 ms poll keeps up with the moving slider.
            Thread.sleep(2);
        }
        Emulator.waitForScreen(2, 14);
        // ChestData.contents {1, 10, 5}: 10 * 5 = 50 gold.
        assertEquals("10 x 5 gold", gold + 50, GameCore.playerData.player.gold);
        assertTrue("the winning try used a key too", Emulator.bagCount(7) < 8);
        assertEquals(1, GameCore.stats.slotStates[1]);
    }
}

/*
 * Drives the in-game menu by key presses in the emulator, checking each tab on one game session
 * that the class setup starts on the field. Each test opens a tab, does its work and backs out to
 * the field, and the per-test hook repairs the session first: it closes a menu still on screen and
 * starts a new game if the previous test ended at the main menu. Game state is seeded through
 * Emulator.onEventThread so writes land on the event thread, while assertions read the same
 * GameCore fields right after key presses. The cursor helpers compare the menu's live cursor with
 * the target after every press instead of counting presses in advance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The in-game menu (2/20) that the right soft key opens on the field, and its tabs. */
public class InGameMenuTest {
    /**
     * Raw key codes handed straight to Emulator.key; on the bag tab they trigger use and drop.
     */
    static final int USE = 106, DROP = 109; // 'j' (#), 'm' (0)
    /**
     * Entry i is the key that fires hotkey grid slot i on the field, so a slot found under the
     * grid cursor maps straight to its key.
     */
    static final int[] HOTKEYS = {114, 121, 118, 110, 117, 106}; // GameScreen.keyCodes, by grid slot

    /**
     * Runs once for the whole class, so every test shares this game and must leave it on the field
     * or at the main menu.
     */
    @BeforeClass
    public static void toTheField() throws Exception {
        Emulator.startNewGameOnTheField();
        // With the stage's monsters gone, the HP values the tests set and assert on are left to
        // the menu actions alone.
        Emulator.clearMonsters();
    }

    /** Each test starts from the field and opens the menu on the given tab with its cursor shown. */
    private static void openTab(int tab) throws Exception {
        // The menu is opened from the field, so this waits for 2/14 before the right soft key
        // brings up 2/20.
        Emulator.waitForScreen(2, 14);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(2, 20);
        // tabIndex is read after every RIGHT press, so the loop stops on whichever press reaches
        // the wanted tab.
        while (GameCore.mapData.tabIndex != tab) {
            Emulator.key(Emulator.RIGHT);
        }
        Emulator.key(Emulator.OK);
        // Entering the tab must show the cursor, since the later cursor moves and OK presses act
        // on it.
        assertFalse(GameCore.mapData.cursorHidden);
    }

    /** In the bag (not the hotkey grid), moves the cursor to a slot of the first page. */
    private static void toBagSlot(int slot) throws Exception {
        GameMenu m = GameCore.mapData;
        while (m.cursor / 4 != slot / 4) {
            Emulator.key(m.cursor / 4 < slot / 4 ? Emulator.DOWN : Emulator.UP);
        }
        while (m.cursor % 4 != slot % 4) {
            Emulator.key(m.cursor % 4 < slot % 4 ? Emulator.RIGHT : Emulator.LEFT);
        }
    }

    /**
     * Returns the first bag slot whose flags[1] holds the item id; callers use it only after
     * adding that item, and an absent id runs the index past the end of skillBook.
     */
    private static int bagSlotOf(int item) {
        int slot = 0;
        while (GameCore.playerData.skillBook[slot].flags[1] != item) {
            slot++;
        }
        return slot;
    }

    private static void backToTheField() throws Exception {
        // Each right soft key press backs out of the menu while screen 20 is still up, and the
        // four-press cap bounds the loop; the wait then fails the test if the field does not
        // return.
        for (int i = 0; i < 4 && GameCore.screenId == 20; i++) {
            Emulator.key(Emulator.RIGHT_SOFT);
        }
        Emulator.waitForScreen(2, 14);
    }

    @Before
    public void onTheField() throws Exception {
        // Tests share one session, so a menu left open by an earlier test is closed before this
        // one starts.
        if (GameCore.screenId == 20) {
            backToTheField();
        }
        // The system tab test ends at the main menu; a new game from there is needed, and its
        // monsters are cleared again.
        if (Emulator.state() == 1) { // after 主菜单: a new game again
            Emulator.newGameFromTheMainMenu();
            Emulator.clearMonsters();
        }
    }

    @Test
    public void statusSpendsStatPointsOnTheChosenStats() throws Exception {
        openTab(0);
        GameWorld w = GameCore.playerData;
        // Two points: one for stat 0, one for stat 3, so the third OK finds none and must change
        // nothing.
        Emulator.onEventThread(() -> w.player.statPoints = 2);
        int maxHp = w.actorStats[0].maxHp, accuracy = w.actorStats[0].accuracy;
        Emulator.key(Emulator.OK);
        assertEquals("a point on stat 0 raises max HP by 6", maxHp + 6, w.actorStats[0].maxHp);
        Emulator.key(Emulator.UP);
        assertEquals("up wraps to the last stat", 3, GameCore.mapData.cursor);
        Emulator.key(Emulator.OK);
        assertEquals("a point on stat 3 raises accuracy by 2", accuracy + 2, w.actorStats[0].accuracy);
        assertEquals(0, w.player.statPoints);
        Emulator.key(Emulator.OK);
        assertEquals("no points left: nothing changes", accuracy + 2, w.actorStats[0].accuracy);
        backToTheField();
    }

    @Test
    public void equipmentEquipsAnotherWeaponThenRepairsWithARepairTool() throws Exception {
        GameWorld w = GameCore.playerData;
        // tileFlags as these asserts read them: [6] whether the weapon adds to attack, [7] its
        // attack bonus, [12] the level it needs, [2] durability and [9] its maximum.
        Emulator.onEventThread(() -> GameCore.battleState.addMonster(0, 2)); // a second weapon in the weapon list
        // Both arrays are the weapons' own, so the durability write further down acts on the first
        // weapon itself.
        short[] first = w.weaponBag[0].tileFlags, second = w.weaponBag[1].tileFlags;
        assertEquals("the first weapon adds to attack", 1, first[6]);
        assertEquals("the second weapon adds to attack", 1, second[6]);
        int attack = w.actorStats[0].attack;
        openTab(1);
        Emulator.key(Emulator.OK);   // the slot's action popup on the weapon slot, 装备
        Emulator.key(Emulator.OK);   // the weapon list
        assertEquals(1, GameCore.mapData.subTab);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.OK);
        assertEquals("level 1 is below the weapon's level " + second[12], "不能装备!!", GameCore.shopPanel.messageText);
        // effectValues[0] is the index of the equipped weapon in weaponBag; it stays 0 after the
        // refusal.
        assertEquals(0, w.player.effectValues[0]);
        Emulator.key(Emulator.OK);   // closes the message
        // With the hero's level raised to the requirement, the same OK now equips the weapon.
        Emulator.onEventThread(() -> w.actorStats[0].level = second[12]);
        Emulator.key(Emulator.OK);
        assertEquals("the second weapon is equipped", 1, w.player.effectValues[0]);
        // Worked example: attack 10 with a first bonus of 2 and a second of 5 gives 10 - 2 + 5 =
        // 13.
        assertEquals("the first weapon's bonus is taken off, the second's put on",
                attack - first[7] + second[7], w.actorStats[0].attack);
        Emulator.key(Emulator.OK);   // closes the message
        // Re-equipping the first weapon must bring attack back exactly to the value read before
        // the swap.
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.OK);
        assertEquals(0, w.player.effectValues[0]);
        assertEquals(attack, w.actorStats[0].attack);
        Emulator.key(Emulator.OK);
        Emulator.key(Emulator.RIGHT_SOFT); // back to the slots

        // Durability 3 gives the repair something to restore up to first[9].
        Emulator.onEventThread(() -> first[2] = 3); // worn
        // Bag slot 0 holds the repair tools of a new game, and flags[3] is the stack count.
        int tools = w.skillBook[0].flags[3];
        Emulator.key(Emulator.OK);
        Emulator.key(Emulator.DOWN); // 修理
        Emulator.key(Emulator.OK);
        assertEquals("asks whether to use a repair tool", 2, GameCore.shopPanel.popupState);
        Emulator.key(Emulator.OK);
        // The repair finishes later, and pendingAction returns to 0 once it is done.
        Emulator.waitFor("the repair", () -> GameCore.shopPanel.pendingAction == 0);
        assertEquals("durability back to its maximum", first[9], first[2]);
        assertEquals("one repair tool used", tools - 1, w.skillBook[0].flags[3]);
        Emulator.key(Emulator.OK);   // 修理 again at full durability: 不用修理
        assertEquals("不用修理。", GameCore.shopPanel.messageText);
        Emulator.key(Emulator.OK);
        backToTheField();
    }

    @Test
    public void itemsUseDropAndHotkeyFromTheField() throws Exception {
        GameWorld w = GameCore.playerData;
        Emulator.onEventThread(() -> {
            // HP starts at 10 so each +30 potion shows: 10 to 40 from the bag, then 40 to 70 from
            // the hotkey, while the stack goes from 3 to 2 to 1.
            GameCore.battleState.addItem(4, 3); // a potion stack (+30 HP)
            w.actorStats[0].hp = 10;
        });
        int slot = bagSlotOf(4);
        short[] potion = w.skillBook[slot].flags;
        openTab(2);
        toBagSlot(slot);
        Emulator.key(USE);
        assertEquals("the potion restores 30 HP", 40, w.actorStats[0].hp);
        assertEquals(2, potion[3]);

        Emulator.key(Emulator.OK);       // picks the potion up
        // The first column of the slot's row sits beside the grid, so LEFT from there crosses into
        // the hotkey grid; slot 6, for example, moves to slot 4.
        toBagSlot(slot - slot % 4);
        Emulator.key(Emulator.LEFT);     // into the hotkey grid
        assertTrue(GameCore.mapData.gridMode);
        int hotkey = GameCore.mapData.cursor;
        Emulator.key(Emulator.OK);
        // A hotkey is a pair: first is the kind (1 for an item here, 2 for a skill below) and
        // second is the bag slot.
        assertEquals("the hotkey holds the potion's bag slot", 1, w.weapons[hotkey].first);
        assertEquals(slot, w.weapons[hotkey].second);
        backToTheField();
        Emulator.key(HOTKEYS[hotkey]);   // the hotkey on the field
        assertEquals(70, w.actorStats[0].hp);
        assertEquals(1, potion[3]);

        openTab(2);
        toBagSlot(slot);
        // Dropping empties the slot and must also unbind the hotkey that pointed at it.
        Emulator.key(DROP);
        Emulator.key(Emulator.OK);       // 是
        assertEquals("the slot is empty", 0, w.skillBook[slot].flags[0]);
        assertEquals("its hotkey is unbound", 0, w.weapons[hotkey].first);
        backToTheField();
    }

    @Test
    public void itemsThatCannotBeUsedDroppedOrBoundSaySo() throws Exception {
        GameWorld w = GameCore.playerData;
        Emulator.onEventThread(() -> GameCore.battleState.addItem(8, 1)); // an item that cannot be dropped
        int slot = bagSlotOf(8);
        openTab(2);                      // bag slot 0: the repair tools of a new game
        Emulator.key(USE);
        assertEquals("不能使用的物品.", GameCore.shopPanel.messageText);
        Emulator.key(Emulator.OK);
        Emulator.key(Emulator.OK);       // picks them up
        Emulator.key(Emulator.LEFT);     // into the hotkey grid
        // The binding is saved before the attempt so the refusal can be shown to leave it
        // unchanged.
        int bound = w.weapons[GameCore.mapData.cursor].first;
        Emulator.key(Emulator.OK);
        assertEquals("不需要装备！", GameCore.shopPanel.messageText);
        assertEquals("the hotkey is left as it was", bound, w.weapons[GameCore.mapData.cursor].first);
        Emulator.key(Emulator.OK);
        Emulator.key(Emulator.RIGHT);    // back into the bag
        toBagSlot(slot);
        Emulator.key(DROP);
        assertEquals("不能丢掉的物品.", GameCore.shopPanel.messageText);
        // Item 8 is still in its slot after the refused drop.
        assertEquals(8, w.skillBook[slot].flags[1]);
        Emulator.key(Emulator.OK);
        backToTheField();
    }

    @Test
    public void skillsTrainWithJadeAndRefuseWithout() throws Exception {
        GameWorld w = GameCore.playerData;
        int cost = GameItemData.skillPowers[1][0];
        Emulator.onEventThread(() -> {
            GameScreen.addSummon(1);
            // One jade short of the cost, so the first training attempt is refused; setting
            // exactly the cost later leaves 0 after training.
            w.player.skillPoints = cost - 1;
        });
        short[] skill = w.skills[0].flags;
        openTab(3);
        Emulator.key(Emulator.OK);
        assertEquals("an untrained skill cannot be bound", "修练后可以使用！", GameCore.shopPanel.messageText);
        Emulator.key(Emulator.OK);
        Emulator.key(USE);
        assertEquals("青玉不足", GameCore.shopPanel.messageText);
        assertEquals(0, skill[3]);
        Emulator.key(Emulator.OK);
        Emulator.onEventThread(() -> w.player.skillPoints = cost);
        Emulator.key(USE);
        // Training plays an effect first, and the skill level is checked only once enhancing has
        // cleared.
        Emulator.waitFor("the training effect", () -> !GameCore.mapData.enhancing);
        assertEquals("the skill rises to level 1", 1, skill[3]);
        assertEquals("the jade is spent", 0, w.player.skillPoints);
        Emulator.key(Emulator.OK);       // a trained skill is picked up
        Emulator.key(Emulator.LEFT);     // into the hotkey grid
        Emulator.key(Emulator.OK);
        assertEquals("the skill is bound to the hotkey", 2, w.weapons[GameCore.mapData.cursor].first);
        backToTheField();
    }

    @Test
    public void questsListAndShowOne() throws Exception {
        GameWorld w = GameCore.playerData;
        Emulator.onEventThread(() -> {
            // Two side quests are marked active and the count is set to two, so the list has rows
            // 0 and 1 and a second DOWN wraps back to 0.
            w.sideQuests[0].progress[0] = 1;
            w.sideQuests[1].progress[0] = 2;
            w.sideQuestCount = 2;
        });
        openTab(4);
        Emulator.key(Emulator.DOWN);
        assertEquals(1, GameCore.mapData.cursor);
        Emulator.key(Emulator.DOWN);
        assertEquals("two quests: the cursor wraps", 0, GameCore.mapData.cursor);
        Emulator.key(Emulator.OK);
        // inItemList false means one quest's text is shown in place of the list.
        assertFalse("the quest's text is shown", GameCore.mapData.inItemList);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertTrue(GameCore.mapData.inItemList);
        backToTheField();
    }

    @Test
    public void systemHelpSettingsAndAboutReturnToTheMenuAndMainMenuLeavesIt() throws Exception {
        openTab(5);
        // Rows 1 to 3 each open a page whose screenState equals the row, and the right soft key
        // must return to screenState 5 without leaving screen 20.
        for (int row = 1; row <= 3; row++) {
            Emulator.key(Emulator.DOWN);
            Emulator.key(Emulator.OK);
            assertEquals("row " + row + " opens its page", row, GameCore.mapData.screenState);
            Emulator.key(Emulator.RIGHT_SOFT);
            assertEquals(5, GameCore.mapData.screenState);
            assertEquals(20, GameCore.screenId);
        }
        assertFalse("leaving 游戏设定 here keeps the music off", GameCore.initDone);
        Emulator.key(Emulator.DOWN);
        // Confirming ends at the main menu, so the per-test hook starts a new game for any test
        // that runs after this one.
        Emulator.key(Emulator.OK);       // 主菜单: 回主菜单吗？
        Emulator.key(Emulator.OK);
        Emulator.waitForScreen(1, 6);
    }
}

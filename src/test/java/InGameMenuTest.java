import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The in-game menu (2/20) that the right soft key opens on the field, and its tabs. */
public class InGameMenuTest {
    static final int USE = 106, DROP = 109, HELP = 117; // 'j' (#), 'm' (0), 'u' (*)

    @BeforeClass
    public static void toTheField() throws Exception {
        Emulator.startNewGameOnTheField();
    }

    /** Each test starts from the field and opens the menu on the given tab with its cursor shown. */
    private static void openTab(int tab) throws Exception {
        Emulator.waitForScreen(2, 14);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(2, 20);
        while (GameCore.mapData.tabIndex != tab) {
            Emulator.key(Emulator.RIGHT);
        }
        Emulator.key(Emulator.OK);
        assertFalse(GameCore.mapData.cursorHidden);
    }

    private static void backToTheField() throws Exception {
        for (int i = 0; i < 4 && GameCore.screenId == 20; i++) {
            Emulator.key(Emulator.RIGHT_SOFT);
        }
        Emulator.waitForScreen(2, 14);
    }

    @Before
    public void onTheField() throws Exception {
        if (GameCore.screenId == 20) {
            backToTheField();
        }
        if (Emulator.state() == 1) { // after 主菜单: a new game again
            Emulator.openMainMenuEntry(0);
            Emulator.waitForScreen(2, 13);
            for (int i = 0; i < 20 && GameCore.screenId == 13; i++) {
                Emulator.key(Emulator.OK);
            }
        }
    }

    @Test
    public void statusSpendsAStatPointOnTheChosenStat() throws Exception {
        openTab(0);
        GameWorld w = GameCore.playerData;
        w.player.round = 1;
        int maxHp = w.actorStats[0].maxHp;
        Emulator.key(Emulator.OK);
        assertEquals("a point on stat 0 raises max HP by 6", maxHp + 6, w.actorStats[0].maxHp);
        assertEquals(0, w.player.round);
        Emulator.key(Emulator.OK);
        assertEquals("no points left: nothing changes", maxHp + 6, w.actorStats[0].maxHp);
        backToTheField();
    }

    @Test
    public void equipmentEquipsAnotherWeaponThenRepairsWithARepairTool() throws Exception {
        GameWorld w = GameCore.playerData;
        GameCore.battleState.addMonster(0, 2); // a second weapon in the weapon list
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
        assertEquals("the second weapon is equipped", 1, w.player.effectValues[0]);
        assertEquals("the first weapon's bonus is taken off, the second's put on",
                attack - first[7] + second[7], w.actorStats[0].attack);
        Emulator.key(Emulator.OK);   // closes the message
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.OK);
        assertEquals(0, w.player.effectValues[0]);
        assertEquals(attack, w.actorStats[0].attack);
        Emulator.key(Emulator.OK);
        Emulator.key(Emulator.RIGHT_SOFT); // back to the slots

        first[2] = 3; // worn
        int tools = w.skillBook[0].flags[3];
        Emulator.key(Emulator.OK);
        Emulator.key(Emulator.DOWN); // 修理
        Emulator.key(Emulator.OK);
        assertEquals("asks whether to use a repair tool", 2, GameCore.shopPanel.popupState);
        Emulator.key(Emulator.OK);
        Emulator.waitFor("the repair", () -> GameCore.shopPanel.pendingAction == 0);
        assertEquals("durability back to its maximum", first[9], first[2]);
        assertEquals("one repair tool used", tools - 1, w.skillBook[0].flags[3]);
        Emulator.key(Emulator.OK);   // 修理 again at full durability: 不用修理
        assertEquals("不用修理。", GameCore.shopPanel.messageText);
        backToTheField();
    }

    @Test
    public void itemsUseDropAndHotkeyFromTheField() throws Exception {
        GameWorld w = GameCore.playerData;
        GameCore.battleState.addItem(4, 3); // a potion stack (+30 HP) in bag slot 1
        short[] potion = w.skillBook[1].flags;
        w.actorStats[0].hp = 10;
        openTab(2);
        Emulator.key(Emulator.RIGHT);    // bag slot 1
        Emulator.key(USE);
        assertEquals("the potion restores 30 HP", 40, w.actorStats[0].hp);
        assertEquals(2, potion[3]);

        Emulator.key(Emulator.OK);       // picks the potion up
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.LEFT);     // into the hotkey grid, slot 1
        assertTrue(GameCore.mapData.gridMode);
        Emulator.key(Emulator.OK);
        assertEquals("hotkey slot 1 holds bag item 1", 1, w.weapons[1].first);
        assertEquals(1, w.weapons[1].second);
        backToTheField();
        Emulator.key(121);               // hotkey slot 1 on the field
        assertEquals(70, w.actorStats[0].hp);
        assertEquals(1, potion[3]);

        openTab(2);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(DROP);
        Emulator.key(Emulator.OK);       // 是
        assertEquals("the slot is empty", 0, w.skillBook[1].flags[0]);
        assertEquals("its hotkey is unbound", 0, w.weapons[1].first);
        backToTheField();
    }

    @Test
    public void skillsTrainWithJadeAndRefuseWithout() throws Exception {
        GameWorld w = GameCore.playerData;
        GameScreen.addSummon(1);
        short[] skill = w.skills[0].flags;
        int cost = GameItemData.skillPowers[1][0];
        w.player.damage = cost - 1;
        openTab(3);
        Emulator.key(USE);
        assertEquals("青玉不足", GameCore.shopPanel.messageText);
        assertEquals(0, skill[3]);
        Emulator.key(Emulator.OK);
        w.player.damage = cost;
        Emulator.key(USE);
        Emulator.waitFor("the training effect", () -> !GameCore.mapData.enhancing);
        assertEquals("the skill rises to level 1", 1, skill[3]);
        assertEquals("the jade is spent", 0, w.player.damage);
        backToTheField();
    }

    @Test
    public void questsListAndShowOne() throws Exception {
        GameWorld w = GameCore.playerData;
        w.trails[0].skillCooldowns[0] = 1;
        w.trails[1].skillCooldowns[0] = 2;
        w.spawnTimer = 2;
        openTab(4);
        Emulator.key(Emulator.DOWN);
        assertEquals(1, GameCore.mapData.cursor);
        Emulator.key(Emulator.DOWN);
        assertEquals("two quests: the cursor wraps", 0, GameCore.mapData.cursor);
        Emulator.key(Emulator.OK);
        assertFalse("the quest's text is shown", GameCore.mapData.inItemList);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertTrue(GameCore.mapData.inItemList);
        backToTheField();
    }

    @Test
    public void systemHelpSettingsAndAboutOpenAndReturn() throws Exception {
        openTab(5);
        for (int row = 1; row <= 3; row++) {
            Emulator.key(Emulator.DOWN);
            Emulator.key(Emulator.OK);
            assertEquals("row " + row + " opens its page", row, GameCore.mapData.screenState);
            Emulator.key(Emulator.RIGHT_SOFT);
            assertEquals(5, GameCore.mapData.screenState);
            assertEquals(20, GameCore.screenId);
        }
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.OK);       // 主菜单: 回主菜单吗？
        Emulator.key(Emulator.OK);
        Emulator.waitForScreen(1, 6);
    }
}

/*
 * Checks the save and load round trip through key presses on the emulated game, inspecting the
 * record stores directly. The saved() helper flattens every member the save covers into one
 * string, so a snapshot taken at save time and one taken after 继续游戏 must match exactly. The
 * methods run in name order on one emulator started once: the no-save check needs save0 absent,
 * the fresh-start check needs a world no new game has filled, and each later test leaves the game
 * at the main menu or on the field for the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * 保存游戏 in the in-game menu writes save0 and save_header.dat; 继续游戏 on the main menu loads
 * save0 (4/40) back onto the field, every saved member into the member it came from.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // no save first; the fresh start before any new game
public class SaveLoadTest {
    /**
     * Runs once for the class, so each test begins wherever the previous one left the game.
     */
    @BeforeClass
    public static void toTheMainMenu() throws Exception {
        Emulator.startAtMainMenu();
    }

    @Test
    public void continueWithoutASaveShowsNoSave() throws Exception {
        try {
            // Removing save0 makes the no-save path reachable; the exception thrown when no store
            // of that name exists is ignored.
            RecordStore.deleteRecordStore("save0");
        } catch (Exception none) {
            // no save yet
        }
        // Entry 1 is 继续游戏; without a save it leads to the notice screen 1/7 instead of loading.
        Emulator.openMainMenuEntry(1);
        Emulator.waitForScreen(1, 7);
        // Pressed first to show the notice ignores keys other than OK.
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals("only OK leaves 无存档", 7, GameCore.screenId);
        Emulator.key(Emulator.OK);
        Emulator.waitForScreen(1, 6);
    }

    /**
     * Right after the start no new game has filled the world: a save (arranged here through the
     * game's own saveGame) is loaded into it and the field runs.
     */
    @Test
    public void freshStartContinuesASavedGame() throws Exception {
        GameWorld w = GameCore.playerData;
        String[] before = new String[1];
        Emulator.onEventThread(() -> {
            // saved() records the tile as attackStats / 20, so 9 * 20 and 5 * 20 put the hero on
            // tile (9, 5).
            GameCore.stats.view.state = 6;
            w.actors[0].attackStats[0] = 9 * 20;
            w.actors[0].attackStats[1] = 5 * 20;
            w.actorStats[0].level = 5;
            w.actorStats[0].hp = 60;
            w.actorStats[0].maxHp = 120;
            w.player.gold = 500;
            GameCore.battleState.addItem(4, 2);
            // Writes slot 0 directly; the snapshot is taken right after, so it shows exactly what
            // was saved.
            GameCore.menuState.saveGame(0);
            before[0] = saved();
            // Changing gold, level and a bag entry after the save means the later comparison can
            // only pass if the load restores them.
            w.player.gold = 0;
            w.actorStats[0].level = 1;
            w.skillBook[0].flags = new short[4];
        });

        // With save0 present, 继续游戏 loads it and ends on the field screen 2/14.
        Emulator.openMainMenuEntry(1);
        Emulator.waitForScreen(2, 14);
        // Gives the game time to settle after the switch to the field before members are compared.
        Thread.sleep(500);
        assertEquals(before[0], saved());
        int x = w.actors[0].attackStats[0];
        // A running field moves the hero while right is held; a frozen one would leave x
        // unchanged.
        Emulator.hold(Emulator.RIGHT, 600);
        assertTrue("the field runs: the hero walks", w.actors[0].attackStats[0] > x);
        // Returns to the main menu so the next test starts there.
        Emulator.openSystemTab();
        Emulator.toTheMainMenuFromTheSystemTab();
    }

    /** Every member saveGame writes, as text, to compare before the save and after the load. */
    private static String saved() {
        GameWorld w = GameCore.playerData;
        BattleData p = w.player;
        ActorStats a = w.actorStats[0];
        StringBuilder s = new StringBuilder();
        // Only the first 4 actions and the first 6 effects and effect values are compared, through
        // copyOf, so entries past them never affect the result.
        s.append("stage ").append(GameCore.stats.view.state)
            .append(" tile ").append(w.actors[0].attackStats[0] / 20).append(',').append(w.actors[0].attackStats[1] / 20)
            .append("\nplayer ").append(p.turn).append(Arrays.toString(p.enemyIds)).append(' ').append(p.statPoints).append(' ')
            .append(p.skillPoints).append(' ').append(p.kills).append(Arrays.toString(Arrays.copyOf(p.actions, 4)))
            .append(Arrays.toString(p.actionTypes)).append(' ').append(p.attackerIndex).append(' ').append(p.defenderIndex)
            .append(' ').append(p.skillId).append(" gold ").append(p.gold).append(Arrays.toString(Arrays.copyOf(p.effects, 6)))
            .append(Arrays.toString(Arrays.copyOf(p.effectValues, 6)))
            .append("\nhero ").append(a.level).append(' ').append(a.hp).append('/').append(a.maxHp).append(' ').append(a.mp)
            .append('/').append(a.maxMp).append(' ').append(a.attack).append(' ').append(a.defense).append(' ')
            .append(a.elementAttack).append(' ').append(a.elementDefense).append(' ').append(a.accuracy)
            .append("\nequipment ").append(Arrays.toString(Arrays.copyOf(w.levelCounts, 6)));
        // Six equipment bags, each read at indices 0 to 19, so every bag must hold at least 20
        // entries.
        TileSet[][] bags = {w.weaponBag, w.armorBag, w.helmetBag, w.glovesBag, w.bootsBag, w.accessoryBag};
        for (TileSet[] bag : bags) {
            for (int i = 0; i < 20; i++) {
                s.append(' ').append(bag[i].tileCount).append(Arrays.toString(bag[i].tileFlags));
            }
        }
        s.append("\nbag");
        // 40 bag slots, then 12 skills, 6 hotkeys and 20 side quests below: these counts bound
        // what the comparison covers.
        for (int i = 0; i < 40; i++) {
            s.append(' ').append(w.skillBook[i].index).append(Arrays.toString(w.skillBook[i].flags));
        }
        s.append("\nskills ").append(w.skillCount);
        for (int i = 0; i < 12; i++) {
            s.append(' ').append(w.skills[i].index).append(Arrays.toString(w.skills[i].flags));
        }
        s.append("\nhotkeys");
        for (int i = 0; i < 6; i++) {
            s.append(' ').append(w.weapons[i].first).append(':').append(w.weapons[i].second);
        }
        s.append("\nquests ").append(Arrays.toString(w.mainQuest.progress)).append(' ').append(w.sideQuestCount);
        for (int i = 0; i < 20; i++) {
            s.append(Arrays.toString(w.sideQuests[i].progress));
        }
        // The static GameData arrays are part of the comparison, which is why the save test clears
        // them after its intervening new game.
        s.append("\nflags ").append(Arrays.toString(GameData.spriteSizes)).append(Arrays.toString(GameData.spriteFrames))
            .append(Arrays.toString(GameData.itemPrices)).append(Arrays.toString(GameData.levelRequirements))
            .append("\nstage ").append(GameCore.stats.spawnCount).append(Arrays.toString(GameCore.stats.counterSlots))
            .append(Arrays.toString(GameCore.stats.slotStates));
        return s.toString();
    }

    /** A chest opened before the save stays opened after 继续游戏: drawn open, it gives nothing again. */
    @Test
    public void openedChestStaysOpenedAfterContinue() throws Exception {
        // A fresh new game with the monsters removed, so nothing interrupts the walk to the chest.
        Emulator.newGameFromTheMainMenu();
        Emulator.clearMonsters();
        GameWorld w = GameCore.playerData;
        int before = Emulator.bagCount(3);
        // The hero stands at (15, 11); holding up walks him into the chest on the cell above,
        // which gives two of item 3.
        Emulator.onEventThread(() -> w.placePlayer(15, 11, 1));
        Emulator.hold(Emulator.UP, 400);
        assertEquals("the chest's two 神奇秘药", before + 2, Emulator.bagCount(3));
        Emulator.openSystemTab();
        // The three OKs choose 保存游戏, confirm with 是 and close the finished message.
        Emulator.key(Emulator.OK);   // 保存游戏
        Emulator.key(Emulator.OK);   // 是
        Emulator.key(Emulator.OK);   // closes 保存结束！！
        Emulator.toTheMainMenuFromTheSystemTab();

        Emulator.openMainMenuEntry(1);
        Emulator.waitForScreen(2, 14);
        Emulator.clearMonsters();
        // Index 15 + 10 * 20 addresses cell (15, 10) with rows 20 cells wide.
        assertEquals("the opened chest's object", 83, GameCore.stats.cellObjects[15 + 10 * 20]);
        // Walking into the loaded chest again must leave the count at before + 2.
        Emulator.hold(Emulator.UP, 400);
        assertEquals("an opened chest gives nothing again", before + 2, Emulator.bagCount(3));
        Emulator.openSystemTab();
        Emulator.toTheMainMenuFromTheSystemTab();
    }

    @Test
    public void saveInTheMenuThenContinueLoadsItBackOntoTheField() throws Exception {
        Emulator.newGameFromTheMainMenu();
        Emulator.clearMonsters();
        GameWorld w = GameCore.playerData;
        // Tile column the new game starts on, compared after walking to prove the saved position
        // differs from the default.
        int startTile = w.actors[0].attackStats[0] / 20;
        Emulator.hold(Emulator.RIGHT, 600);
        assertTrue("the hero stands off the tile a new game starts on", w.actors[0].attackStats[0] / 20 != startTile);

        // Distinct values in the members the keys can't reach quickly.
        Emulator.onEventThread(() -> {
            BattleData p = w.player;
            // Each member gets a value unlikely to be its default, so a member loaded into the
            // wrong place shows up in the string comparison.
            p.turn = 7; p.enemyIds[0] = 11; p.enemyIds[1] = 12; p.statPoints = 3; p.skillPoints = 42; p.kills = 9;
            p.actions[2] = 4; p.actionTypes[1] = 6; p.attackerIndex = 2; p.defenderIndex = 8; p.skillId = 5;
            p.gold = 123456;
            w.actorStats[0].level = 7;
            w.actorStats[0].hp = 77;
            w.actorStats[0].mp = 33;
            w.actorStats[0].elementDefense = 2;
            GameCore.battleState.addMonster(1, 2);
            GameCore.battleState.addItem(4, 9);
            GameScreen.addSummon(3);
            w.skills[0].flags[3] = 2;
            w.weapons[2].first = 1; w.weapons[2].second = 1;
            w.sideQuestCount = 1; w.sideQuests[0].progress[0] = 4;
            GameData.spriteSizes[1] = 3; GameData.spriteFrames[3] = 5; GameData.itemPrices[2] = 4; GameData.levelRequirements[4] = 6;
            GameCore.stats.spawnCount = 2; GameCore.stats.counterSlots[1] = 3; GameCore.stats.slotStates[5] = 1;
        });

        Emulator.openSystemTab();
        Emulator.key(Emulator.OK);   // 保存游戏: 保存会覆盖之前的游戏，要保存吗？
        Emulator.key(Emulator.OK);   // 是
        // The message only appears when the save ran, so it is checked before the record stores.
        assertEquals("保存结束！！", GameCore.shopPanel.messageText);
        String before = saved();

        // The record length pins the save layout: adding or removing a saved member changes the
        // 3417 bytes.
        RecordStore save = RecordStore.openRecordStore("save0", false);
        assertEquals(3417, save.getRecord(1).length);
        save.closeRecordStore();
        RecordStore header = RecordStore.openRecordStore("save_header.dat", false);
        byte[] h = header.getRecord(1);
        header.closeRecordStore();
        // Byte 4 marks slot 0 as used and byte 8 carries its level, 7 as set above.
        assertEquals("slot 0 is used", 1, h[4]);
        assertEquals("slot 0's level", 7, h[8]);

        Emulator.key(Emulator.OK);   // closes the message
        Emulator.toTheMainMenuFromTheSystemTab();

        // A new game in between resets the world; the flags it keeps are cleared here.
        Emulator.newGameFromTheMainMenu();
        // loadTicks is private, so it is read through reflection.
        java.lang.reflect.Field ticks = GameMenu2.class.getDeclaredField("loadTicks");
        ticks.setAccessible(true);
        assertEquals("the new game's loading page leaves the count at its start", 0, ticks.getInt(GameCore.menuState));
        Emulator.onEventThread(() -> {
            // The new game keeps these static arrays, so they are zeroed; otherwise they would
            // already hold the saved values and a load that skipped them would still pass.
            Arrays.fill(GameData.spriteSizes, (short) 0);
            Arrays.fill(GameData.spriteFrames, (short) 0);
            Arrays.fill(GameData.itemPrices, (short) 0);
            Arrays.fill(GameData.levelRequirements, (short) 0);
        });
        Emulator.openSystemTab();
        Emulator.toTheMainMenuFromTheSystemTab();

        Emulator.openMainMenuEntry(1);
        // The loading page 4/40 can be gone before a poll sees it, so reaching state 2 also ends
        // the wait.
        Emulator.waitFor("the loading page", () -> Emulator.state() == 4 && GameCore.screenId == 40
                || Emulator.state() == 2);
        Emulator.waitForScreen(2, 14);
        Thread.sleep(500);
        assertEquals(before, saved());
    }

    @Test
    public void savingDeclinedOrWhereTheGameForbidsItLeavesTheSave() throws Exception {
        // Starts a new game only if the previous test did not leave the game on the field screen
        // 14.
        if (GameCore.screenId != 14) {
            Emulator.newGameFromTheMainMenu();
        }
        // A baseline save written directly, kept as bytes to compare at the end.
        Emulator.onEventThread(() -> GameCore.menuState.saveGame(0));
        byte[] kept = RecordStore.openRecordStore("save0", false).getRecord(1);
        // Different gold makes any save that slips through change the record.
        Emulator.onEventThread(() -> GameCore.playerData.player.gold = 999);
        Emulator.openSystemTab();
        Emulator.key(Emulator.OK);    // 保存游戏
        // Right moves the choice from 是 to 否.
        Emulator.key(Emulator.RIGHT); // 否
        Emulator.key(Emulator.OK);
        assertEquals("否 closes the question", 0, GameCore.shopPanel.confirmState);
        assertEquals(0, GameCore.shopPanel.messageActive);

        // With pendingSave cleared, the next OK reopens the question and 是 is refused instead of
        // writing.
        Emulator.onEventThread(() -> GameCore.menuState.pendingSave = false); // as a wave battle or a script sets it
        Emulator.key(Emulator.OK);
        Emulator.key(Emulator.OK);    // 是
        assertEquals("现在不能保存。", GameCore.shopPanel.messageText);
        // Compares the whole record byte by byte, so any write at all fails the check.
        assertArrayEquals("save0 is as it was", kept, RecordStore.openRecordStore("save0", false).getRecord(1));
        Emulator.key(Emulator.OK);
    }
}

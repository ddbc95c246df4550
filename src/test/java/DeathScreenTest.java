import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The death screen (2/22): revive for 100 gold, its refusal when gold is short, and the way back to the main menu. */
public class DeathScreenTest {
    private static GameWorld w;

    @BeforeClass
    public static void toTheField() throws Exception {
        Emulator.startNewGameOnTheField();
        w = GameCore.playerData;
    }

    /** On the field (2/14); from the main menu, where a test may have left the game, a new game first. */
    private static void onTheField() throws Exception {
        if (Emulator.state() == 1) {
            Emulator.newGameFromTheMainMenu();
        }
        Emulator.waitForScreen(2, 14);
    }

    /**
     * With the hero's HP arranged at 1, the given gold and no main quest (in main quest 0, which a
     * new game gives, a killed hero gets up again), walks him to the monster until its blow kills
     * him and the death screen shows.
     */
    private static void dieWithGold(int gold) throws Exception {
        onTheField();
        Emulator.onEventThread(() -> {
            w.player.gold = gold;
            w.actorStats[0].hp = 1;
            w.mainQuest.progress[0] = -1;
            GameCore.stats.view.kind = 0; // no more monsters come: the one in slot 2 does it
        });
        Emulator.walkToTheMonsterUntil(() -> GameCore.screenId == 22, 0);
        Emulator.waitForScreen(2, 22);
        assertEquals(0, w.actorStats[0].hp);
        assertEquals("the cursor starts on 及时复活", 0, GameCore.shopPanel.confirmIndex);
    }

    /** In main quest 0 the hero's death runs event 1, which gets him up with full HP, instead of the death screen. */
    @Test
    public void inMainQuestZeroAKilledHeroGetsUpAgain() throws Exception {
        onTheField();
        assertEquals("main quest 0", 0, w.mainQuest.progress[0]);
        Emulator.onEventThread(() -> w.actorStats[0].hp = 1);
        boolean[] deathScreen = {false};
        Emulator.walkToTheMonsterUntil(() -> {
            deathScreen[0] |= GameCore.screenId == 22;
            return w.actorStats[0].hp == w.actorStats[0].maxHp;
        }, 0);
        assertFalse("no death screen", deathScreen[0]);
        assertEquals(w.actorStats[0].maxHp, w.actorStats[0].hp);
        Emulator.waitForScreen(2, 14);
    }

    @Test
    public void reviveAsksThenCostsHundredGoldAndRefillsHp() throws Exception {
        dieWithGold(150);
        Emulator.key(Emulator.OK);
        assertEquals("the revive question", 2, GameCore.shopPanel.confirmState);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.OK);
        assertEquals("否 closes the question", 0, GameCore.shopPanel.confirmState);
        assertEquals(22, GameCore.screenId);
        assertEquals(150, w.player.gold);
        Emulator.key(Emulator.OK);
        Emulator.key(Emulator.OK);
        Emulator.waitForScreen(2, 14);
        assertEquals(50, w.player.gold);
        assertEquals(w.actorStats[0].maxHp, w.actorStats[0].hp);
        // The monster that killed him stands beside him and could knock him aside: it goes to the far side.
        Emulator.onEventThread(() -> {
            for (int i = 3; i < w.actors.length; i++) {
                w.actors[i].hp = 0;
            }
            w.actors[2].attackStats[0] = (w.actors[0].attackStats[0] < 200 ? 17 : 2) * 20 + 10;
            w.actors[2].attackStats[1] = 14 * 20 - 1;
            w.updateHitBox(2);
        });
        int x = w.actors[0].attackStats[0];
        int y = w.actors[0].attackStats[1];
        Emulator.hold(w.actors[0].attackStats[1] > 150 ? Emulator.UP : Emulator.DOWN, 500);
        assertEquals(x, w.actors[0].attackStats[0]);
        assertTrue("the revived hero walks", y != w.actors[0].attackStats[1]);
    }

    @Test
    public void reviveIsRefusedWithLessThanHundredGold() throws Exception {
        dieWithGold(99);
        Emulator.key(Emulator.OK);
        Emulator.key(Emulator.OK);
        assertEquals("金钱不足.", GameCore.shopPanel.messageText);
        assertEquals(1, GameCore.shopPanel.messageActive);
        assertEquals(22, GameCore.screenId);
        assertEquals(99, w.player.gold);
        assertEquals(0, w.actorStats[0].hp);
        Emulator.key(Emulator.OK);
        assertEquals("OK closes the message", 0, GameCore.shopPanel.messageActive);
        assertEquals(22, GameCore.screenId);
    }

    @Test
    public void restartLoadsTheSaveBackOntoTheField() throws Exception {
        onTheField();
        Emulator.hold(Emulator.DOWN, 400);
        String[] saved = new String[1];
        Emulator.onEventThread(() -> {
            w.player.gold = 321;
            GameCore.battleState.addItem(4, 2);
            GameCore.menuState.saveGame(0);
            saved[0] = restored();
        });
        dieWithGold(0);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.OK);   // 重新开始
        Emulator.waitForScreen(2, 14);
        String[] loaded = new String[1];
        Emulator.onEventThread(() -> loaded[0] = restored()); // after the loading step that set 2/14
        assertEquals("stage, tile, HP, gold and bag as saved", saved[0], loaded[0]);
        int y = w.actors[0].attackStats[1];
        Emulator.hold(Emulator.UP, 500);
        assertTrue("the hero walks", w.actors[0].attackStats[1] < y);
        Emulator.openSystemTab();
        Emulator.toTheMainMenuFromTheSystemTab();
    }

    @Test
    public void restartWithoutASaveShowsNoSaveThenTheMainMenu() throws Exception {
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore("save0");
        } catch (Exception none) {
            // no save yet
        }
        dieWithGold(0);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.OK);   // 重新开始
        Emulator.waitForScreen(1, 7);
        Emulator.key(Emulator.OK);
        Emulator.waitForScreen(1, 6);
    }

    private static String restored() {
        return GameCore.stats.view.state + " " + w.actors[0].attackStats[0] / 20 + "," + w.actors[0].attackStats[1] / 20
                + " " + w.actorStats[0].hp + " " + w.player.gold + " " + Emulator.bagCount(4);
    }

    @Test
    public void theCursorWrapsAndMainMenuReturnsToTheMenu() throws Exception {
        dieWithGold(0);
        Emulator.key(Emulator.DOWN);
        assertEquals(1, GameCore.shopPanel.confirmIndex);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        assertEquals("down wraps to the first choice", 0, GameCore.shopPanel.confirmIndex);
        Emulator.key(Emulator.UP);
        assertEquals("up wraps to the last choice (主菜单)", 2, GameCore.shopPanel.confirmIndex);
        Emulator.key(Emulator.OK);
        Emulator.waitForScreen(1, 6);
    }
}

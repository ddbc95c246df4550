import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 开始游戏 from the main menu: loading, the opening script (story crawl, talk, main quest) and play on the field (stage 6). */
public class NewGameTest {
    /** Presses OK until the running script shows talk line `line` (each line may take two presses: page, then next). */
    private static void okUntilLine(int line) throws Exception {
        for (int i = 0; i < 4 && GameCore.battleLogic.state.history[2] != line; i++) {
            Emulator.key(Emulator.OK);
        }
        assertEquals(2, Emulator.state());
        assertEquals("the script still runs", 13, GameCore.screenId);
        assertEquals("a talk command shows", 21, GameCore.battleLogic.state.target);
        assertEquals(line, GameCore.battleLogic.state.history[2]);
    }

    /** The lines the talk box draws, joined: each line runs from its start slot to its end slot, as drawTextLines reads them. */
    private static String laidOutLines() {
        TextBuffer t = GameCore.screen.textState;
        StringBuilder lines = new StringBuilder();
        for (int row = 0; row < t.length && (row == 0 || t.charWidths[row << 1] > 0); row++) {
            lines.append(t.text, t.charWidths[row << 1], Math.min(t.text.length(), t.charWidths[(row << 1) + 1] + 1));
        }
        return lines.toString().trim();
    }

    @Test
    public void openingScriptThenTheHeroWalksMeetsTheNpcAndKillsTheMonster() throws Exception {
        Emulator.startAtMainMenu();
        Emulator.openMainMenuEntry(0);
        Emulator.waitForScreen(2, 13);
        // The story crawl (command 42, story 0) scrolls up from y 181; OK held speeds it, RSOFT skips it.
        ScrollState script = GameCore.battleLogic.state;
        Emulator.waitFor("the story crawl", () -> script.target == 42);
        Emulator.waitFor("the crawl scrolls", () -> script.history[1] < 175);
        Emulator.holdUntil(Emulator.OK, () -> script.history[3] == 1);
        assertEquals("the crawl is back to its own speed once OK is let go", 0, script.history[3]);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the first talk", () -> script.target == 21);
        GameWorld w = GameCore.playerData;
        // The opening script (event 0) has put the hero on stage 6 and spawned the monster.
        assertEquals(6, GameCore.stats.view.state);
        assertEquals("hero on tile (9,5)", 190, w.actors[0].attackStats[0]);
        assertEquals(119, w.actors[0].attackStats[1]);
        assertEquals("facing down", 2, w.actors[0].inventory[0]);
        assertEquals("野狼 (type 5) in slot 2", 5, w.actors[2].mp);
        assertEquals(1, w.actorStats[0].level);
        okUntilLine(0);
        okUntilLine(1);
        okUntilLine(2);
        assertEquals("the third line is laid out whole: 呼 (low byte '|') is no break", "先去和村里人打个招呼吧。", laidOutLines());
        for (int i = 0; i < 4 && script.target != 32; i++) {
            Emulator.key(Emulator.OK);
        }
        assertEquals("the quest panel shows", 32, script.target);
        assertEquals("main quest 0 is given", 0, w.mainQuest.progress[0]);
        assertEquals(13, GameCore.screenId);
        for (int i = 0; i < 4 && GameCore.screenId == 13; i++) {
            Emulator.key(Emulator.OK);
        }
        Emulator.waitForScreen(2, 14);
        // No encounters while the hero walks the town: only the opening's monster (slot 2) stays.
        Emulator.onEventThread(() -> GameCore.stats.view.kind = 0);
        assertEquals("the camera is centred on the hero", 190 - 160, GameCore.stats.view.offsetPos[0]);

        // Walking left along row 5 runs into the NPC on (4,5): its script talks.
        Emulator.holdUntil(Emulator.LEFT, () -> GameCore.screenId == 13);
        assertEquals("the NPC's script runs", 13, GameCore.screenId);
        assertEquals(21, GameCore.battleLogic.state.target);
        assertEquals("the hero stops at the NPC's tile", 100, w.actors[0].defenseStats[2]);
        assertEquals("the camera follows to the map's left edge", 0, GameCore.stats.view.offsetPos[0]);
        for (int i = 0; i < 10 && GameCore.screenId == 13; i++) {
            Emulator.key(Emulator.OK);
        }
        Emulator.waitForScreen(2, 14);

        // Up to row 4, then right: the wall in column 19 stops him; the camera reaches the right edge (400 - 320).
        Emulator.holdUntil(Emulator.UP, () -> w.actors[0].attackStats[1] <= 99);
        Emulator.holdUntil(Emulator.RIGHT, () -> w.actors[0].defenseStats[3] >= 379);
        Emulator.hold(Emulator.RIGHT, 1000);
        assertEquals("the hero's right edge stays at the wall", 379, w.actors[0].defenseStats[3]);
        assertEquals(80, GameCore.stats.view.offsetPos[0]);

        // Fight: walk up to the monster and attack with OK until it dies.
        int[] lowestHp = {w.actorStats[2].hp};
        assertEquals(60, lowestHp[0]);
        Emulator.walkToTheMonsterUntil(() -> {
            if (w.actorStats[2].hp > 0) {
                lowestHp[0] = Math.min(lowestHp[0], w.actorStats[2].hp);
            }
            return w.actors[2].hp <= 1;
        }, Emulator.OK);
        assertTrue("the monster's HP fell before it died", lowestHp[0] < 60);
        assertEquals("the monster is dead", 0, w.actorStats[2].hp);
        assertEquals("one kill counted", 1, w.player.kills);
        // Stage 6 monsters are level 1 (levelCaps[6][0]): 3 (野狼, type 5: experience 3) * max(1, 1/3) * 100 / 100 = 3.
        assertEquals(3, w.player.enemyIds[1]);
        assertEquals(1, w.actorStats[0].level);
    }
}

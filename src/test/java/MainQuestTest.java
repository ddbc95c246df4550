/*
 * Plays main quest 0 in two loops. The first keeps the hero beside the nearest monster and attacks
 * until the field screen (14) gives way to the quest's event. The second sets HP to 1 and lets a
 * monster finish him off. Experience, gold and kills are copied on the event thread before each
 * attack, so the reward check counts only the last swing's kills plus the event's reward.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Main quest 0 (消灭耀天面前的狼) by play: two 野狼 killed bring event 2's reward, and a later death the death screen. */
public class MainQuestTest {
    @Test
    public void twoWolvesFinishTheQuestThenDeathShowsTheDeathScreen() throws Exception {
        Emulator.startNewGameOnTheField();
        GameWorld w = GameCore.playerData;
        assertEquals("main quest 0", 0, w.mainQuest.progress[0]);
        int[] before = new int[3];
        // The 60-second limit ends a stalled fight, and the waits that follow then fail the test.
        long end = System.currentTimeMillis() + 60000;
        while (GameCore.screenId == 14 && System.currentTimeMillis() < end) {
            Emulator.onEventThread(() -> {
                Emulator.besideTheNearestMonster(w);
                before[0] = w.player.enemyIds[1];
                before[1] = w.player.gold;
                before[2] = w.player.kills;
            });
            Emulator.key(Emulator.OK);
        }
        // The reward panel is taken to be up once the script's target, history[3] and speed reach
        // these values.
        Emulator.waitFor("the reward panel", () -> GameCore.battleLogic.state.target == 34
                && GameCore.battleLogic.state.history[3] == 1 && GameCore.battleLogic.state.speed >= 4);
        Emulator.onEventThread(() -> {
            assertTrue("two wolves killed (one swing may fell two)", w.player.kills >= 2);
            // each kill 3 (野狼, level 1), the reward GameData.eventTable[0]: 5 experience and 50 gold
            assertEquals(before[0] + 3 * (w.player.kills - before[2]) + 5, w.player.enemyIds[1]);
            assertEquals(before[1] + 50, w.player.gold);
        });
        Emulator.key(Emulator.OK);
        Emulator.waitForScreen(2, 14);
        assertEquals("no main quest", -1, w.mainQuest.progress[0]);

        // At 1 HP any hit kills the hero; the loop only keeps him beside a monster and does not
        // attack.
        Emulator.onEventThread(() -> w.actorStats[0].hp = 1);
        end = System.currentTimeMillis() + 60000;
        while (GameCore.screenId == 14 && System.currentTimeMillis() < end) {
            Emulator.onEventThread(() -> Emulator.besideTheNearestMonster(w));
            Thread.sleep(200);
        }
        Emulator.waitForScreen(2, 22);
        assertEquals(0, w.actorStats[0].hp);
    }
}

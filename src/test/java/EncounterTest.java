import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage 6's encounters: monsters keep coming, and killing them by play brings the hero to level 2. */
public class EncounterTest {
    @Test
    public void monstersKeepComingAndKillingThemBringsLevelTwo() throws Exception {
        Emulator.startNewGameOnTheField();
        GameWorld w = GameCore.playerData;
        int maxHp = w.actorStats[0].maxHp, maxMp = w.actorStats[0].maxMp;
        long end = System.currentTimeMillis() + 150000;
        while (w.actorStats[0].level < 2 && System.currentTimeMillis() < end) {
            Emulator.onEventThread(() -> Emulator.besideTheNearestMonster(w));
            Emulator.key(Emulator.OK);
        }
        assertEquals(2, w.actorStats[0].level);
        // 66 experience: each 野狼 (type 5, level 1; the opening's one and the encounters') gives 3,
        // main quest 0's reward after the first two 5.
        assertTrue("monsters kept coming", w.player.kills >= 21);
        assertTrue(w.actorStats[0].maxHp > maxHp);
        assertTrue("MP refilled to the new maximum", w.actorStats[0].maxMp > maxMp && w.actorStats[0].mp == w.actorStats[0].maxMp);
        assertEquals("stat points", 4, w.player.statPoints);
        assertEquals("skill points", 1, w.player.skillPoints);
    }
}

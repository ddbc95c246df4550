import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage 6's encounters: monsters keep coming, and killing them by play brings the hero to level 2. */
public class EncounterTest {
    /** Speeds the walk: stands the hero on a free tile beside the nearest live monster, facing it. */
    private static void besideTheNearestMonster(GameWorld w) {
        int nearest = -1;
        for (int i = 2; i < 19; i++) {
            if (w.actors[i].hp > 1 && (nearest < 0 || distance(w, i) < distance(w, nearest))) {
                nearest = i;
            }
        }
        if (nearest < 0 || distance(w, nearest) <= 30 || GameCore.screenId != 14) {
            return;
        }
        int x = w.actors[nearest].attackStats[0] / 20, y = w.actors[nearest].attackStats[1] / 20;
        if (GameCore.stats.getMoveBit(x - 1 + y * 20) == 0) {
            w.placePlayer(x - 1, y, 4);
        } else if (GameCore.stats.getMoveBit(x + 1 + y * 20) == 0) {
            w.placePlayer(x + 1, y, 3);
        }
    }

    private static int distance(GameWorld w, int i) {
        return Math.abs(w.actors[i].attackStats[0] - w.actors[0].attackStats[0])
                + Math.abs(w.actors[i].attackStats[1] - w.actors[0].attackStats[1]);
    }

    @Test
    public void monstersKeepComingAndKillingThemBringsLevelTwo() throws Exception {
        Emulator.startNewGameOnTheField();
        GameWorld w = GameCore.playerData;
        int maxHp = w.actorStats[0].maxHp, maxMp = w.actorStats[0].maxMp;
        long end = System.currentTimeMillis() + 90000;
        while (w.actorStats[0].level < 2 && System.currentTimeMillis() < end) {
            Emulator.onEventThread(() -> besideTheNearestMonster(w));
            Emulator.key(Emulator.OK);
        }
        assertEquals(2, w.actorStats[0].level);
        // 66 experience: the opening's monster gives 3, each one the encounters bring (type 3, level 1) 6.
        assertTrue("monsters kept coming", w.player.result >= 12);
        assertTrue(w.actorStats[0].maxHp > maxHp);
        assertTrue("MP refilled to the new maximum", w.actorStats[0].maxMp > maxMp && w.actorStats[0].mp == w.actorStats[0].maxMp);
        assertEquals("stat points", 4, w.player.round);
        assertEquals("skill points", 1, w.player.damage);
    }
}

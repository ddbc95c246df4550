import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A monster in the hero's way on the field is pushed or stops him: he cannot walk through it. */
public class PushTest {
    /** Whether box a, grown by the margin on every side, overlaps box b; boxes are top, bottom, left, right. */
    private static boolean overlap(int[] a, int[] b, int margin) {
        return a[3] + margin > b[2] && a[2] - margin < b[3] && a[1] + margin > b[0] && a[0] - margin < b[1];
    }

    @Test
    public void theHeroCannotWalkThroughAMonster() throws Exception {
        Emulator.startNewGameOnTheField();
        GameWorld w = GameCore.playerData;
        int[] wolf = new int[1];
        Emulator.onEventThread(() -> {
            for (int i = 2; i < w.actors.length; i++) {
                w.actors[i].hp = 0;
            }
            wolf[0] = w.spawnActor(5, 12, 11, 3); // a 野狼 at the stage's monster level
            GameCore.stats.view.kind = 0; // no encounters
            w.placePlayer(6, 11, 4);
        });
        boolean[] overlapped = {false}, met = {false};
        long end = System.currentTimeMillis() + 4000;
        Emulator.holdUntil(Emulator.RIGHT, () -> {
            overlapped[0] |= overlap(w.actors[0].defenseStats, w.actors[wolf[0]].defenseStats, 0);
            met[0] |= overlap(w.actors[0].defenseStats, w.actors[wolf[0]].defenseStats, 8);
            return System.currentTimeMillis() > end;
        });
        assertTrue("he reached the monster", met[0]);
        assertFalse("he overlapped the monster", overlapped[0]);
    }
}

/*
 * Walks the hero through stage 6's east door into stage 7 and back through stage 7's door. It
 * checks the entry tiles given in StageData.slotStats and stage 7's 16 x 12 size.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The door in stage 6's east wall leads to stage 7 (one screen); the door in its west wall leads back. */
public class DoorTest {
    @Test
    public void walkingThroughTheEastDoorEntersStageSevenAndItsDoorLeadsBack() throws Exception {
        Emulator.startNewGameOnTheField();
        Emulator.clearMonsters();
        GameWorld w = GameCore.playerData;
        // Tile (17, 11) with facing 4, the facing that stage 6's door slot 0 requires in
        // StageData.slotIds.
        Emulator.onEventThread(() -> w.placePlayer(17, 11, 4));
        Emulator.holdUntil(Emulator.RIGHT, () -> GameCore.stats.view.state == 7);
        Emulator.waitForScreen(2, 14);
        assertEquals("entered at tile (1,6)", 1, w.actors[0].attackStats[0] / 20);
        assertEquals(6, w.actors[0].attackStats[1] / 20);
        assertEquals(16, GameCore.stats.stageWidth);
        assertEquals(12, GameCore.stats.stageHeight);

        // Stage 7's door requires facing 3 and sends the hero to (18, 11) on stage 6.
        Emulator.holdUntil(Emulator.LEFT, () -> GameCore.stats.view.state == 6);
        Emulator.waitForScreen(2, 14);
        assertEquals("back in front of the east door, tile (18,11)", 18, w.actors[0].attackStats[0] / 20);
        assertEquals(11, w.actors[0].attackStats[1] / 20);
    }
}

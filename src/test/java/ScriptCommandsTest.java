import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Script commands 1, 20, 11, 70, 39, 45, 43, 32, 51, 34, the fades 3/4 and the map name 56, run by EventScript on the
 * field of a new game. The data set holds none of them, so the test starts event 0 through
 * loadEvent on the event thread and hands the runner these words in its place.
 */
public class ScriptCommandsTest {
    private static final short[] SCRIPT = {
        1,                          // to chest 0's spawn point: stage 6, tile (15, 11)
        20, 3,                      // stage music id 3
        39, 2,                      // music 2
        2, 40,                      // A
        11, 1,                      // the stage's own music id again (StageData: 1)
        70, 1, 39, 1,               // the sound timer starts, then music 1 stops it
        2, 41,                      // B
        70, 1,                      // the sound timer starts
        45, 46, 0,                  // chest 0 (object type 46) leaves the map
        2, 42,                      // C
        43, 3,                      // skill 3 learnt: a 100 ms vibration is asked for
        32, 1, 0,                   // side quest 0 (waits for OK)
        51, 0,                      // side quest 0 done
        34, 1, 5,                   // side quest 5, never given, finished: its reward (waits for OK)
        3, 1, 40, 5,                // fade, style 1, 40 frames, and its end
        4, 2, 40, 5,                // wipe, style 2, 40 frames, and its end
        56,                         // the map-name banner (stage 6's name) for 8 ticks
        2, 43,                      // D
        255};

    private static int waitMarker() {
        return GameCore.battleLogic.state.target == 2 ? GameCore.battleLogic.state.history[0] : -1;
    }

    private static int maxIndex() throws Exception {
        Field f = GameScreen.class.getDeclaredField("maxIndex");
        f.setAccessible(true);
        return f.getInt(GameCore.battleState);
    }

    @Test
    public void theCommandsReachTheProgramsMembersAndTheScriptEnds() throws Exception {
        Emulator.startAtMainMenu();
        Emulator.openMainMenuEntry(0);
        Emulator.waitFor("the story crawl", () -> GameCore.battleLogic.state.target == 42);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the opening talk", () -> GameCore.battleLogic.state.target == 21);
        Field script = EventScript.class.getDeclaredField("currentScript");
        script.setAccessible(true);
        Emulator.onEventThread(() -> {
            GameCore.battleLogic.loadEvent(0, 0);
            script.set(GameCore.battleLogic, SCRIPT);
            GameCore.shopPanel.mzaindex = 0;
        });
        GameScreen game = GameCore.battleState;
        GameWorld w = GameCore.playerData;
        int chest0 = 15 + 10 * GameCore.stats.stageWidth;

        Emulator.waitFor("A", () -> waitMarker() == 40);
        assertEquals(6, GameCore.stats.view.state);
        assertEquals("hero on tile (15,11)", 310, w.actors[0].attackStats[0]);
        assertEquals(239, w.actors[0].attackStats[1]);
        assertEquals("20 sets the stage music id", 3, GameCore.stats.view.dir);
        assertEquals("chest 0 stands there", 47, GameCore.stats.cellObjects[chest0]);
        assertEquals("39 2 plays music 2", 2, GameCore.ticker.currentSound);

        Emulator.waitFor("B", () -> waitMarker() == 41);
        assertEquals("11 1 restores the stage's music id", 1, GameCore.stats.view.dir);
        assertEquals("39 1 plays music 1", 1, GameCore.ticker.currentSound);
        assertEquals("39 1 stops the sound timer", 0, game.timerActive);

        Emulator.waitFor("C", () -> waitMarker() == 42);
        assertEquals("70 1 starts the sound timer", 1, game.timerActive);
        assertEquals("45 takes chest 0 off the map", 0, GameCore.stats.cellObjects[chest0]);

        Emulator.waitFor("the side quest panel", () -> GameCore.battleLogic.state.target == 32
                && GameCore.battleLogic.state.speed >= 4);
        assertEquals("43 asks for a 100 ms vibration", 100, maxIndex());
        assertEquals(1, w.sideQuestCount);
        assertEquals(0, w.sideQuests[0].progress[0]);
        assertEquals(0, w.sideQuests[0].progress[1]);
        Emulator.key(Emulator.OK);

        Emulator.waitFor("the reward panel", () -> GameCore.battleLogic.state.target == 34
                && GameCore.battleLogic.state.history[3] == 1 && GameCore.battleLogic.state.speed >= 4);
        assertEquals("side quest 0 stays in the list", 1, w.sideQuestCount);
        assertEquals(0, w.sideQuests[0].progress[0]);
        Emulator.key(Emulator.OK);

        Emulator.waitFor("the fade", () -> GameCore.battleLogic.state.target == 5 && game.combat.left == 1);
        assertEquals("style 1", 1, game.combat.top);
        assertEquals(40, game.combat.bottom);
        Emulator.waitFor("the wipe", () -> GameCore.battleLogic.state.target == 5 && game.combat.left == 2);
        assertEquals("style 2", 2, game.combat.top);

        Emulator.waitFor("D", () -> waitMarker() == 43);
        assertEquals("51 marks side quest 0 done", 1, w.sideQuests[0].progress[1]);
        assertEquals("the wipe has ended", 0, game.combat.left);
        Emulator.waitForScreen(2, 14);
    }
}

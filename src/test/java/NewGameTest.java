import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 开始游戏 from the main menu: loading, the opening script and play on the field. */
public class NewGameTest {
    static void dump(String s) {
        GameWorld w = GameCore.playerData;
        System.out.println(s + " screen " + GameCore.screenId + " hero " + w.actors[0].attackStats[0] + "," + w.actors[0].attackStats[1]
            + " st " + w.actors[0].hp + " face " + w.actors[0].inventory[0] + " cam " + GameCore.stats.view.offsetPos[0] + "," + GameCore.stats.view.offsetPos[1]
            + " camtile " + GameCore.stats.view.velocity[0] + "," + GameCore.stats.view.velocity[1]
            + " stage " + GameCore.stats.view.state + " size " + GameCore.stats.view.pos[0] + "x" + GameCore.stats.view.pos[1]);
        for (int i = 1; i < 20; i++) if (w.actors[i].hp != 0) System.out.println("  actor " + i + " type " + w.actors[i].mp + " st " + w.actors[i].hp + " at " + w.actors[i].attackStats[0] + "," + w.actors[i].attackStats[1] + " hp " + w.actorStats[i].hp + "/" + w.actorStats[i].maxHp + " lv " + w.actorStats[i].level);
    }
    @Test
    public void newGameRunsTheOpeningScriptThenTheHeroWalksOnTheField() throws Exception {
        Emulator.start();
        Emulator.waitForScreen(0, 1);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitForScreen(0, 5);
        Emulator.key(Emulator.OK);
        Emulator.waitForScreen(1, 6);
        Emulator.key(Emulator.OK);
        Emulator.waitForScreen(2, 13);
        for (int i = 0; i < 10 && GameCore.screenId == 13; i++) {
            dump("script");
            Emulator.key(Emulator.OK);
        }
        Emulator.waitForScreen(2, 14);
        dump("field");
        Emulator.hold(Emulator.RIGHT, 1000); dump("right");
        Emulator.hold(Emulator.RIGHT, 3000); dump("right");
        Emulator.hold(Emulator.DOWN, 3000); dump("down");
        Emulator.hold(Emulator.UP, 5000); dump("up");
        Emulator.hold(Emulator.LEFT, 6000); dump("left");
    }
}

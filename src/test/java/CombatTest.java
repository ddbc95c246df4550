/*
 * Checks GameWorld's experience, level-up, HUD bar and gold pick-up rules in one game started by
 * toTheField and shared through w. Changes to game state run inside Emulator.onEventThread, so
 * they land between two game steps. The experience triple player.enemyIds holds the last
 * threshold, the current experience and the next threshold. The tests that raise the hero's level
 * or change his bars set them back at the end, so later tests start from level 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameWorld's rules for experience per kill, levelling up and picking up gold, on the field of a new game. */
public class CombatTest {
    private static GameWorld w;

    @BeforeClass
    public static void toTheField() throws Exception {
        Emulator.startNewGameOnTheField();
        w = GameCore.playerData;
    }

    /** Spawns a monster of type 2 (experience 3 in the table) at the given level. */
    private static int monster(int level) {
        // The returned slot is where the game placed the monster; its level is then overwritten.
        int slot = w.spawnActor(2, 9, 10, 2);
        w.actorStats[slot].level = level;
        return slot;
    }

    @Test
    public void experienceForAKillScalesWithTheLevelGapAndTheBonusAndIsAtLeastOne() throws Exception {
        Emulator.onEventThread(() -> {
            w.actorStats[0].level = 1;
            // A next threshold of 10000 keeps these kills from levelling the hero up, so
            // enemyIds[1] is a plain sum of kill experience.
            w.player.enemyIds = new int[] {0, 0, 10000};
            w.player.kills = 0;
            // attackerIndex works as an experience bonus in percent, as the second kill shows.
            w.player.attackerIndex = 0;
            int slot = monster(9);
            w.applyDamage(slot, 1000, 0, false);
            assertEquals(0, w.actorStats[slot].hp);
            // actorStats holds the combat HP; actors[slot].hp is the actor's state, where 1 is
            // dying and 0 is a free slot.
            assertEquals("the dying state", 1, w.actors[slot].hp);
            assertEquals("kill count", 1, w.player.kills);
            // 3 * (9 / 3) = 9, eight levels above the hero: +40 % -> 12.
            assertEquals(12, w.player.enemyIds[1]);
            w.player.attackerIndex = 50;
            w.applyDamage(monster(9), 1000, 0, false);
            // 12 * 150 / 100 = 18 is added to the first kill's 12.
            assertEquals("the experience bonus adds 50 %", 12 + 18, w.player.enemyIds[1]);
            w.player.attackerIndex = 0;
            w.actorStats[0].level = 30;
            w.applyDamage(monster(0), 1000, 0, false);
            // 3 * 1 * (100 - 70) / 100 = 0: the gap counts at most -70 %, and a kill gives at least 1.
            assertEquals(31, w.player.enemyIds[1]);
            assertEquals(3, w.player.kills);
            // Resets the level so the next test starts at level 1.
            w.actorStats[0].level = 1;
        });
    }

    @Test
    public void enoughExperienceLevelsUpAfterASkillAndNotPast99() throws Exception {
        Emulator.onEventThread(() -> {
            w.actorStats[0].level = 1;
            w.actorStats[0].hp = 50;
            w.actorStats[0].maxHp = 100;
            w.actorStats[0].mp = 10;
            w.actorStats[0].maxMp = 40;
            // 60 of the 66 needed are already earned, so 10 more crosses the threshold.
            w.player.enemyIds = new int[] {0, 60, 66};
            w.player.statPoints = 0;
            w.player.skillPoints = 0;
            w.addExp(10);
            assertEquals(2, w.actorStats[0].level);
            assertEquals("last threshold, exp, next threshold 2*66 + 4*2 - 0",
                    "[66, 70, 140]", java.util.Arrays.toString(w.player.enemyIds));
            // The asserts accept a range: max HP grows by 4 to 6 and max MP by 2 to 4.
            assertTrue(w.actorStats[0].maxHp >= 104 && w.actorStats[0].maxHp <= 106);
            assertTrue(w.actorStats[0].maxMp >= 42 && w.actorStats[0].maxMp <= 44);
            assertEquals("HP refilled", w.actorStats[0].maxHp, w.actorStats[0].hp);
            assertEquals("MP refilled", w.actorStats[0].maxMp, w.actorStats[0].mp);
            assertEquals("stat points", 4, w.player.statPoints);
            assertEquals("skill points", 1, w.player.skillPoints);
            assertEquals("the level-up pose on the field", 2, w.actors[0].hp);

            // During a skill (state 13) experience is only stored; finishing the skill levels up.
            w.setState(0, 13);
            // 70 + 80 = 150 passes the threshold of 140, but in state 13 the level stays at 2
            // until finishSkill runs.
            w.addExp(80);
            assertEquals(2, w.actorStats[0].level);
            assertEquals(150, w.player.enemyIds[1]);
            w.finishSkill();
            assertEquals(3, w.actorStats[0].level);
            assertEquals("2*140 + 4*3 - 66", 226, w.player.enemyIds[2]);

            w.actorStats[0].level = 98;
            w.player.enemyIds = new int[] {900, 999, 1000};
            // 999 + 5 = 1004 reaches the threshold of 1000.
            w.addExp(5);
            assertEquals(99, w.actorStats[0].level);
            assertEquals("at 99 experience stays at the threshold", "[1000, 1000, 1000]",
                    java.util.Arrays.toString(w.player.enemyIds));
            // At level 99, experience beyond the threshold is not kept.
            w.addExp(50);
            assertEquals(1000, w.player.enemyIds[1]);
            w.actorStats[0].level = 1;
            // Puts the level and the experience triple back to a fresh level-1 hero.
            w.player.enemyIds = new int[] {0, 0, 66};
        });
    }

    /** How many pixels of row y have the colour. */
    private static int pixels(int[] screen, int y, int rgb) {
        int n = 0;
        for (int x = 0; x < 320; x++) {
            // Alpha is masked off, since getRGB returns ARGB values.
            n += (screen[y * 320 + x] & 0xffffff) == rgb ? 1 : 0;
        }
        return n;
    }

    @Test
    public void hudBarsAndTheMonsterGaugeAreAsLongAsTheirValues() throws Exception {
        // The arrays let the lambda on the event thread hand its results back to the test thread.
        int[] screen = new int[320 * 240];
        int[] gauge = new int[1];
        Emulator.onEventThread(() -> {
            w.actorStats[0].hp = 90;
            w.actorStats[0].maxHp = 100;
            w.actorStats[0].mp = 10;
            w.actorStats[0].maxMp = 40;
            // Experience 2 of the 66 needed is 2 * 100 / 66 = 3 %.
            w.player.enemyIds = new int[] {0, 2, 66};
            // A hit on a monster opens its banner with the HP gauge.
            int slot = monster(1);
            w.applyDamage(slot, 20, 0, false);
            // The expected gauge length is the monster's HP percent scaled to 30 pixels, using the
            // same integer steps.
            gauge[0] = w.actorStats[slot].hp * 100 / w.actorStats[slot].maxHp * 30 / 100;
            javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(320, 240);
            javax.microedition.lcdui.Graphics shown = GameCore.graphics;
            // drawHud draws to GameCore.graphics, so swapping in the image's graphics captures the
            // HUD off-screen; the device graphics are put back right after.
            GameCore.graphics = image.getGraphics();
            GameCore.battleState.drawHud();
            GameCore.graphics = shown;
            image.getRGB(screen, 0, 320, 0, 0, 320, 240);
            // Sets the hero's bars back so later tests start full.
            w.actorStats[0].hp = 100;
            w.actorStats[0].mp = 40;
            w.player.enemyIds = new int[] {0, 0, 66};
        });
        // Widths are percent * 278 / 100 plus the 2-pixel end: HP 90 % -> 252, MP 25 % -> 71, EXP 3 % -> 10.
        assertEquals(252, pixels(screen, 216, 0xe22e0c));
        assertEquals(71, pixels(screen, 224, 0x4630c9));
        assertEquals(10, pixels(screen, 232, 0x00f52d));
        assertEquals("the bars are 5 pixels high", 0, pixels(screen, 236, 0x4630c9) + pixels(screen, 236, 0x00f52d));
        assertTrue(gauge[0] > 0 && gauge[0] < 30);
        assertEquals("the monster's gauge", gauge[0], pixels(screen, 45, 0xffff00));
        assertEquals("the gauge is 6 pixels high", 0, pixels(screen, 49, 0xffff00));
    }

    @Test
    public void walkingOverAGoldDropAddsItsAmount() throws Exception {
        // drops is private, so it is read by reflection.
        Field field = GameWorld.class.getDeclaredField("drops");
        field.setAccessible(true);
        ItemState[] drops = (ItemState[]) field.get(w);
        Emulator.onEventThread(() -> {
            w.player.gold = 7;
            // A gold drop (kind 1) of 1*255 + 10 at the hero's feet, as dropItem writes it.
            drops[0].count = w.actors[0].attackStats[0];
            drops[0].capacity = w.actors[0].attackStats[1] - 7;
            drops[0].slots = new short[] {1, 1, 1, 10};
            drops[0].selected = 0;
        });
        // slots[0] going back to 0 marks the drop as picked up.
        Emulator.waitFor("the drop is picked up", () -> drops[0].slots[0] == 0);
        // The drop's amount is 1 * 255 + 10 = 265, added to the 7 gold set above.
        assertEquals(7 + 265, w.player.gold);
        Emulator.waitFor("the HUD shows the gold, five digits", () -> "00272".equals(w.message));
    }
}

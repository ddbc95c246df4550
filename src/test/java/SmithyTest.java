/*
 * Drives the smithy screen 2/18 with key presses to check repair and forging against gold, steel
 * and the first weapon's stats. Helpers work on the event thread: steel() sums the bag's type 6
 * stacks, setSteel clears them and adds n, and firstWeapon selects the weapon list and returns the
 * array held by equippedBag[0], which tests write to set durability. One new game serves all
 * tests, and leave() returns to the field after each.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The smithy 兵器房 of stage 6 (2/18): repair for gold, forge with steel. */
public class SmithyTest {
    static final String NO_GOLD = "\u91d1\u989d\u4e0d\u8db3\u3002";

    final TradeScreen smithy = GameCore.shopPanel;
    final GameWorld world = GameCore.playerData;

    @BeforeClass
    public static void toTheField() throws Exception {
        Emulator.startNewGameOnTheField();
        Emulator.clearMonsters();
    }

    /** Walks into the smith's counter at (15, 2) and picks 修理 (0) or 锻造 (1), then the first weapon. */
    static void open(int job) throws Exception {
        Emulator.onEventThread(() -> GameCore.playerData.placePlayer(15, 3, 1));
        Emulator.hold(Emulator.UP, 400);
        Emulator.waitForScreen(2, 18);
        // Right moves from 修理 to 锻造; the two OKs pick the job, then the first weapon.
        if (job == 1) {
            Emulator.key(Emulator.RIGHT);
        }
        Emulator.key(Emulator.OK);
        Emulator.key(Emulator.OK);
        assertEquals(job, GameCore.shopPanel.mode);
    }

    @After
    public void leave() throws Exception {
        while (GameCore.screenId == 18) {
            Emulator.key(smithy.messageActive != 0 ? Emulator.OK : Emulator.RIGHT_SOFT);
        }
        Emulator.waitForScreen(2, 14);
    }

    /**
     * Counts only used slots (flags[0] non-zero) whose flags[1] is 6, adding up their flags[3].
     */
    static int steel() {
        int n = 0;
        for (int i = 0; i < 40; i++) {
            if (GameCore.playerData.skillBook[i].flags[0] != 0 && GameCore.playerData.skillBook[i].flags[1] == 6) {
                n += GameCore.playerData.skillBook[i].flags[3];
            }
        }
        return n;
    }

    /** Leaves exactly n steel (精炼钢) in the bag. */
    static void setSteel(int n) throws Exception {
        Emulator.onEventThread(() -> {
            for (int i = 0; i < 40; i++) {
                // Clears every type 6 slot whatever its flags[0], so addItem then leaves exactly
                // n.
                if (GameCore.playerData.skillBook[i].flags[1] == 6) {
                    GameCore.playerData.skillBook[i].flags = new short[4];
                }
            }
            GameCore.battleState.addItem(6, n);
        });
    }

    static short[] firstWeapon() throws Exception {
        short[][] weapon = new short[1][];
        Emulator.onEventThread(() -> {
            GameScreen.selectEquipmentList(0);
            weapon[0] = GameCore.playerData.equippedBag[0].tileFlags;
        });
        return weapon[0];
    }

    @Test
    public void repairRestoresDurabilityForItsFee() throws Exception {
        short[] weapon = firstWeapon();
        Emulator.onEventThread(() -> {
            // Index 9 is the full value and index 2 the current one here; 6 below full costs 6 x
            // 10 x (weapon[12] / 10 + 1), so weapon[12] = 25 gives 6 * 10 * 3 = 180.
            weapon[2] = (short) (weapon[9] - 6);
            world.player.gold = 1000;
        });
        open(0);
        assertEquals("6 points x 10 x (entry 12 / 10 + 1)", 6 * 10 * (weapon[12] / 10 + 1), smithy.costValue);
        int fee = smithy.costValue;
        Emulator.key(Emulator.OK);
        // Polled because durability is restored after the key, not at once.
        Emulator.waitFor("the repair", () -> firstWeapon()[2] == firstWeapon()[9]);
        assertEquals(1000 - fee, world.player.gold);
        // A second repair with durability full only shows a message and charges nothing.
        Emulator.key(Emulator.OK);
        assertEquals("\u4e0d\u5fc5\u4fee\u7406\u7684\u88c5\u5907\u3002", smithy.messageText);
        assertEquals(1000 - fee, world.player.gold);
    }

    @Test
    public void repairWithoutTheFeeLeavesTheWeaponWorn() throws Exception {
        short[] weapon = firstWeapon();
        Emulator.onEventThread(() -> {
            // One point below full costs at least 1 x 10 x 1 = 10, so 9 gold always falls short.
            weapon[2] = (short) (weapon[9] - 1);
            world.player.gold = 9;
        });
        open(0);
        Emulator.key(Emulator.OK);
        assertEquals(NO_GOLD, smithy.messageText);
        assertEquals(weapon[9] - 1, firstWeapon()[2]);
        assertEquals(9, world.player.gold);
        // Restores full durability so later tests start from an unworn weapon.
        Emulator.onEventThread(() -> weapon[2] = weapon[9]);
    }

    @Test
    public void forgeUsesSteelAndRaisesTheLevelOrBreaksTheWeapon() throws Exception {
        setSteel(5);
        int weapons = world.levelCounts[0];
        int level = firstWeapon()[1];
        int attack = firstWeapon()[7];
        open(1);
        assertEquals(5, smithy.steelCount);
        assertEquals("steel asked = the weapon's level", level, smithy.costValue);
        Emulator.key(Emulator.OK);
        // popupState 3 is the confirmation step; the next OK starts the forge.
        assertEquals(3, smithy.popupState);
        Emulator.key(Emulator.OK);
        // Waits until the pending action is cleared and steel has been used.
        Emulator.waitFor("the forge", () -> smithy.pendingAction == 0 && steel() < 5);
        assertEquals(5 - level, steel());
        // Either outcome passes: an unchanged weapon count means the forge succeeded.
        if (world.levelCounts[0] == weapons) {
            assertEquals("success: one level up", level + 1, firstWeapon()[1]);
            assertTrue(firstWeapon()[7] > attack);
        } else {
            assertEquals("failure: the weapon breaks", weapons - 1, world.levelCounts[0]);
        }
    }

    @Test
    public void forgeWithoutEnoughSteelOrCancelledForgesNothing() throws Exception {
        // Zero steel gives the shortage message; the three right soft keys then back out to the
        // field.
        setSteel(0);
        int level = firstWeapon()[1];
        open(1);
        Emulator.key(Emulator.OK);
        assertEquals("\u5236\u7ec3\u94a2\u4e0d\u8db3\u3002", smithy.messageText);
        Emulator.key(Emulator.OK);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(2, 14);

        setSteel(3);
        open(1);
        Emulator.key(Emulator.OK);
        assertEquals(3, smithy.popupState);
        // Cancelling at the confirmation step must keep all 3 steel and the weapon's level.
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(0, smithy.popupState);
        assertEquals(3, steel());
        assertEquals(level, firstWeapon()[1]);
    }
}

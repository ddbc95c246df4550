/*
 * Walks the hero into the shop counters of one field and drives buying and selling with key
 * presses, checking gold, bag counts, equipment counts and the shop's message. One new game with
 * the monsters cleared serves every test; each test sets gold on the event thread, enters a shop
 * through enter(), and the @After method leave() closes messages and backs out to the field so the
 * next test starts there. Tests that fill the bag or the equipment list put them back before
 * ending.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The three shops of stage 6 (2/17), entered by walking into their counters from the row below. */
public class ShopTest {
    /**
     * Message texts compared as written against messageText: a finished buy, a finished sale, too
     * little gold and no free slot.
     */
    static final String BOUGHT = "\u7ed3\u675f\u8d2d\u4e70\uff01\uff01", SOLD = "\u7ed3\u675f\u5356\u51fa\uff01\uff01";
    static final String NO_GOLD = "\u91d1\u989d\u4e0d\u8db3\u3002", NO_ROOM = "\u6ca1\u6709\u7a7a\u680f\u3002";
    /**
     * Column of each shop's counter on row 2.
     */
    static final int ACCESSORIES = 3, EQUIPMENT = 7, ITEMS = 11;

    /**
     * Taken from GameCore's static members for each test instance.
     */
    final TradeScreen shop = GameCore.shopPanel;
    final GameWorld world = GameCore.playerData;

    @BeforeClass
    public static void toTheField() throws Exception {
        Emulator.startNewGameOnTheField();
        Emulator.clearMonsters();
    }

    /** Stands the hero below the counter at (x, 2) and walks into it. */
    static void enter(int x, String title) throws Exception {
        // Row 3 lies just below the counter; holding up for 400 ms walks the hero into it, which
        // opens screen 2/17.
        Emulator.onEventThread(() -> GameCore.playerData.placePlayer(x, 3, 1));
        Emulator.hold(Emulator.UP, 400);
        Emulator.waitForScreen(2, 17);
        assertEquals(title, GameCore.shopPanel.title);
    }

    /** Closes any message and backs out with the right soft key to the field. */
    @After
    public void leave() throws Exception {
        // Each press undoes one level: OK closes a message, the right soft key backs out one step,
        // until the screen is no longer 17.
        while (GameCore.screenId == 17) {
            Emulator.key(shop.messageActive != 0 ? Emulator.OK : Emulator.RIGHT_SOFT);
        }
        Emulator.waitForScreen(2, 14);
    }

    @Test
    public void itemShopSellsAQuantityAtItsPriceAndBuysBackAtHalf() throws Exception {
        // 1000 gold covers the 600 the twelve potions below cost.
        Emulator.onEventThread(() -> world.player.gold = 1000);
        int had = Emulator.bagCount(3);
        enter(ITEMS, "\u9053\u5177\u5546\u5e97");
        Emulator.key(Emulator.OK);      // buy
        Emulator.key(Emulator.OK);      // into the list: 神奇秘药 first
        Emulator.key(Emulator.OK);      // quantity 1
        // The quantity starts at 1; up adds 10, right adds 1 and left removes 1, so these presses
        // reach 1 + 10 + 1 - 1 + 1 = 12.
        Emulator.key(Emulator.UP);      // +10
        Emulator.key(Emulator.RIGHT);   // +1
        Emulator.key(Emulator.LEFT);    // -1
        Emulator.key(Emulator.RIGHT);
        // actionMode 1 is the quantity step, still open before the last OK buys.
        assertEquals(1, shop.actionMode);
        Emulator.key(Emulator.OK);
        assertEquals(BOUGHT, shop.messageText);
        assertEquals("12 x 50", 1000 - 600, world.player.gold);
        assertEquals(had + 12, Emulator.bagCount(3));

        Emulator.key(Emulator.OK);          // message
        Emulator.key(Emulator.RIGHT_SOFT);  // tabs
        Emulator.key(Emulator.RIGHT_SOFT);  // buy / sell
        // Sell sits right of buy on the buy or sell choice.
        Emulator.key(Emulator.RIGHT);       // sell
        Emulator.key(Emulator.OK);
        Emulator.key(Emulator.OK);          // into the list of stacks: 维修宝器, then 神奇秘药
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.OK);          // the whole stack is offered
        // Two lefts lower the offered count by 2; 10 sold at half the price of 50 adds 250 to the
        // 400 left after buying.
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.OK);
        assertEquals(SOLD, shop.messageText);
        assertEquals("10 sold at 25", 400 + 250, world.player.gold);
        assertEquals(had + 2, Emulator.bagCount(3));
    }

    @Test
    public void equipmentShopSellsOnePieceAndBuysItBackAtHalf() throws Exception {
        // Gold is the price read from equipmentCosts[0][1] plus 5, so buying at that price leaves
        // exactly 5.
        int price = GameItemData.equipmentCosts[0][1];
        Emulator.onEventThread(() -> world.player.gold = price + 5);
        enter(EQUIPMENT, "\u88c5\u5907\u5546\u5e97");
        Emulator.key(Emulator.OK);
        Emulator.key(Emulator.OK);
        Emulator.key(Emulator.OK);      // the first weapon
        assertEquals(BOUGHT, shop.messageText);
        assertEquals(5, world.player.gold);
        assertEquals(2, world.levelCounts[0]);
        Emulator.onEventThread(() -> {
            // selectEquipmentList fills equippedBag from the weapon list and runs on the event
            // thread; entry 1 is the weapon just bought.
            GameScreen.selectEquipmentList(0);
            assertEquals(1, world.equippedBag[1].tileFlags[0]);
        });

        Emulator.key(Emulator.OK);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.OK);
        Emulator.key(Emulator.OK);      // weapons: the worn one first
        Emulator.key(Emulator.OK);
        // The worn weapon is refused, then right moves to the bought one.
        assertEquals("the worn weapon stays", "\u4e0d\u80fd\u5356\u51fa\uff01", shop.messageText);
        Emulator.key(Emulator.OK);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.OK);
        assertEquals(SOLD, shop.messageText);
        // Half the price with integer division, so an odd price of 101 would give 50.
        assertEquals(5 + price / 2, world.player.gold);
        assertEquals(1, world.levelCounts[0]);
    }

    @Test
    public void accessoryShopSellsANecklace() throws Exception {
        // Gold equal to the price read from equipmentCosts[4][1], so a buy at that price leaves 0.
        int price = GameItemData.equipmentCosts[4][1];
        Emulator.onEventThread(() -> world.player.gold = price);
        int had = world.levelCounts[4];
        enter(ACCESSORIES, "\u9970\u54c1\u5546\u5e97");
        Emulator.key(Emulator.OK);
        Emulator.key(Emulator.OK);
        Emulator.key(Emulator.OK);
        assertEquals(BOUGHT, shop.messageText);
        assertEquals(0, world.player.gold);
        assertEquals(had + 1, world.levelCounts[4]);
    }

    @Test
    public void shortGoldOrAFullBagBuysNothing() throws Exception {
        // 99 gold: 3 x 50 and 2 x 50 both exceed it, and only 1 x 50 goes through, leaving 49.
        Emulator.onEventThread(() -> world.player.gold = 99);
        int had = Emulator.bagCount(3);
        enter(ITEMS, "\u9053\u5177\u5546\u5e97");
        Emulator.key(Emulator.OK);
        Emulator.key(Emulator.OK);
        Emulator.key(Emulator.OK);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.RIGHT);   // 3 x 50 > 99
        Emulator.key(Emulator.OK);
        assertEquals(NO_GOLD, shop.messageText);
        // After too little gold the quantity step stays open, so left can lower it without
        // starting again.
        assertEquals("the quantity stays open to lower", 1, shop.actionMode);
        Emulator.key(Emulator.OK);
        Emulator.key(Emulator.LEFT);    // 2 x 50 > 99
        Emulator.key(Emulator.OK);
        assertEquals(NO_GOLD, shop.messageText);
        Emulator.key(Emulator.OK);
        Emulator.key(Emulator.LEFT);    // 1 x 50
        Emulator.key(Emulator.OK);
        assertEquals(BOUGHT, shop.messageText);
        assertEquals(49, world.player.gold);
        assertEquals(had + 1, Emulator.bagCount(3));
        Emulator.key(Emulator.OK);

        // fillTheBag returns the bag's previous contents for restoreTheBag; the next OK then picks
        // the item with no free slot.
        short[][] saved = Emulator.fillTheBag();
        Emulator.key(Emulator.OK);
        assertEquals("a full bag opens no quantity", NO_ROOM, shop.messageText);
        assertEquals(0, shop.actionMode);
        Emulator.restoreTheBag(saved);
        assertEquals(49, world.player.gold);
    }

    @Test
    public void aFullEquipmentListOrShortGoldBuysNoWeapon() throws Exception {
        int had = world.levelCounts[0];
        // One gold short of the first weapon's price.
        Emulator.onEventThread(() -> world.player.gold = GameItemData.equipmentCosts[0][1] - 1);
        enter(EQUIPMENT, "\u88c5\u5907\u5546\u5e97");
        Emulator.key(Emulator.OK);
        Emulator.key(Emulator.OK);
        Emulator.key(Emulator.OK);
        assertEquals(NO_GOLD, shop.messageText);
        Emulator.key(Emulator.OK);
        Emulator.onEventThread(() -> {
            world.player.gold = 5000;
            // 20 weapons fill the list, and 5000 gold removes money as a reason, so the refusal
            // can only come from the list.
            world.levelCounts[0] = 20;
        });
        Emulator.key(Emulator.OK);
        assertEquals(NO_ROOM, shop.messageText);
        assertEquals(5000, world.player.gold);
        // Puts the weapon count back so the following tests see the real list.
        Emulator.onEventThread(() -> world.levelCounts[0] = had);
    }
}

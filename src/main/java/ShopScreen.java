/**
 * Runs two game screens that share one set of state: a timing mini-game for opening chests, and
 * the shop and smithy menus for buying, selling, repairing and upgrading equipment. For chests,
 * enterPanel counts the player's items of kind 36 into steelCount and lays out hit slots,
 * onKeyMain spends one such item to start and then checks each press against the slots from left
 * to right, and showItemResult hands out the chest's loot. For shops, openShop fills items and
 * partSlots from the layout tables, onKeyList steps through menu, buy and sell modes and a
 * quantity dialog, and removeItem closes the gap in the equipment list after a sale. The smithy
 * runs through openSmithy, onKeyShop, updatePrice and useItem, with initShop and consumeItems
 * keeping steelCount and matchIndices in step with the inventory. The three top-level key handlers
 * first let an open message box take the key, and the draw methods read the same fields the
 * handlers set.
 */
final class ShopScreen {
    // ===== Screen position/state =====
    int posX;
    int posY;
    /**
     * Row of ChestTable.info used by layoutSlots; kind 91 reads its slot count from a different
     * column.
     */
    int kind;
    /**
     * Set to 5 for kind 91 by enterPanel, so layoutSlots reads column 3 + 5 - 1 = 7 instead of
     * column 3.
     */
    int kindOffset;
    /**
     * Chest game phase: 0 waits for the start press, 1 takes hit presses, 2 is set once every slot
     * is hit and 3 on a miss; the last two also reset waitTicks.
     */
    int state;
    /**
     * Horizontal position of the moving marker, in the same units as slot x positions; enterPanel
     * starts it at -40, and a hit needs it within 3 of the slot's x.
     */
    int cursorX;
    /**
     * Vertical nudge added to the marker's drawn position; a hit sets it to -3.
     */
    int cursorOffsetY;
    /**
     * Slots hit so far; reaching placedCount ends the game with state 2.
     */
    int hitCount;
    /**
     * Number of slots the chest asks for, read from ChestTable; layoutSlots places exactly this
     * many, so it must fit in the six rows of slots.
     */
    int slotCount;
    /**
     * Slots placed so far by layoutSlots; after layout it equals slotCount and bounds the draw and
     * hit loops.
     */
    private int placedCount;
    // each slot: [0] = already hit, [1] = x position
    int[][] slots = new int[6][2];
    /**
     * Frame counter used by isReady; reset to 0 when the chest game ends.
     */
    int waitTicks;
    /**
     * Chooses which marker image and clip width drawPanel uses; layoutSlots resets it to false.
     */
    boolean expanded;
    /**
     * Equipment stock for the buy list, split into blocks of 21 per tab so tab t starts at index t
     * * 21; 126 entries make room for six blocks.
     */
    Equip[] items = new Equip[126];
    /**
     * Stock of stackable goods for the item shop and the third accessory-shop tab, filled from
     * index 0.
     */
    PartSlot[] partSlots = new PartSlot[21];
    /**
     * Receives a copy of an item's price and 17 data entries when a failed forge removes that item
     * from the equipment list.
     */
    private Equip heldItem = new Equip();
    /**
     * Inventory positions shown in the sell list for stackable goods, packed from index 0 with
     * listSize entries; a sold-out entry is shifted out and the freed end set to -1.
     */
    short[] listIndices;
    String title;
    int menuX;
    int menuY;
    /**
     * 0, 1 or 2, set before openShop; it picks the title, the layout table and the entry of
     * tabSizes.
     */
    int shopType;
    /**
     * Row of the layout tables for this shop: partTemplates and shopItemIds take 0 to 4,
     * altPartTemplates 0 to 3.
     */
    int slotGroup;
    int mode;              // 0=menu, 1=buy, 2=sell
    /**
     * True while keys move between tabs, false while they move the cursor through the list.
     */
    boolean panelFocused;
    /**
     * In menu mode 0 it picks buy (0) or sell (1); in modes 1 and 2 it is the current tab.
     */
    int tabIndex;
    /**
     * Index of the first visible row; equipment buy tabs add tab * 21 so it indexes items
     * directly, other lists start at 0.
     */
    int pageOffset;
    /**
     * Highlighted row among the six visible rows, 0 to 5.
     */
    int cursorRow;
    int listSize;
    /**
     * Quantity dialog: 0 closed, 1 buying, 2 selling; while open it takes every key in onKeyList.
     */
    int subMode;

    // ===== Quantity/modal state =====
    private int qty;
    /**
     * Upper bound for qty: 99 when buying, the owned stack size when selling.
     */
    private int maxQty;

    /**
     * Number of goods in each buy tab, copied from the count at the head of each layout row.
     */
    int[] slotCounts = new int[7];
    /**
     * Smithy page: 2 is the top menu, 0 the repair list, 1 the forge list.
     */
    int page;
    /**
     * True while keys move between smithy category tabs, false while they move through the list.
     */
    boolean subFocused;
    /**
     * On page 2 it picks repair (0) or forge (1); on pages 0 and 1 it is the equipment category
     * passed to selectPartyList and used with equipCounts and equipped.
     */
    int tabSelected;
    /**
     * First visible row of the smithy list; colOffset + rowOffset is the selected equipment index.
     */
    int colOffset;
    int rowOffset;
    /**
     * Cost of the selected smithy action, set by updatePrice: gold for a repair, or the number of
     * counted items for a forge.
     */
    int price;
    /**
     * Item id that initShop counts: 36 for the chest game and 35 for the forge page.
     */
    private int itemKind;
    /**
     * Total of the itemKind items held, summed over matching stacks by initShop and lowered by
     * consumeItems.
     */
    int steelCount;
    /**
     * Number of live entries at the front of matchIndices.
     */
    private int matchCount;
    /**
     * Inventory positions of each matching item in scan order; consumeItems spends from the end
     * and marks spent entries -1.
     */
    private short[] matchIndices;
    /**
     * Pending smithy result: 1 repair, 2 forge success, 3 forge failure; while nonzero onKeyShop
     * ignores keys, and useItem applies it.
     */
    int actionState;
    /**
     * Forge dialog state: 3 shows the confirm panel, 4 leads to the fee confirmation, 0 means no
     * dialog.
     */
    int craftState;
    /**
     * Which item drawCraftPanel shows: 2 the current member's equipped item, 3 the item under the
     * smithy cursor.
     */
    private int craftSource;
    /**
     * Button under the highlight in the forge panel: 0 for the confirm button, 1 for cancel.
     */
    int craftSelect;
    /**
     * Cost line shown by drawCraftPanel, built when the forge panel opens.
     */
    String costText;

    // ===== Message box =====
    int msgActive;
    /**
     * Frames the message has been drawn; drawMessage closes the box when this reaches msgDuration.
     */
    int msgTimer;
    /**
     * 26 frames for most messages, 390 for the gold shortfall in onKeyConfirm; 0 while closed.
     */
    int msgDuration;
    String message;

    // ===== Confirmation dialog =====
    int confirmState;
    /**
     * 0 selects yes and 1 no; drawConfirmDialog moves the arrow 70 pixels per step.
     */
    int confirmSel;
    String confirmText;

    /**
     * Scratch text: the loot line from showItemResult and the quantity digits in
     * drawQuantityDialog.
     */
    private String resultText;

    /**
     * Equipment shop layouts indexed [slotGroup][tab]; each row holds a count followed by that
     * many equipment ids, so {2, 3, 4} lists ids 3 and 4.
     */
    short[][][] partTemplates = new short[5][][];
    /**
     * Accessory shop layouts in the same count-then-ids form, three tabs per group; the third tab
     * holds item ids for partSlots.
     */
    short[][][] altPartTemplates = new short[4][][];
    short[] categoryIds = new short[]{6, 20, 23, 32, 35};
    private short[][] layoutRow0 = new short[][]{{2, 1, 2}, {2, 1, 2}, {2, 1, 2}, {2, 1, 2}};
    private short[][] layoutRow1 = new short[][]{{2, 3, 4}, {2, 3, 4}, {2, 3, 4}, {2, 3, 4}};
    private short[][] layoutRow2 = new short[][]{{2, 5, 6}, {2, 5, 6}, {2, 5, 6}, {2, 5, 6}};
    private short[][] layoutRow3 = new short[][]{{2, 7, 8}, {2, 7, 8}, {2, 7, 8}, {2, 7, 8}};
    private short[][] layoutRow4 = new short[][]{{2, 9, 2}, {2, 9, 2}, {2, 9, 2}, {2, 9, 2}};
    final short[] iconIdsA = new short[]{6, 20, 32, 34};
    private short[][] altLayoutRow0 = new short[][]{{2, 1, 2}, {2, 1, 2}, {5, 16, 17, 18, 19, 32}};
    private short[][] altLayoutRow1 = new short[][]{{3, 3, 4, 5}, {3, 3, 4, 5}, {2, 7, 11}};
    private short[][] altLayoutRow2 = new short[][]{{3, 6, 7, 8}, {3, 6, 7, 8}, {2, 13, 22}};
    private short[][] altLayoutRow3 = new short[][]{{2, 9, 2}, {2, 9, 2}, {2, 20, 23}};
    final short[] iconIdsB = new short[]{6, 20, 23, 26, 32};
    /**
     * Item shop layouts indexed by slotGroup, count first; the first row begins with 13 and lists
     * 13 ids.
     */
    final short[][] shopItemIds = new short[][]{{13, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 36}, {10, 4, 5, 8, 9, 12, 13, 36, 16, 17, 18},
            {9, 4, 5, 8, 9, 12, 16, 17, 18, 36}, {9, 4, 5, 8, 9, 12, 16, 17, 18, 36},
            {12, 4, 5, 8, 9, 12, 16, 17, 18, 22, 23, 24, 36}};
    /**
     * Tabs per shopType: 4 equipment tabs, 3 accessory tabs and 1 item tab; accessory equipment
     * categories come after the 4 equipment ones, hence the offset tabSizes[0] used throughout.
     */
    final int[] tabSizes = new int[]{4, 3, 1};
    /**
     * Tab counts for smithy page 0 (repair) and page 1 (forge).
     */
    final int[] tabCounts = new int[]{6, 4};
    final short[] priceTable;
    private short[] craftBackground;

    /**
     * Builds the two drawing tables, wires the layout rows into the template arrays and allocates
     * the index buffers and heldItem's 17 data entries that later methods write into.
     */
    public ShopScreen() {
        short[] conditions = new short[46];
        conditions[0] = 3;
        conditions[1] = 66;
        conditions[2] = 69;
        conditions[3] = 66;
        conditions[4] = 8;
        conditions[5] = 41;
        conditions[6] = 21;
        conditions[7] = 129;
        conditions[8] = 55;
        conditions[9] = 2;
        conditions[11] = 9;
        conditions[12] = 42;
        conditions[13] = 60;
        conditions[14] = 129;
        conditions[15] = 17;
        conditions[16] = 2;
        conditions[18] = 9;
        conditions[19] = 6;
        conditions[20] = 79;
        conditions[21] = 165;
        conditions[22] = 84;
        conditions[23] = 3;
        conditions[24] = 248;
        conditions[25] = 231;
        conditions[26] = 180;
        conditions[27] = 8;
        conditions[28] = 6;
        conditions[29] = 79;
        conditions[30] = 165;
        conditions[31] = 84;
        conditions[32] = 10;
        conditions[33] = 10;
        conditions[34] = 131;
        conditions[35] = 48;
        conditions[36] = 48;
        conditions[37] = 3;
        conditions[38] = 11;
        conditions[39] = 10;
        conditions[40] = 131;
        conditions[41] = 168;
        conditions[42] = 48;
        conditions[43] = 3;
        conditions[44] = 1;
        conditions[45] = 255;
        this.priceTable = conditions;
        // Frame description passed to drawFrame as the forge panel's background.
        short[] craftBackgroundData = new short[51];
        craftBackgroundData[0] = 2;
        craftBackgroundData[2] = 8;
        craftBackgroundData[3] = 3;
        craftBackgroundData[4] = 24;
        craftBackgroundData[5] = 58;
        craftBackgroundData[6] = 39;
        craftBackgroundData[7] = 8;
        craftBackgroundData[8] = 85;
        craftBackgroundData[9] = 24;
        craftBackgroundData[10] = 58;
        craftBackgroundData[11] = 39;
        craftBackgroundData[12] = 3;
        craftBackgroundData[13] = 96;
        craftBackgroundData[14] = 78;
        craftBackgroundData[15] = 68;
        craftBackgroundData[16] = 9;
        craftBackgroundData[17] = 3;
        craftBackgroundData[18] = 24;
        craftBackgroundData[19] = 57;
        craftBackgroundData[20] = 38;
        craftBackgroundData[21] = 9;
        craftBackgroundData[22] = 85;
        craftBackgroundData[23] = 24;
        craftBackgroundData[24] = 57;
        craftBackgroundData[25] = 38;
        craftBackgroundData[26] = 2;
        craftBackgroundData[28] = 9;
        craftBackgroundData[29] = 4;
        craftBackgroundData[30] = 25;
        craftBackgroundData[31] = 56;
        craftBackgroundData[32] = 37;
        craftBackgroundData[33] = 9;
        craftBackgroundData[34] = 86;
        craftBackgroundData[35] = 25;
        craftBackgroundData[36] = 56;
        craftBackgroundData[37] = 37;
        craftBackgroundData[38] = 10;
        craftBackgroundData[39] = 10;
        craftBackgroundData[40] = 102;
        craftBackgroundData[41] = 28;
        craftBackgroundData[42] = 14;
        craftBackgroundData[43] = 3;
        craftBackgroundData[44] = 10;
        craftBackgroundData[45] = 10;
        craftBackgroundData[46] = 102;
        craftBackgroundData[47] = 110;
        craftBackgroundData[48] = 14;
        craftBackgroundData[49] = 3;
        craftBackgroundData[50] = 255;
        this.craftBackground = craftBackgroundData;
        // unused frame table
        short[] frames = new short[]{198, 199, 199, 199, 200, 200, 200, 201, 200, 200, 200, 199, 199, 199};
        // Each template row is one slotGroup; openShop picks the row and then the tab.
        partTemplates[0] = layoutRow0;
        partTemplates[1] = layoutRow1;
        partTemplates[2] = layoutRow2;
        partTemplates[3] = layoutRow3;
        partTemplates[4] = layoutRow4;
        altPartTemplates[0] = altLayoutRow0;
        altPartTemplates[1] = altLayoutRow1;
        altPartTemplates[2] = altLayoutRow2;
        altPartTemplates[3] = altLayoutRow3;
        // Both buffers have 40 entries, one per inventory position that initShop and the sell list
        // scan.
        listIndices = new short[40];
        matchIndices = new short[40];
        heldItem.data = new short[17];
    }

    /**
     * Starts a chest: counts the player's items of kind 36 into steelCount, resets the phase, puts
     * the marker at -40 and lays out new slots; kindOffset must be set first because the kind 91
     * branch of layoutSlots reads it.
     */
    final void enterPanel() {
        Renderer2.reset();
        initShop(36);
        state = 0;
        if (91 == kind) {
            kindOffset = 5;
        } else {
            kindOffset = 0;
        }
        cursorX = -40;
        layoutSlots();
    }

    /**
     * Picks x positions from random(0, 69) and rejects any that land within 7 of a placed slot;
     * the test is strict on both sides, so a gap of exactly 8 is accepted. It loops until
     * slotCount slots fit, so the count must leave room for that spacing.
     */
    final void layoutSlots() {
        hitCount = 0;
        placedCount = 0;
        if (91 == kind) {
            slotCount = Game.renderer.read(ChestTable.info[kind], 3 + kindOffset - 1);
        } else {
            slotCount = Game.renderer.read(ChestTable.info[kind], 3);
        }
        expanded = false;
        // place slots at random positions at least 8 apart
        while (placedCount < slotCount) {
            slots[placedCount][1] = -10;
            int randX = Game.renderer.random(0, 69);
            boolean ok = true;
            for (int i = 0; i < placedCount; i++) {
                if (randX > slots[i][1] - 8 && randX < slots[i][1] + 8) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                slots[placedCount][1] = randX;
                placedCount++;
            }
        }
        // Bubble sort by x so slot 0 is leftmost, for example 40, 12, 60 becomes 12, 40, 60;
        // onKeyMain depends on this order. Only the x values move, which is fine because the hit
        // flags are cleared just below.
        for (int i = 0; i < placedCount - 1; i++) {
            for (int j = 0; j < placedCount - 1; j++) {
                if (slots[j][1] > slots[j + 1][1]) {
                    int tempX = slots[j + 1][1];
                    slots[j + 1][1] = slots[j][1];
                    slots[j][1] = tempX;
                }
            }
        }
        for (int i = 0; i < slotCount; i++) {
            slots[i][0] = 0;
        }
    }

    /**
     * Counts up to 30 calls after waitTicks is reset and returns true while counting: from 0,
     * calls 1 to 29 return true and call 30 onward returns false.
     */
    final boolean isReady() {
        if (waitTicks < 30) {
            waitTicks++;
        }
        return waitTicks < 30;
    }

    /**
     * Draws the chest window, the held count, each slot marker (image 194 unhit, 195 hit, since
     * slots[i][0] is added to 194) and the moving marker clipped to the track. The clip is 128
     * wide normally and 103 when expanded; after the clip is reset, image 193 is drawn again on
     * top of the marker.
     */
    final void drawPanel() {
        Game.touchKeys.drawWindow(posX, posY, 142, 142, "宝箱", true, 2);
        Game.renderer.drawImage(Game.renderer.images[11][32], posX + 65 + 10, posY + 115 + 20, 20, Game.renderer.imageInfo(11, 32));
        Game.touchKeys.drawNumber(steelCount, posX + 80 + 10, posY + 112 + 20);
        Game.renderer.drawImage(Game.renderer.images[10][190], posX + 16 + 15, posY + 18 + 20, 20, Game.renderer.imageInfo(10, 190));
        Game.renderer.drawImageTransformed(Game.renderer.images[10][190], posX + 128 + 15, posY + 18 + 20, 20, 1, Game.renderer.imageInfo(10, 190));
        Game.renderer.drawImage(Game.renderer.images[10][193], posX + 13 + 15, posY + 86 + 20, 20, Game.renderer.imageInfo(10, 193));
        for (int i = 0; i < placedCount; i++) {
            Game.renderer.drawImage(Game.renderer.images[10][194 + slots[i][0]], posX + 32 + slots[i][1] + 15, posY + 65 + 20, 20, Game.renderer.imageInfo(10, 194 + slots[i][0]));
        }
        if (!expanded) {
            Renderer2.setClip(posX + 2, posY, 128, 138);
        } else {
            Game.renderer.drawImage(Game.renderer.images[10][192], posX + 38 + cursorX + 15, posY + cursorOffsetY + 84 + 20, 24, Game.renderer.imageInfo(10, 192));
            Renderer2.setClip(posX + 2, posY, 103, 138);
        }
        Game.renderer.drawImage(Game.renderer.images[10][191], posX + 38 + cursorX + 15, posY + cursorOffsetY + 88 + 20, 24, Game.renderer.imageInfo(10, 191));
        Renderer2.resetClip();
        Game.renderer.drawImage(Game.renderer.images[10][193], posX + 13 + 15, posY + 86 + 20, 20, Game.renderer.imageInfo(10, 193));
    }

    /**
     * Marks chest itemIndex opened and turns its map tile into tile 83, with x from column 1 and y
     * from column 2 of ChestTable.info and dims[0] as the row width. Loot is then granted by the
     * type in column 0 of ChestTable.loot, and the result line is shown; gold is column 1 times
     * column 2, so 5 and 20 give 100.
     */
    final void showItemResult(int itemIndex) {
        Game.player.openedChests[itemIndex] = (short) 1;
        Game.player.tiles[Game.renderer.read(ChestTable.info[itemIndex], 1) + Game.renderer.read(ChestTable.info[itemIndex], 2) * Game.player.mapInfo.dims[0]] = (short) 83;
        switch (Game.renderer.read(ChestTable.loot[itemIndex], 0)) {
            case 0:
                resultText = "什么也没有。";
                break;
            case 1:
                Gold.add(Game.renderer.read(ChestTable.loot[itemIndex], 1) * Game.renderer.read(ChestTable.loot[itemIndex], 2));
                resultText = "获得" + Game.renderer.read(ChestTable.loot[itemIndex], 1) * Game.renderer.read(ChestTable.loot[itemIndex], 2) + "金";
                break;
            case 2: {
                Game.textRenderer.addItem(Game.renderer.read(ChestTable.loot[itemIndex], 1), Game.renderer.read(ChestTable.loot[itemIndex], 2));
                resultText = Renderer2.concatReversed(Constants.itemNames[Game.renderer.read(ChestTable.loot[itemIndex], 1)], " 获得");
                break;
            }
            case 3: {
                Game.textRenderer.addEquipment(Game.renderer.read(ChestTable.loot[itemIndex], 1), Game.renderer.read(ChestTable.loot[itemIndex], 2));
                // The equipment name is found by category and by entry 2 of that equipment's stat
                // row.
                resultText = Renderer2.concatReversed(Constants.equipNames[Game.renderer.read(ChestTable.loot[itemIndex], 1)][Game.renderer.read(Constants.equipStats[Game.renderer.read(ChestTable.loot[itemIndex], 1)][Game.renderer.read(ChestTable.loot[itemIndex], 2)], 2)], " 获得");
                break;
            }
            default:
                break;
        }
        Game.textRenderer.showMessage(resultText, 13);
    }

    /**
     * Chest game keys. Returns false only for -7 in state 0, which tells the caller to leave;
     * every other key is taken, and an open message box absorbs the key first.
     */
    final boolean onKeyMain(int key) {
        if (msgActive != 0) {
            dismissMessage(key);
            return true;
        }
        switch (state) {
            case 0:
                if (-5 != key && 53 != key) {
                    if (-7 == key) {
                        return false;
                    }
                    break;
                }
                // Starting spends one counted item; with none, the shortage message shows for 26
                // frames and the phase stays 0.
                if (steelCount > 0) {
                    consumeItems(1);
                    state = 1;
                    break;
                }
                message = "需要万能钥匙。";
                msgActive = 1;
                msgTimer = 0;
                msgDuration = 26;
                break;
            case 1:
                if (-5 != key && 53 != key || slotCount <= 0) {
                    break;
                }
                // Only the first unhit slot, left to right, is tested: a press within 3 of its x
                // hits it, and any other press ends the game as a miss. Example: with slots at 12
                // and 40, cursorX 14 hits slot 0 and a later 38 hits slot 1, but 38 pressed first
                // is a miss.
                for (int i = 0; i < placedCount; i++) {
                    if (slots[i][0] <= 0) {
                        if (cursorX >= slots[i][1] - 3 && cursorX <= slots[i][1] + 3) {
                            slots[i][0] = 1;
                            cursorOffsetY = -3;
                            hitCount++;
                            if (hitCount >= placedCount) {
                                waitTicks = 0;
                                state = 2;
                            }
                            break;
                        }
                        waitTicks = 0;
                        state = 3;
                        break;
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Resets the shop, gives every one of the 126 items and 21 partSlots a fresh price of 0 and a
     * fresh data array, then reads each tab's count and ids from the layout row picked by shopType
     * and slotGroup.
     */
    final void openShop() {
        Renderer2.reset();
        switch (shopType) {
            case 0:
                title = "装备商店";
                break;
            case 1:
                title = "饰品商店";
                break;
            case 2:
                title = "道具商店";
                break;
            default:
                break;
        }
        for (int i = 0; i < 126; i++) {
            items[i] = new Equip();
            items[i].price = 0;
            items[i].data = new short[17];
        }
        for (int i = 0; i < 21; i++) {
            partSlots[i] = new PartSlot();
            partSlots[i].price = 0;
            partSlots[i].flags = Renderer2.makeArray(0, 8);
            partSlots[i].data = new short[4];
        }
        mode = 0;
        // Equipment entries copy 14 stats into data[3..16], put the id in data[0], level 1 in
        // data[1] (the level the forge reads) and data[9] into data[2]; since updatePrice prices
        // repairs by data[9] minus data[2], new stock needs no repair.
        for (int tab = 0; tab < tabSizes[shopType]; tab++) {
            if (shopType == 0) {
                short[] layout = partTemplates[slotGroup][tab];
                slotCounts[tab] = Game.renderer.read(layout, 0);
                int base = tab * 21;
                int category = tab;
                for (int k = 0; k < slotCounts[tab]; k++) {
                    int id = Game.renderer.read(layout, k + 1);
                    items[base + k].price = Constants.equipPrices[category][id];
                    for (int s = 0; s < 14; s++) {
                        items[base + k].data[s + 3] = Constants.equipStats[category][id][s];
                    }
                    items[base + k].data[0] = (short) id;
                    items[base + k].data[1] = (short) 1;
                    items[base + k].data[2] = (short) Game.renderer.read(items[base + k].data, 9);
                }
            } else if (1 == shopType) {
                short[] layout = altPartTemplates[slotGroup][tab];
                slotCounts[tab] = Game.renderer.read(layout, 0);
                int base = tab * 21;
                // Accessory categories follow the 4 equipment categories, so tab 0 of this shop is
                // category 4.
                int category = tabSizes[0] + tab;
                for (int k = 0; k < slotCounts[tab]; k++) {
                    int id = Game.renderer.read(layout, k + 1);
                    if (tab < 2) {
                        items[base + k].price = Constants.equipPrices[category][id];
                        for (int s = 0; s < 14; s++) {
                            items[base + k].data[s + 3] = Constants.equipStats[category][id][s];
                        }
                        items[base + k].data[0] = (short) id;
                        items[base + k].data[1] = (short) 1;
                        items[base + k].data[2] = (short) Game.renderer.read(items[base + k].data, 9);
                    } else {
                        partSlots[k].price = Constants.itemPrices[id];
                        partSlots[k].data[0] = (short) 1;
                        partSlots[k].data[1] = (short) id;
                        partSlots[k].data[2] = (short) Game.renderer.read(Constants.itemData[id], 0);
                        partSlots[k].data[3] = (short) 0;
                    }
                }
            } else if (2 == shopType) {
                short[] layout = shopItemIds[slotGroup];
                slotCounts[tab] = Game.renderer.read(layout, 0);
                for (int k = 0; k < slotCounts[tab]; k++) {
                    int id = Game.renderer.read(layout, k + 1);
                    partSlots[k].price = Constants.itemPrices[id];
                    partSlots[k].data[0] = (short) 1;
                    partSlots[k].data[1] = (short) id;
                    partSlots[k].data[2] = (short) Game.renderer.read(Constants.itemData[id], 0);
                    partSlots[k].data[3] = (short) 0;
                }
            }
        }
        subMode = 0;
        tabIndex = 0;
        msgActive = 0;
    }

    final void openSmithy() {
        Renderer2.reset();
        page = 2;
        tabSelected = 0;
        actionState = 0;
        craftState = 0;
        msgActive = 0;
    }

    final void drawShopIcons() {
        switch (shopType) {
            case 0:
                Game.renderer.drawImageTransformed(Game.renderer.images[2][97], menuX + 28, menuY + 55, 20, 1, Game.renderer.imageInfo(2, 97));
                Game.renderer.drawImageTransformed(Game.renderer.images[2][98], menuX + 28, menuY + 55, 20, 1, Game.renderer.imageInfo(2, 98));
                return;
            case 1:
                Game.renderer.drawImage(Game.renderer.images[2][95], menuX + 10, menuY + 58, 20, Game.renderer.imageInfo(2, 95));
                Game.renderer.drawImage(Game.renderer.images[2][96], menuX + 10, menuY + 58, 20, Game.renderer.imageInfo(2, 96));
                return;
            case 2:
                Game.renderer.drawImage(Game.renderer.images[2][99], menuX + 10, menuY + 58, 20, Game.renderer.imageInfo(2, 99));
                Game.renderer.drawImage(Game.renderer.images[2][100], menuX + 10, menuY + 58, 20, Game.renderer.imageInfo(2, 100));
            default:
                return;
        }
    }

    /**
     * Shows the quantity dialog for subMode 1 or 2; the unit price comes from partSlots when
     * buying or from the inventory entry behind listIndices when selling, and the total is price *
     * qty, so 3 at 25 shows 75.
     */
    final void drawQuantityDialog() {
        int price = 0;
        if (1 == subMode) {
            price = partSlots[pageOffset + cursorRow].price;
            Game.touchKeys.drawWindow(menuX, menuY, 142, 142, "购买", true, 2);
            Renderer2.drawText("要购买吗？", Game.renderer.centerX, Game.renderer.centerY - 50 + 68, 17);
        } else if (2 == subMode) {
            price = Game.data.items[Renderer2.valueAt(listIndices, pageOffset + cursorRow)].price;
            Game.touchKeys.drawWindow(menuX, menuY, 142, 142, "卖出", true, 2);
            Renderer2.drawText("要卖出吗？", Game.renderer.centerX, Game.renderer.centerY - 50 + 68, 17);
        }
        Game.renderer.drawImage(Game.renderer.images[10][132], Game.renderer.centerX - 70 + 58 + 10, Game.renderer.centerY - 50 + 24, 20, Game.renderer.imageInfo(10, 132));
        Game.renderer.drawImageTransformed(Game.renderer.images[10][132], Game.renderer.centerX - 70 + 96 + 10, Game.renderer.centerY - 50 + 24, 20, 1, Game.renderer.imageInfo(10, 132));
        resultText = "" + qty;
        Renderer2.drawText(resultText, Game.renderer.centerX - 70 + 70 + 10, Game.renderer.centerY - 50 + 20, 20);
        Game.setColor(16777215);
        Renderer2.drawText("数量", Game.renderer.centerX - 70 + 23, Game.renderer.centerY - 50 + 20, 20);
        Renderer2.drawText("个", Game.renderer.centerX - 70 + 120, Game.renderer.centerY - 50 + 20, 20);
        Renderer2.drawText("价格", Game.renderer.centerX - 70 + 23, Game.renderer.centerY - 50 + 41, 20);
        Game.touchKeys.drawNumber(price * qty, Game.renderer.centerX - 70 + 100, Game.renderer.centerY - 50 + 43);
    }

    /**
     * Shop keys. An open quantity dialog takes every key; otherwise mode 0 picks buy or sell, and
     * modes 1 and 2 split keys between the tab row (panelFocused) and the list. Returns false only
     * for -7 in mode 0, to leave the shop.
     */
    final boolean onKeyList(int key) {
        if (msgActive != 0) {
            dismissMessage(key);
            return true;
        }
        if (subMode != 0) {
            switch (key) {
                case -7:
                    subMode = 0;
                    break;
                case -5:
                case 53:
                    // Gold is checked against the full cost. On a shortfall the dialog stays open
                    // under the message; otherwise it closes whether or not addItem found room,
                    // and gold is spent only when it did.
                    if (1 == subMode) {
                        int slot = pageOffset + cursorRow;
                        if (Game.data.player.gold >= partSlots[slot].price * qty) {
                            if (Game.textRenderer.addItem(Game.renderer.read(partSlots[pageOffset + cursorRow].data, 1), qty)) {
                                Gold.spend(partSlots[pageOffset + cursorRow].price * qty);
                                message = "结束购买！！";
                            } else {
                                message = "没有空栏。";
                            }
                            subMode = 0;
                        } else {
                            message = "金额不足。";
                        }
                        msgActive = 1;
                        msgTimer = 0;
                        msgDuration = 26;
                        break;
                    }
                    if (2 == subMode) {
                        // Selling pays price * qty first. Selling the whole stack removes the
                        // inventory entry and shifts later listIndices left, so [3, 7, 9] selling
                        // 7 becomes [3, 9, -1] with listSize 2; otherwise the stack count in
                        // data[3] is lowered.
                        int listPos = pageOffset + cursorRow;
                        int sellQty = qty;
                        int itemIndex = Renderer2.valueAt(listIndices, listPos);
                        int itemId = Game.renderer.read(Game.data.items[itemIndex].data, 1);
                        Gold.add(Game.data.items[itemIndex].price * sellQty);
                        int owned = Game.renderer.read(Game.data.items[itemIndex].data, 3);
                        if (sellQty == owned) {
                            Game.tracks.removeItem(itemIndex);
                            int pos;
                            for (pos = listPos; pos < listSize - 1; pos++) {
                                listIndices[pos] = (short) Renderer2.valueAt(listIndices, pos + 1);
                            }
                            listIndices[pos] = (short) -1;
                            listSize--;
                        } else {
                            Game.data.items[itemIndex].data[3] = (short) (owned - sellQty);
                        }
                        if (ItemLogic.hasEntry(itemId)) {
                            ItemLogic.changeEntry(1, itemId, -1);
                        }
                        subMode = 0;
                        message = "结束卖出！！";
                        msgActive = 1;
                        msgTimer = 0;
                        msgDuration = 26;
                    }
                    break;
                // -4/54 and -1/50 raise qty by 1 or 10 up to maxQty; -3/52 and -2/56 lower it by 1
                // or 10 but not below 1.
                case -4:
                case 54:
                    if (1 == subMode) {
                        qty = Renderer2.min(maxQty, qty + 1);
                    } else if (2 == subMode) {
                        qty = Renderer2.min(maxQty, qty + 1);
                    }
                    break;
                case -3:
                case 52:
                    qty = Renderer2.max(1, qty - 1);
                    break;
                case -2:
                case 56:
                    qty = Renderer2.max(1, qty - 10);
                    break;
                case -1:
                case 50:
                    qty = Renderer2.min(maxQty, qty + 10);
                    break;
                default:
                    break;
            }
            return true;
        }
        switch (mode) {
            case 0:
                switch (key) {
                    case -7:
                        return false;
                    case -5:
                    case 53:
                        // Entering sell mode selects the party list of the shop's first category
                        // and, for the accessory and item shops, rebuilds listIndices from
                        // inventory entries that are present and have flags[0] of at least 1.
                        if (tabIndex == 0) {
                            mode = 1;
                        } else {
                            mode = 2;
                            if (shopType == 0 || 1 == shopType && tabIndex < 2) {
                                ItemLogic.selectPartyList(1 == shopType ? tabSizes[0] : 0);
                            }
                            if (1 == shopType || 2 == shopType) {
                                listIndices = new short[40];
                                listSize = 0;
                                for (int i = 0; i < 40; i++) {
                                    if (Game.renderer.read(Game.data.items[i].data, 0) != 0 && 1 <= Game.data.items[i].flags[0]) {
                                        listIndices[listSize] = (short) i;
                                        listSize++;
                                    }
                                }
                            }
                        }
                        pageOffset = 0;
                        panelFocused = true;
                        tabIndex = 0;
                        cursorRow = 0;
                        break;
                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        tabIndex = (tabIndex + 1) % 2;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                if (panelFocused) {
                    switch (key) {
                        case -7:
                            tabIndex = 0;
                            mode = 0;
                            break;
                        case -5:
                        case -2:
                        case -1:
                        case 50:
                        case 53:
                        case 56:
                            panelFocused = false;
                            break;
                        case -4:
                        case 54:
                            // Switching tab moves pageOffset to the tab's block in items for
                            // equipment tabs, so tab 2 starts at 42, and to 0 for stackable tabs.
                            tabIndex = (tabIndex + 1) % tabSizes[shopType];
                            if (shopType != 0 && (1 != shopType || tabIndex >= 2)) {
                                pageOffset = 0;
                            } else {
                                pageOffset = tabIndex * 21;
                            }
                            cursorRow = 0;
                            break;
                        case -3:
                        case 52:
                            tabIndex = (tabIndex + tabSizes[shopType] - 1) % tabSizes[shopType];
                            if (shopType != 0 && (1 != shopType || tabIndex >= 2)) {
                                pageOffset = 0;
                            } else {
                                pageOffset = tabIndex * 21;
                            }
                            cursorRow = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                switch (key) {
                    case -7:
                        panelFocused = true;
                        break;
                    case -5:
                    case 53: {
                        // pageOffset % 21 drops the tab's block base so the row is compared with
                        // this tab's count; presses on empty rows do nothing.
                        if (pageOffset % 21 + cursorRow >= slotCounts[tabIndex]) {
                            return true;
                        }
                        // Stackable goods open the quantity dialog capped at 99 if a free slot
                        // exists; equipment is bought one at a time straight away.
                        if (shopType != 0 && (1 != shopType || tabIndex >= 2)) {
                            if (ItemLogic.hasFreeSlot()) {
                                qty = 1;
                                maxQty = 99;
                                subMode = 1;
                                break;
                            }
                            message = "没有空栏。";
                            msgActive = 1;
                            msgTimer = 0;
                            msgDuration = 26;
                            break;
                        }
                        int slot = pageOffset + cursorRow;
                        if (Game.data.player.gold >= items[slot].price) {
                            // addEquipment gets the category and the id from data[0]; gold is
                            // spent only if it succeeds.
                            if (Game.textRenderer.addEquipment(tabIndex + (1 == shopType ? tabSizes[0] : 0), Game.renderer.read(items[slot].data, 0))) {
                                Gold.spend(items[slot].price);
                                message = "结束购买！！";
                            } else {
                                message = "没有空栏。";
                            }
                        } else {
                            message = "金额不足。";
                        }
                        msgActive = 1;
                        msgTimer = 0;
                        msgDuration = 26;
                        break;
                    }
                    case -4:
                    case 54:
                        // The cursor moves down to row 3, then the list scrolls until its last
                        // page, then the cursor moves on; going past row 5 wraps to the top of the
                        // tab. Example: with 9 goods, pageOffset scrolls 0 to 3 while the cursor
                        // stays at row 3.
                        if (cursorRow < 3 || pageOffset % 21 >= slotCounts[tabIndex] - 6) {
                            cursorRow++;
                        } else {
                            pageOffset++;
                        }
                        if (cursorRow >= 6) {
                            if (shopType != 0 && (1 != shopType || tabIndex >= 2)) {
                                pageOffset = 0;
                            } else {
                                pageOffset = tabIndex * 21;
                            }
                            cursorRow = 0;
                        }
                        break;
                    case -3:
                    case 52:
                        // Mirror of moving down: scroll back while rows are hidden above, else
                        // move the cursor; going above row 0 wraps to row 5 of the last page,
                        // never before the tab's block start.
                        if (cursorRow <= 3 && pageOffset % 21 > 0) {
                            pageOffset--;
                        } else {
                            cursorRow--;
                        }
                        if (cursorRow < 0) {
                            if (shopType != 0 && (1 != shopType || tabIndex >= 2)) {
                                pageOffset = Renderer2.max(0, slotCounts[tabIndex] - 6);
                            } else {
                                pageOffset = Renderer2.max(tabIndex * 21, tabIndex * 21 + slotCounts[tabIndex] - 6);
                            }
                            cursorRow = 5;
                        }
                        break;
                    case -2:
                    case -1:
                    case 50:
                    case 56:
                        panelFocused = true;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                if (panelFocused) {
                    switch (key) {
                        case -7:
                            tabIndex = 1;
                            mode = 0;
                            break;
                        case -5:
                        case -2:
                        case -1:
                        case 50:
                        case 53:
                        case 56:
                            panelFocused = false;
                            break;
                        case -4:
                        case 54:
                            // Each sell tab selects its category's party list so the shown
                            // equipment matches the tab.
                            tabIndex = (tabIndex + 1) % tabSizes[shopType];
                            pageOffset = 0;
                            cursorRow = 0;
                            if (shopType == 0 || 1 == shopType && tabIndex < 2) {
                                ItemLogic.selectPartyList(tabIndex + (1 == shopType ? tabSizes[0] : 0));
                            }
                            break;
                        case -3:
                        case 52:
                            tabIndex = (tabIndex + tabSizes[shopType] - 1) % tabSizes[shopType];
                            pageOffset = 0;
                            cursorRow = 0;
                            if (shopType == 0 || 1 == shopType && tabIndex < 2) {
                                ItemLogic.selectPartyList(tabIndex + (1 == shopType ? tabSizes[0] : 0));
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                switch (key) {
                    case -7:
                        panelFocused = true;
                        break;
                    case -5:
                    case 53: {
                        // Bounds come from listSize for stackable goods and from equipCounts for
                        // equipment categories.
                        if (shopType != 0 && (1 != shopType || tabIndex >= 2)) {
                            if (pageOffset + cursorRow >= listSize) {
                                return true;
                            }
                        } else if (pageOffset + cursorRow >= Game.data.equipCounts[tabIndex + (1 == shopType ? tabSizes[0] : 0)]) {
                            return true;
                        }
                        // Selling stackable goods opens the dialog with qty preset to the whole
                        // stack.
                        if (shopType != 0 && (1 != shopType || tabIndex >= 2)) {
                            maxQty = Game.renderer.read(Game.data.items[Renderer2.valueAt(listIndices, pageOffset + cursorRow)].data, 3);
                            qty = maxQty;
                            subMode = 2;
                            break;
                        }
                        int category = tabIndex + (1 == shopType ? tabSizes[0] : 0);
                        int slot = pageOffset + cursorRow;
                        // The category's equipped index cannot be sold; any other entry pays its
                        // price and removeItem closes the gap.
                        if (Game.data.player.equipped[category] != slot) {
                            Gold.add(Game.data.equipment[slot].price);
                            removeItem(category, slot);
                            message = "结束卖出！！";
                        } else {
                            message = "不能卖出！";
                        }
                        msgActive = 1;
                        msgTimer = 0;
                        msgDuration = 26;
                        break;
                    }
                    case -4:
                    case 54: {
                        // lastStart is the pageOffset of the last full page: 2 for 8 entries, and
                        // negative for fewer than 6, in which case only the cursor moves.
                        int lastStart;
                        if (shopType != 0 && (1 != shopType || tabIndex >= 2)) {
                            lastStart = listSize - 6;
                        } else {
                            lastStart = Game.data.equipCounts[tabIndex + (1 == shopType ? tabSizes[0] : 0)] - 6;
                        }
                        if (cursorRow < 3 || pageOffset >= lastStart) {
                            cursorRow++;
                        } else {
                            pageOffset++;
                        }
                        if (cursorRow >= 6) {
                            pageOffset = 0;
                            cursorRow = 0;
                        }
                        break;
                    }
                    case -3:
                    case 52: {
                        if (cursorRow <= 3 && pageOffset > 0) {
                            pageOffset--;
                        } else {
                            cursorRow--;
                        }
                        int lastStart;
                        if (shopType != 0 && (1 != shopType || tabIndex >= 2)) {
                            lastStart = listSize - 6;
                        } else {
                            lastStart = Game.data.equipCounts[tabIndex + (1 == shopType ? tabSizes[0] : 0)] - 6;
                        }
                        // Wrapping above the top lands on row 5 of the last page, or of page 0 for
                        // short lists.
                        if (cursorRow < 0) {
                            pageOffset = Renderer2.max(0, lastStart);
                            cursorRow = 5;
                        }
                        break;
                    }
                    case -2:
                    case -1:
                    case 50:
                    case 56:
                        panelFocused = true;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Deletes entry index of a category: selects the category's party list, moves later entries
     * down by copying price and all 17 data values, gives the freed last entry a fresh data array
     * and lowers the count, not below 0. An equipped index above the removed one drops by one so
     * it still names the same item, e.g. 5 becomes 4 after removing 2.
     */
    static void removeItem(int category, int index) {
        ItemLogic.selectPartyList(category);
        if (Game.data.player.equipped[category] > index) {
            Game.data.player.equipped[category]--;
        }
        int pos;
        for (pos = index; pos < Game.data.equipCounts[category] - 1; pos++) {
            Game.data.equipment[pos].price = Game.data.equipment[pos + 1].price;
            for (int k = 0; k < 17; k++) {
                Game.data.equipment[pos].data[k] = Game.data.equipment[pos + 1].data[k];
            }
        }
        Game.data.equipment[pos].price = 0;
        Game.data.equipment[pos].data = new short[17];
        Game.data.equipCounts[category]--;
        Game.data.equipCounts[category] = Renderer2.max(0, Game.data.equipCounts[category]);
    }

    /**
     * Smithy keys, in priority order: message box, confirmation dialog, a pending action (keys
     * ignored), the forge dialog, then the current page. Returns false only for -7 on the top
     * menu.
     */
    final boolean onKeyShop(int key) {
        if (msgActive != 0) {
            dismissMessage(key);
            return true;
        }
        if (confirmState != 0) {
            onKeyConfirm(key);
            return true;
        }
        if (actionState != 0) {
            return true;
        }
        if (craftState != 0) {
            // handleCraftKey returns false when the confirm button is chosen; craftState then
            // decides what happens.
            if (!handleCraftKey(key)) {
                switch (craftState) {
                    case 3:
                        // success chance drops with the item's level
                        if (Game.renderer.random(0, 101) <= Renderer2.max(5, 110 - Game.renderer.read(Game.data.equipment[colOffset + rowOffset].data, 1) * 20)) {
                            actionState = 2;
                        } else {
                            actionState = 3;
                        }
                        craftState = 0;
                        break;
                    // State 4 hands over to a confirmation dialog with confirmState 2, whose yes
                    // path in onKeyConfirm charges 100 gold.
                    case 4:
                        confirmText = "连接时产生费用。要连接吗？";
                        confirmState = 2;
                        confirmSel = 0;
                        break;
                    default:
                        craftState = 0;
                        break;
                }
            }
            return true;
        }
        switch (page) {
            case 0:
            case 1:
                // Tab row: switching tab selects that category's party list and resets the list
                // position; leaving the row recomputes price for the current item.
                if (subFocused) {
                    switch (key) {
                        case -7:
                            tabSelected = 0;
                            page = 2;
                            break;
                        case -5:
                        case -2:
                        case -1:
                        case 50:
                        case 53:
                        case 56:
                            subFocused = false;
                            updatePrice();
                            break;
                        case -4:
                        case 54:
                            tabSelected = (tabSelected + 1) % tabCounts[page];
                            colOffset = 0;
                            rowOffset = 0;
                            ItemLogic.selectPartyList(tabSelected);
                            break;
                        case -3:
                        case 52:
                            tabSelected = (tabSelected + tabCounts[page] - 1) % tabCounts[page];
                            colOffset = 0;
                            rowOffset = 0;
                            ItemLogic.selectPartyList(tabSelected);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                switch (key) {
                    case -7:
                        subFocused = true;
                        break;
                    case -5:
                    case 53:
                        // Presses on empty rows do nothing.
                        if (colOffset + rowOffset >= Game.data.equipCounts[tabSelected]) {
                            return true;
                        }
                        // Repair needs a nonzero price and enough gold; then actionState 1 waits
                        // for useItem.
                        if (page == 0) {
                            if (price != 0 && Game.data.player.gold >= price) {
                                actionState = 1;
                                break;
                            }
                            if (price == 0) {
                                message = "不必修理的装备。";
                            } else if (Game.data.player.gold < price) {
                                message = "金额不足。";
                            }
                            msgActive = 1;
                            msgTimer = 0;
                            msgDuration = 26;
                            break;
                        }
                        // Forge opens the confirm panel when enough counted items are held; price
                        // here is the item's level.
                        if (1 == page) {
                            if (steelCount >= price) {
                                craftState = 3;
                                craftSource = 3;
                                craftSelect = 0;
                                costText = "消耗" + price + "个钢.（现有：" + steelCount + "个）";
                            } else {
                                message = "制练钢不足。";
                                msgActive = 1;
                                msgTimer = 0;
                                msgDuration = 26;
                            }
                        }
                        break;
                    case -4:
                    case 54:
                        // Same scrolling as the shop lists, with price recomputed after every
                        // move.
                        if (rowOffset < 3 || colOffset >= Game.data.equipCounts[tabSelected] - 6) {
                            rowOffset++;
                        } else {
                            colOffset++;
                        }
                        if (rowOffset >= 6) {
                            colOffset = 0;
                            rowOffset = 0;
                        }
                        updatePrice();
                        break;
                    case -3:
                    case 52:
                        if (rowOffset <= 3 && colOffset > 0) {
                            colOffset--;
                        } else {
                            rowOffset--;
                        }
                        if (rowOffset < 0) {
                            colOffset = Renderer2.max(0, Game.data.equipCounts[tabSelected] - 6);
                            rowOffset = 5;
                        }
                        updatePrice();
                        break;
                    case -2:
                    case -1:
                    case 50:
                    case 56:
                        subFocused = true;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (key) {
                    case -7:
                        return false;
                    case -5:
                    case 53:
                        // Choosing an entry opens page 0 or 1 at category 0; the forge page
                        // recounts items of kind 35 into steelCount.
                        page = tabSelected;
                        subFocused = true;
                        tabSelected = 0;
                        colOffset = 0;
                        rowOffset = 0;
                        ItemLogic.selectPartyList(0);
                        if (1 == page) {
                            initShop(35);
                        }
                        break;
                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        tabSelected = (tabSelected + 1) % 2;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Leaves price unchanged on empty rows. Repair price is the missing amount (data[9] - data[2])
     * times 10 times (data[12] / 10 + 1): 50, 30 and 25 give 20 * 10 * 3 = 600, and a full item
     * gives 0. Forge price is the level in data[1].
     */
    private void updatePrice() {
        if (colOffset + rowOffset >= Game.data.equipCounts[tabSelected]) {
            return;
        }
        if (page == 0) {
            price = (Game.renderer.read(Game.data.equipment[colOffset + rowOffset].data, 9) - Game.renderer.read(Game.data.equipment[colOffset + rowOffset].data, 2)) * 10 * (Game.renderer.read(Game.data.equipment[colOffset + rowOffset].data, 12) / 10 + 1);
            return;
        }
        price = Game.renderer.read(Game.data.equipment[colOffset + rowOffset].data, 1);
    }

    /**
     * Applies actionState to one item: source 0 means the current member's equipped item,
     * otherwise the smithy cursor item. Repair refills data[2] to data[9] and costs one counted
     * item (source 0) or price in gold; forge results cost one item or price items. Returns false
     * on every path.
     */
    final boolean useItem(int source) {
        int index;
        if (source == 0) {
            index = Game.data.player.equipped[Game.tracks.currentMember];
        } else {
            index = colOffset + rowOffset;
        }
        if (1 == actionState) {
            Game.data.equipment[index].data[2] = (short) Game.renderer.read(Game.data.equipment[index].data, 9);
            if (source == 0) {
                consumeItems(1);
            } else {
                Gold.spend(price);
                updatePrice();
            }
        } else {
            if (2 == actionState) {
                // An equipped item's stats are taken off before the change and put back after, so
                // the member's totals follow the new values.
                if (source == 0 || 1 == source && Game.data.player.equipped[tabSelected] == colOffset + rowOffset) {
                    Game.tracks.applyStats(Game.data.equipment[index].data, false);
                }
                int level = Game.renderer.read(Game.data.equipment[index].data, 1);
                Game.data.equipment[index].data[1] = (short) (level + 1);
                int stat = Game.renderer.read(Game.data.equipment[index].data, 7);
                // data[7] rises by random(1, data[8] + 1) while the level rises by 1.
                Game.data.equipment[index].data[7] = (short) (stat + Game.renderer.random(1, Game.renderer.read(Game.data.equipment[index].data, 8) + 1));
                if (source == 0 || 1 == source && Game.data.player.equipped[tabSelected] == colOffset + rowOffset) {
                    Game.tracks.applyStats(Game.data.equipment[index].data, true);
                }
            } else if (3 == actionState && 1 == source) {
                if (Game.data.player.equipped[tabSelected] == colOffset + rowOffset) {
                    Game.tracks.applyStats(Game.data.equipment[index].data, false);
                    Game.data.player.equipFlags[tabSelected] = (short) 0;
                }
                heldItem.price = Game.data.equipment[index].price;
                for (int k = 0; k < 17; k++) {
                    heldItem.data[k] = Game.data.equipment[index].data[k];
                }
                if (Game.data.player.equipped[tabSelected] == colOffset + rowOffset) {
                    Game.data.player.equipped[tabSelected] = -1;
                }
                removeItem(tabSelected, colOffset + rowOffset);
            }
            if (source == 0) {
                consumeItems(1);
            } else {
                // Items are spent after the removal, and price is then recomputed for whatever
                // item now sits at the cursor.
                consumeItems(price);
                updatePrice();
            }
            // When a quest step is pending, play time is brought up to date before advancing it.
            if (Game.questData.pending) {
                updatePlayTime();
                Game.questData.advance(0);
            }
        }
        return false;
    }

    /**
     * Draws the message box and counts frames; once msgTimer reaches msgDuration the box closes,
     * so a duration of 26 closes it on the 26th draw.
     */
    final void drawMessage() {
        Panel.draw(Game.renderer.centerX - 72, Game.renderer.centerY - 25, 144, 50, 0);
        Game.setColor(16777215);
        Game.renderer.prepareText(message, (short) 1, 6, false);
        // lines[2] of the prepared text box decides whether the text starts 13 or 5 pixels above
        // centre.
        if (Game.renderer.textBox.lines[2] > 0) {
            Game.renderer.drawPreparedText(Game.renderer.centerX, Game.renderer.centerY - 13, 0, 17);
        } else {
            Game.renderer.drawPreparedText(Game.renderer.centerX, Game.renderer.centerY - 5, 0, 17);
        }
        msgTimer++;
        if (msgTimer >= msgDuration) {
            msgActive = 0;
            msgTimer = 0;
            msgDuration = 0;
        }
    }

    /**
     * Only -5 or 53 closes the box early; callers swallow every other key while it is open.
     */
    final void dismissMessage(int key) {
        if (-5 == key || 53 == key) {
            msgActive = 0;
            msgTimer = 0;
            msgDuration = 0;
        }
    }

    /**
     * The arrow sits at centerX - 50 for yes and centerX + 20 for no.
     */
    final void drawConfirmDialog() {
        Game.touchKeys.drawWindow(posX, posY, 142, 142, " ", true, 2);
        Game.renderer.prepareText(confirmText, (short) 1, 9, false);
        Game.setColor(16777215);
        Game.renderer.drawPreparedText(Game.renderer.centerX, posY + 30, 0, 17);
        Game.renderer.drawString(Game.renderer.centerX - 35, posY + 100, "是", 17);
        Game.renderer.drawString(Game.renderer.centerX + 35, posY + 100, "否", 17);
        Game.renderer.drawImageTransformed(Game.renderer.images[10][132], Game.renderer.centerX - 50 + 70 * confirmSel, posY + 103, 17, 1, Game.renderer.imageInfo(10, 132));
    }

    /**
     * -7 closes without acting; 49 and 50 pick yes or no and confirm at once; -5 and 53 confirm
     * the current choice. The dialog closes on any confirm, and true is returned only when yes was
     * confirmed.
     */
    final boolean onKeyConfirm(int key) {
        switch (key) {
            case -7:
                confirmState = 0;
                break;
            case 49:
            case 50:
                confirmSel = key - 49;
                // falls through
            case -5:
            case 53:
                // Yes in state 2 costs 100 gold and restores member 0 to full hp; with less than
                // 100 gold a shortfall message shows for 390 frames.
                if (confirmSel == 0 && 2 == confirmState) {
                    if (Game.data.player.gold >= 100) {
                        Game.setBusy(false);
                        Game.data.player.gold -= 100;
                        Game.data.members[0].hp = Game.data.members[0].maxHp;
                        Game.data.refresh(0, 8);
                        Game.playSound(14, true);
                    } else {
                        Game.setBusy(false);
                        message = "金钱不足.";
                        msgActive = 1;
                        msgTimer = 0;
                        msgDuration = 390;
                    }
                }
                confirmState = 0;
                if (confirmSel == 0) {
                    return true;
                }
                break;
            case -4:
            case -3:
            case 52:
                confirmSel = (confirmSel + 1) % 2;
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Draws the forge confirm panel for craftState 3: background frame, the item's icon twice, its
     * level and level + 1, its data[7] under the left icon, the cost text and the two buttons.
     * States 2 and 4 draw nothing.
     */
    final void drawCraftPanel() {
        Game.renderer.prepareText(costText, (short) 1, 10, false);
        Game.setColor(16777215);
        int index = 0;
        switch (craftState) {
            case 2:
            case 4:
                return;
            case 3:
                Game.touchKeys.drawWindow(posX, posY, 142, 142, "锻造", true, 2);
                Game.renderer.drawFrame(craftBackground, Game.renderer.centerX - 73, Game.renderer.centerY - 83);
                if (2 == craftSource) {
                    index = Game.data.player.equipped[Game.tracks.currentMember];
                } else if (3 == craftSource) {
                    index = colOffset + rowOffset;
                }
                // current item on the left, upgraded item on the right
                for (int col = 0; col < 2; col++) {
                    // The icon index is iconBase for the category in data[3] plus data[5].
                    Game.renderer.drawImage(Game.renderer.images[11][Game.tracks.iconBase[Game.renderer.read(Game.data.equipment[index].data, 3)] + Game.renderer.read(Game.data.equipment[index].data, 5)],
                            Game.renderer.centerX - 73 + 20 + col * 82, Game.renderer.centerY - 90 + 53, 20,
                            Game.renderer.imageInfo(11, Game.tracks.iconBase[Game.renderer.read(Game.data.equipment[index].data, 3)] + Game.renderer.read(Game.data.equipment[index].data, 5)));
                    Game.touchKeys.drawNumber(Game.renderer.read(Game.data.equipment[index].data, 1) + col, Game.renderer.centerX - 73 + 55 + col * 82, Game.renderer.centerY - 98 + 27);
                    if (col == 0) {
                        Game.touchKeys.drawNumber(Game.renderer.read(Game.data.equipment[index].data, 7) + (col == 0 ? 0 : Game.renderer.read(Game.data.equipment[index].data, 8)),
                                Game.renderer.centerX - 73 + 38 + col * 82, Game.renderer.centerY - 90 + 49);
                    }
                }
                Game.setFontColor(16777215);
                Game.renderer.drawPreparedText(Game.renderer.centerX, Game.renderer.centerY - 6, 0, 17);
                Game.renderer.drawSelection(Game.renderer.centerX - 50 + craftSelect * 50, Game.renderer.centerY + 40, 50, 26);
                Renderer2.drawText("制造", Game.renderer.centerX - 25, Game.renderer.centerY + 43, 17);
                Renderer2.drawText("取消", Game.renderer.centerX + 25, Game.renderer.centerY + 43, 17);
                break;
            default:
                break;
        }
    }

    /**
     * Returns false only when -5 or 53 is pressed with the confirm button chosen; choosing cancel
     * or pressing -7 clears craftState, and other keys leave it.
     */
    final boolean handleCraftKey(int key) {
        switch (key) {
            case -5:
            case 53:
                if (craftSelect == 0) {
                    return false;
                }
                // falls through
            case -7:
                craftState = 0;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Scans the 40 inventory entries for present items with id itemKind, records their positions
     * in matchIndices and totals them in steelCount, so a stack of 4 plus one non-stackable entry
     * gives 5.
     */
    final void initShop(int itemKind) {
        this.itemKind = itemKind;
        matchIndices = new short[40];
        steelCount = 0;
        matchCount = 0;
        for (int i = 0; i < 40; i++) {
            if (Game.renderer.read(Game.data.items[i].data, 0) != 0 && this.itemKind == Game.renderer.read(Game.data.items[i].data, 1)) {
                matchIndices[matchCount] = (short) i;
                matchCount++;
                // A matching entry that is not stackable counts as one, and the scan goes on.
                if (1 > Game.data.items[i].flags[0]) {
                    steelCount++;
                    continue;
                }
                steelCount += Game.renderer.read(Game.data.items[i].data, 3);
            }
        }
    }

    /**
     * Spends amount counted items from the last match backwards: whole entries are removed while
     * amount covers them, and the first entry larger than what is left is reduced instead.
     * Example: counts 5 and 3 with amount 4 remove the 3 stack and cut the 5 stack to 4, lowering
     * steelCount by 4. If matches run out first it stops with the rest unspent.
     */
    final void consumeItems(int amount) {
        int pos = matchCount - 1;
        int stack;
        while (true) {
            if (pos < 0) {
                return;
            }
            if (1 <= Game.data.items[Game.renderer.read(matchIndices, pos)].flags[0]) {
                stack = Game.renderer.read(Game.data.items[Game.renderer.read(matchIndices, pos)].data, 3);
            } else {
                stack = 1;
            }
            // Breaking leaves pos on the entry to reduce; an exact match falls through to full
            // removal.
            if (amount < stack) {
                break;
            }
            steelCount -= stack;
            amount -= stack;
            Game.tracks.removeItem(Game.renderer.read(matchIndices, pos));
            matchIndices[pos] = (short) -1;
            matchCount--;
            if (amount == 0) {
                return;
            }
            pos--;
        }
        steelCount -= amount;
        Game.data.items[Game.renderer.read(matchIndices, pos)].data[3] = (short) (stack - amount);
    }

    /**
     * Adds the milliseconds since lastTick to playTime and moves lastTick to now. Both times are
     * currentTimeMillis cut to an int, and a negative difference has 86400000 added before use.
     */
    static void updatePlayTime() {
        int now = (int) System.currentTimeMillis();
        int elapsed = now - Game.textRenderer.lastTick;
        if (elapsed < 0) {
            elapsed += 86400000;
        }
        Game.textRenderer.playTime += elapsed;
        Game.textRenderer.lastTick = now;
    }
}

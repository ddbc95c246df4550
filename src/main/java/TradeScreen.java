/**
 * Runs three modal screens that are driven one frame and one key at a time: a chest lock-picking
 * minigame, a shop that buys and sells, and a smith that repairs and forges equipment. Each screen
 * is reset by its own entry method (startChest, initShop, initSmith), and its key handler returns
 * false when the screen should close. All three key handlers first let the shared timed message
 * popup take the key while messageActive is set, and the smith also stacks a forge popup and a
 * yes/no confirm dialog in the same way. countMaterials gathers inventory slots of one material
 * type into selectedSlots and steelCount, and consumeMaterials later spends from that list, so the
 * gathering must happen before any spending. handleSmithKey only records a pendingAction, and
 * applySmithResult carries out the recorded repair or forge result.
 */
final class TradeScreen {

    /**
     * Receives a copy of the equipment entry that a failed forge removes, in applySmithResult; its
     * 17 flags match the size used for every equipment entry here.
     */
    private TileSet cursorItem = new TileSet();
    /**
     * Consumable stock shown in the buy list: index holds the unit price and flags[1] the item id,
     * filled by initShop for the consumable tab and read by the quantity dialog and the purchase.
     */
    SaveSlot[] stockSlots = new SaveSlot[21];
    /**
     * Equipment stock laid out in blocks of 21 per tab, so tab k starts at k * 21; tileCount is
     * the price and tileFlags[0] the item id.
     */
    TileSet[] itemSlots = new TileSet[126];
    /**
     * Last text built for a chest reward or for the quantity shown in the quantity dialog.
     */
    private String resultText;

    /**
     * Top-left corner of the chest, forge and confirm dialogs.
     */
    int posX;
    int posY;
    /**
     * Inventory (skillBook) indices of the consumables listed for selling, packed from 0 up to
     * itemCount; a sale that empties a stack shifts the later entries down.
     */
    short[] slotIndices;
    /**
     * Top-left corner of the shop panels and the shopkeeper sprites.
     */
    int panelX;
    int panelY;
    /** 0 = equipment shop, 1 = accessory shop, 2 = item shop */
    int shopType;
    /**
     * Picks the stock row in shopTablesA, shopTablesB or forgeTable for the shop being opened.
     */
    int shopIndex;
    /**
     * Smith tab being shown in repair or forge mode, and the chosen entry (0 repair, 1 forge)
     * while in the top menu.
     */
    int tabIndex;
    /** Number of sellable entries collected in slotIndices */
    int itemCount;
    /**
     * Cursor row inside the six visible shop rows, 0 to 5; rowOffset holds the scroll, so the
     * entry is rowOffset + cellOffset.
     */
    int cellOffset;
    /**
     * Amount in the quantity dialog, kept between 1 and maxQuantity by the key handler.
     */
    private int quantity;
    /** 0 = repair, 1 = forge, 2 = top menu */
    int mode;
    /**
     * True while the smith's tab bar has focus rather than its item list.
     */
    boolean subFocus;
    /**
     * Upper bound of quantity: 99 when buying a consumable, the owned stack size when selling one.
     */
    private int maxQuantity;
    /**
     * Gold needed to repair, or steel needed to forge, the item under the smith cursor, as set by
     * updateCost.
     */
    int costValue;
    /**
     * Number of live entries in selectedSlots.
     */
    private int selectedCount;
    /**
     * Chest minigame phase: 0 waiting for a key, 1 pick sliding, 2 all pins opened, 3 failed, 4
     * pick ran past the end.
     */
    int phase;
    /**
     * Chest index into ChestData.info and ChestData.contents; chest 91 plays several rounds with a
     * per-round pin count.
     */
    int mzaindex;
    /**
     * Material type last passed to countMaterials.
     */
    private int shopKind;
    /**
     * Rounds still to play for chest 91; it stays 0 for other chests.
     */
    int bonusSteps;
    /**
     * Horizontal position of the pick, starting at -40 and stopping at 77.
     */
    int slideX;
    /**
     * Vertical bounce of the pick: set to -3 when a pin opens and raised back toward 0 each
     * sliding frame.
     */
    private int rollOffset;
    /**
     * Pins opened so far in the current attempt.
     */
    private int pickedCount;
    /**
     * Pins wanted for the current round, read from the chest's info row.
     */
    private int choiceCount;
    /**
     * Pins placed so far by resetLocks; the draw and hit loops run over this many.
     */
    private int choiceFilled;
    /** Per lock pin: [0] = opened flag, [1] = horizontal position */
    private int[][] rowSlots = new int[6][2];
    /**
     * Frame counter shared by tickWait and the overshoot delay of phase 4.
     */
    private int waitFrames;
    /**
     * Set once the pick overshoots; drawChest then draws an extra sprite and narrows the clip.
     */
    private boolean rolling;
    /**
     * Total material units found by countMaterials, lowered by consumeMaterials; shown on the
     * chest and checked as the forge price.
     */
    int steelCount;
    /**
     * Tells drawForge which entry to show: 2 the equipped entry of category mapData.cursor, 3 the
     * smith cursor entry.
     */
    private int forgeIndex;
    /**
     * Highlighted button in the forge popup; 0 is the first button, which handleForgeKey treats as
     * proceeding.
     */
    int confirmIndex;
    /**
     * Forge popup text, laid out by drawForge.
     */
    String message;
    String title;
    /**
     * Nonzero while the timed message popup is showing; every key handler passes keys to
     * handleMessageKey then.
     */
    int messageActive;
    int messageFrame;
    /**
     * Frames the message stays up; 26 for most notices, 390 for the confirm dialog's shortage
     * notice.
     */
    int messageDuration;
    String messageText;
    /**
     * Nonzero while the yes/no dialog is open; 2 marks the dialog whose yes costs 100 gold.
     */
    int confirmState;
    /**
     * Confirm dialog choice; 0 means yes and any other value means no.
     */
    int confirmChoice;
    String confirmText;
    /** 0 = buy/sell choice, 1 = buying, 2 = selling */
    int menuState;
    /**
     * True while the shop's tab bar has focus, false while its item list has it.
     */
    boolean inPanel;
    /**
     * In menuState 0 the buy (0) or sell (1) choice; in menuStates 1 and 2 the shop tab.
     */
    int column;
    /** 0 = none, 1 = buy quantity dialog, 2 = sell quantity dialog */
    int actionMode;
    /**
     * Entry count of each shop tab, read from entry 0 of its stock row in initShop; only the first
     * tabCounts[shopType] entries are set.
     */
    int[] rowItemCounts = new int[7];
    /**
     * Smith result waiting for applySmithResult: 1 repair, 2 forge success, 3 forge failure; while
     * nonzero, handleSmithKey ignores keys.
     */
    int pendingAction;
    /**
     * Smith popup: 3 the forge popup, 4 leads to the paid confirm dialog; 0 none.
     */
    int popupState;
    /**
     * Scroll of the smith list; the entry under the cursor is cursorCol + cursorRow.
     */
    int cursorCol;
    /**
     * Cursor row inside the six visible smith rows, 0 to 5.
     */
    int cursorRow;
    /**
     * Shop list scroll; in buy mode it also includes the tab's 21-entry base for equipment tabs,
     * so rowOffset % 21 is the scroll there.
     */
    int rowOffset;
    /**
     * Equipment-shop stock indexed [shopIndex][tab]: five shops of four tabs, wired to the
     * sellTable arrays in the constructor.
     */
    short[][][] shopTablesA = new short[5][][];
    /**
     * Accessory-shop stock indexed [shopIndex][tab]: four shops of three tabs, wired to the
     * tierTable arrays in the constructor.
     */
    short[][][] shopTablesB = new short[4][][];
    short[] tierCounts = {6, 20, 23, 32, 35};
    /**
     * Stock rows start with their entry count followed by item ids, so {2, 1, 2} lists ids 1 and
     * 2; initShop reads entry 0 into rowItemCounts and entries 1..count as ids.
     */
    private short[][] sellTableA = {{2, 1, 2}, {2, 1, 2}, {2, 1, 2}, {2, 1, 2}};
    private short[][] sellTableB = {{2, 3, 4}, {2, 3, 4}, {2, 3, 4}, {2, 3, 4}};
    private short[][] sellTableC = {{2, 5, 6}, {2, 5, 6}, {2, 5, 6}, {2, 5, 6}};
    private short[][] sellTableD = {{2, 7, 8}, {2, 7, 8}, {2, 7, 8}, {2, 7, 8}};
    private short[][] sellTableE = {{2, 9, 2}, {2, 9, 2}, {2, 9, 2}, {2, 9, 2}};
    final short[] dropPool = {6, 20, 32, 34};
    /**
     * Rows 0 and 1 feed the accessory shop's two equipment tabs and row 2 its consumable tab, in
     * the same count-then-ids layout; {3, 3, 4, 5} lists three ids.
     */
    private short[][] tierTableA = {{2, 1, 2}, {2, 1, 2}, {2, 3, 4}};
    private short[][] tierTableB = {{3, 3, 4, 5}, {3, 3, 4, 5}, {2, 3, 4}};
    private short[][] tierTableC = {{3, 6, 7, 8}, {3, 6, 7, 8}, {2, 3, 4}};
    private short[][] tierTableD = {{2, 9, 2}, {2, 9, 2}, {2, 3, 4}};
    final short[] dropIds = {6, 20, 23, 26, 32};
    /**
     * Item-shop stock, one count-then-ids row per shopIndex; each row {3, 3, 4, 7} offers
     * consumable ids 3, 4 and 7.
     */
    final short[][] forgeTable = {{3, 3, 4, 7}, {3, 3, 4, 7}, {3, 3, 4, 7}, {3, 3, 4, 7}, {3, 3, 4, 7}};
    /** Number of tabs per shop type */
    final int[] tabCounts = {4, 3, 1};
    /**
     * Tab counts of the smith's repair list (6) and forge list (4), indexed by mode; each tab
     * number is passed to selectEquipmentList.
     */
    final int[] subTabCounts = {6, 4};
    /**
     * Inventory indices of the slots holding the material counted by countMaterials, in ascending
     * slot order; consumeMaterials spends from the end.
     */
    private short[] selectedSlots;
    /**
     * Short table replayed by runDrawScript when drawForge draws the forge popup.
     */
    private short[] frameImage;
    final short[] layoutTable;

    /**
     * Builds the two fixed short tables, registers each stock table so a shop and tab index pick
     * it directly, and sizes the index arrays to the 40 inventory entries scanned by the shop and
     * material code.
     */
    public TradeScreen() {
        short[] layout = new short[46];
        layout[0] = 3;
        layout[1] = 66;
        layout[2] = 69;
        layout[3] = 66;
        layout[4] = 8;
        layout[5] = 41;
        layout[6] = 21;
        layout[7] = 129;
        layout[8] = 55;
        layout[9] = 2;
        layout[11] = 9;
        layout[12] = 42;
        layout[13] = 60;
        layout[14] = 129;
        layout[15] = 17;
        layout[16] = 2;
        layout[18] = 9;
        layout[19] = 6;
        layout[20] = 79;
        layout[21] = 165;
        layout[22] = 84;
        layout[23] = 3;
        layout[24] = 248;
        layout[25] = 231;
        layout[26] = 180;
        layout[27] = 8;
        layout[28] = 6;
        layout[29] = 79;
        layout[30] = 165;
        layout[31] = 84;
        layout[32] = 10;
        layout[33] = 10;
        layout[34] = 131;
        layout[35] = 48;
        layout[36] = 48;
        layout[37] = 3;
        layout[38] = 11;
        layout[39] = 10;
        layout[40] = 131;
        layout[41] = 168;
        layout[42] = 48;
        layout[43] = 3;
        layout[44] = 1;
        layout[45] = 255;
        layoutTable = layout;

        short[] frame = new short[51];
        frame[0] = 2;
        frame[2] = 8;
        frame[3] = 3;
        frame[4] = 24;
        frame[5] = 58;
        frame[6] = 39;
        frame[7] = 8;
        frame[8] = 85;
        frame[9] = 24;
        frame[10] = 58;
        frame[11] = 39;
        frame[12] = 3;
        frame[13] = 96;
        frame[14] = 78;
        frame[15] = 68;
        frame[16] = 9;
        frame[17] = 3;
        frame[18] = 24;
        frame[19] = 57;
        frame[20] = 38;
        frame[21] = 9;
        frame[22] = 85;
        frame[23] = 24;
        frame[24] = 57;
        frame[25] = 38;
        frame[26] = 2;
        frame[28] = 9;
        frame[29] = 4;
        frame[30] = 25;
        frame[31] = 56;
        frame[32] = 37;
        frame[33] = 9;
        frame[34] = 86;
        frame[35] = 25;
        frame[36] = 56;
        frame[37] = 37;
        frame[38] = 10;
        frame[39] = 10;
        frame[40] = 102;
        frame[41] = 28;
        frame[42] = 14;
        frame[43] = 3;
        frame[44] = 10;
        frame[45] = 10;
        frame[46] = 102;
        frame[47] = 110;
        frame[48] = 14;
        frame[49] = 3;
        frame[50] = 255;
        frameImage = frame;

        // Wiring order fixes the shopIndex numbering: sellTableA is equipment shop 0, tierTableA
        // is accessory shop 0.
        shopTablesA[0] = sellTableA;
        shopTablesA[1] = sellTableB;
        shopTablesA[2] = sellTableC;
        shopTablesA[3] = sellTableD;
        shopTablesA[4] = sellTableE;
        shopTablesB[0] = tierTableA;
        shopTablesB[1] = tierTableB;
        shopTablesB[2] = tierTableC;
        shopTablesB[3] = tierTableD;
        // Forty matches the inventory entries scanned by handleShopKey and countMaterials, so
        // every listed slot fits.
        slotIndices = new short[40];
        selectedSlots = new short[40];
        // Seventeen flags match the equipment entries whose flags are copied into this one on a
        // failed forge.
        cursorItem.tileFlags = new short[17];
    }

    /**
     * Prepares one chest opening: gathers the player's material of type 7 (the keys checked on
     * start), picks the round count and places fresh pins.
     */
    final void startChest() {
        Renderer2.hideDialog();
        // steelCount now holds the number of keys; handleChestKey refuses to start at zero.
        countMaterials(7);
        phase = 0;
        // Chest 91 plays five rounds; resetLocks reads a different pin count for each round from
        // bonusSteps.
        if (91 == mzaindex)
            bonusSteps = 5;
        else
            bonusSteps = 0;
        // The pick starts off the left edge and has to travel to 77.
        slideX = -40;
        resetLocks();
    }

    /** Places the lock pins at random, non-overlapping positions sorted left to right. */
    final void resetLocks() {
        // Reads the pin count and places that many pins at random; the rejection loop below
        // repeats until every pin has a spot.
        pickedCount = 0;
        choiceFilled = 0;
        // For chest 91 the pin count comes from entry 2 + bonusSteps, so rounds with bonusSteps 5
        // down to 1 read entries 7 down to 3; other chests read entry 3.
        if (91 == mzaindex)
            choiceCount = GameCore.screen.unsignedShortAt(ChestData.info[mzaindex], 3 + bonusSteps - 1);
        else
            choiceCount = GameCore.screen.unsignedShortAt(ChestData.info[mzaindex], 3);
        rolling = false;
        // Only accepted rolls advance choiceFilled, so a rejected roll is simply retried.
        while (choiceFilled < choiceCount) {
            rowSlots[choiceFilled][1] = -10;
            // Candidate x position for the next pin, within the pick's travel range.
            int roll = GameCore.screen.randomInRange(0, 69);
            boolean ok = true;
            // A roll less than 8 away from any placed pin is rejected, e.g. with a pin at 30,
            // rolls 23 to 37 are retried, so the pins' ±3 hit windows never overlap.
            for (int k = 0; k < choiceFilled; k++)
                if (roll > rowSlots[k][1] - 8 && roll < rowSlots[k][1] + 8) {
                    ok = false;
                    break;
                }
            if (ok) {
                rowSlots[choiceFilled][1] = roll;
                choiceFilled++;
            }
        }
        // Bubble sort by position, so pin 0 is leftmost; handleChestKey relies on this to expect
        // pins in the order the pick reaches them.
        for (int pass = 0; pass < choiceFilled - 1; pass++) {
            for (int k = 0; k < choiceFilled - 1; k++)
                if (rowSlots[k][1] > rowSlots[k + 1][1]) {
                    int swap = rowSlots[k + 1][1];
                    rowSlots[k + 1][1] = rowSlots[k][1];
                    rowSlots[k][1] = swap;
                }

        }
        // Marks every pin closed, which also picks its closed sprite in drawChest.
        for (int k = 0; k < choiceCount; k++)
            rowSlots[k][0] = 0;

    }

    /**
     * Counts frames up to 30 and reports true while still waiting; once it has reported false it
     * keeps doing so until waitFrames is set back to 0.
     */
    private boolean tickWait() {
        if (waitFrames < 30)
            waitFrames++;
        if (waitFrames < 30)
            return true;
        else
            return false;
    }

    /**
     * Draws the chest screen and advances the minigame by one frame; returns false when the chest
     * screen should close, either after the reward is given or after chest 91 fails.
     */
    final boolean updateChest() {
        // Clears the whole 320 by 240 screen to black before drawing the chest.
        GameCore.setColor(0);
        GameCore.screen.fillRectSized(0, 0, 320, 240);
        if (!GameCore.pageDrawn)
            GameCore.pageDrawn = true;
        // Phase 0 only draws, waiting for handleChestKey to spend a key and move to phase 1.
        switch (phase) {
        case 0:
        case 1:
            drawChest();
            // Sliding: the pick gains 2 per frame, so without random bursts it crosses from -40 to
            // 77 in 59 frames; reaching 77 means every remaining pin was missed.
            if (1 == phase)
                if (slideX >= 77) {
                    waitFrames = 0;
                    rolling = true;
                    phase = 4;
                } else {
                    // min caps slideX at 77 and rollOffset at 0 before the random extras below.
                    slideX = Renderer2.min(77, slideX + 2);
                    rollOffset = Renderer2.min(0, rollOffset + 1);
                    // Result 0 adds a second step of 2; results 1 and 2 push rollOffset up by one,
                    // which can leave it at 1 until the next frame's min brings it back to 0.
                    switch (GameCore.screen.randomInRange(0, 10)) {
                    case 0:
                        slideX = Renderer2.min(77, slideX + 2);
                        break;

                    case 1:
                    case 2:
                        rollOffset++;
                        break;
                    }
                }
            break;

        // All pins opened: after the 30-frame wait, either another round starts with fresh pins or
        // the reward is granted and the screen closes.
        case 2:
            drawChest();
            if (!tickWait()) {
                // Decrementing first means a chest with bonusSteps 0 goes straight to the reward,
                // while chest 91 replays until its counter reaches 0.
                if (bonusSteps > 0)
                    bonusSteps--;
                if (bonusSteps > 0) {
                    phase = 0;
                    slideX = -40;
                    resetLocks();
                } else {
                    giveChestReward(mzaindex);
                    return false;
                }
            }
            break;

        // Failed attempt: after the wait, chest 91 ends at once with no reward; other chests keep
        // their pin positions, close them all and return to phase 0 for another key.
        case 3:
            drawChest();
            if (!tickWait())
                if (91 == mzaindex) {
                    return false;
                } else {
                    for (int k = 0; k < choiceCount; k++)
                        rowSlots[k][0] = 0;

                    rolling = false;
                    pickedCount = 0;
                    phase = 0;
                    slideX = -40;
                }
            break;

        // Overshoot delay: 13 frames pass with the rolling sprite before the attempt counts as
        // failed.
        case 4:
            drawChest();
            waitFrames++;
            if (waitFrames >= 13) {
                waitFrames = 0;
                phase = 3;
                Renderer2.showMenu(4);
            }
            break;
        }
        // The message popup is drawn over the chest and counts down its frames here.
        if (messageActive != 0)
            drawMessage();
        return true;
    }

    /**
     * Draws the chest dialog, key count, pins, and the pick, which is clipped so it is hidden past
     * the lock's right edge.
     */
    private void drawChest() {
        GameCore.panel.drawDialog(posX, posY, 142, 142, "\u5b9d\u7bb1", true, 2);
        GameCore.screen.drawSprite(GameCore.screen.imageCache[11][32], posX + 65 + 10, posY + 115 + 20, 20,
                GameCore.screen.getTable(11, 32));
        // Shows steelCount, which after startChest is the number of keys held.
        GameCore.panel.drawNamedText(steelCount, posX + 80 + 10, posY + 112 + 20);
        GameCore.screen.drawSprite(GameCore.screen.imageCache[10][190], posX + 16 + 15, posY
                + 18 + 20, 20, GameCore.screen.getTable(10, 190));
        GameCore.screen.drawImageFlipped(GameCore.screen.imageCache[10][190], posX + 128 + 15, posY
                + 18 + 20, 20, 1, GameCore.screen.getTable(10, 190));
        GameCore.screen.drawSprite(GameCore.screen.imageCache[10][193], posX + 13 + 15, posY
                + 86 + 20, 20, GameCore.screen.getTable(10, 193));
        // Each pin uses sprite 194 when closed and 195 when opened, from rowSlots[k][0].
        for (int k = 0; k < choiceFilled; k++)
            GameCore.screen.drawSprite(GameCore.screen.imageCache[10][194 + rowSlots[k][0]],
                    posX + 32 + rowSlots[k][1] + 15, posY + 65 + 20, 20,
                    GameCore.screen.getTable(10, 194 + rowSlots[k][0]));

        // Once rolling, the clip narrows from 128 to 103 pixels and sprite 192 is added at the
        // pick position.
        if (!rolling) {
            Renderer2.setClipRect(posX + 2, posY, 128, 138);
        } else {
            GameCore.screen.drawSprite(GameCore.screen.imageCache[10][192], posX + 38 + slideX + 15,
                    posY + rollOffset + 84 + 20, 24, GameCore.screen.getTable(10, 192));
            Renderer2.setClipRect(posX + 2, posY, 103, 138);
        }
        GameCore.screen.drawSprite(GameCore.screen.imageCache[10][191], posX + 38 + slideX + 15,
                posY + rollOffset + 88 + 20, 24, GameCore.screen.getTable(10, 191));
        Renderer2.resetClip();
        // Sprite 193 is drawn again after the clip is reset so it lies over the pick.
        GameCore.screen.drawSprite(GameCore.screen.imageCache[10][193], posX + 13 + 15, posY + 86 + 20, 20,
                GameCore.screen.getTable(10, 193));
    }

    /**
     * Marks the chest opened, replaces its object with the opened chest (83) and grants the contents by their
     * type code in entry 0: 0 nothing, 1 gold, 2 a consumable, 3 equipment.
     */
    final void giveChestReward(int index) {
        // Marks the chest opened so it is not offered again through slotStates.
        GameCore.stats.slotStates[index] = (short) 1;
        // Info entries 1 and 2 give the chest's column and row, combined row-major with
        // view.pos[0] as the row width to find the map cell.
        GameCore.stats.cellObjects[GameCore.screen.unsignedShortAt(ChestData.info[index], 1) + GameCore.screen.unsignedShortAt(ChestData.info[index], 2)
                * GameCore.stats.view.pos[0]] = (short) 83;
        if (GameCore.screen.unsignedShortAt(ChestData.contents[index], 0) == 0) {
            String s1 = "\u4ec0\u4e48\u4e5f\u6ca1\u6709\u3002";
            String s2 = "\u4ec0\u4e48\u4e5f\u6ca1\u6709\u3002";
            resultText = "\u4ec0\u4e48\u4e5f\u6ca1\u6709\u3002";
        } else if (GameCore.screen.unsignedShortAt(ChestData.contents[index], 0) == 1) {
            // The amount is entry 1 times entry 2, e.g. contents {1, 50, 3} gives 150 gold, and
            // the same product is shown in the text.
            GameMenu.addGold(GameCore.screen.unsignedShortAt(ChestData.contents[index], 1)
                    * GameCore.screen.unsignedShortAt(ChestData.contents[index], 2));
            resultText = (new StringBuffer("\u83b7\u5f97"))
                    .append(GameCore.screen.unsignedShortAt(ChestData.contents[index], 1) * GameCore.screen.unsignedShortAt(ChestData.contents[index], 2))
                    .append("\u91d1").toString();
        } else if (GameCore.screen.unsignedShortAt(ChestData.contents[index], 0) == 2) {
            // Entry 1 is the consumable id and entry 2 the count passed to addItem.
            GameCore.battleState.addItem(GameCore.screen.unsignedShortAt(ChestData.contents[index], 1),
                    GameCore.screen.unsignedShortAt(ChestData.contents[index], 2));
            resultText = Renderer2.concatReversed(GameItemData.consumableNames[GameCore.screen.unsignedShortAt(ChestData.contents[index], 1)],
                    " \u83b7\u5f97");
        } else if (GameCore.screen.unsignedShortAt(ChestData.contents[index], 0) == 3) {
            // Entry 1 is the equipment category and entry 2 the item id within it.
            GameCore.battleState.addMonster(GameCore.screen.unsignedShortAt(ChestData.contents[index], 1),
                    GameCore.screen.unsignedShortAt(ChestData.contents[index], 2));
            // The name is looked up with the category and entry 2 of that item's material row, the
            // same row initShop copies into shop entries.
            resultText = Renderer2.concatReversed(GameItemData.equipmentNames[GameCore.screen.unsignedShortAt(ChestData.contents[index], 1)][GameCore.screen.unsignedShortAt(
                    GameItemData.equipmentMaterials[GameCore.screen.unsignedShortAt(ChestData.contents[index], 1)][GameCore.screen.unsignedShortAt(ChestData.contents[index], 2)], 2)],
                    " \u83b7\u5f97");
        }
        // The reward text is queued as a battle-state message rather than shown in this screen's
        // own popup.
        GameCore.battleState.pushMessage(resultText, 13);
    }

    /**
     * Handles a key on the chest screen; returns false only when the player backs out from phase
     * 0, and ignores keys in phases 2 to 4.
     */
    final boolean handleChestKey(int key) {
        if (messageActive != 0) {
            handleMessageKey(key);
            return true;
        }
        switch (phase) {
        case 0:
            // Starting an attempt spends one key through consumeMaterials; with none, a 26-frame
            // notice is shown and the phase stays 0.
            if (-5 == key || 103 == key) {
                if (steelCount > 0) {
                    consumeMaterials(1);
                    phase = 1;
                } else {
                    String s1 = "\u9700\u8981\u4e07\u80fd\u94a5\u5319\u3002";
                    String s2 = "\u9700\u8981\u4e07\u80fd\u94a5\u5319\u3002";
                    messageText = "\u9700\u8981\u4e07\u80fd\u94a5\u5319\u3002";
                    messageActive = 1;
                    messageFrame = 0;
                    messageDuration = 26;
                    Renderer2.showMenu(4);
                }
                return true;
            }
            // Backing out is only possible before the pick starts moving.
            if (-7 == key)
                return false;
            break;

        case 1:
            // A press is judged against the leftmost pin still closed, since pins are sorted by
            // position and the loop stops at the first one.
            if ((-5 == key || 103 == key)
                    && choiceCount > 0)
                for (int k = 0; k < choiceFilled; k++)
                    if (rowSlots[k][0] <= 0) {
                        // The hit window is slideX within 3 of the pin; slideX starts at -40 and
                        // moves in steps of 2, so it takes even values and a pin at 40 is hit at
                        // 38, 40 or 42.
                        if (slideX < rowSlots[k][1] - 3
                                || slideX > rowSlots[k][1] + 3) {
                            waitFrames = 0;
                            phase = 3;
                            Renderer2.showMenu(4);
                            break;
                        }
                        // Opening a pin also bounces the pick up by 3, which the sliding frames
                        // bring back to 0.
                        rowSlots[k][0] = 1;
                        rollOffset = -3;
                        pickedCount++;
                        // When the count of opened pins reaches the placed pins, the attempt
                        // succeeds and phase 2 waits before the reward.
                        if (pickedCount >= choiceFilled) {
                            waitFrames = 0;
                            phase = 2;
                            Renderer2.showMenu(4);
                            break;
                        }
                        Renderer2.showMenu(4);
                        break;
                    }

            break;
        }
        return true;
    }

    /**
     * Sets the shop title, allocates fresh stock slots and fills them from the stock tables for
     * every tab of this shop type, then returns to the buy/sell choice.
     */
    final void initShop() {
        Renderer2.hideDialog();
        switch (shopType) {
        default:
            break;

        case 0:
            String s1 = "\u88c5\u5907\u5546\u5e97";
            String s2 = "\u88c5\u5907\u5546\u5e97";
            title = "\u88c5\u5907\u5546\u5e97";
            break;

        case 1:
            String s3 = "\u9970\u54c1\u5546\u5e97";
            String s4 = "\u9970\u54c1\u5546\u5e97";
            title = "\u9970\u54c1\u5546\u5e97";
            break;

        case 2:
            String s5 = "\u9053\u5177\u5546\u5e97";
            String s6 = "\u9053\u5177\u5546\u5e97";
            title = "\u9053\u5177\u5546\u5e97";
            break;
        }
        // All 126 equipment slots are recreated, so stock from a previously opened shop is
        // dropped.
        for (int k = 0; k < 126; k++) {
            itemSlots[k] = new TileSet();
            itemSlots[k].tileCount = 0;
            itemSlots[k].tileFlags = new short[17];
        }

        // The 21 consumable slots are shared by all consumable tabs; each fill below writes from
        // index 0.
        for (int k = 0; k < 21; k++) {
            stockSlots[k] = new SaveSlot();
            stockSlots[k].index = 0;
            stockSlots[k].savedValues = Renderer2.newIntArray(0, 8);
            stockSlots[k].flags = new short[4];
        }

        menuState = 0;
        // Equipment tabs fill itemSlots at k * 21, while consumable tabs fill stockSlots from 0.
        for (int k = 0; k < tabCounts[shopType]; k++)
            if (shopType == 0) {
                short[] itemTable = shopTablesA[shopIndex][k];
                // Entry 0 of the stock row is its item count.
                rowItemCounts[k] = GameCore.screen.unsignedShortAt(itemTable, 0);
                // Each equipment tab owns a block of 21 slots, the same base that handleShopKey
                // adds to rowOffset.
                int baseIndex = k * 21;
                int costIndex = k;
                for (int j = 0; j < rowItemCounts[k]; j++) {
                    int itemId = GameCore.screen.unsignedShortAt(itemTable, j + 1);
                    // The equipment shop's tab number is also the category index into the cost and
                    // material tables.
                    itemSlots[baseIndex + j].tileCount = GameItemData.equipmentCosts[costIndex][itemId];
                    // The 14 material values go to flags 3 to 16, so flags 0 to 2 stay free for
                    // id, starting level and current value.
                    for (int t = 0; t < 14; t++)
                        itemSlots[baseIndex + j].tileFlags[t + 3] = GameItemData.equipmentMaterials[costIndex][itemId][t];

                    // Flag 1 starts at 1 (the value forging raises and shows as the level) and
                    // flag 2 copies flag 9, so updateCost gives a new item a repair cost of 0.
                    itemSlots[baseIndex + j].tileFlags[0] = (short) itemId;
                    itemSlots[baseIndex + j].tileFlags[1] = 1;
                    itemSlots[baseIndex + j].tileFlags[2] = (short) GameCore.screen
                            .unsignedShortAt(itemSlots[baseIndex + j].tileFlags, 9);
                }

            } else if (1 == shopType) {
                short[] itemTable = shopTablesB[shopIndex][k];
                rowItemCounts[k] = GameCore.screen.unsignedShortAt(itemTable, 0);
                int baseIndex = k * 21;
                // Accessory categories follow the equipment shop's four, so tab 0 here is category
                // 4 and tab 1 category 5.
                int costIndex = tabCounts[0] + k;
                for (int j = 0; j < rowItemCounts[k]; j++) {
                    int itemId = GameCore.screen.unsignedShortAt(itemTable, j + 1);
                    // Only the first two accessory tabs are equipment; tab 2 holds consumables and
                    // goes into stockSlots.
                    if (k < 2) {
                        itemSlots[baseIndex + j].tileCount = GameItemData.equipmentCosts[costIndex][itemId];
                        for (int t = 0; t < 14; t++)
                            itemSlots[baseIndex + j].tileFlags[t + 3] = GameItemData.equipmentMaterials[costIndex][itemId][t];

                        itemSlots[baseIndex + j].tileFlags[0] = (short) itemId;
                        itemSlots[baseIndex + j].tileFlags[1] = 1;
                        itemSlots[baseIndex + j].tileFlags[2] = (short) GameCore.screen
                                .unsignedShortAt(itemSlots[baseIndex + j].tileFlags, 9);
                        continue;
                    }
                    // Price in index, id in flags[1], the first effect value in flags[2]; flags[0]
                    // set to 1 marks the slot filled.
                    stockSlots[j].index = GameItemData.consumablePrices[itemId];
                    stockSlots[j].flags[0] = 1;
                    stockSlots[j].flags[1] = (short) itemId;
                    stockSlots[j].flags[2] = (short) GameCore.screen
                            .unsignedShortAt(GameItemData.consumableEffects[itemId], 0);
                    stockSlots[j].flags[3] = 0;
                }

            } else if (2 == shopType) {
                // The item shop has a single consumable tab, so tabCounts[2] is 1 and only
                // rowItemCounts[0] is set.
                short[] itemTable = forgeTable[shopIndex];
                rowItemCounts[k] = GameCore.screen.unsignedShortAt(itemTable, 0);
                for (int j = 0; j < rowItemCounts[k]; j++) {
                    int itemId = GameCore.screen.unsignedShortAt(itemTable, j + 1);
                    stockSlots[j].index = GameItemData.consumablePrices[itemId];
                    stockSlots[j].flags[0] = 1;
                    stockSlots[j].flags[1] = (short) itemId;
                    stockSlots[j].flags[2] = (short) GameCore.screen
                            .unsignedShortAt(GameItemData.consumableEffects[itemId], 0);
                    stockSlots[j].flags[3] = 0;
                }

            }

        // Closes the quantity dialog, points the buy/sell choice at buy and clears any leftover
        // message.
        actionMode = 0;
        column = 0;
        messageActive = 0;
    }

    /**
     * Opens the smith on its top menu with repair highlighted and no pending result or popup.
     */
    final void initSmith() {
        Renderer2.hideDialog();
        mode = 2;
        tabIndex = 0;
        pendingAction = 0;
        popupState = 0;
        messageActive = 0;
    }

    /**
     * Draws the shopkeeper for the current shop type as two layered sprites; the equipment shop's
     * pair is mirrored.
     */
    final void drawShopkeeper() {
        switch (shopType) {
        default:
            break;

        case 0:
            GameCore.screen.drawImageFlipped(GameCore.screen.imageCache[2][97], panelX + 28,
                    panelY + 55, 20, 1, GameCore.screen.getTable(2, 97));
            GameCore.screen.drawImageFlipped(GameCore.screen.imageCache[2][98], panelX + 28,
                    panelY + 55, 20, 1, GameCore.screen.getTable(2, 98));
            break;

        case 1:
            GameCore.screen.drawSprite(GameCore.screen.imageCache[2][95], panelX + 10,
                    panelY + 58, 20, GameCore.screen.getTable(2, 95));
            GameCore.screen.drawSprite(GameCore.screen.imageCache[2][96], panelX + 10,
                    panelY + 58, 20, GameCore.screen.getTable(2, 96));
            break;

        case 2:
            GameCore.screen.drawSprite(GameCore.screen.imageCache[2][99], panelX + 10,
                    panelY + 58, 20, GameCore.screen.getTable(2, 99));
            GameCore.screen.drawSprite(GameCore.screen.imageCache[2][100], panelX + 10,
                    panelY + 58, 20, GameCore.screen.getTable(2, 100));
            break;
        }
    }

    /**
     * Draws the quantity dialog for actionMode 1 (buy) or 2 (sell), with the running total price;
     * other modes leave the unit price at 0.
     */
    final void drawQuantityDialog() {
        int index = 0;
        if (1 == actionMode) {
            // When buying, the unit price comes from the consumable stock under the cursor.
            index = stockSlots[cellOffset + rowOffset].index;
            GameCore.panel.drawDialog(panelX, panelY, 142, 142, "\u8d2d\u4e70", true, 2);
            Renderer2.drawText("\u8981\u8d2d\u4e70\u5417\uff1f", GameCore.screen.textPage, GameCore.screen.textCount
                    - 50 + 68, 17);
        } else if (2 == actionMode) {
            // When selling, the unit price is the inventory entry's own index value, found through
            // slotIndices.
            index = GameCore.playerData.skillBook[Renderer2.shortAt(slotIndices, cellOffset
                    + rowOffset)].index;
            GameCore.panel.drawDialog(panelX, panelY, 142, 142, "\u5356\u51fa", true, 2);
            Renderer2.drawText("\u8981\u5356\u51fa\u5417\uff1f", GameCore.screen.textPage, GameCore.screen.textCount
                    - 50 + 68, 17);
        }
        GameCore.screen.drawSprite(GameCore.screen.imageCache[10][132], (GameCore.screen.textPage - 70) + 58
                + 10, GameCore.screen.textCount - 50 + 24, 20, GameCore.screen.getTable(10, 132));
        GameCore.screen.drawImageFlipped(GameCore.screen.imageCache[10][132], (GameCore.screen.textPage - 70) + 96
                + 10, GameCore.screen.textCount - 50 + 24, 20, 1, GameCore.screen.getTable(10, 132));
        resultText = (new StringBuffer()).append(quantity).toString();
        Renderer2.drawText(resultText, (GameCore.screen.textPage - 70) + 70 + 10, GameCore.screen.textCount - 50
                + 20, 20);
        GameCore.setPenColor(0xffffff);
        Renderer2.drawText("\u6570\u91cf", (GameCore.screen.textPage - 70) + 23,
                GameCore.screen.textCount - 50 + 20, 20);
        Renderer2.drawText("\u4e2a", (GameCore.screen.textPage - 70) + 120,
                GameCore.screen.textCount - 50 + 20, 20);
        Renderer2.drawText("\u4ef7\u683c", (GameCore.screen.textPage - 70) + 23,
                GameCore.screen.textCount - 50 + 41, 20);
        // The total is unit price times quantity, e.g. 15 gold for 4 items shows 60.
        GameCore.panel.drawNamedText(index * quantity, (GameCore.screen.textPage - 70) + 98 + 2,
                (GameCore.screen.textCount - 50 + 41) + 2);
    }

    /**
     * Handles a key on the shop screen; returns false only when backing out of the buy/sell
     * choice. The quantity dialog, when open, takes every key before the menu states.
     */
    final boolean handleShopKey(int key) {
        if (messageActive != 0) {
            handleMessageKey(key);
            return true;
        }
        // Any mode other than 0 means the quantity dialog is open.
        if (actionMode != 0) {
            switch (key) {
            case -7:
                actionMode = 0;
                break;

            case -5:
            case 103:
                if (1 == actionMode) {
                    // The check uses the full total, unit price times quantity, before anything is
                    // added.
                    if (GameCore.playerData.player.gold >= stockSlots[cellOffset
                            + rowOffset].index
                            * quantity) {
                        // Gold is only spent when addItem reports the items fit; otherwise a
                        // notice is shown and gold is kept.
                        if (GameCore.battleState.addItem(GameCore.screen
                                .unsignedShortAt(stockSlots[rowOffset + cellOffset].flags,
                                        1), quantity)) {
                            GameMenu.spendGold(stockSlots[rowOffset + cellOffset].index
                                    * quantity);
                            String s1 = "\u7ed3\u675f\u8d2d\u4e70\uff01\uff01";
                            String s2 = "\u7ed3\u675f\u8d2d\u4e70\uff01\uff01";
                            messageText = "\u7ed3\u675f\u8d2d\u4e70\uff01\uff01";
                        } else {
                            String s3 = "\u6ca1\u6709\u7a7a\u680f\u3002";
                            String s4 = "\u6ca1\u6709\u7a7a\u680f\u3002";
                            messageText = "\u6ca1\u6709\u7a7a\u680f\u3002";
                        }
                        // With enough gold the dialog closes whatever the outcome; with too little
                        // it stays open behind the notice so the amount can be lowered.
                        actionMode = 0;
                    } else {
                        String s5 = "\u91d1\u989d\u4e0d\u8db3\u3002";
                        String s6 = "\u91d1\u989d\u4e0d\u8db3\u3002";
                        messageText = "\u91d1\u989d\u4e0d\u8db3\u3002";
                    }
                    messageActive = 1;
                    messageFrame = 0;
                    messageDuration = 26;
                    Renderer2.showMenu(4);
                } else if (2 == actionMode) {
                    // Selling pays unit price times count, then either empties the inventory slot
                    // or lowers its stack.
                    int slotIndex = cellOffset + rowOffset;
                    int count = quantity;
                    int queueIndex = Renderer2.shortAt(slotIndices, slotIndex);
                    int itemType = GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[queueIndex].flags, 1);
                    GameMenu.addGold(GameCore.playerData.skillBook[queueIndex].index * count);
                    int owned = GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[queueIndex].flags, 3);
                    // Selling the whole stack clears the slot and closes the gap in slotIndices so
                    // the list stays packed.
                    if (count == owned) {
                        GameCore.mapData.clearSlot(queueIndex);
                        int k2;
                        // Each later entry moves down one place and the freed last place is set to
                        // -1; e.g. removing entry 1 of 3 moves entry 2 to 1 and marks 2 as -1.
                        for (k2 = slotIndex; k2 < itemCount - 1; k2++)
                            slotIndices[k2] = (short) Renderer2.shortAt(
                                    slotIndices, k2 + 1);

                        slotIndices[k2] = -1;
                        itemCount--;
                    } else {
                        // A partial sale keeps the slot with the rest, e.g. selling 3 of 5 leaves
                        // 2.
                        int remaining = owned - count;
                        GameCore.playerData.skillBook[queueIndex].flags[3] = (short) remaining;
                    }
                    // Items whose type passes isSpecialTile also get applyItemEffect with -1 when
                    // sold.
                    if (GameScreen.isSpecialTile(itemType))
                        GameScreen.applyItemEffect(1, itemType, -1);
                    actionMode = 0;
                    String s7 = "\u7ed3\u675f\u5356\u51fa\uff01\uff01";
                    String s8 = "\u7ed3\u675f\u5356\u51fa\uff01\uff01";
                    messageText = "\u7ed3\u675f\u5356\u51fa\uff01\uff01";
                    messageActive = 1;
                    messageFrame = 0;
                    messageDuration = 26;
                    Renderer2.showMenu(4);
                }
                break;

            case -4:
            case 104:
                // Both dialog modes raise the amount by 1 up to maxQuantity.
                if (1 == actionMode)
                    quantity = Renderer2.min(maxQuantity, quantity + 1);
                else if (2 == actionMode)
                    quantity = Renderer2.min(maxQuantity, quantity + 1);
                break;

            case -3:
            case 102:
                // Lowering never goes under 1, so the dialog can never buy or sell zero.
                quantity = Renderer2.max(1, quantity - 1);
                break;

            case -2:
            case 98:
                // Steps of 10 are clamped too, e.g. 5 becomes 1 and 95 with a limit of 99 becomes
                // 99.
                quantity = Renderer2.max(1, quantity - 10);
                break;

            case -1:
            case 116:
                quantity = Renderer2.min(maxQuantity, quantity + 10);
                break;
            }
            return true;
        }
        // menuState 0 is the buy/sell choice, 1 the buy lists and 2 the sell lists.
        switch (menuState) {
        default:
            break;

        case 0:
            switch (key) {
            case -7:
                return false;

            case -5:
            case 103:
                // Choosing buy opens the buy lists; choosing sell prepares the sell lists first.
                if (column == 0)
                    menuState = 1;
                else {
                    menuState = 2;
                    // Equipment sell lists need the player's list for the first category: 0 in the
                    // equipment shop, 4 in the accessory shop.
                    if (shopType == 0 || 1 == shopType
                            && column < 2)
                        GameScreen.selectEquipmentList(1 == shopType ? tabCounts[0] : 0);
                    // Consumable sell lists are rebuilt from the 40 inventory slots, keeping
                    // filled slots whose savedValues[0] is at least 1.
                    if (1 == shopType || 2 == shopType) {
                        slotIndices = new short[40];
                        itemCount = 0;
                        for (int j = 0; j < 40; j++)
                            if (GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[j].flags, 0) != 0
                                    && 1 <= GameCore.playerData.skillBook[j].savedValues[0]) {
                                slotIndices[itemCount] = (short) j;
                                itemCount++;
                            }

                    }
                }
                // Every list opens with the tab bar focused, tab 0 and the cursor at the top.
                rowOffset = 0;
                inPanel = true;
                column = 0;
                cellOffset = 0;
                Renderer2.showMenu(4);
                break;

            case -4:
            case -3:
            case 102:
            case 104:
                // The buy/sell choice has two entries, so any sideways key toggles it.
                column = (column + 1) % 2;
                Renderer2.showMenu(4);
                break;
            }
            break;

        case 1:
            // With the tab bar focused, sideways keys change tab and the other movement keys move
            // focus into the list.
            if (inPanel) {
                switch (key) {
                case -7:
                    column = 0;
                    menuState = 0;
                    break;

                case -5:
                case -2:
                case -1:
                case 98:
                case 103:
                case 116:
                    inPanel = false;
                    break;

                case -4:
                case 104:
                    // Equipment tabs start rowOffset at their 21-slot base, e.g. tab 2 starts at
                    // 42; consumable tabs start at 0.
                    column = (column + 1)
                            % tabCounts[shopType];
                    if (shopType == 0
                            || 1 == shopType && column < 2)
                        rowOffset = column * 21;
                    else
                        rowOffset = 0;
                    cellOffset = 0;
                    Renderer2.showMenu(4);
                    break;

                case -3:
                case 102:
                    // Adding the tab count before subtracting keeps the value non-negative, e.g.
                    // tab 0 of 4 steps back to 3.
                    column = ((column + tabCounts[shopType]) - 1)
                            % tabCounts[shopType];
                    if (shopType == 0
                            || 1 == shopType && column < 2)
                        rowOffset = column * 21;
                    else
                        rowOffset = 0;
                    cellOffset = 0;
                    Renderer2.showMenu(4);
                    break;
                }
            } else {
                switch (key) {
                case -7:
                    inPanel = true;
                    break;

                case -5:
                case 103:
                    // rowOffset % 21 strips the tab base, so this is the item's place in the tab;
                    // rows past the tab's count are ignored.
                    int index = rowOffset % 21 + cellOffset;
                    if (index >= rowItemCounts[column])
                        return true;
                    // Equipment is bought one at a time straight away; consumables open the
                    // quantity dialog.
                    if (shopType == 0
                            || 1 == shopType && column < 2) {
                        if (GameCore.playerData.player.gold >= itemSlots[rowOffset
                                + cellOffset].tileCount) {
                            // The category passed along is the tab plus 4 in the accessory shop,
                            // and the id comes from tileFlags[0]; gold is only spent when the add
                            // succeeds.
                            if (GameCore.battleState.addMonster(column
                                    + (1 == shopType ? tabCounts[0] : 0), GameCore.screen
                                    .unsignedShortAt(itemSlots[rowOffset + cellOffset].tileFlags,
                                            0))) {
                                GameMenu
                                        .spendGold(itemSlots[rowOffset
                                                + cellOffset].tileCount);
                                String s9 = "\u7ed3\u675f\u8d2d\u4e70\uff01\uff01";
                                String s10 = "\u7ed3\u675f\u8d2d\u4e70\uff01\uff01";
                                messageText = "\u7ed3\u675f\u8d2d\u4e70\uff01\uff01";
                            } else {
                                String s11 = "\u6ca1\u6709\u7a7a\u680f\u3002";
                                String s12 = "\u6ca1\u6709\u7a7a\u680f\u3002";
                                messageText = "\u6ca1\u6709\u7a7a\u680f\u3002";
                            }
                        } else {
                            String s13 = "\u91d1\u989d\u4e0d\u8db3\u3002";
                            String s14 = "\u91d1\u989d\u4e0d\u8db3\u3002";
                            messageText = "\u91d1\u989d\u4e0d\u8db3\u3002";
                        }
                        messageActive = 1;
                        messageFrame = 0;
                        messageDuration = 26;
                        Renderer2.showMenu(4);
                    } else if (GameScreen.hasEmptySlot()) {
                        quantity = 1;
                        maxQuantity = 99;
                        actionMode = 1;
                        Renderer2.showMenu(4);
                    } else {
                        String s15 = "\u6ca1\u6709\u7a7a\u680f\u3002";
                        String s16 = "\u6ca1\u6709\u7a7a\u680f\u3002";
                        messageText = "\u6ca1\u6709\u7a7a\u680f\u3002";
                        messageActive = 1;
                        messageFrame = 0;
                        messageDuration = 26;
                        Renderer2.showMenu(4);
                    }
                    break;

                case -4:
                case 104:
                    // Moving forward scrolls once the cursor reaches row 3 and more items remain
                    // below, otherwise the cursor moves; e.g. with 9 items the scroll stops at 3.
                    if (cellOffset >= 3
                            && rowOffset % 21 < rowItemCounts[column] - 6)
                        rowOffset++;
                    else
                        cellOffset++;
                    // Stepping past the sixth row wraps back to the top of the tab.
                    if (cellOffset >= 6) {
                        if (shopType == 0
                                || 1 == shopType && column < 2)
                            rowOffset = column * 21;
                        else
                            rowOffset = 0;
                        cellOffset = 0;
                    }
                    Renderer2.showMenu(4);
                    break;

                case -3:
                case 102:
                    // Moving back scrolls while the cursor is at or above row 3 and the list is
                    // scrolled.
                    if (cellOffset <= 3 && rowOffset % 21 > 0)
                        rowOffset--;
                    else
                        cellOffset--;
                    // Stepping above the first row wraps to the last row with the list scrolled to
                    // its end, or unscrolled if the tab has 6 items or fewer.
                    if (cellOffset < 0) {
                        if (shopType == 0
                                || 1 == shopType && column < 2)
                            rowOffset = Renderer2.max(
                                    column * 21,
                                    column * 21
                                            + rowItemCounts[column] - 6);
                        else
                            rowOffset = Renderer2.max(0,
                                    rowItemCounts[column] - 6);
                        cellOffset = 5;
                    }
                    Renderer2.showMenu(4);
                    break;

                // Up and down leave the list and give focus back to the tab bar.
                case -2:
                case -1:
                case 98:
                case 116:
                    inPanel = true;
                    break;
                }
            }
            break;

        // Sell lists: rowOffset is a plain scroll here, with no tab base.
        case 2:
            if (inPanel) {
                switch (key) {
                case -7:
                    // Backing out leaves the buy/sell choice on sell.
                    column = 1;
                    menuState = 0;
                    break;

                case -5:
                case -2:
                case -1:
                case 98:
                case 103:
                case 116:
                    inPanel = false;
                    break;

                case -4:
                case 104:
                    column = (column + 1)
                            % tabCounts[shopType];
                    // A new tab resets the scroll and, for equipment, loads the player's list of
                    // that category.
                    rowOffset = 0;
                    cellOffset = 0;
                    if (shopType == 0
                            || 1 == shopType && column < 2)
                        GameScreen.selectEquipmentList(column
                                + (1 == shopType ? tabCounts[0] : 0));
                    Renderer2.showMenu(4);
                    break;

                case -3:
                case 102:
                    column = ((column + tabCounts[shopType]) - 1)
                            % tabCounts[shopType];
                    rowOffset = 0;
                    cellOffset = 0;
                    if (shopType == 0
                            || 1 == shopType && column < 2)
                        GameScreen.selectEquipmentList(column
                                + (1 == shopType ? tabCounts[0] : 0));
                    Renderer2.showMenu(4);
                    break;
                }
            } else {
                switch (key) {
                case -7:
                    inPanel = true;
                    break;

                case -5:
                case 103:
                    // Rows past the player's count for that category, or past itemCount for
                    // consumables, are ignored.
                    if (shopType == 0
                            || 1 == shopType && column < 2) {
                        if (rowOffset
                                + cellOffset >= GameCore.playerData.levelCounts[column
                                + (1 == shopType ? tabCounts[0] : 0)])
                            return true;
                    } else if (rowOffset + cellOffset >= itemCount)
                        return true;
                    if (shopType == 0
                            || 1 == shopType && column < 2) {
                        // The entry recorded in effectValues for this category cannot be sold; any
                        // other entry is sold for its stored price.
                        if (GameCore.playerData.player.effectValues[column
                                + (1 == shopType ? tabCounts[0] : 0)] != rowOffset
                                + cellOffset) {
                            GameMenu.addGold(GameCore.playerData.equippedBag[rowOffset
                                    + cellOffset].tileCount);
                            // removeEquipment deletes the entry and keeps effectValues pointing at
                            // the same equipped entry.
                            removeEquipment(column
                                    + (1 == shopType ? tabCounts[0] : 0),
                                    rowOffset + cellOffset);
                            String s17 = "\u7ed3\u675f\u5356\u51fa\uff01\uff01";
                            String s18 = "\u7ed3\u675f\u5356\u51fa\uff01\uff01";
                            messageText = "\u7ed3\u675f\u5356\u51fa\uff01\uff01";
                        } else {
                            String s19 = "\u4e0d\u80fd\u5356\u51fa\uff01";
                            String s20 = "\u4e0d\u80fd\u5356\u51fa\uff01";
                            messageText = "\u4e0d\u80fd\u5356\u51fa\uff01";
                        }
                        messageActive = 1;
                        messageFrame = 0;
                        messageDuration = 26;
                        Renderer2.showMenu(4);
                    } else {
                        // Consumable sales open the quantity dialog preset to the whole stack.
                        maxQuantity = GameCore.screen
                                .unsignedShortAt(
                                        GameCore.playerData.skillBook[Renderer2
                                                .shortAt(
                                                        slotIndices,
                                                        rowOffset + cellOffset)].flags, 3);
                        quantity = maxQuantity;
                        actionMode = 2;
                        Renderer2.showMenu(4);
                    }
                    break;

                case -4:
                case 104:
                    // The scroll limit is the list length minus the 6 visible rows.
                    int limit = 0;
                    if (shopType == 0
                            || 1 == shopType && column < 2)
                        limit = GameCore.playerData.levelCounts[column
                                + (1 == shopType ? tabCounts[0] : 0)] - 6;
                    else
                        limit = itemCount - 6;
                    if (cellOffset >= 3 && rowOffset < limit)
                        rowOffset++;
                    else
                        cellOffset++;
                    // Past the sixth row the sell list wraps to the top.
                    if (cellOffset >= 6) {
                        rowOffset = 0;
                        cellOffset = 0;
                    }
                    Renderer2.showMenu(4);
                    break;

                case -3:
                case 102:
                    if (cellOffset <= 3 && rowOffset > 0)
                        rowOffset--;
                    else
                        cellOffset--;
                    // The wrap to the last row scrolls to the end, or to 0 for short lists.
                    int limit2 = 0;
                    if (shopType == 0
                            || 1 == shopType && column < 2)
                        limit2 = GameCore.playerData.levelCounts[column
                                + (1 == shopType ? tabCounts[0] : 0)] - 6;
                    else
                        limit2 = itemCount - 6;
                    if (cellOffset < 0) {
                        rowOffset = Renderer2.max(0, limit2);
                        cellOffset = 5;
                    }
                    Renderer2.showMenu(4);
                    break;

                case -2:
                case -1:
                case 98:
                case 116:
                    inPanel = true;
                    break;
                }
            }
            break;
        }
        return true;
    }

    /** Removes an equipment entry of the given type and shifts the following ones down. */
    static void removeEquipment(int column, int slot) {
        // removeEquipment first selects the category's list so equippedBag refers to it.
        GameScreen.selectEquipmentList(column);
        // Entries after the removed one move down, so an equipped index above it drops by one to
        // keep naming the same entry.
        if (GameCore.playerData.player.effectValues[column] > slot)
            GameCore.playerData.player.effectValues[column]--;
        int i;
        // Shifts every later entry down one place, copying price and all 17 flags.
        for (i = slot; i < GameCore.playerData.levelCounts[column] - 1; i++) {
            GameCore.playerData.equippedBag[i].tileCount = GameCore.playerData.equippedBag[i + 1].tileCount;
            for (int k = 0; k < 17; k++)
                GameCore.playerData.equippedBag[i].tileFlags[k] = GameCore.playerData.equippedBag[i + 1].tileFlags[k];

        }

        // The freed last entry gets a fresh flag array.
        GameCore.playerData.equippedBag[i].tileCount = 0;
        GameCore.playerData.equippedBag[i].tileFlags = new short[17];
        GameCore.playerData.levelCounts[column]--;
        // The count is clamped so removing from an empty list leaves it at 0.
        GameCore.playerData.levelCounts[column] = Renderer2.max(0, GameCore.playerData.levelCounts[column]);
    }

    /**
     * Handles a key on the smith screen; returns false only when backing out of the top menu.
     * Message, confirm dialog, pending result and popup take keys first, in that order.
     */
    final boolean handleSmithKey(int key) {
        if (messageActive != 0) {
            handleMessageKey(key);
            return true;
        }
        // The confirm dialog takes every key while open.
        if (confirmState != 0) {
            handleConfirmKey(key);
            return true;
        }
        // Keys are ignored until applySmithResult has handled the recorded result.
        if (pendingAction != 0)
            return true;
        // handleForgeKey returns false when the first button is confirmed, which is what lets the
        // popup's action run.
        if (popupState != 0) {
            if (!handleForgeKey(key)) {
                switch (popupState) {
                default:
                    popupState = 0;
                    break;

                case 3:
                    // Success chance falls with the level in tileFlags[1]: the roll must not
                    // exceed max(5, 110 - level * 20), e.g. 90 at level 1, 50 at level 3 and 5
                    // from level 6 up.
                    if (GameCore.screen.randomInRange(0, 101) <= Renderer2.max(5, 110 - GameCore.screen
                            .unsignedShortAt(GameCore.playerData.equippedBag[cursorCol + cursorRow].tileFlags, 1) * 20))
                        pendingAction = 2;
                    else
                        pendingAction = 3;
                    popupState = 0;
                    break;

                // Popup 4 turns into the paid confirm dialog, with the yes choice preselected.
                case 4:
                    String s1 = "\u8fde\u63a5\u65f6\u4ea7\u751f\u8d39\u7528\u3002\u8981\u8fde\u63a5\u5417\uff1f";
                    String s2 = "\u8fde\u63a5\u65f6\u4ea7\u751f\u8d39\u7528\u3002\u8981\u8fde\u63a5\u5417\uff1f";
                    confirmText = "\u8fde\u63a5\u65f6\u4ea7\u751f\u8d39\u7528\u3002\u8981\u8fde\u63a5\u5417\uff1f";
                    confirmState = 2;
                    confirmChoice = 0;
                    break;
                }
            }
            return true;
        }
        switch (mode) {
        default:
            break;

        case 0:
        case 1:
            // With the tab bar focused, sideways keys change category and the cursor goes back to
            // the top.
            if (subFocus) {
                switch (key) {
                case -7:
                    tabIndex = 0;
                    mode = 2;
                    break;

                case -5:
                case -2:
                case -1:
                case 98:
                case 103:
                case 116:
                    subFocus = false;
                    updateCost();
                    Renderer2.showMenu(4);
                    break;

                case -4:
                case 104:
                    // The tab number is also the category passed to selectEquipmentList, from 0 to
                    // 5 for repair and 0 to 3 for forge.
                    tabIndex = (tabIndex + 1) % subTabCounts[mode];
                    cursorCol = 0;
                    cursorRow = 0;
                    GameScreen.selectEquipmentList(tabIndex);
                    Renderer2.showMenu(4);
                    break;

                case -3:
                case 102:
                    tabIndex = ((tabIndex + subTabCounts[mode]) - 1)
                            % subTabCounts[mode];
                    cursorCol = 0;
                    cursorRow = 0;
                    GameScreen.selectEquipmentList(tabIndex);
                    Renderer2.showMenu(4);
                    break;
                }
            } else {
                switch (key) {
                case -7:
                    subFocus = true;
                    break;

                case -5:
                case 103:
                    // Rows past the category's count do nothing.
                    if (cursorCol + cursorRow >= GameCore.playerData.levelCounts[tabIndex])
                        return true;
                    if (mode == 0) {
                        // Repair needs a nonzero cost and enough gold; a zero cost means the entry
                        // is already at full value.
                        if (costValue != 0
                                && GameCore.playerData.player.gold >= costValue) {
                            pendingAction = 1;
                        } else {
                            if (costValue == 0) {
                                String s3 = "\u4e0d\u5fc5\u4fee\u7406\u7684\u88c5\u5907\u3002";
                                String s4 = "\u4e0d\u5fc5\u4fee\u7406\u7684\u88c5\u5907\u3002";
                                messageText = "\u4e0d\u5fc5\u4fee\u7406\u7684\u88c5\u5907\u3002";
                            } else if (GameCore.playerData.player.gold < costValue) {
                                String s5 = "\u91d1\u989d\u4e0d\u8db3\u3002";
                                String s6 = "\u91d1\u989d\u4e0d\u8db3\u3002";
                                messageText = "\u91d1\u989d\u4e0d\u8db3\u3002";
                            }
                            messageActive = 1;
                            messageFrame = 0;
                            messageDuration = 26;
                            Renderer2.showMenu(4);
                        }
                    } else if (1 == mode)
                        if (steelCount >= costValue) {
                            // Forging opens the forge popup for the cursor entry, with the first
                            // button preselected and the cost and stock in its text.
                            popupState = 3;
                            forgeIndex = 3;
                            confirmIndex = 0;
                            message = (new StringBuffer("\u6d88\u8017"))
                                    .append(costValue)
                                    .append(
                                            "\u4e2a\u94a2.\uff08\u73b0\u6709\uff1a")
                                    .append(steelCount).append("\u4e2a\uff09")
                                    .toString();
                        } else {
                            String s7 = "\u5236\u7ec3\u94a2\u4e0d\u8db3\u3002";
                            String s8 = "\u5236\u7ec3\u94a2\u4e0d\u8db3\u3002";
                            messageText = "\u5236\u7ec3\u94a2\u4e0d\u8db3\u3002";
                            messageActive = 1;
                            messageFrame = 0;
                            messageDuration = 26;
                            Renderer2.showMenu(4);
                        }
                    break;

                case -4:
                case 104:
                    // The smith list scrolls like the shop lists: scroll once row 3 is reached and
                    // items remain, wrap after row 5; the cost is recomputed for the new entry.
                    if (cursorRow >= 3
                            && cursorCol < GameCore.playerData.levelCounts[tabIndex] - 6)
                        cursorCol++;
                    else
                        cursorRow++;
                    if (cursorRow >= 6) {
                        cursorCol = 0;
                        cursorRow = 0;
                    }
                    updateCost();
                    Renderer2.showMenu(4);
                    break;

                case -3:
                case 102:
                    if (cursorRow <= 3 && cursorCol > 0)
                        cursorCol--;
                    else
                        cursorRow--;
                    // Stepping above the top wraps to the last row scrolled to the list's end.
                    if (cursorRow < 0) {
                        cursorCol = Renderer2.max(0,
                                GameCore.playerData.levelCounts[tabIndex] - 6);
                        cursorRow = 5;
                    }
                    updateCost();
                    Renderer2.showMenu(4);
                    break;

                case -2:
                case -1:
                case 98:
                case 116:
                    subFocus = true;
                    break;
                }
            }
            break;

        // Top menu: confirm enters repair (0) or forge (1) on category 0; sideways keys toggle
        // between the two.
        case 2:
            switch (key) {
            case -7:
                return false;

            case -5:
            case 103:
                // The highlighted top menu entry becomes the mode.
                mode = tabIndex;
                subFocus = true;
                tabIndex = 0;
                cursorCol = 0;
                cursorRow = 0;
                GameScreen.selectEquipmentList(0);
                // Forging counts material type 6, which steelCount then holds and consumeMaterials
                // spends.
                if (1 == mode)
                    countMaterials(6);
                Renderer2.showMenu(4);
                break;

            case -4:
            case -3:
            case 102:
            case 104:
                tabIndex = (tabIndex + 1) % 2;
                Renderer2.showMenu(4);
                break;
            }
            break;
        }
        return true;
    }

    /** Repair cost in repair mode, steel needed in forge mode. */
    private void updateCost() {
        // Rows past the list's count keep the previous cost.
        if (cursorCol + cursorRow >= GameCore.playerData.levelCounts[tabIndex])
            return;
        // Repair cost is (flag 9 - flag 2) * 10 * (flag 12 / 10 + 1), e.g. 40 and 25 with flag 12
        // at 23 give 15 * 10 * 3 = 450 gold; forge cost is the entry's level in flag 1.
        if (mode == 0)
            costValue = (GameCore.screen.unsignedShortAt(GameCore.playerData.equippedBag[cursorCol
                    + cursorRow].tileFlags, 9) - GameCore.screen.unsignedShortAt(GameCore.playerData.equippedBag[cursorCol
                    + cursorRow].tileFlags, 2))
                    * 10
                    * (GameCore.screen.unsignedShortAt(GameCore.playerData.equippedBag[cursorCol
                            + cursorRow].tileFlags, 12) / 10 + 1);
        else
            costValue = GameCore.screen
                    .unsignedShortAt(GameCore.playerData.equippedBag[cursorCol + cursorRow].tileFlags, 1);
    }

    /**
     * Carries out the recorded smith result; a key of 0 works on the entry equipped in category
     * mapData.cursor and spends one material, any other value works on the smith cursor entry and
     * spends costValue. Returns false in every case.
     */
    final boolean applySmithResult(int key) {

        int slot = 0;
        // The equipped index of category mapData.cursor names the entry when key is 0.
        if (key == 0)
            slot = GameCore.playerData.player.effectValues[GameCore.mapData.cursor];
        else
            slot = cursorCol + cursorRow;
        // Repair restores flag 2 to flag 9, which brings the repair cost back to 0.
        if (1 == pendingAction) {
            GameCore.playerData.equippedBag[slot].tileFlags[2] = (short) GameCore.screen
                    .unsignedShortAt(GameCore.playerData.equippedBag[slot].tileFlags, 9);
            // With key 0 the repair is paid with one material instead of gold.
            if (key == 0)
                consumeMaterials(1);
            else {
                GameMenu.spendGold(costValue);
                updateCost();
            }
        } else {
            if (2 == pendingAction) {
                // An equipped entry's bonus is removed before and reapplied after the change, so
                // the player's stats move by the difference.
                if (key == 0
                        || 1 == key && GameCore.playerData.player.effectValues[tabIndex] == cursorCol
                                + cursorRow)
                    GameCore.mapData.applyItemBonus(GameCore.playerData.equippedBag[slot].tileFlags, false);
                // Success raises the level by one.
                GameCore.playerData.equippedBag[slot].tileFlags[1] = (short) (GameCore.screen
                        .unsignedShortAt(GameCore.playerData.equippedBag[slot].tileFlags, 1) + 1);
                // Flag 7 gains a random amount from randomInRange(1, flag 8 + 1), e.g. with flag 8
                // at 4 the range is randomInRange(1, 5).
                GameCore.playerData.equippedBag[slot].tileFlags[7] = (short) (GameCore.screen
                        .unsignedShortAt(GameCore.playerData.equippedBag[slot].tileFlags, 7) + GameCore.screen
                        .randomInRange(1, GameCore.screen
                                .unsignedShortAt(GameCore.playerData.equippedBag[slot].tileFlags, 8) + 1));
                if (key == 0
                        || 1 == key && GameCore.playerData.player.effectValues[tabIndex] == cursorCol
                                + cursorRow)
                    GameCore.mapData.applyItemBonus(GameCore.playerData.equippedBag[slot].tileFlags, true);
            } else if (3 == pendingAction && 1 == key) {
                // A failure on the equipped entry first removes its bonus and clears that
                // category's effect.
                if (GameCore.playerData.player.effectValues[tabIndex] == cursorCol + cursorRow) {
                    GameCore.mapData.applyItemBonus(GameCore.playerData.equippedBag[slot].tileFlags, false);
                    GameCore.playerData.player.effects[tabIndex] = 0;
                }
                // The destroyed entry is kept in cursorItem before removal.
                cursorItem.tileCount = GameCore.playerData.equippedBag[slot].tileCount;
                for (int k = 0; k < 17; k++)
                    cursorItem.tileFlags[k] = GameCore.playerData.equippedBag[slot].tileFlags[k];

                if (GameCore.playerData.player.effectValues[tabIndex] == cursorCol + cursorRow)
                    GameCore.playerData.player.effectValues[tabIndex] = -1;
                // effectValues is already -1 for an equipped entry, so removeEquipment leaves it
                // as -1.
                removeEquipment(tabIndex, cursorCol + cursorRow);
            }
            // Forging spends material on success and failure alike; updateCost then reads whatever
            // entry now sits under the cursor.
            if (key == 0)
                consumeMaterials(1);
            else {
                consumeMaterials(costValue);
                updateCost();
            }
            // When a save is pending, play time is brought up to date first so the save stores it.
            if (GameCore.menuState.pendingSave) {
                updatePlayTime();
                GameCore.menuState.saveGame(0);
            }
        }
        return false;
    }

    /**
     * Draws the message popup centred on textPage and textCount and closes it itself after
     * messageDuration frames, so it only times out while this is called each frame.
     */
    final void drawMessage() {
        // The 144 by 50 panel starts 72 left and 25 above the centre point.
        Renderer.drawPanel(GameCore.screen.textPage - 72, GameCore.screen.textCount - 25, 144, 50, 0);
        GameCore.setPenColor(0xffffff);
        GameCore.screen.layoutText(messageText, (short) 1, 6, false);
        // When textState.charWidths[2] is positive the text starts 13 above centre instead of 5.
        if (GameCore.screen.textState.charWidths[2] > 0)
            GameCore.screen.drawTextLines(GameCore.screen.textPage, GameCore.screen.textCount - 13, 0, 17);
        else
            GameCore.screen.drawTextLines(GameCore.screen.textPage, GameCore.screen.textCount - 5, 0, 17);
        messageFrame++;
        // Reaching the duration clears all three message fields, the same as a dismissing key.
        if (messageFrame >= messageDuration) {
            messageActive = 0;
            messageFrame = 0;
            messageDuration = 0;
        }
    }

    /**
     * Only the confirm keys dismiss the popup early; other keys are consumed without effect.
     */
    final void handleMessageKey(int key) {
        if (-5 == key || 103 == key) {
            messageActive = 0;
            messageFrame = 0;
            messageDuration = 0;
        }
    }

    /**
     * Draws the yes/no dialog with its text, the two options 35 pixels either side of centre and a
     * marker under the chosen one.
     */
    final void drawConfirm() {
        GameCore.panel.drawDialog(posX, posY, 142, 142,
                " ", true, 2);
        GameCore.screen.layoutText(confirmText, (short) 1, 9, false);
        GameCore.setPenColor(0xffffff);
        GameCore.screen.drawTextLines(GameCore.screen.textPage, posY + 30, 0, 17);
        GameCore.screen.drawStringWithColor(GameCore.screen.textPage - 35, posY + 100,
                "1:\u662f", 17);
        GameCore.screen.drawStringWithColor(GameCore.screen.textPage + 35, posY + 100, "2:\u5426", 17);
        // The marker sits at 50 left of centre for choice 0 and 20 right for choice 1.
        GameCore.screen.drawImageFlipped(GameCore.screen.imageCache[10][132], (GameCore.screen.textPage - 50) + 70
                * confirmChoice, posY + 103, 17, 1, GameCore.screen
                .getTable(10, 132));
    }

    /**
     * Handles a key in the yes/no dialog; returns true only when yes is confirmed, and any confirm
     * closes the dialog.
     */
    final boolean handleConfirmKey(int key) {
        switch (key) {
        default:
            break;

        case -7:
            confirmState = 0;
            break;

        case 114:
        case 116:
            // Key 114 sets choice 0 and key 116 sets 2; both then act as an immediate confirm, and
            // 2 counts as no.
            confirmChoice = key - 114;
            // fall through

        case -5:
        case 103:
            // Yes on dialog 2 costs 100 gold: it restores actor 0's hp to max, sets state 8 and
            // switches to screen 14; without 100 gold a notice stays for 390 frames.
            if (confirmChoice == 0)
                if (2 == confirmState)
                    if (GameCore.playerData.player.gold >= 100) {
                        GameCore.setReady(false);
                        GameCore.playerData.player.gold -= 100;
                        GameCore.playerData.actorStats[0].hp = GameCore.playerData.actorStats[0].maxHp;
                        GameCore.playerData.setState(0, 8);
                        GameCore.setScreen(14, true);
                    } else {
                        GameCore.setReady(false);
                        String s1 = "\u91d1\u94b1\u4e0d\u8db3.";
                        String s2 = "\u91d1\u94b1\u4e0d\u8db3.";
                        messageText = "\u91d1\u94b1\u4e0d\u8db3.";
                        messageActive = 1;
                        messageFrame = 0;
                        messageDuration = 390;
                    }
            confirmState = 0;
            // The dialog closes either way, so the caller learns the choice only from this result.
            return confirmChoice == 0;

        case -4:
        case -3:
        case 102:
            confirmChoice = (confirmChoice + 1) % 2;
            break;
        }
        return false;
    }

    /**
     * Draws the forge popup in state 3 with the entry's icon and level before and after forging,
     * its current flag 7 value, the cost text and two buttons; states 2 and 4 draw nothing here.
     */
    final void drawForge() {
        int index = 0;
        GameCore.screen.layoutText(message, (short) 1, 10, false);
        GameCore.setPenColor(0xffffff);
        switch (popupState) {
        case 2:
        case 4:
            return;

        case 3:
            GameCore.panel.drawDialog(posX, posY, 142, 142, "\u953b\u9020",
                    true, 2);
            GameCore.screen
                    .runDrawScript(frameImage, GameCore.screen.textPage - 73, GameCore.screen.textCount - 83);
            // forgeIndex picks the entry to show; any other value shows entry 0.
            if (2 == forgeIndex)
                index = GameCore.playerData.player.effectValues[GameCore.mapData.cursor];
            else if (3 == forgeIndex)
                index = cursorCol + cursorRow;
            // Current level on the left, level after forging on the right
            for (int j = 0; j < 2; j++) {
                GameCore.screen
                        .drawSprite(GameCore.screen.imageCache[11][GameCore.mapData.categoryIconBase[GameCore.screen.unsignedShortAt(
                                GameCore.playerData.equippedBag[index].tileFlags, 3)]
                                + GameCore.screen.unsignedShortAt(
                                        GameCore.playerData.equippedBag[index].tileFlags, 5)],
                                (GameCore.screen.textPage - 73) + 20 + j * 82,
                                (GameCore.screen.textCount - 90) + 53, 20,
                                GameCore.screen.getTable(11, GameCore.mapData.categoryIconBase[GameCore.screen
                                        .unsignedShortAt(GameCore.playerData.equippedBag[index].tileFlags, 3)]
                                        + GameCore.screen.unsignedShortAt(
                                                GameCore.playerData.equippedBag[index].tileFlags, 5)));
                // The left copy shows the current level and the right one the level plus one.
                GameCore.panel.drawNamedText(
                        GameCore.screen.unsignedShortAt(GameCore.playerData.equippedBag[index].tileFlags,
                                1) + j, (GameCore.screen.textPage - 73) + 55 + j * 82,
                        (GameCore.screen.textCount - 98) + 27);
                // Only the left copy shows flag 7.
                if (j == 0)
                    GameCore.panel.drawNamedText(
                            GameCore.screen.unsignedShortAt(GameCore.playerData.equippedBag[index].tileFlags,
                                    7)
                                    + (j != 0 ? GameCore.screen.unsignedShortAt(
                                            GameCore.playerData.equippedBag[index].tileFlags, 8) : 0),
                            (GameCore.screen.textPage - 73) + 38 + j * 82,
                            (GameCore.screen.textCount - 90) + 49);
            }

            GameCore.setColor(0xffffff);
            GameCore.screen.drawTextLines(GameCore.screen.textPage, GameCore.screen.textCount - 6, 0, 17);
            // The button outline sits 50 pixels further right for each step of confirmIndex.
            GameCore.screen.drawRectOutline((GameCore.screen.textPage - 50)
                    + confirmIndex * 50, GameCore.screen.textCount + 40, 50, 26);
            Renderer2.drawText("\u5236\u9020", GameCore.screen.textPage - 25, GameCore.screen.textCount + 43, 17);
            Renderer2.drawText("\u53d6\u6d88", GameCore.screen.textPage + 25, GameCore.screen.textCount + 43, 17);
            break;

        default:
            break;
        }
    }

    /**
     * Returns false only when the first button is confirmed, leaving the popup open for the caller
     * to act on; confirming another button or backing out closes it, and other keys are ignored.
     */
    final boolean handleForgeKey(int key) {
        switch (key) {
        default:
            break;

        case -5:
        case 103:
            if (confirmIndex == 0)
                return false;
            // fall through

        case -7:
            popupState = 0;
            break;
        }
        return true;
    }

    /** Collects the inventory slots holding the given material and totals their amount. */
    final void countMaterials(int type) {
        // Rebuilds the list from scratch each call, so earlier selections and counts are dropped.
        shopKind = type;
        selectedSlots = new short[40];
        steelCount = 0;
        selectedCount = 0;
        // Scans all 40 inventory slots, keeping filled slots whose type in flags[1] matches.
        for (int i = 0; i < 40; i++)
            if (GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[i].flags, 0) != 0
                    && shopKind == GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[i].flags, 1)) {
                selectedSlots[selectedCount] = (short) i;
                selectedCount++;
                // An entry whose savedValues[0] is below 1 counts as a single unit, and the
                // scan goes on to the following slots.
                if (1 > GameCore.playerData.skillBook[i].savedValues[0]) {
                    steelCount++;
                    continue;
                }
                // Stackable slots add their amount in flags[3], e.g. slots of 4, one single and 2
                // give a steelCount of 7.
                steelCount += GameCore.screen
                        .unsignedShortAt(GameCore.playerData.skillBook[i].flags, 3);
            }

    }

    /** Removes the given amount of material, starting from the last collected slot. */
    final void consumeMaterials(int amount) {
        // Spends from the last collected slot back toward the first, clearing each slot it uses
        // up.
        int costQty = 1;
        int index = selectedCount - 1;
        do {
            if (index < 0)
                break;
            // A slot holds flags[3] units when savedValues[0] is at least 1, otherwise one unit,
            // matching how countMaterials counted it.
            if (1 <= GameCore.playerData.skillBook[GameCore.screen.unsignedShortAt(selectedSlots, index)].savedValues[0])
                costQty = GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[GameCore.screen.unsignedShortAt(selectedSlots, index)].flags,
                        3);
            else
                costQty = 1;
            // A slot with more than is still owed keeps the rest and ends the loop, e.g. owing 2
            // from a stack of 4 leaves 2; an amount of 0 stops here with nothing changed.
            if (amount < costQty) {
                steelCount -= amount;
                int remaining = costQty - amount;
                GameCore.playerData.skillBook[GameCore.screen.unsignedShortAt(selectedSlots, index)].flags[3] = (short) remaining;
                break;
            }
            // A slot that is used up is cleared and dropped from the list, e.g. owing 5 with
            // stacks 4 and 3 clears the 3, then takes 2 from the 4.
            steelCount -= costQty;
            amount -= costQty;
            GameCore.mapData.clearSlot(GameCore.screen.unsignedShortAt(selectedSlots, index));
            // selectedCount shrinks with each cleared slot, so the next call starts from the new
            // last slot; if the amount exceeds every slot the loop stops at the first slot with
            // the rest unpaid.
            selectedSlots[index] = -1;
            selectedCount--;
            if (amount == 0)
                break;
            index--;
        } while (true);
    }

    /** Adds the milliseconds elapsed since the last call to the play time, wrapping at one day. */
    static void updatePlayTime() {
        // The cast keeps only the low 32 bits of the clock, which the subtraction works with.
        int now = (int) System.currentTimeMillis();
        int delta = now - GameCore.battleState.lastTick;
        // A negative difference gets 86,400,000 ms added, the number of milliseconds in 24 hours.
        if (delta < 0)
            delta += 0x5265c00;
        GameCore.battleState.playTime += delta;
        GameCore.battleState.lastTick = now;
    }
}

/**
 * Runs three modal screens that share one set of fields: a chest lock-picking minigame (openChest,
 * updateChest, handleChestKey), a shop with buy and sell lists (openShop, drawShop, handleShopKey)
 * and a forge with repair and upgrade lists (openForge, drawForge, handleForgeKey). Each screen
 * has an open method that must run first, a per-frame draw or update method, and a key handler
 * that returns false when the screen should close. All three screens use the timed message box
 * (message, messageActive, messageTick, messageDuration). It is drawn last each frame and takes
 * key input before anything else. collectSteel counts matching inventory items into steelStock and
 * spendSteel consumes them, for chest attempts and for forge upgrades.
 */
final class TradePanel {
    int panelX;
    int panelY;
    /**
     * Index into GameData.chestInfo and GameData.chestRewards for the chest being opened; stage 91
     * is handled differently, with several rounds and a run that ends on the first failure.
     */
    int stage;
    /**
     * Rounds left for stage 91, starting at 5; updateChest decrements it after each cleared round,
     * and resetSlots uses it to read a different slot-count field for each round.
     */
    int slotBonus;
    /**
     * Chest state: 0 waits for a start key, 1 moves the pick, 2 is the success delay, 3 is the
     * failure delay, and 4 shows the hand briefly before failure.
     */
    int state;
    /**
     * Horizontal offset of the pick relative to the slot positions; it restarts at -40 and the run
     * ends once it reaches 77.
     */
    int cursorX;
    /**
     * Vertical jitter of the pick; a hit sets it to -3 and updateChest raises it by one each
     * frame, capped at 0.
     */
    private int bobY;
    private int pickedCount;
    private int slotCount;
    private int placedCount;
    /**
     * Up to six locks; [i][0] is the picked flag (0 or 1, which also picks the image frame 194 or
     * 195) and [i][1] is the horizontal offset, kept sorted left to right, so slotCount must not
     * exceed 6.
     */
    private int[][] slotPositions = new int[6][2];
    /**
     * Shared frame counter for the timed chest states; callers reset it to 0 before a state that
     * counts with it.
     */
    private int frameCounter;
    private boolean handVisible;
    /**
     * Buyable equipment laid out in blocks of 21 per category tab, so tab t uses indices t*21 up
     * to t*21+20; scrollRow for equipment tabs includes that block base.
     */
    ItemSlot[] itemSlots = new ItemSlot[126];
    /**
     * Buyable consumable items; only one item tab exists per shop, so entries are indexed from 0
     * without a tab base.
     */
    ShopSlot[] shopSlots = new ShopSlot[21];
    /**
     * Receives a copy of the price and all 17 stats of an item removed by a failed upgrade, before
     * the inventory list is shifted over it.
     */
    private ItemSlot heldItem = new ItemSlot();
    /**
     * Indexes into MainCanvas.shopScreen.items for the sell list, compacted to the first itemCount
     * entries; a slot freed by a full sale is filled with -1 at the end.
     */
    short[] itemOrder;

    // Shop panel fields
    String shopTitle;
    int windowX;
    int windowY;
    int shopType;
    int shopIndex;
    /**
     * Shop screen: 0 is the buy/sell choice, 1 the buy lists and 2 the sell lists.
     */
    int subState;
    /**
     * True while the cursor is on the category row, false while it is on the row of six item
     * cells.
     */
    boolean inList;
    /**
     * In subState 0 this is the buy (0) or sell (1) choice; in the lists it is the category tab.
     */
    int selectedIndex;
    /**
     * Index of the first visible item; in buy equipment tabs it includes the tab's 21-entry base,
     * so scrollRow % 21 is the offset within the category.
     */
    int scrollRow;
    /**
     * Visible column of the cursor in the item row, 0 to 5.
     */
    int cellIndex;
    int itemCount;
    int actionMode;      // 0=browse, 1=buy, 2=sell
    /**
     * Amount in the quantity dialog, kept between 1 and maxQuantity by the key handler.
     */
    private int quantity;
    private int maxQuantity;
    /**
     * Number of entries per tab, taken from the first element of each recipe list in openShop.
     */
    int[] categoryCounts = new int[7];

    // Armory panel fields
    int tab;
    boolean tabBarFocused;
    /**
     * In tab 2 this is the menu choice (0 or 1); in the lists it is the equipment category passed
     * to StageController.selectUnitList.
     */
    int selectedTab;
    int scrollIndex;
    int cursorIndex;
    /**
     * Price for the selected forge entry, worked out by updateCost: gold for repair, steel for
     * upgrade.
     */
    int cost;
    /**
     * Item id that collectSteel matches against data[1]; the chest uses 7 and the upgrade list
     * uses 6.
     */
    private int category;
    /**
     * Sum of the counts of the matched items that collectSteel found, reduced by spendSteel as
     * they are consumed.
     */
    int steelStock;
    private int listSize;
    /**
     * Inventory indexes of matched items in ascending order; spendSteel consumes them from the
     * end.
     */
    private short[] candidateIndexes;
    /**
     * Set by the key handler and carried out on the next drawForge call through applyCellAction,
     * which clears it afterward; until then handleForgeKey ignores keys.
     */
    int pendingAction;   // 1 = repair, 2 = upgrade, 3 = item lost
    /**
     * Upgrade dialog state: 3 shows the upgrade dialog and 4 leads to the paid confirmation; 0
     * means no dialog.
     */
    int dialogState;
    int dialogCursor;
    String dialogText;
    int messageActive;
    int messageTick;
    int messageDuration;
    String message;
    int confirmState;
    int confirmChoice;   // 0=yes, 1=no
    String confirmText;
    /**
     * Selects which slot drawCraftDialog shows: 2 is the current member's equipped slot, 3 the
     * list cursor.
     */
    private int dialogKind;
    private String resultText;

    /**
     * Layout data passed as is to drawLayout as the background of the shop and forge lists.
     */
    final short[]   panelBackground;
    private short[] craftBackground;
    /**
     * Per shopIndex, four tab lists for shop type 0; each list starts with its entry count and
     * then lists the item ids, so {2,1,2} means two entries, ids 1 and 2.
     */
    short[][][] materialRecipes = new short[5][][];
    /**
     * Per shopIndex, three tab lists for shop type 1; tabs 0 and 1 hold equipment and tab 2 holds
     * consumable items.
     */
    short[][][] toolRecipes = new short[4][][];
    short[] craftTypes = new short[]{6,20,23,32,35};
    private short[][] weaponRecipeA;
    private short[][] weaponRecipeB;
    private short[][] weaponRecipeC;
    private short[][] weaponRecipeD;
    private short[][] weaponRecipeE;
    /**
     * Number of category tabs per shop type: type 0 has 4, type 1 has 3 and type 2 has 1.
     */
    final int[] slotsPerShop = new int[]{4, 3, 1};
    /**
     * Number of category columns shown in the forge repair list (6) and the upgrade list (4).
     */
    final int[] slotsPerTab = new int[]{6,4};
    final short[] iconIds = {6,20,32,34};
    private short[][] toolRecipeA;
    private short[][] toolRecipeB;
    private short[][] toolRecipeC;
    private short[][] toolRecipeD;
    final short[] weaponIds = new short[]{6,20,23,26,32};
    /**
     * Per shopIndex, the single item list for shop type 2: a count of 3 followed by ids 3, 4 and
     * 7.
     */
    final short[][] toolRecipeTable = new short[][]{{3,3,4,7},{3,3,4,7},{3,3,4,7},{3,3,4,7},{3,3,4,7}};

    /**
     * Builds the fixed recipe tables and the backgrounds; the per-shop item slots are created
     * later by openShop.
     */
    public TradePanel() {
        short[] layout = new short[]{3,66,69,66,8,41,21,129,55,2,0,9,42,60,129,17,2,0,9,6,79,165,84,3,248,231,180,8,6,79,165,84,10,10,131,48,48,3,11,10,131,168,48,3,1,255};
        this.panelBackground = layout;
        short[] craftLayout = new short[]{2,0,8,3,24,58,39,8,85,24,58,39,3,96,78,68,9,3,24,57,38,9,85,24,57,38,2,0,9,4,25,56,37,9,86,25,56,37,10,10,102,28,14,3,10,10,102,110,14,3,255};
        this.craftBackground = craftLayout;
        this.weaponRecipeA = new short[4][];
        this.weaponRecipeA[0] = new short[]{2,1,2};
        this.weaponRecipeA[1] = new short[]{2,1,2};
        this.weaponRecipeA[2] = new short[]{2,1,2};
        this.weaponRecipeA[3] = new short[]{2,1,2};
        this.weaponRecipeB = new short[4][];
        this.weaponRecipeB[0] = new short[]{2,3,4};
        this.weaponRecipeB[1] = new short[]{2,3,4};
        this.weaponRecipeB[2] = new short[]{2,3,4};
        this.weaponRecipeB[3] = new short[]{2,3,4};
        this.weaponRecipeC = new short[4][];
        this.weaponRecipeC[0] = new short[]{2,5,6};
        this.weaponRecipeC[1] = new short[]{2,5,6};
        this.weaponRecipeC[2] = new short[]{2,5,6};
        this.weaponRecipeC[3] = new short[]{2,5,6};
        this.weaponRecipeD = new short[4][];
        this.weaponRecipeD[0] = new short[]{2,7,8};
        this.weaponRecipeD[1] = new short[]{2,7,8};
        this.weaponRecipeD[2] = new short[]{2,7,8};
        this.weaponRecipeD[3] = new short[]{2,7,8};
        this.weaponRecipeE = new short[4][];
        this.weaponRecipeE[0] = new short[]{2,9,2};
        this.weaponRecipeE[1] = new short[]{2,9,2};
        this.weaponRecipeE[2] = new short[]{2,9,2};
        this.weaponRecipeE[3] = new short[]{2,9,2};
        this.toolRecipeA = new short[3][];
        this.toolRecipeA[0] = new short[]{2,1,2};
        this.toolRecipeA[1] = new short[]{2,1,2};
        this.toolRecipeA[2] = new short[]{2,3,4};
        this.toolRecipeB = new short[3][];
        this.toolRecipeB[0] = new short[]{3,3,4,5};
        this.toolRecipeB[1] = new short[]{3,3,4,5};
        this.toolRecipeB[2] = new short[]{2,3,4};
        this.toolRecipeC = new short[3][];
        this.toolRecipeC[0] = new short[]{3,6,7,8};
        this.toolRecipeC[1] = new short[]{3,6,7,8};
        this.toolRecipeC[2] = new short[]{2,3,4};
        this.toolRecipeD = new short[3][];
        this.toolRecipeD[0] = new short[]{2,9,2};
        this.toolRecipeD[1] = new short[]{2,9,2};
        this.toolRecipeD[2] = new short[]{2,3,4};
        // Each shopIndex points at its own set of four recipe lists, matching the four tabs of
        // shop type 0.
        this.materialRecipes[0] = this.weaponRecipeA;
        this.materialRecipes[1] = this.weaponRecipeB;
        this.materialRecipes[2] = this.weaponRecipeC;
        this.materialRecipes[3] = this.weaponRecipeD;
        this.materialRecipes[4] = this.weaponRecipeE;
        // Each of these holds three lists, matching the three tabs of shop type 1.
        this.toolRecipes[0] = this.toolRecipeA;
        this.toolRecipes[1] = this.toolRecipeB;
        this.toolRecipes[2] = this.toolRecipeC;
        this.toolRecipes[3] = this.toolRecipeD;
        // Both index arrays have 40 entries because the inventory scans in this class look at 40
        // item slots.
        this.itemOrder = new short[40];
        this.candidateIndexes = new short[40];
        // Sized to the 17 stat fields that applyCellAction copies into it.
        this.heldItem.stats = new short[17];
    }

    /**
     * Starts a chest session; the count of item 7 must be known before handleChestKey can let a
     * run start.
     */
    final void openChest() {
        GameRenderer.clearKeyState();
        this.collectSteel(7);
        this.state = 0;
        // Stage 91 gets five rounds; the other stages get one round and may retry after a miss.
        if(91 == this.stage) {
            this.slotBonus = 5;
        }
        else {
            this.slotBonus = 0;
        }

        this.cursorX = -40;
        // Locks must be placed after slotBonus is set, since stage 91 reads its slot count through
        // it.
        this.resetSlots();
    }

    /**
     * Places slotCount locks at random offsets at least 8 apart, sorts them and clears their
     * picked flags; this is called for each new round.
     */
    final void resetSlots() {
        this.pickedCount = 0;
        this.placedCount = 0;
        if(91 == this.stage) {
            // For stage 91 the field index runs 7, 6, 5, 4, 3 as slotBonus goes from 5 down to 1,
            // so each round can have its own lock count.
            this.slotCount = MainCanvas.assets.shortValue(GameData.chestInfo[this.stage], 3 + this.slotBonus - 1);
        }
        else {
            this.slotCount = MainCanvas.assets.shortValue(GameData.chestInfo[this.stage], 3);
        }

        this.handVisible = false;
        // place the lock positions at random, at least 8 apart from each other
        while(this.placedCount < this.slotCount) {
            // The row being filled is not among the first placedCount rows, so this value never
            // takes part in the distance test; it is overwritten once a position is accepted.
            this.slotPositions[this.placedCount][1] = -10;
            int position = MainCanvas.assets.random(0, 69);
            int free = 1;
            for(int other = 0; other < this.placedCount; other += 1) {
                // A candidate conflicts when it lies strictly within 8 of a lock already placed;
                // for example, with a lock at 20, positions 13 through 27 are rejected and drawn
                // again.
                if(position <= this.slotPositions[other][1] - 8 || position >= this.slotPositions[other][1] + 8) {
                    continue;
                }

                free = 0;
                break;
            }

            if(free == 0) {
                continue;
            }

            this.slotPositions[this.placedCount][1] = position;
            this.placedCount += 1;
        }

        // sort the positions from left to right
        for(int pass = 0; pass < this.placedCount - 1; pass += 1) {
            for(int index = 0; index < this.placedCount - 1; index += 1) {
                if(this.slotPositions[index][1] > this.slotPositions[index + 1][1]) {
                    int swap = this.slotPositions[index + 1][1];
                    this.slotPositions[index + 1][1] = this.slotPositions[index][1];
                    this.slotPositions[index][1] = swap;
                }
            }
        }

        // Picked flags are cleared separately because the placement loop only wrote the offsets.
        for(int index = 0; index < this.slotCount; index += 1) {
            this.slotPositions[index][0] = 0;
        }
    }

    /**
     * Returns true while a delay of 30 calls is still running: after frameCounter is reset to 0
     * the first call makes it 1, and the thirtieth call reaches 30 and returns false, as does
     * every later call.
     */
    private boolean tickDelay() {
        if(this.frameCounter < 30) {
            ++this.frameCounter;
        }

        if(this.frameCounter < 30) {
            return true;
        }

        return false;
    }

    /**
     * Advances and draws the chest for one frame; returning false tells the caller that the
     * session is over, either after the reward is granted or after a failure on stage 91.
     */
    final boolean updateChest() {
        if(!MainCanvas.sceneReady) {
            MainCanvas.sceneReady = true;
        }

        switch(this.state) {
        case 0:
        case 1: {
            this.drawChest();
            if(1 == this.state) {
                // Reaching the right end without a miss still ends the run: the hand appears in
                // state 4 and the run then fails through state 3.
                if(this.cursorX >= 77) {
                    this.frameCounter = 0;
                    this.handVisible = true;
                    this.state = 4;
                }
                else {
                    // The pick moves 2 per frame, with a random chance of 2 more, and bobY settles
                    // toward 0 with random upward jitter.
                    this.cursorX = GameRenderer.min(77, this.cursorX + 2);
                    this.bobY = GameRenderer.min(0, this.bobY + 1);
                    switch(MainCanvas.assets.random(0, 10)) {
                    case 0: {
                        this.cursorX = GameRenderer.min(77, this.cursorX + 2);
                        break;
                    }
                    case 1:
                    case 2: {
                        ++this.bobY;
                        break;
                    }
                    }
                }
            }

            break;
        }
        case 2: {
            this.drawChest();
            if(!this.tickDelay()) {
                // Each cleared round uses up one bonus; stage 91 restarts with fresh locks until
                // no bonus is left, and the reward is granted only after the last round.
                if(this.slotBonus > 0) {
                    --this.slotBonus;
                }

                if(this.slotBonus > 0) {
                    this.state = 0;
                    this.cursorX = -40;
                    this.resetSlots();
                    break;
                }

                this.grantChestReward(this.stage);
                return false;
            }

            break;
        }
        case 3: {
            this.drawChest();
            if(!this.tickDelay()) {
                // A miss on stage 91 ends the session without a reward.
                if(91 == this.stage) {
                    return false;
                }

                // Other stages keep the same lock positions and clear only the picked flags, so
                // the next attempt needs another start key press, which spends another item.
                for(int index = 0; index < this.slotCount; ++index) {
                    this.slotPositions[index][0] = 0;
                }

                this.handVisible = false;
                this.pickedCount = 0;
                this.state = 0;
                this.cursorX = -40;
            }

            break;
        }
        case 4: {
            this.drawChest();
            ++this.frameCounter;
            // The hand stays on screen for 13 frames before the failure delay begins.
            if(this.frameCounter >= 13) {
                this.frameCounter = 0;
                this.state = 3;
                GameRenderer.releaseKey(4);
            }

            break;
        }
        }

        // The message box is drawn after the chest so it appears on top of it.
        if(this.messageActive != 0) {
            this.drawMessage();
        }

        return true;
    }

    /**
     * Draws the chest frame, the item count, the locks and the pick; the pick is clipped so it
     * stays inside the chest opening.
     */
    private void drawChest() {
        MainCanvas.camera.drawWindow(this.panelX, this.panelY, 175, 208, "\u5B9D\u7BB1", true, 2);
        MainCanvas.assets.drawImage(MainCanvas.assets.images[11][32], this.panelX + 75, this.panelY + 135, 20, MainCanvas.assets.frame(11, 32));
        MainCanvas.camera.drawNumber(this.steelStock, this.panelX + 90, this.panelY + 132);
        MainCanvas.assets.drawImage(MainCanvas.assets.images[10][190], this.panelX + 31, this.panelY + 38, 20, MainCanvas.assets.frame(10, 190));
        MainCanvas.assets.drawImageTransformed(MainCanvas.assets.images[10][190], this.panelX + 143, this.panelY + 38, 20, 1, MainCanvas.assets.frame(10, 190));
        MainCanvas.assets.drawImage(MainCanvas.assets.images[10][193], this.panelX + 28, this.panelY + 106, 20, MainCanvas.assets.frame(10, 193));
        for(int index = 0; index < this.placedCount; ++index) {
            MainCanvas.assets.drawImage(MainCanvas.assets.images[10][194 + this.slotPositions[index][0]], this.panelX + 47 + this.slotPositions[index][1], this.panelY + 85, 20, MainCanvas.assets.frame(10, 194 + this.slotPositions[index][0]));
        }

        // The clip is narrower when the hand is shown, which cuts off the end of the pick behind
        // the hand.
        if(!this.handVisible) {
            GameRenderer.setClipRect(this.panelX + 2, this.panelY, 128, 138);
        }
        else {
            MainCanvas.assets.drawImage(MainCanvas.assets.images[10][192], this.panelX + 38 + this.cursorX + 15, this.panelY + this.bobY + 84 + 20, 24, MainCanvas.assets.frame(10, 192));
            GameRenderer.setClipRect(this.panelX + 2, this.panelY, 103, 138);
        }

        MainCanvas.assets.drawImage(MainCanvas.assets.images[10][191], this.panelX + 38 + this.cursorX + 15, this.panelY + this.bobY + 88 + 20, 24, MainCanvas.assets.frame(10, 191));
        GameRenderer.resetClip();
        // Drawn a second time after the clipped pick so that this image covers it.
        MainCanvas.assets.drawImage(MainCanvas.assets.images[10][193], this.panelX + 28, this.panelY + 106, 20, MainCanvas.assets.frame(10, 193));
    }

    /**
     * Marks the chest as opened, changes its map tile, grants the reward given by chestRewards
     * field 0 and shows the result text through gameScreen.
     */
    final void grantChestReward(int rewardId) {
        int flag = 1;
        MainCanvas.menuItems.openedChests[((short)rewardId)] = ((short)flag);
        // The tile index is row-major: x from field 1 plus y from field 2 times the map width, so
        // x 5, y 3 on a map 20 wide gives index 65.
        MainCanvas.menuItems.tiles[MainCanvas.assets.shortValue(GameData.chestInfo[rewardId], 1) + MainCanvas.assets.shortValue(GameData.chestInfo[rewardId], 2) * MainCanvas.menuItems.mapInfo.dimensions[0]] = ((short)83);
        switch(MainCanvas.assets.shortValue(GameData.chestRewards[rewardId], 0)) {
        case 0: {
            this.resultText = "\u4EC0\u4E48\u4E5F\u6CA1\u6709\u3002";
            break;
        }
        case 1: {
            // Gold equals field 1 times field 2; for example 10 and 5 give 50, and the same
            // product is shown in the text.
            Economy.addGold(MainCanvas.assets.shortValue(GameData.chestRewards[rewardId], 1) * MainCanvas.assets.shortValue(GameData.chestRewards[rewardId], 2));
            this.resultText = new StringBuffer("\u83B7\u5F97").append(MainCanvas.assets.shortValue(GameData.chestRewards[rewardId], 1) * MainCanvas.assets.shortValue(GameData.chestRewards[rewardId], 2)).append("\u91D1").toString();
            break;
        }
        case 2: {
            MainCanvas.gameScreen.addItem(MainCanvas.assets.shortValue(GameData.chestRewards[rewardId], 1), MainCanvas.assets.shortValue(GameData.chestRewards[rewardId], 2));
            this.resultText = GameRenderer.prefixString(Catalog.itemNames[MainCanvas.assets.shortValue(GameData.chestRewards[rewardId], 1)], " \u83B7\u5F97");
            break;
        }
        case 3: {
            MainCanvas.gameScreen.addEquipment(MainCanvas.assets.shortValue(GameData.chestRewards[rewardId], 1), MainCanvas.assets.shortValue(GameData.chestRewards[rewardId], 2));
            // The equipment name is looked up by category (field 1) and the name index stored at
            // position 2 of that equipment's catalog stats.
            this.resultText = GameRenderer.prefixString(Catalog.equipmentNames[MainCanvas.assets.shortValue(GameData.chestRewards[rewardId], 1)][MainCanvas.assets.shortValue(Catalog.equipmentStats[MainCanvas.assets.shortValue(GameData.chestRewards[rewardId], 1)][MainCanvas.assets.shortValue(GameData.chestRewards[rewardId], 2)], 2)], " \u83B7\u5F97");
            break;
        }
        }

        MainCanvas.gameScreen.showMessage(this.resultText, 13);
    }

    /**
     * Key input for the chest; an open message takes the key first, and returning false closes the
     * chest screen only from state 0.
     */
    final boolean handleChestKey(int key) {
        if(this.messageActive != 0) {
            this.dismissMessage(key);
            return true;
        }

        switch(this.state) {
        case 0: {
            // Keys -5 and 53 start a run, -7 leaves, and any other key is ignored.
            if(-5 != key && 53 != key) {
                if(-7 == key) {
                    return false;
                }
            }
            else if(this.steelStock > 0) {
                this.spendSteel(1);
                this.state = 1;
            }
            else {
                this.message = "\u9700\u8981\u4E07\u80FD\u94A5\u5319\u3002";
                this.messageActive = 1;
                this.messageTick = 0;
                this.messageDuration = 26;
                GameRenderer.releaseKey(4);
            }

            break;
        }
        case 1: {
            // Keys -5 and 53 are tested against the first unpicked lock only, so locks must be hit
            // from left to right; a press that is not within 3 of that lock is a miss, even if it
            // is over a later lock.
            if((-5 == key || 53 == key) && this.slotCount > 0) {
                for(int index = 0; index < this.placedCount; ++index) {
                    if(this.slotPositions[index][0] > 0) {
                        continue;
                    }

                    // The hit window is plus or minus 3, so a lock at 30 is hit for a cursorX from
                    // 27 through 33.
                    if(this.cursorX >= this.slotPositions[index][1] - 3 && this.cursorX <= this.slotPositions[index][1] + 3) {
                        this.slotPositions[index][0] = 1;
                        this.bobY = -3;
                        ++this.pickedCount;
                        // Picking the last lock starts the success delay of state 2.
                        if(this.pickedCount >= this.placedCount) {
                            this.frameCounter = 0;
                            this.state = 2;
                            GameRenderer.releaseKey(4);
                        }
                        else {
                            GameRenderer.releaseKey(4);
                        }

                        return true;
                    }

                    // The loop stops at this miss, so the unpicked locks further right are never
                    // checked.
                    this.frameCounter = 0;
                    this.state = 3;
                    GameRenderer.releaseKey(4);
                    break;
                }
            }

            break;
        }
        }

        return true;
    }

    /**
     * Builds the buy lists for shopType and shopIndex, which the caller must set before this call;
     * every slot is created afresh, so nothing from a previous shop remains.
     */
    final void openShop() {
        GameRenderer.clearKeyState();
        switch(this.shopType) {
        case 0: {
            this.shopTitle = "\u88C5\u5907\u5546\u5E97";
            break;
        }
        case 1: {
            this.shopTitle = "\u9970\u54C1\u5546\u5E97";
            break;
        }
        case 2: {
            this.shopTitle = "\u9053\u5177\u5546\u5E97";
            break;
        }
        }

        int index;
        for(index = 0; index < 126; ++index) {
            this.itemSlots[index] = new ItemSlot();
            this.itemSlots[index].price = 0;
            this.itemSlots[index].stats = new short[17];
        }

        for(index = 0; index < 21; ++index) {
            this.shopSlots[index] = new ShopSlot();
            this.shopSlots[index].price = 0;
            this.shopSlots[index].attributes = GameRenderer.createZeroedIntArray(0, 8);
            this.shopSlots[index].data = new short[4];
        }

        this.subState = 0;
        int tabIndex;
        // Runs once per tab of the shop type and fills categoryCounts[tab] and that tab's slots.
        for(tabIndex = 0; tabIndex < this.slotsPerShop[this.shopType]; ++tabIndex) {
            int entry;
            if(this.shopType == 0) {
                short[] recipe = this.materialRecipes[this.shopIndex][tabIndex];
                this.categoryCounts[tabIndex] = MainCanvas.assets.shortValue(recipe, 0);
                int base = tabIndex * 21;
                for(entry = 0; entry < this.categoryCounts[tabIndex]; ++entry) {
                    int itemId = MainCanvas.assets.shortValue(recipe, entry + 1);
                    this.itemSlots[base + entry].price = Catalog.equipmentPrices[tabIndex][itemId];
                    for(int stat = 0; stat < 14; ++stat) {
                        // Catalog stats go into stats[3] to stats[16]; stats[0] holds the item id
                        // and stats[1] starts at 1.
                        this.itemSlots[base + entry].stats[stat + 3] = Catalog.equipmentStats[tabIndex][itemId][stat];
                    }

                    this.itemSlots[base + entry].stats[0] = ((short)itemId);
                    this.itemSlots[base + entry].stats[1] = ((short)1);
                    // stats[2] starts equal to stats[9], the same pair that updateCost compares to
                    // price a repair.
                    this.itemSlots[base + entry].stats[2] = ((short)MainCanvas.assets.shortValue(this.itemSlots[base + entry].stats, 9));
                }
            }
            else if(1 == this.shopType) {
                short[] recipe = this.toolRecipes[this.shopIndex][tabIndex];
                this.categoryCounts[tabIndex] = MainCanvas.assets.shortValue(recipe, 0);
                int base = tabIndex * 21;
                // Equipment tabs of shop type 1 use catalog categories after those of shop type 0:
                // tab 0 reads category 4 and tab 1 reads category 5.
                int catalogIndex = this.slotsPerShop[0] + tabIndex;
                for(entry = 0; entry < this.categoryCounts[tabIndex]; ++entry) {
                    int itemId = MainCanvas.assets.shortValue(recipe, entry + 1);
                    if(tabIndex < 2) {
                        this.itemSlots[base + entry].price = Catalog.equipmentPrices[catalogIndex][itemId];
                        for(int stat = 0; stat < 14; ++stat) {
                            this.itemSlots[base + entry].stats[stat + 3] = Catalog.equipmentStats[catalogIndex][itemId][stat];
                        }

                        this.itemSlots[base + entry].stats[0] = ((short)itemId);
                        this.itemSlots[base + entry].stats[1] = ((short)1);
                        this.itemSlots[base + entry].stats[2] = ((short)MainCanvas.assets.shortValue(this.itemSlots[base + entry].stats, 9));
                    }
                    else {
                        // Only tab 2 reaches this branch, so its entries go into shopSlots from
                        // index 0.
                        this.shopSlots[entry].price = Catalog.itemPrices[itemId];
                        this.shopSlots[entry].data[0] = ((short)1);
                        this.shopSlots[entry].data[1] = ((short)itemId);
                        // data[2] is the icon index that drawShop uses in image group 11; data[3]
                        // starts at 0.
                        this.shopSlots[entry].data[2] = ((short)MainCanvas.assets.shortValue(Catalog.itemData[itemId], 0));
                        this.shopSlots[entry].data[3] = 0;
                    }
                }
            }
            else if(2 == this.shopType) {
                short[] recipe = this.toolRecipeTable[this.shopIndex];
                this.categoryCounts[tabIndex] = MainCanvas.assets.shortValue(recipe, 0);
                for(entry = 0; entry < this.categoryCounts[tabIndex]; ++entry) {
                    int itemId = MainCanvas.assets.shortValue(recipe, entry + 1);
                    this.shopSlots[entry].price = Catalog.itemPrices[itemId];
                    this.shopSlots[entry].data[0] = ((short)1);
                    this.shopSlots[entry].data[1] = ((short)itemId);
                    this.shopSlots[entry].data[2] = ((short)MainCanvas.assets.shortValue(Catalog.itemData[itemId], 0));
                    this.shopSlots[entry].data[3] = 0;
                }
            }
        }

        // The shop opens on the buy/sell choice with buy selected and no dialog or message open.
        this.actionMode = 0;
        this.selectedIndex = 0;
        this.messageActive = 0;
    }

    /**
     * The forge opens on its two-choice menu; the lists are entered from there through
     * handleForgeKey.
     */
    final void openForge() {
        GameRenderer.clearKeyState();
        this.tab = 2;
        this.selectedTab = 0;
        this.pendingAction = 0;
        this.dialogState = 0;
        this.messageActive = 0;
    }

    /**
     * Draws the shop for the current subState, with the quantity dialog and the message drawn over
     * it when active.
     */
    final void drawShop() {
        if(!MainCanvas.sceneReady) {
            MainCanvas.sceneReady = true;
        }

        switch(this.subState) {
        case 0: {
            MainCanvas.camera.drawWindow(this.windowX, this.windowY, 175, 208, this.shopTitle, true, 2);
            MainCanvas.assets.drawColoredString(MainCanvas.assets.centerX - 70 + 40, MainCanvas.assets.centerY - 50 + 43, "\u8D2D\u4E70", 17, 16777215);
            MainCanvas.assets.drawColoredString(MainCanvas.assets.centerX - 70 + 103, MainCanvas.assets.centerY - 50 + 43, "\u5356\u51FA", 17, 16777215);
            MainCanvas.setPenRgb(251, 176, 29);
            // Moves the highlight 63 pixels right when sell is selected.
            int offset = this.selectedIndex == 0 ? 0 : 63;
            MainCanvas.assets.drawRect(MainCanvas.assets.centerX - 70 + 20 + offset, MainCanvas.assets.centerY - 50 + 38, 40, 22);
            break;
        }
        case 1: {
            MainCanvas.camera.drawWindow(this.windowX, this.windowY, 175, 208, this.shopTitle, true, 2);
            MainCanvas.assets.drawLayout(this.panelBackground, this.windowX, this.windowY);
            this.drawShopBanner();
            int column;
            int cellX;
            int cellY;
            for(column = 0; column < this.slotsPerShop[this.shopType]; ++column) {
                cellX = this.windowX + 59 + column * 19;
                cellY = this.windowY + 30;
                MainCanvas.setPenRgb(20, 20, 20);
                MainCanvas.assets.fillRect(cellX - 7, cellY - 7, 14, 14);
                // Item tabs (every tab of shop type 2, tab 2 of shop type 1) show a generic icon
                // drawn 6 pixels lower; equipment tabs show category icons starting at frame 81,
                // offset by 4 in shop type 1.
                if(this.shopType != 0 && (1 != this.shopType || column >= 2)) {
                    MainCanvas.assets.drawImage(MainCanvas.assets.images[10][21], cellX, cellY + 6, 20, MainCanvas.assets.frame(10, 21));
                }
                else {
                    MainCanvas.assets.drawImage(MainCanvas.assets.images[10][column + 81 + (1 == this.shopType ? this.slotsPerShop[0] : 0)], cellX, cellY, 20, MainCanvas.assets.frame(10, column + 81 + (1 == this.shopType ? this.slotsPerShop[0] : 0)));
                }

                if(this.inList && this.selectedIndex == column) {
                    MainCanvas.camera.drawCursor(cellX, cellY, 3);
                }
            }

            for(column = 0; column < 6; ++column) {
                cellX = this.windowX + 59 + column * 19;
                cellY = this.windowY + 49;
                MainCanvas.setPenRgb(20, 20, 20);
                MainCanvas.assets.fillRect(cellX - 7, cellY - 7, 14, 14);
                // Equipment tabs compare the offset within the 21-entry block with the tab's
                // count; item tabs start at scrollRow 0, so the modulo leaves their index
                // unchanged.
                if(this.scrollRow % 21 + column < this.categoryCounts[this.selectedIndex]) {
                    if(this.shopType != 0 && (1 != this.shopType || this.selectedIndex >= 2)) {
                        MainCanvas.assets.drawImage(MainCanvas.assets.images[11][MainCanvas.assets.shortValue(this.shopSlots[this.scrollRow + column].data, 2)], cellX, cellY, 20, MainCanvas.assets.frame(11, MainCanvas.assets.shortValue(this.shopSlots[this.scrollRow + column].data, 2)));
                    }
                    else {
                        // Equipment icons are the base for the type in stats[3] plus the variant
                        // in stats[5].
                        MainCanvas.assets.drawImage(MainCanvas.assets.images[11][MainCanvas.creditsScreen.iconBase[MainCanvas.assets.shortValue(this.itemSlots[this.scrollRow + column].stats, 3)] + MainCanvas.assets.shortValue(this.itemSlots[this.scrollRow + column].stats, 5)], cellX, cellY, 20, MainCanvas.assets.frame(11, MainCanvas.creditsScreen.iconBase[MainCanvas.assets.shortValue(this.itemSlots[this.scrollRow + column].stats, 3)] + MainCanvas.assets.shortValue(this.itemSlots[this.scrollRow + column].stats, 5)));
                    }
                }

                if(!this.inList && this.cellIndex == column) {
                    MainCanvas.camera.drawCursor(cellX, cellY, 3);
                }
            }

            MainCanvas.assets.drawColoredString(this.windowX + 54, this.windowY + 63 - 5, "\u4EF7\u683C", 20, 16777215);
            // Price and details appear only while the cursor is on the item row and on an existing
            // entry.
            if(!this.inList && this.scrollRow % 21 + this.cellIndex < this.categoryCounts[this.selectedIndex]) {
                if(this.shopType != 0 && (1 != this.shopType || this.selectedIndex >= 2)) {
                    MainCanvas.camera.drawNumber(this.shopSlots[this.scrollRow + this.cellIndex].price, this.windowX + 136, this.windowY + 64);
                    MainCanvas.creditsScreen.drawItemInfo(this.windowX + 6, this.windowY + 79, this.shopSlots[this.scrollRow + this.cellIndex].data);
                }
                else {
                    MainCanvas.camera.drawNumber(this.itemSlots[this.scrollRow + this.cellIndex].price, this.windowX + 136, this.windowY + 64);
                    MainCanvas.creditsScreen.drawEquipmentInfo(this.windowX + 6, this.windowY + 79, this.itemSlots[this.scrollRow + this.cellIndex].stats, true);
                }
            }

            MainCanvas.assets.drawColoredString(this.windowX + 9, this.windowY + 171 - 8, "\u91D1\u5E01", 20, 16777215);
            MainCanvas.camera.drawNumber(MainCanvas.shopScreen.hero.gold, this.windowX + 136, this.windowY + 171 + 2);
            if(this.actionMode != 0) {
                this.drawQuantityDialog();
            }

            break;
        }
        case 2: {
            MainCanvas.camera.drawWindow(this.windowX, this.windowY, 175, 208, this.shopTitle, true, 2);
            MainCanvas.assets.drawLayout(this.panelBackground, this.windowX, this.windowY);
            this.drawShopBanner();
            int column;
            int cellX;
            int cellY;
            for(column = 0; column < this.slotsPerShop[this.shopType]; ++column) {
                cellX = this.windowX + 59 + column * 19;
                cellY = this.windowY + 30;
                MainCanvas.assets.drawImage(MainCanvas.assets.images[10][136], cellX, cellY, 20, MainCanvas.assets.frame(10, 136));
                if(this.shopType != 0 && (1 != this.shopType || column >= 2)) {
                    MainCanvas.assets.drawImage(MainCanvas.assets.images[10][21], cellX, cellY + 6, 20, MainCanvas.assets.frame(10, 21));
                }
                else {
                    MainCanvas.assets.drawImage(MainCanvas.assets.images[10][column + 81 + (1 == this.shopType ? this.slotsPerShop[0] : 0)], cellX, cellY, 20, MainCanvas.assets.frame(10, column + 81 + (1 == this.shopType ? this.slotsPerShop[0] : 0)));
                }

                if(this.inList && this.selectedIndex == column) {
                    MainCanvas.camera.drawCursor(cellX, cellY, 3);
                }
            }

            for(column = 0; column < 6; ++column) {
                cellX = this.windowX + 59 + column * 19;
                cellY = this.windowY + 49;
                MainCanvas.setPenRgb(20, 20, 20);
                MainCanvas.assets.fillRect(cellX - 7, cellY - 7, 14, 14);
                // The sell list shows the player's own items through itemOrder, or the equipment
                // list that StageController.selectUnitList last switched to for this category.
                if(this.shopType != 0 && (1 != this.shopType || this.selectedIndex >= 2)) {
                    if(this.scrollRow + column < this.itemCount) {
                        MainCanvas.assets.drawImage(MainCanvas.assets.images[11][MainCanvas.assets.shortValue(MainCanvas.shopScreen.items[GameRenderer.shortAt(this.itemOrder, this.scrollRow + column)].data, 2)], cellX, cellY, 20, MainCanvas.assets.frame(11, MainCanvas.assets.shortValue(MainCanvas.shopScreen.items[GameRenderer.shortAt(this.itemOrder, this.scrollRow + column)].data, 2)));
                    }
                }
                else if(this.scrollRow + column < MainCanvas.shopScreen.equipmentCounts[this.selectedIndex + (1 == this.shopType ? this.slotsPerShop[0] : 0)]) {
                    MainCanvas.assets.drawImage(MainCanvas.assets.images[11][MainCanvas.creditsScreen.iconBase[MainCanvas.assets.shortValue(MainCanvas.shopScreen.equipment[this.scrollRow + column].stats, 3)] + MainCanvas.assets.shortValue(MainCanvas.shopScreen.equipment[this.scrollRow + column].stats, 5)], cellX, cellY, 20, MainCanvas.assets.frame(11, MainCanvas.creditsScreen.iconBase[MainCanvas.assets.shortValue(MainCanvas.shopScreen.equipment[this.scrollRow + column].stats, 3)] + MainCanvas.assets.shortValue(MainCanvas.shopScreen.equipment[this.scrollRow + column].stats, 5)));
                    // Marks the entry that the hero has equipped in this category.
                    if(this.scrollRow + column == MainCanvas.shopScreen.hero.equippedIndexes[this.selectedIndex + (1 == this.shopType ? this.slotsPerShop[0] : 0)]) {
                        MainCanvas.assets.drawImage(MainCanvas.assets.images[10][173], cellX, cellY, 20, MainCanvas.assets.frame(10, 173));
                    }
                }

                if(!this.inList && this.cellIndex == column) {
                    MainCanvas.camera.drawCursor(cellX, cellY, 3);
                }
            }

            MainCanvas.assets.drawColoredString(this.windowX + 54, this.windowY + 63 - 5, "\u4EF7\u683C", 20, 16777215);
            if(!this.inList) {
                if(this.shopType != 0 && (1 != this.shopType || this.selectedIndex >= 2)) {
                    if(this.scrollRow + this.cellIndex < this.itemCount) {
                        MainCanvas.camera.drawNumber(MainCanvas.shopScreen.items[GameRenderer.shortAt(this.itemOrder, this.scrollRow + this.cellIndex)].price, this.windowX + 136, this.windowY + 64);
                        MainCanvas.creditsScreen.drawItemInfo(this.windowX + 6, this.windowY + 79, MainCanvas.shopScreen.items[GameRenderer.shortAt(this.itemOrder, this.scrollRow + this.cellIndex)].data);
                    }
                }
                else if(this.scrollRow + this.cellIndex < MainCanvas.shopScreen.equipmentCounts[this.selectedIndex + (1 == this.shopType ? this.slotsPerShop[0] : 0)]) {
                    MainCanvas.camera.drawNumber(MainCanvas.shopScreen.equipment[this.scrollRow + this.cellIndex].price, this.windowX + 136, this.windowY + 64);
                    MainCanvas.creditsScreen.drawEquipmentInfo(this.windowX + 6, this.windowY + 79, MainCanvas.shopScreen.equipment[this.scrollRow + this.cellIndex].stats, true);
                }
            }

            MainCanvas.assets.drawColoredString(this.windowX + 9, this.windowY + 171 - 8, "\u91D1\u5E01", 20, 16777215);
            MainCanvas.camera.drawNumber(MainCanvas.shopScreen.hero.gold, this.windowX + 136, this.windowY + 171 + 2);
            if(this.actionMode != 0) {
                this.drawQuantityDialog();
            }

            break;
        }
        }

        if(this.messageActive != 0) {
            this.drawMessage();
        }
    }

    final void drawShopBanner() {
        switch(this.shopType) {
        case 0: {
            MainCanvas.assets.drawImageTransformed(MainCanvas.assets.images[2][97], this.windowX + 28, this.windowY + 62 - 7, 20, 1, MainCanvas.assets.frame(2, 97));
            MainCanvas.assets.drawImageTransformed(MainCanvas.assets.images[2][98], this.windowX + 28, this.windowY + 62 - 7, 20, 1, MainCanvas.assets.frame(2, 98));
            break;
        }
        case 1: {
            MainCanvas.assets.drawImage(MainCanvas.assets.images[2][95], this.windowX + 10, this.windowY + 65 - 7, 20, MainCanvas.assets.frame(2, 95));
            MainCanvas.assets.drawImage(MainCanvas.assets.images[2][96], this.windowX + 10, this.windowY + 65 - 7, 20, MainCanvas.assets.frame(2, 96));
            break;
        }
        case 2: {
            MainCanvas.assets.drawImage(MainCanvas.assets.images[2][99], this.windowX + 10, this.windowY + 65 - 7, 20, MainCanvas.assets.frame(2, 99));
            MainCanvas.assets.drawImage(MainCanvas.assets.images[2][100], this.windowX + 10, this.windowY + 65 - 7, 20, MainCanvas.assets.frame(2, 100));
            return;
        }
        }
    }

    /**
     * Draws the buy or sell quantity dialog; the total is the unit price times quantity, so 4
     * items at 25 show 100.
     */
    final void drawQuantityDialog() {
        int unitPrice = 0;
        if(1 == this.actionMode) {
            // Buy prices come from the shop's item list and sell prices from the player's item at
            // the same row.
            unitPrice = this.shopSlots[this.scrollRow + this.cellIndex].price;
            MainCanvas.camera.drawWindow(this.windowX, this.windowY, 175, 208, "\u8D2D\u4E70", true, 2);
            GameRenderer.drawText("\u8981\u8D2D\u4E70\u5417\uFF1F", MainCanvas.assets.centerX, MainCanvas.assets.centerY - 50 + 68, 17);
        }
        else if(2 == this.actionMode) {
            unitPrice = MainCanvas.shopScreen.items[GameRenderer.shortAt(this.itemOrder, this.scrollRow + this.cellIndex)].price;
            MainCanvas.camera.drawWindow(this.windowX, this.windowY, 175, 208, "\u5356\u51FA", true, 2);
            GameRenderer.drawText("\u8981\u5356\u51FA\u5417\uFF1F", MainCanvas.assets.centerX, MainCanvas.assets.centerY - 50 + 68, 17);
        }

        MainCanvas.assets.drawImage(MainCanvas.assets.images[10][132], MainCanvas.assets.centerX - 70 + 58 + 10, MainCanvas.assets.centerY - 50 + 24, 20, MainCanvas.assets.frame(10, 132));
        MainCanvas.assets.drawImageTransformed(MainCanvas.assets.images[10][132], MainCanvas.assets.centerX - 70 + 96 + 10, MainCanvas.assets.centerY - 50 + 24, 20, 1, MainCanvas.assets.frame(10, 132));
        this.resultText = new StringBuffer().append(this.quantity).toString();
        GameRenderer.drawText(this.resultText, MainCanvas.assets.centerX - 70 + 70 + 10, MainCanvas.assets.centerY - 50 + 20, 20);
        MainCanvas.setPenColor(16777215);
        GameRenderer.drawText("\u6570\u91CF", MainCanvas.assets.centerX - 70 + 23, MainCanvas.assets.centerY - 50 + 20, 20);
        GameRenderer.drawText("\u4E2A", MainCanvas.assets.centerX - 70 + 120, MainCanvas.assets.centerY - 50 + 20, 20);
        GameRenderer.drawText("\u4EF7\u683C", MainCanvas.assets.centerX - 70 + 23, MainCanvas.assets.centerY - 50 + 41, 20);
        MainCanvas.camera.drawNumber(unitPrice * this.quantity, MainCanvas.assets.centerX - 70 + 100, MainCanvas.assets.centerY - 50 + 43);
    }

    /**
     * Draws the forge list or menu, then carries out any pending action and draws the dialogs over
     * it.
     */
    final void drawForge() {
        if(!MainCanvas.sceneReady) {
            MainCanvas.sceneReady = true;
        }

        switch(this.tab) {
        case 0:
        case 1: {
            MainCanvas.camera.drawWindow(this.windowX, this.windowY, 175, 208, "\u5175\u5668\u623F", true, 2);
            MainCanvas.assets.drawLayout(this.panelBackground, this.windowX, this.windowY);
            MainCanvas.assets.drawImage(MainCanvas.assets.images[2][101], this.windowX + 11, this.windowY + 58, 20, MainCanvas.assets.frame(2, 101));
            MainCanvas.assets.drawImage(MainCanvas.assets.images[2][102], this.windowX + 11, this.windowY + 58, 20, MainCanvas.assets.frame(2, 102));
            int column;
            int cellX;
            int cellY;
            for(column = 0; column < this.slotsPerTab[this.tab]; ++column) {
                cellX = this.windowX + 59 + column * 19;
                cellY = this.windowY + 30;
                MainCanvas.setPenRgb(20, 20, 20);
                MainCanvas.assets.fillRect(cellX - 7, cellY - 7, 14, 14);
                MainCanvas.assets.drawImage(MainCanvas.assets.images[10][column + 81], cellX, cellY, 20, MainCanvas.assets.frame(10, column + 81));
                if(this.tabBarFocused && this.selectedTab == column) {
                    MainCanvas.camera.drawCursor(cellX, cellY, 3);
                }
            }

            for(column = 0; column < 6; ++column) {
                cellX = this.windowX + 59 + column * 19;
                cellY = this.windowY + 49;
                MainCanvas.setPenRgb(20, 20, 20);
                MainCanvas.assets.fillRect(cellX - 7, cellY - 7, 14, 14);
                // Only entries below the category's count are drawn; the cursor can still rest on
                // an empty cell.
                if(this.scrollIndex + column < MainCanvas.shopScreen.equipmentCounts[this.selectedTab]) {
                    MainCanvas.assets.drawImage(MainCanvas.assets.images[11][MainCanvas.creditsScreen.iconBase[MainCanvas.assets.shortValue(MainCanvas.shopScreen.equipment[this.scrollIndex + column].stats, 3)] + MainCanvas.assets.shortValue(MainCanvas.shopScreen.equipment[this.scrollIndex + column].stats, 5)], cellX, cellY, 20, MainCanvas.assets.frame(11, MainCanvas.creditsScreen.iconBase[MainCanvas.assets.shortValue(MainCanvas.shopScreen.equipment[this.scrollIndex + column].stats, 3)] + MainCanvas.assets.shortValue(MainCanvas.shopScreen.equipment[this.scrollIndex + column].stats, 5)));
                    if(this.scrollIndex + column == MainCanvas.shopScreen.hero.equippedIndexes[this.selectedTab]) {
                        MainCanvas.assets.drawImage(MainCanvas.assets.images[10][173], cellX, cellY, 20, MainCanvas.assets.frame(10, 173));
                    }
                }

                if(!this.tabBarFocused && this.cursorIndex == column) {
                    MainCanvas.camera.drawCursor(cellX, cellY, 3);
                }
            }

            if(this.tab == 0) {
                MainCanvas.assets.drawColoredString(this.windowX + 54, this.windowY + 63 - 5, "\u8D39\u7528", 20, 16777215);
            }
            else if(1 == this.tab) {
                MainCanvas.assets.drawColoredString(this.windowX + 54, this.windowY + 63 - 5, "\u9700\u6C42", 20, 16777215);
                MainCanvas.assets.drawImage(MainCanvas.assets.images[11][30], this.windowX + 155, this.windowY + 70, 20, MainCanvas.assets.frame(11, 30));
            }

            // The cost shown is the one stored by the last updateCost call, which runs on every
            // cursor move and on entering the item row.
            if(!this.tabBarFocused && this.scrollIndex + this.cursorIndex < MainCanvas.shopScreen.equipmentCounts[this.selectedTab]) {
                MainCanvas.camera.drawNumber(this.cost, this.windowX + 136, this.windowY + 64);
                MainCanvas.creditsScreen.drawEquipmentInfo(this.windowX + 6, this.windowY + 79, MainCanvas.shopScreen.equipment[this.scrollIndex + this.cursorIndex].stats, true);
            }

            if(this.tab == 0) {
                MainCanvas.assets.drawColoredString(this.windowX + 9, this.windowY + 171 - 8, "\u91D1\u5E01", 20, 16777215);
                MainCanvas.camera.drawNumber(MainCanvas.shopScreen.hero.gold, this.windowX + 136, this.windowY + 171 + 2);
            }
            else if(1 == this.tab) {
                MainCanvas.assets.drawColoredString(this.windowX + 9, this.windowY + 171 - 8, "\u6301\u6709", 20, 16777215);
                MainCanvas.camera.drawNumber(this.steelStock, this.windowX + 136, this.windowY + 171 + 2);
                MainCanvas.assets.drawImage(MainCanvas.assets.images[11][30], this.windowX + 155, this.windowY + 176, 20, MainCanvas.assets.frame(11, 30));
            }

            break;
        }
        case 2: {
            MainCanvas.camera.drawWindow(this.windowX, this.windowY, 175, 208, "\u5175\u5668\u623F", true, 2);
            MainCanvas.assets.drawColoredString(MainCanvas.assets.centerX - 70 + 40, MainCanvas.assets.centerY - 50 + 43, "\u4FEE\u7406", 17, 16777215);
            MainCanvas.assets.drawColoredString(MainCanvas.assets.centerX - 70 + 103, MainCanvas.assets.centerY - 50 + 43, "\u953B\u9020", 17, 16777215);
            MainCanvas.setPenRgb(251, 176, 29);
            int offset = this.selectedTab == 0 ? 0 : 63;
            MainCanvas.assets.drawRect(MainCanvas.assets.centerX - 70 + 20 + offset, MainCanvas.assets.centerY - 50 + 38, 41, 23);
            break;
        }
        }

        // Pending actions and dialogs run only while the item row has focus, since they always
        // concern the entry under the cursor.
        if(!this.tabBarFocused) {
            if(this.pendingAction != 0) {
                // Carrying out the action here, and not in the key handler, means it runs once in
                // the next frame; handleForgeKey ignores keys until pendingAction is cleared.
                this.applyCellAction(1);
                if(3 == this.pendingAction) {
                    this.dialogCursor = 0;
                }

                this.pendingAction = 0;
            }

            if(this.dialogState != 0) {
                this.drawCraftDialog();
            }

            if(this.confirmState != 0) {
                this.drawConfirm();
            }

            if(this.messageActive != 0) {
                this.drawMessage();
            }
        }
    }

    /**
     * Key input for the shop; the checks run in order: message, then quantity dialog, then the
     * current subState. Returning false closes the shop, which only happens from the buy/sell
     * choice.
     */
    final boolean handleShopKey(int key) {
        if(this.messageActive != 0) {
            this.dismissMessage(key);
            return true;
        }

        if(this.actionMode != 0) {
            switch(key) {
            case -7: {
                this.actionMode = 0;
                break;
            }
            case -5:
            case 53: {
                if(1 == this.actionMode) {
                    int position = this.scrollRow + this.cellIndex;
                    // Gold must cover the full total; if it does not, the dialog stays open so the
                    // player can lower the quantity.
                    if(MainCanvas.shopScreen.hero.gold >= this.shopSlots[position].price * this.quantity) {
                        // Gold is spent only when addItem reports that the items were added.
                        if(MainCanvas.gameScreen.addItem(MainCanvas.assets.shortValue(this.shopSlots[this.scrollRow + this.cellIndex].data, 1), this.quantity)) {
                            Economy.spendGold(this.shopSlots[this.scrollRow + this.cellIndex].price * this.quantity);
                            this.message = "\u7ED3\u675F\u8D2D\u4E70\uFF01\uFF01";
                        }
                        else {
                            this.message = "\u6CA1\u6709\u7A7A\u680F\u3002";
                        }

                        this.actionMode = 0;
                    }
                    else {
                        this.message = "\u91D1\u989D\u4E0D\u8DB3\u3002";
                    }

                    this.messageActive = 1;
                    this.messageTick = 0;
                    this.messageDuration = 26;
                    GameRenderer.releaseKey(4);
                    break;
                }

                if(2 != this.actionMode) {
                    break;
                }

                // Selling adds price times amount in gold, then removes the inventory item if the
                // whole stack was sold or lowers its stored count otherwise.
                int position = this.scrollRow + this.cellIndex;
                int amount = this.quantity;
                int itemIndex = GameRenderer.shortAt(this.itemOrder, position);
                int itemId = MainCanvas.assets.shortValue(MainCanvas.shopScreen.items[itemIndex].data, 1);
                Economy.addGold(MainCanvas.shopScreen.items[itemIndex].price * amount);
                int stock = MainCanvas.assets.shortValue(MainCanvas.shopScreen.items[itemIndex].data, 3);
                if(amount == stock) {
                    MainCanvas.creditsScreen.removeItem(itemIndex);
                    int shift;
                    // Closes the gap in itemOrder: with [4, 9, 12] and itemCount 3, selling all of
                    // position 1 leaves [4, 12, -1] and itemCount 2.
                    for(shift = position; shift < this.itemCount - 1; ++shift) {
                        this.itemOrder[shift] = ((short)GameRenderer.shortAt(this.itemOrder, shift + 1));
                    }

                    this.itemOrder[shift] = ((short)-1);
                    --this.itemCount;
                }
                else {
                    MainCanvas.shopScreen.items[itemIndex].data[3] = ((short)(stock - amount));
                }

                if(StageController.isUsableItem(itemId)) {
                    StageController.useAbilityOnTarget(1, itemId, -1);
                }

                this.actionMode = 0;
                this.message = "\u7ED3\u675F\u5356\u51FA\uFF01\uFF01";
                this.messageActive = 1;
                this.messageTick = 0;
                this.messageDuration = 26;
                GameRenderer.releaseKey(4);
                break;
            }
            case -4:
            case 54: {
                if(1 == this.actionMode) {
                    // Quantity keys change the amount by 1 or by 10, always between 1 and
                    // maxQuantity; for example with max 99, +10 from 95 gives 99.
                    this.quantity = GameRenderer.min(this.maxQuantity, this.quantity + 1);
                    return true;
                }

                if(2 == this.actionMode) {
                    this.quantity = GameRenderer.min(this.maxQuantity, this.quantity + 1);
                }

                break;
            }
            case -3:
            case 52: {
                this.quantity = GameRenderer.max(1, this.quantity - 1);
                break;
            }
            case -2:
            case 56: {
                this.quantity = GameRenderer.max(1, this.quantity - 10);
                break;
            }
            case -1:
            case 50: {
                this.quantity = GameRenderer.min(this.maxQuantity, this.quantity + 10);
                break;
            }
            }

            return true;
        }

        switch(this.subState) {
        case 0: {
            switch(key) {
            case -7: {
                return false;
            }
            case -5:
            case 53: {
                if(this.selectedIndex == 0) {
                    this.subState = 1;
                }
                else {
                    this.subState = 2;
                    // Selling equipment switches the equipment list to the first category of this
                    // shop, which is 0 or 4.
                    if(this.shopType == 0 || 1 == this.shopType && this.selectedIndex < 2) {
                        StageController.selectUnitList(1 == this.shopType ? this.slotsPerShop[0] : 0);
                    }

                    // Item shops rebuild the sell list from the 40 inventory slots that are in use
                    // and whose attributes[0] is at least 1.
                    if(1 == this.shopType || 2 == this.shopType) {
                        this.itemOrder = new short[40];
                        this.itemCount = 0;
                        for(int slot = 0; slot < 40; ++slot) {
                            if(MainCanvas.assets.shortValue(MainCanvas.shopScreen.items[slot].data, 0) != 0 && 1 <= MainCanvas.shopScreen.items[slot].attributes[0]) {
                                this.itemOrder[this.itemCount] = ((short)slot);
                                ++this.itemCount;
                            }
                        }
                    }
                }

                this.scrollRow = 0;
                this.inList = true;
                this.selectedIndex = 0;
                this.cellIndex = 0;
                GameRenderer.releaseKey(4);
                break;
            }
            case -4:
            case -3:
            case 52:
            case 54: {
                this.selectedIndex = (this.selectedIndex + 1) % 2;
                GameRenderer.releaseKey(4);
                break;
            }
            }

            break;
        }
        case 1: {
            if(this.inList) {
                switch(key) {
                case -7: {
                    this.selectedIndex = 0;
                    this.subState = 0;
                    break;
                }
                case -5:
                case -2:
                case -1:
                case 50:
                case 53:
                case 56: {
                    this.inList = false;
                    break;
                }
                case -4:
                case 54: {
                    // Category keys wrap with modulo; going left from 0 with 3 tabs gives (0 + 3 -
                    // 1) % 3 = 2.
                    this.selectedIndex = (this.selectedIndex + 1) % (this.slotsPerShop[this.shopType]);
                    if(this.shopType != 0 && (1 != this.shopType || this.selectedIndex >= 2)) {
                        this.scrollRow = 0;
                    }
                    else {
                        // Equipment tabs start scrolling at their 21-entry block in itemSlots.
                        this.scrollRow = this.selectedIndex * 21;
                    }

                    this.cellIndex = 0;
                    GameRenderer.releaseKey(4);
                    break;
                }
                case -3:
                case 52: {
                    this.selectedIndex = (this.selectedIndex + this.slotsPerShop[this.shopType] - 1) % (this.slotsPerShop[this.shopType]);
                    if(this.shopType != 0 && (1 != this.shopType || this.selectedIndex >= 2)) {
                        this.scrollRow = 0;
                    }
                    else {
                        this.scrollRow = this.selectedIndex * 21;
                    }

                    this.cellIndex = 0;
                    GameRenderer.releaseKey(4);
                    break;
                }
                }

                return true;
            }

            switch(key) {
            case -7: {
                this.inList = true;
                break;
            }
            case -5:
            case 53: {
                // The cursor can rest on empty cells, so a confirm there does nothing.
                if(this.scrollRow % 21 + this.cellIndex >= this.categoryCounts[this.selectedIndex]) {
                    return true;
                }

                if(this.shopType != 0 && (1 != this.shopType || this.selectedIndex >= 2)) {
                    // Item purchases open the quantity dialog with a limit of 99, if
                    // StageController.hasFreeSlot finds room; equipment is bought one piece at a
                    // time below.
                    if(StageController.hasFreeSlot()) {
                        this.quantity = 1;
                        this.maxQuantity = 99;
                        this.actionMode = 1;
                        GameRenderer.releaseKey(4);
                    }
                    else {
                        this.message = "\u6CA1\u6709\u7A7A\u680F\u3002";
                        this.messageActive = 1;
                        this.messageTick = 0;
                        this.messageDuration = 26;
                        GameRenderer.releaseKey(4);
                    }

                    return true;
                }

                int position = this.scrollRow + this.cellIndex;
                if(MainCanvas.shopScreen.hero.gold < this.itemSlots[position].price) {
                    this.message = "\u91D1\u989D\u4E0D\u8DB3\u3002";
                }
                else if(MainCanvas.gameScreen.addEquipment(this.selectedIndex + (1 == this.shopType ? this.slotsPerShop[0] : 0), MainCanvas.assets.shortValue(this.itemSlots[position].stats, 0))) {
                    Economy.spendGold(this.itemSlots[position].price);
                    this.message = "\u7ED3\u675F\u8D2D\u4E70\uFF01\uFF01";
                }
                else {
                    this.message = "\u6CA1\u6709\u7A7A\u680F\u3002";
                }

                this.messageActive = 1;
                this.messageTick = 0;
                this.messageDuration = 26;
                GameRenderer.releaseKey(4);
                break;
            }
            case -4:
            case 54: {
                // The cursor moves up to column 3, then the view scrolls until the last six
                // entries are shown, then the cursor moves on; with 10 entries the scroll offset
                // stops at 4 and the cursor then goes to 4, 5 and wraps to the start of the block.
                if(this.cellIndex < 3 || this.scrollRow % 21 >= this.categoryCounts[this.selectedIndex] - 6) {
                    ++this.cellIndex;
                }
                else {
                    ++this.scrollRow;
                }

                if(this.cellIndex >= 6) {
                    if(this.shopType == 0 || 1 == this.shopType && this.selectedIndex < 2) {
                        this.scrollRow = this.selectedIndex * 21;
                    }
                    else {
                        this.scrollRow = 0;
                    }

                    this.cellIndex = 0;
                }

                GameRenderer.releaseKey(4);
                break;
            }
            case -3:
            case 52: {
                if(this.cellIndex > 3 || this.scrollRow % 21 <= 0) {
                    --this.cellIndex;
                }
                else {
                    --this.scrollRow;
                }

                // Moving left from the first cell wraps to the last full window of six, with the
                // cursor on column 5.
                if(this.cellIndex < 0) {
                    if(this.shopType == 0 || 1 == this.shopType && this.selectedIndex < 2) {
                        // For a block with fewer than 6 entries the max keeps the scroll offset at
                        // the start of the block.
                        this.scrollRow = GameRenderer.max(this.selectedIndex * 21, this.selectedIndex * 21 + this.categoryCounts[this.selectedIndex] - 6);
                    }
                    else {
                        this.scrollRow = GameRenderer.max(0, this.categoryCounts[this.selectedIndex] - 6);
                    }

                    this.cellIndex = 5;
                }

                GameRenderer.releaseKey(4);
                break;
            }
            case -2:
            case -1:
            case 50:
            case 56: {
                this.inList = true;
                break;
            }
            }

            break;
        }
        case 2: {
            if(this.inList) {
                switch(key) {
                case -7: {
                    this.selectedIndex = 1;
                    this.subState = 0;
                    break;
                }
                case -5:
                case -2:
                case -1:
                case 50:
                case 53:
                case 56: {
                    this.inList = false;
                    break;
                }
                case -4:
                case 54: {
                    this.selectedIndex = (this.selectedIndex + 1) % (this.slotsPerShop[this.shopType]);
                    this.scrollRow = 0;
                    this.cellIndex = 0;
                    if(this.shopType == 0 || 1 == this.shopType && this.selectedIndex < 2) {
                        // Changing the category in the equipment sell list also switches the
                        // equipment list that is shown and sold from.
                        StageController.selectUnitList(this.selectedIndex + (1 == this.shopType ? this.slotsPerShop[0] : 0));
                    }

                    GameRenderer.releaseKey(4);
                    break;
                }
                case -3:
                case 52: {
                    this.selectedIndex = (this.selectedIndex + this.slotsPerShop[this.shopType] - 1) % (this.slotsPerShop[this.shopType]);
                    this.scrollRow = 0;
                    this.cellIndex = 0;
                    if(this.shopType == 0 || 1 == this.shopType && this.selectedIndex < 2) {
                        StageController.selectUnitList(this.selectedIndex + (1 == this.shopType ? this.slotsPerShop[0] : 0));
                    }

                    GameRenderer.releaseKey(4);
                    break;
                }
                }

                return true;
            }

            switch(key) {
            case -7: {
                this.inList = true;
                break;
            }
            case -5:
            case 53: {
                if(this.shopType == 0 || 1 == this.shopType && this.selectedIndex < 2) {
                    if(this.scrollRow + this.cellIndex >= MainCanvas.shopScreen.equipmentCounts[this.selectedIndex + (1 == this.shopType ? this.slotsPerShop[0] : 0)]) {
                        return true;
                    }
                }
                else if(this.scrollRow + this.cellIndex >= this.itemCount) {
                    return true;
                }

                if(this.shopType != 0 && (1 != this.shopType || this.selectedIndex >= 2)) {
                    // Selling items starts with the whole stack selected, and the amount can only
                    // be lowered from there.
                    this.maxQuantity = MainCanvas.assets.shortValue(MainCanvas.shopScreen.items[GameRenderer.shortAt(this.itemOrder, this.scrollRow + this.cellIndex)].data, 3);
                    this.quantity = this.maxQuantity;
                    this.actionMode = 2;
                    GameRenderer.releaseKey(4);
                    return true;
                }

                int listIndex = this.selectedIndex + (1 == this.shopType ? this.slotsPerShop[0] : 0);
                int position = this.scrollRow + this.cellIndex;
                // The equipped entry cannot be sold; any other entry pays its price and is removed
                // from the list.
                if(MainCanvas.shopScreen.hero.equippedIndexes[listIndex] != position) {
                    Economy.addGold(MainCanvas.shopScreen.equipment[position].price);
                    removeItemAt(listIndex, position);
                    this.message = "\u7ED3\u675F\u5356\u51FA\uFF01\uFF01";
                }
                else {
                    this.message = "\u4E0D\u80FD\u5356\u51FA\uFF01";
                }

                this.messageActive = 1;
                this.messageTick = 0;
                this.messageDuration = 26;
                GameRenderer.releaseKey(4);
                break;
            }
            case -4:
            case 54: {
                int limit;
                if(this.shopType == 0 || 1 == this.shopType && this.selectedIndex < 2) {
                    limit = MainCanvas.shopScreen.equipmentCounts[this.selectedIndex + (1 == this.shopType ? this.slotsPerShop[0] : 0)] - 6;
                }
                else {
                    limit = this.itemCount - 6;
                }

                if(this.cellIndex < 3 || this.scrollRow >= limit) {
                    ++this.cellIndex;
                }
                else {
                    ++this.scrollRow;
                }

                if(this.cellIndex >= 6) {
                    // Sell lists index the player's list from 0, so the wrap returns to 0 and not
                    // to a block base.
                    this.scrollRow = 0;
                    this.cellIndex = 0;
                }

                GameRenderer.releaseKey(4);
                break;
            }
            case -3:
            case 52: {
                if(this.cellIndex > 3 || this.scrollRow <= 0) {
                    --this.cellIndex;
                }
                else {
                    --this.scrollRow;
                }

                int limit;
                if(this.shopType == 0 || 1 == this.shopType && this.selectedIndex < 2) {
                    limit = MainCanvas.shopScreen.equipmentCounts[this.selectedIndex + (1 == this.shopType ? this.slotsPerShop[0] : 0)] - 6;
                }
                else {
                    limit = this.itemCount - 6;
                }

                if(this.cellIndex < 0) {
                    this.scrollRow = GameRenderer.max(0, limit);
                    this.cellIndex = 5;
                }

                GameRenderer.releaseKey(4);
                break;
            }
            case -2:
            case -1:
            case 50:
            case 56: {
                this.inList = true;
                break;
            }
            }

            break;
        }
        }

        return true;
    }

    /**
     * Removes one entry from the equipment list of a category by shifting later entries down one
     * place, and keeps the equipped index on the same piece.
     */
    static void removeItemAt(int shopIndex, int slot) {
        int index;
        StageController.selectUnitList(shopIndex);
        // An equipped index after the removed slot moves down by one, so 5 becomes 4 when slot 2
        // is removed; an index equal to the slot is left unchanged, so callers clear it first.
        if(MainCanvas.shopScreen.hero.equippedIndexes[shopIndex] > slot) {
            --MainCanvas.shopScreen.hero.equippedIndexes[shopIndex];
        }

        for(index = slot; index < MainCanvas.shopScreen.equipmentCounts[shopIndex] - 1; ++index) {
            MainCanvas.shopScreen.equipment[index].price = MainCanvas.shopScreen.equipment[index + 1].price;
            for(int stat = 0; stat < 17; ++stat) {
                MainCanvas.shopScreen.equipment[index].stats[stat] = MainCanvas.shopScreen.equipment[index + 1].stats[stat];
            }
        }

        // The freed last entry gets a new stats array, not a shared one, so later edits to it do
        // not affect the entry copied from.
        MainCanvas.shopScreen.equipment[index].price = 0;
        MainCanvas.shopScreen.equipment[index].stats = new short[17];
        MainCanvas.shopScreen.equipmentCounts[shopIndex] -= 1;
        // The count does not go below 0, even when the list was already empty.
        MainCanvas.shopScreen.equipmentCounts[shopIndex] = GameRenderer.max(0, MainCanvas.shopScreen.equipmentCounts[shopIndex]);
    }

    /**
     * Key input for the forge; the checks run in order: message, confirmation, pending action,
     * upgrade dialog, then the current tab. Returning false closes the forge only from its menu.
     */
    final boolean handleForgeKey(int key) {
        if(this.messageActive != 0) {
            this.dismissMessage(key);
            return true;
        }

        if(this.confirmState != 0) {
            this.handleConfirmKey(key);
            return true;
        }

        if(this.pendingAction != 0) {
            return true;
        }

        if(this.dialogState != 0) {
            // A false result means the dialog's confirm choice was taken, so its effect is applied
            // here.
            if(!this.handleCraftDialogKey(key)) {
                switch(this.dialogState) {
                case 3: {
                    int roll = MainCanvas.assets.random(0, 101);
                    // Success chance falls with the level in stats[1]: the threshold is 110 - 20 *
                    // level, at least 5, so level 1 gives 90, level 3 gives 50 and level 6 gives
                    // 5; a roll at or under it upgrades and anything else loses the item.
                    if(roll <= GameRenderer.max(5, 110 - MainCanvas.assets.shortValue(MainCanvas.shopScreen.equipment[this.scrollIndex + this.cursorIndex].stats, 1) * 20)) {
                        this.pendingAction = 2;
                    }
                    else {
                        this.pendingAction = 3;
                    }

                    this.dialogState = 0;
                    break;
                }
                case 4: {
                    this.confirmText = "\u8FDE\u63A5\u65F6\u4EA7\u751F\u8D39\u7528\u3002\u8981\u8FDE\u63A5\u5417\uFF1F";
                    this.confirmState = 2;
                    this.confirmChoice = 0;
                    break;
                }
                default: {
                    this.dialogState = 0;
                    break;
                }
                }
            }

            return true;
        }

        switch(this.tab) {
        case 0:
        case 1: {
            if(this.tabBarFocused) {
                switch(key) {
                case -7: {
                    this.selectedTab = 0;
                    this.tab = 2;
                    break;
                }
                case -5:
                case -2:
                case -1:
                case 50:
                case 53:
                case 56: {
                    this.tabBarFocused = false;
                    // The cost is worked out as soon as the item row gets focus, so the first
                    // entry shows a price at once.
                    this.updateCost();
                    GameRenderer.releaseKey(4);
                    break;
                }
                case -4:
                case 54: {
                    this.selectedTab = (this.selectedTab + 1) % (this.slotsPerTab[this.tab]);
                    this.scrollIndex = 0;
                    this.cursorIndex = 0;
                    // Changing the category switches the equipment list shown; the cursor returns
                    // to the first cell.
                    StageController.selectUnitList(this.selectedTab);
                    GameRenderer.releaseKey(4);
                    break;
                }
                case -3:
                case 52: {
                    this.selectedTab = (this.selectedTab + this.slotsPerTab[this.tab] - 1) % (this.slotsPerTab[this.tab]);
                    this.scrollIndex = 0;
                    this.cursorIndex = 0;
                    StageController.selectUnitList(this.selectedTab);
                    GameRenderer.releaseKey(4);
                    break;
                }
                }

                return true;
            }

            switch(key) {
            case -7: {
                this.tabBarFocused = true;
                break;
            }
            case -5:
            case 53: {
                if(this.scrollIndex + this.cursorIndex >= MainCanvas.shopScreen.equipmentCounts[this.selectedTab]) {
                    return true;
                }

                if(this.tab == 0) {
                    // A repair needs a cost above 0 and enough gold; otherwise a message explains
                    // which check failed.
                    if(this.cost == 0 || MainCanvas.shopScreen.hero.gold < this.cost) {
                        if(this.cost == 0) {
                            this.message = "\u4E0D\u5FC5\u4FEE\u7406\u7684\u88C5\u5907\u3002";
                        }
                        else if(MainCanvas.shopScreen.hero.gold < this.cost) {
                            this.message = "\u91D1\u989D\u4E0D\u8DB3\u3002";
                        }

                        this.messageActive = 1;
                        this.messageTick = 0;
                        this.messageDuration = 26;
                        GameRenderer.releaseKey(4);
                        return true;
                    }

                    // Repair has no confirmation dialog; the next drawForge carries it out.
                    this.pendingAction = 1;
                    return true;
                }

                if(1 == this.tab) {
                    if(this.steelStock < this.cost) {
                        this.message = "\u5236\u7EC3\u94A2\u4E0D\u8DB3\u3002";
                        this.messageActive = 1;
                        this.messageTick = 0;
                        this.messageDuration = 26;
                        GameRenderer.releaseKey(4);
                        return true;
                    }

                    // An upgrade first opens the dialog showing the steel cost and the current
                    // stock.
                    this.dialogState = 3;
                    this.dialogKind = 3;
                    this.dialogCursor = 0;
                    this.dialogText = new StringBuffer("\u6D88\u8017").append(this.cost).append("\u4E2A\u94A2.\uFF08\u73B0\u6709\uFF1A").append(this.steelStock).append("\u4E2A\uFF09").toString();
                    return true;
                }

                break;
            }
            case -4:
            case 54: {
                // Navigation works like the shop lists: the cursor moves to column 3, the view
                // scrolls to the last window, then the cursor wraps to the start.
                if(this.cursorIndex < 3 || this.scrollIndex >= MainCanvas.shopScreen.equipmentCounts[this.selectedTab] - 6) {
                    ++this.cursorIndex;
                }
                else {
                    ++this.scrollIndex;
                }

                if(this.cursorIndex >= 6) {
                    this.scrollIndex = 0;
                    this.cursorIndex = 0;
                }

                this.updateCost();
                GameRenderer.releaseKey(4);
                break;
            }
            case -3:
            case 52: {
                if(this.cursorIndex > 3 || this.scrollIndex <= 0) {
                    --this.cursorIndex;
                }
                else {
                    --this.scrollIndex;
                }

                if(this.cursorIndex < 0) {
                    this.scrollIndex = GameRenderer.max(0, MainCanvas.shopScreen.equipmentCounts[this.selectedTab] - 6);
                    this.cursorIndex = 5;
                }

                this.updateCost();
                GameRenderer.releaseKey(4);
                break;
            }
            case -2:
            case -1:
            case 50:
            case 56: {
                this.tabBarFocused = true;
                break;
            }
            }

            break;
        }
        case 2: {
            switch(key) {
            case -7: {
                return false;
            }
            case -5:
            case 53: {
                // The menu choice becomes the tab, so 0 opens repair and 1 opens upgrade, starting
                // with the first equipment category.
                this.tab = this.selectedTab;
                this.tabBarFocused = true;
                this.selectedTab = 0;
                this.scrollIndex = 0;
                this.cursorIndex = 0;
                StageController.selectUnitList(0);
                if(1 == this.tab) {
                    // Only the upgrade list needs the count of item 6, since it pays in that item.
                    this.collectSteel(6);
                }

                GameRenderer.releaseKey(4);
                break;
            }
            case -4:
            case -3:
            case 52:
            case 54: {
                this.selectedTab = (this.selectedTab + 1) % 2;
                GameRenderer.releaseKey(4);
                break;
            }
            }

            break;
        }
        }

        return true;
    }

    /**
     * Works out the price of the selected entry, or leaves the old cost when the cursor is on an
     * empty cell.
     */
    private void updateCost() {
        if(this.scrollIndex + this.cursorIndex >= MainCanvas.shopScreen.equipmentCounts[this.selectedTab]) {
            return;
        }

        if(this.tab == 0) {
            // Repair cost is the gap between stats[9] and stats[2], times 10, times stats[12] / 10
            // + 1 with integer division: 50, 30 and 25 give 20 * 10 * 3 = 600.
            this.cost = (MainCanvas.assets.shortValue(MainCanvas.shopScreen.equipment[this.scrollIndex + this.cursorIndex].stats, 9) - MainCanvas.assets.shortValue(MainCanvas.shopScreen.equipment[this.scrollIndex + this.cursorIndex].stats, 2)) * 10 * (MainCanvas.assets.shortValue(MainCanvas.shopScreen.equipment[this.scrollIndex + this.cursorIndex].stats, 12) / 10 + 1);
        }
        else {
            // An upgrade costs as much steel as the current level in stats[1].
            this.cost = MainCanvas.assets.shortValue(MainCanvas.shopScreen.equipment[this.scrollIndex + this.cursorIndex].stats, 1);
        }
    }

    /**
     * Carries out pendingAction on an equipment slot: source 0 uses the slot equipped by the
     * current member, any other source uses the list cursor. It always returns false.
     */
    final boolean applyCellAction(int source) {
        int slot;
        if(source == 0) {
            slot = MainCanvas.shopScreen.hero.equippedIndexes[MainCanvas.creditsScreen.currentMember];
        }
        else {
            slot = this.scrollIndex + this.cursorIndex;
        }

        if(1 == this.pendingAction) {
            // Repair sets stats[2] back to stats[9], after which updateCost gives 0.
            MainCanvas.shopScreen.equipment[slot].stats[2] = ((short)MainCanvas.assets.shortValue(MainCanvas.shopScreen.equipment[slot].stats, 9));
            if(source == 0) {
                this.spendSteel(1);
            }
            else {
                Economy.spendGold(this.cost);
                this.updateCost();
            }
        }
        else {
            if(2 == this.pendingAction) {
                // Equipped gear has its bonuses removed before the change and applied again after
                // it, so the hero's totals include the new values exactly once.
                if(source == 0 || 1 == source && MainCanvas.shopScreen.hero.equippedIndexes[this.selectedTab] == this.scrollIndex + this.cursorIndex) {
                    MainCanvas.creditsScreen.applyEquipment(MainCanvas.shopScreen.equipment[slot].stats, false);
                }

                MainCanvas.shopScreen.equipment[slot].stats[1] = ((short)(MainCanvas.assets.shortValue(MainCanvas.shopScreen.equipment[slot].stats, 1) + 1));
                // The upgrade raises the level by 1 and stats[7] by a random amount drawn with the
                // bounds 1 and stats[8] + 1.
                MainCanvas.shopScreen.equipment[slot].stats[7] = ((short)(MainCanvas.assets.shortValue(MainCanvas.shopScreen.equipment[slot].stats, 7) + MainCanvas.assets.random(1, MainCanvas.assets.shortValue(MainCanvas.shopScreen.equipment[slot].stats, 8) + 1)));
                if(source == 0 || 1 == source && MainCanvas.shopScreen.hero.equippedIndexes[this.selectedTab] == this.scrollIndex + this.cursorIndex) {
                    MainCanvas.creditsScreen.applyEquipment(MainCanvas.shopScreen.equipment[slot].stats, true);
                }
            }
            else if(3 == this.pendingAction && 1 == source) {
                // A lost item is first taken off the hero if it was equipped.
                if(MainCanvas.shopScreen.hero.equippedIndexes[this.selectedTab] == this.scrollIndex + this.cursorIndex) {
                    MainCanvas.creditsScreen.applyEquipment(MainCanvas.shopScreen.equipment[slot].stats, false);
                    MainCanvas.shopScreen.hero.equipFlags[this.selectedTab] = 0;
                }

                this.heldItem.price = MainCanvas.shopScreen.equipment[slot].price;
                for(int stat = 0; stat < 17; ++stat) {
                    this.heldItem.stats[stat] = MainCanvas.shopScreen.equipment[slot].stats[stat];
                }

                // The equipped index is set to -1 before the removal; because -1 is never above a
                // slot, removeItemAt leaves it unchanged.
                if(MainCanvas.shopScreen.hero.equippedIndexes[this.selectedTab] == this.scrollIndex + this.cursorIndex) {
                    MainCanvas.shopScreen.hero.equippedIndexes[this.selectedTab] = -1;
                }

                removeItemAt(this.selectedTab, this.scrollIndex + this.cursorIndex);
            }

            // Upgrades and losses both cost steel: one unit for source 0, the stored cost for the
            // list, after which the cost is worked out again for the entry now under the cursor.
            if(source == 0) {
                this.spendSteel(1);
            }
            else {
                this.spendSteel(this.cost);
                this.updateCost();
            }

            if(MainCanvas.introScreen.active) {
                MainCanvas.introScreen.reset(0);
            }
        }

        return false;
    }

    /**
     * Draws the message box centred on screen and closes it after messageDuration calls, so the
     * duration is a number of frames drawn.
     */
    final void drawMessage() {
        MenuPanel.drawPanel(MainCanvas.assets.centerX - 72, MainCanvas.assets.centerY - 25, 144, 50, 0);
        MainCanvas.setPenColor(16777215);
        MainCanvas.assets.layoutText(this.message, (short)1, 6, false);
        // Text with a third line is drawn 7 pixels higher to keep the block centred in the
        // 50-pixel panel.
        if(MainCanvas.assets.textLayout.lineLengths[2] > 0) {
            MainCanvas.assets.drawLayoutText(MainCanvas.assets.centerX, MainCanvas.assets.centerY - 6 - 7, 0, 17);
        }
        else {
            MainCanvas.assets.drawLayoutText(MainCanvas.assets.centerX, MainCanvas.assets.centerY - 5, 0, 17);
        }

        ++this.messageTick;
        if(this.messageTick >= this.messageDuration) {
            this.messageActive = 0;
            this.messageTick = 0;
            this.messageDuration = 0;
        }
    }

    /**
     * Only keys -5 and 53 close a message early; callers consume every other key while it is open.
     */
    final void dismissMessage(int key) {
        if(-5 == key || 53 == key) {
            this.messageActive = 0;
            this.messageTick = 0;
            this.messageDuration = 0;
        }
    }

    final void drawConfirm() {
        MainCanvas.camera.drawWindow(this.panelX, this.panelY, 175, 208, " ", true, 2);
        MainCanvas.assets.layoutText(this.confirmText, ((short)1), 9, false);
        MainCanvas.setPenColor(16777215);
        MainCanvas.assets.drawLayoutText(MainCanvas.assets.centerX, this.panelY + 30, 0, 17);
        MainCanvas.assets.drawString(MainCanvas.assets.centerX - 35, this.panelY + 100, "1:\u662F", 17);
        MainCanvas.assets.drawString(MainCanvas.assets.centerX + 35, this.panelY + 100, "2:\u5426", 17);
        // The arrow's x position is centerX - 50 + 70 * confirmChoice, which places it beside the
        // yes or no label.
        MainCanvas.assets.drawImageTransformed(MainCanvas.assets.images[10][132], MainCanvas.assets.centerX - 50 + 70 * this.confirmChoice, this.panelY + 103, 17, 1, MainCanvas.assets.frame(10, 132));
    }

    /**
     * Handles the yes/no confirmation; the choice keys fall through so that selecting also
     * confirms. Returns true only when yes was chosen.
     */
    final boolean handleConfirmKey(int key) {
        switch(key) {
        case 49:
        case 50: {
            // Key 49 gives choice 0 and key 50 gives choice 1.
            this.confirmChoice = key - 49;
        }
        case -5:
        case 53: {
            if(this.confirmChoice == 0 && 2 == this.confirmState) {
                // Yes on confirmState 2 costs 100 gold, restores the first member's current value
                // to its maximum, refreshes the shop screen and changes scene; without 100 gold a
                // message is shown for 390 frames.
                if(MainCanvas.shopScreen.hero.gold >= 100) {
                    MainCanvas.setRunning(false);
                    MainCanvas.shopScreen.hero.gold -= 100;
                    MainCanvas.shopScreen.members[0].current = MainCanvas.shopScreen.members[0].maximum;
                    MainCanvas.shopScreen.refresh(0, 8);
                    MainCanvas.setScene(14, true);
                }
                else {
                    MainCanvas.setRunning(false);
                    this.message = "\u91D1\u94B1\u4E0D\u8DB3.";
                    this.messageActive = 1;
                    this.messageTick = 0;
                    this.messageDuration = 390;
                }
            }

            this.confirmState = 0;
            if(this.confirmChoice == 0) {
                return true;
            }

            break;
        }
        case -7: {
            this.confirmState = 0;
            break;
        }
        case -4:
        case -3:
        case 52: {
            this.confirmChoice = (this.confirmChoice + 1) % 2;
            break;
        }
        }

        return false;
    }

    /**
     * Draws the upgrade dialog for dialogState 3 only, with the current item on the left and its
     * next level on the right.
     */
    final void drawCraftDialog() {
        int slot = 0;
        MainCanvas.assets.layoutText(this.dialogText, ((short)1), 10, false);
        MainCanvas.setPenColor(16777215);
        switch(this.dialogState) {
        case 3: {
            MainCanvas.camera.drawWindow(this.panelX, this.panelY, 175, 208, "\u953B\u9020", true, 2);
            MainCanvas.assets.drawLayout(this.craftBackground, MainCanvas.assets.centerX - 73, MainCanvas.assets.centerY - 90 + 7);
            if(2 == this.dialogKind) {
                slot = MainCanvas.shopScreen.hero.equippedIndexes[MainCanvas.creditsScreen.currentMember];
            }
            else if(3 == this.dialogKind) {
                slot = this.scrollIndex + this.cursorIndex;
            }

            // column 0 shows the current item, column 1 the upgraded one
            for(int column = 0; column < 2; ++column) {
                MainCanvas.assets.drawImage(MainCanvas.assets.images[11][MainCanvas.creditsScreen.iconBase[MainCanvas.assets.shortValue(MainCanvas.shopScreen.equipment[slot].stats, 3)] + MainCanvas.assets.shortValue(MainCanvas.shopScreen.equipment[slot].stats, 5)], MainCanvas.assets.centerX - 73 + 20 + column * 82, MainCanvas.assets.centerY - 90 + 53, 20, MainCanvas.assets.frame(11, MainCanvas.creditsScreen.iconBase[MainCanvas.assets.shortValue(MainCanvas.shopScreen.equipment[slot].stats, 3)] + MainCanvas.assets.shortValue(MainCanvas.shopScreen.equipment[slot].stats, 5)));
                // Column 1 shows the level plus one, the level the upgrade would reach.
                MainCanvas.camera.drawNumber(MainCanvas.assets.shortValue(MainCanvas.shopScreen.equipment[slot].stats, 1) + column, MainCanvas.assets.centerX - 73 + 53 + 2 + column * 82, MainCanvas.assets.centerY - 98 + 27);
                if(column != 0) {
                    continue;
                }

                MainCanvas.camera.drawNumber(MainCanvas.assets.shortValue(MainCanvas.shopScreen.equipment[slot].stats, 7) + (column == 0 ? 0 : MainCanvas.assets.shortValue(MainCanvas.shopScreen.equipment[slot].stats, 8)), MainCanvas.assets.centerX - 73 + 34 + 4 + column * 82, MainCanvas.assets.centerY - 90 + 53 - 4);
            }

            MainCanvas.setPenColorAlt(16777215);
            MainCanvas.assets.drawLayoutText(MainCanvas.assets.centerX, MainCanvas.assets.centerY - 6, 0, 17);
            // The highlight box moves 50 pixels per step of dialogCursor, between the two buttons.
            MainCanvas.assets.drawRect(MainCanvas.assets.centerX - 50 + this.dialogCursor * 50, MainCanvas.assets.centerY + 40, 50, 26);
            GameRenderer.drawText("\u5236\u9020", MainCanvas.assets.centerX - 25, MainCanvas.assets.centerY + 40 + 3, 17);
            GameRenderer.drawText("\u53D6\u6D88", MainCanvas.assets.centerX + 25, MainCanvas.assets.centerY + 40 + 3, 17);
            break;
        }
        case 2:
        case 4: {
            return;
        }
        }
    }

    /**
     * Returns false only when the player confirms with the cursor on the first button; every other
     * confirm and key -7 close the dialog, and other keys leave it open.
     */
    final boolean handleCraftDialogKey(int key) {
        switch(key) {
        case -5:
        case 53: {
            if(this.dialogCursor == 0) {
                return false;
            }
            // any other choice closes the dialog like cancel
        }
        case -7: {
            this.dialogState = 0;
            break;
        }
        }

        return true;
    }

    /**
     * Scans the 40 inventory slots for items in use whose data[1] equals category, records their
     * indexes in ascending order and sums their counts; for example a stack of 5 in slot 3 and a
     * single item in slot 10 give steelStock 6 and listSize 2.
     */
    final void collectSteel(int category) {
        int index = 0;
        this.category = category;
        this.candidateIndexes = new short[40];
        this.steelStock = 0;
        this.listSize = 0;
        while(index < 40) {
            if(MainCanvas.assets.shortValue(MainCanvas.shopScreen.items[index].data, 0) != 0 && this.category == MainCanvas.assets.shortValue(MainCanvas.shopScreen.items[index].data, 1)) {
                this.candidateIndexes[this.listSize] = ((short)index);
                ++this.listSize;
                // An item with attributes[0] of at least 1 adds its stored count data[3]; any
                // other item adds 1.
                if(1 <= MainCanvas.shopScreen.items[index].attributes[0]) {
                    this.steelStock += MainCanvas.assets.shortValue(MainCanvas.shopScreen.items[index].data, 3);
                    ++index;
                    continue;
                }

                ++this.steelStock;
                ++index;
                continue;
            }

            ++index;
        }
    }

    /**
     * Consumes amount units, starting from the last recorded inventory index: stacks that are
     * fully used are removed and the final stack is reduced. With stacks [5, 1] and amount 3, the
     * single item is removed and the 5-stack is left with 3.
     */
    final void spendSteel(int amount) {
        int idx = this.listSize - 1;
        int stackCount;
        while(true) {
            if(idx < 0) {
                return;
            }

            if(1 <= MainCanvas.shopScreen.items[MainCanvas.assets.shortValue(this.candidateIndexes, idx)].attributes[0]) {
                stackCount = MainCanvas.assets.shortValue(MainCanvas.shopScreen.items[MainCanvas.assets.shortValue(this.candidateIndexes, idx)].data, 3);
            }
            else {
                stackCount = 1;
            }

            // A stack larger than what is still owed is only reduced, after the loop.
            if(amount < stackCount) {
                break;
            }

            this.steelStock -= stackCount;
            amount -= stackCount;
            MainCanvas.creditsScreen.removeItem(MainCanvas.assets.shortValue(this.candidateIndexes, idx));
            this.candidateIndexes[idx] = ((short)-1);
            --this.listSize;
            // Stops when the amount is paid exactly by removing whole stacks, leaving no partial
            // stack to change.
            if(amount == 0) {
                return;
            }

            --idx;
        }

        // Reached only when a stack is larger than the remaining amount; that stack keeps the
        // difference.
        this.steelStock -= amount;
        int remaining = stackCount - amount;
        MainCanvas.shopScreen.items[MainCanvas.assets.shortValue(this.candidateIndexes, idx)].data[3] = ((short)remaining);
    }
}

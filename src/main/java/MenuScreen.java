/**
 * Runs the six-tab pause menu. render() draws the window frame, the tab bar and the page chosen by
 * tab. dispatchKey() sends each key to the help window while helpVisible is set, to the tab bar
 * while cursorHidden is set, and otherwise to the handler for the current tab. Handlers and
 * drawers share cursor, pageOffset, gridMode and swapState, so a key handler changes them and the
 * next render call shows the result. The item and skill pages share a six-slot quick-slot grid,
 * filled by picking an entry and then placing it. Player stats in Game.state are changed directly,
 * and applyItemEffects and adjustStat take bonuses back off when called with the opposite sign.
 */
final class MenuScreen {
    /** Selected tab: 0 status, 1 equipment, 2 items, 3 skills, 4 quests, 5 system. */
    int tab;
    /** Focus is on the tab bar instead of the page content. */
    boolean cursorHidden;
    /** Cursor position within the current page. */
    int cursor;
    /** Equipment page mode: 0 slot overview, 1 choosing a piece for the slot. */
    int subMode;

    /** Equip/repair/cancel popup is open. */
    private boolean actionMenuOpen;
    /** Cursor in the equip/repair/cancel popup. */
    private int actionCursor;
    /** First visible entry of the equipment choice row. */
    private int scrollOffset;
    /** Cursor within the equipment choice row. */
    private int visibleIndex;
    /** Cursor is in the quick-slot grid. */
    private boolean gridMode;
    /** Picked entry: 0 none, 1 quick slot, 2 item, 3 skill. */
    private int swapState;
    /** Index of the picked entry, -1 if none. */
    private int swapSource;
    /** Scroll offset of the item or skill list. */
    int pageOffset;
    /** Skill page shows the list; false while the skill details window is open. */
    boolean detailView;
    /** Skill upgrade animation is running. */
    boolean upgrading;
    /** Frame of the skill upgrade animation. */
    int animFrame;
    /** Quest page shows the list; false while a quest's details are shown. */
    boolean panelOpen;
    /** First visible quest in the list. */
    int listScroll;
    /** System page screen: 5 menu, 1 to 3 sub pages. */
    int subScreen;
    /** Help text window is open. */
    boolean helpVisible;

    /** Text currently being drawn. */
    private String displayText;

    /** Icon offsets per equipment slot. */
    final int[] slotIconBase = new int[]{
        55, 85, 95, 105, 115, 125
    };

    /** Draw commands for the status page background. */
    private short[] statusBackground;

    /** Draw commands for the equipment page background. */
    private short[] equipBackground;

    /** Draw commands for the equipment choice background. */
    private short[] equipDetailBackground;

    /** Draw commands for the quick-slot panel background. */
    private short[] keyHelpBackground;

    /** Draw commands for the item page background. */
    private short[] useItemBackground;

    /** Draw commands for the skill page background. */
    private short[] trainBackground;

    /** Draw commands for the quest list background. */
    private short[] saveListBackground;

    /** Draw commands for the quest detail background. */
    private short[] saveDetailBackground;

    /** Draw commands for the system menu background. */
    private short[] mainMenuBackground;

    /** Tab titles. */
    private String[] tabTitles;
    /** Help text per tab. */
    private String[] helpTexts;

    /**
     * Fills the background command lists and the two per-tab text tables. render() hands each
     * background to Game.renderer.drawImage with the window origin. The text tables are indexed by
     * tab number, so both must keep six entries in tab order.
     */
    MenuScreen() {
        // Every list here ends in the value 255. The lists are read by Game.renderer.drawImage,
        // not by this class, so their entries only change meaning together with that method.
        this.statusBackground = new short[]{3, 138, 122, 138, 8, 5, 23, 59, 51, 3, 33, 33, 33, 9, 68, 23, 100, 64, 9, 5, 78, 59, 101, 3, 138, 122, 138, 8, 68, 23, 100, 64, 8, 5, 78, 59, 101, 3, 248, 231, 180, 8, 68, 91, 100, 88, 3, 96, 78, 68, 9, 68, 91, 100, 15, 10, 10, 75, 86, 98, 3, 10, 10, 46, 136, 34, 3, 10, 10, 46, 136, 53, 3, 2, 0, 9, 73, 81, 90, 6, 255};
        this.equipBackground = new short[]{3, 33, 33, 33, 9, 7, 26, 32, 98, 9, 140, 26, 32, 98, 3, 138, 122, 138, 8, 7, 26, 32, 98, 8, 140, 26, 32, 98, 3, 66, 69, 66, 9, 42, 26, 95, 100, 2, 0, 8, 48, 26, 82, 68, 3, 248, 231, 180, 8, 7, 128, 160, 52, 255};
        this.equipDetailBackground = new short[]{3, 138, 122, 138, 8, 7, 22, 160, 70, 3, 248, 231, 180, 8, 7, 92, 160, 52, 10, 10, 132, 12, 171, 3, 11, 10, 132, 164, 171, 3, 1, 255};
        this.keyHelpBackground = new short[]{3, 96, 78, 68, 9, 8, 22, 71, 20, 3, 33, 33, 33, 9, 9, 42, 71, 55, 255};
        this.useItemBackground = new short[]{3, 33, 33, 33, 9, 4, 21, 170, 160, 2, 0, 9, 166, 29, 3, 66, 2, 0, 9, 6, 116, 160, 63, 3, 248, 231, 180, 8, 6, 116, 160, 63, 2, 0, 9, 30, 99, 48, 14, 255};
        this.trainBackground = new short[]{3, 33, 33, 33, 9, 4, 21, 170, 160, 2, 0, 9, 6, 116, 160, 63, 3, 248, 231, 180, 8, 6, 116, 160, 63, 2, 0, 9, 30, 99, 48, 14, 10, 10, 115, 16, 106, 3, 2, 0, 9, 166, 29, 3, 66, 255};
        this.saveListBackground = new short[]{3, 33, 33, 33, 9, 4, 21, 170, 160, 3, 96, 78, 68, 9, 8, 22, 160, 73, 2, 0, 9, 10, 42, 156, 50, 3, 170, 137, 118, 5, 10, 165, 41, 2, 0, 9, 165, 97, 3, 80, 255};
        this.saveDetailBackground = new short[]{3, 33, 33, 33, 9, 4, 21, 170, 160, 3, 96, 78, 68, 9, 8, 22, 160, 21, 3, 170, 137, 118, 5, 9, 166, 42, 255};
        this.mainMenuBackground = new short[]{3, 33, 33, 33, 9, 4, 21, 170, 160, 255};
        short[] unusedValues = new short[]{1, 6, 15, 1, 6, 15, 5, 10, 30, 10, 20, 50, 20, 50, 20, 50, 20, 50, 1, 1};

        // Only drawFooter reads these titles, as the caption of the help window; entry i belongs
        // to tab i.
        this.tabTitles = new String[]{"\u72b6\u6001\u680f", "\u88c5\u5907\u680f", "\u9053\u5177\u680f", "\u6280\u672f\u680f", "\u4efb\u52a1\u680f", "\u7a0b\u5e8f\u680f"};
        // Laid out with layoutText when key 42 opens help. The tab bar uses helpTexts[tab], while
        // the item, quest and system handlers use entries 2, 4 and 5 directly, so the order must
        // follow the tab numbers.
        this.helpTexts = new String[]{"\u57fa\u672c\u80fd\u529b\u503c\uff1a\u5305\u62ec\u653b\u51fb\uff0c\u9632\u5fa1\uff0c\u9b54\u653b\uff0c\u9b54\u9632\u548c\u654f\u6377\u3002", "\u88c5\u5907\u8010\u4e45\u5ea6\uff1a\u6240\u6709\u88c5\u5907\u90fd\u6709\u8010\u4e45\u5ea6\uff0c\u8010\u4e45\u5ea6\u4f4e\u7684\u65f6\u5019\u8be5\u88c5\u5907\u4f1a\u95ea\u70c1\u63d0\u793a\u3002", "\u5feb\u6377\u952e\u8bbe\u5b9a\uff1a\u6d88\u8017\u6027\u9053\u5177\u53ef\u4ee5\u88c5\u5907\u5230\u5feb\u6377\u680f\u4f7f\u7528\uff08\u6b66\u529f\u4e5f\u4e00\u6837\uff09\u3002", "\u4fee\u70bc\u6b66\u529f\uff1a\u4f7f\u7528\u9752\u7389\u53ef\u5347\u7ea7\u6b66\u529f\u3002\u6309*\u952e\u663e\u793a\u8be5\u6b66\u529f\u7684\u8be6\u7ec6\u4fe1\u606f\u3002", "\u4e3b\u7ebf\u4efb\u52a1\uff1a\u663e\u793a\u5728\u4efb\u52a1\u680f\u7684\u4e0a\u65b9\u3002\u652f\u7ebf\u4efb\u52a1\uff1a\u663e\u793a\u5728\u753b\u9762\u7684\u4e0b\u65b9\u3002", "\u4fdd\u5b58\u6e38\u620f\uff1a\u9664\u4e86\u7279\u6b8a\u7684\u5730\u65b9\uff0c\u90fd\u53ef\u4ee5\u4fdd\u5b58\u6e38\u620f\u3002"};
    }

    /**
     * Draw the player's face portrait, loading the image on first use.
     */
    static void drawFaceIcon(int x, int y, int facing) {
        // The portrait is loaded into cache slot [9][0] only on the first call. The equipment
        // overview in render draws that same slot without this null check, so it shows whatever
        // this lazy load, or any other writer of the slot, has left there.
        if (Game.renderer.imageCache[9][0] == null) {
            Game.renderer.imageCache[9][0] = Game.loadImage("/img/ImgFace[0].png");
        }

        Game.renderer.drawSpriteTransformed(Game.renderer.imageCache[9][0], x, y, 20, 0, Game.renderer.getTable(9, 0));
    }

    /**
     * Compares against the level stored in counters[0]. A required level of 0 therefore always
     * passes. The result both colours the requirement line in drawEquipDetail and allows or
     * refuses equipping in dispatchKey's choice mode.
     */
    private static boolean meetsLevel(int requiredLevel) {
        return Game.state.counters[0].level >= requiredLevel;
    }

    /**
     * Draws one equipment card from a data array. The icon is slotIconBase[field 3] + field 5 and
     * the name is Constants.equipNames[field 3][field 5]. Field 1 is drawn as a number and fields
     * 2 and 9 as a pair. Field 6 names an optional bonus stat and field 7 gives its amount. With
     * showLevel set, the required level comes from field 12. Fields 3 and 5 must stay inside both
     * tables, because they index them directly.
     */
    final void drawEquipDetail(int x, int y, short[] equip, boolean showLevel) {
        // The label is picked by bonusStat - 1, so this card covers field 6 values 1 to 5.
        // applyItemEffects uses the same codes for attack, defense, magic attack, magic defense
        // and agility, in the same order as the status page rows.
        String[] statNames = new String[]{"\u653b\u51fb", "\u9632\u5fa1", "\u9b54\u653b", "\u9b54\u9632", "\u654f\u6377"};

        Game.setColor(96, 78, 68);
        Game.renderer.fillRectBox(x + 3, y + 32, 155, 17);
        // Worked example: field 3 = 1 and field 5 = 2 give 85 + 2 = 87, so image 87 of group 11 is
        // drawn, with the table fetched for the same index.
        Game.renderer.drawSprite(Game.renderer.imageCache[11][this.slotIconBase[Game.renderer.unsignedByte(equip, 3)] + Game.renderer.unsignedByte(equip, 5)], x + 10, y + 10, 20, Game.renderer.getTable(11, this.slotIconBase[Game.renderer.unsignedByte(equip, 3)] + Game.renderer.unsignedByte(equip, 5)));
        Game.setRgb(16756224);
        Renderer2.drawText(Constants.equipNames[Game.renderer.unsignedByte(equip, 3)][Game.renderer.unsignedByte(equip, 5)], x + 24, y, 20);
        Game.renderer.drawSprite(Game.renderer.imageCache[10][102], x + 5, y + 20, 20, Game.renderer.getTable(10, 102));
        Game.hud.drawNumber(Game.renderer.unsignedByte(equip, 1), x + 54, y + 22);
        Game.renderer.drawSprite(Game.renderer.imageCache[10][103], x + 70, y + 20, 20, Game.renderer.getTable(10, 103));
        // joinStrings gets "/" and fields 2 and 9. The repair option in dispatchKey compares the
        // same two fields: field 2 at or above field 9 means no repair is needed.
        this.displayText = Renderer2.joinStrings("/", Game.renderer.unsignedByte(equip, 2), Game.renderer.unsignedByte(equip, 9));
        TextRenderer.drawSmallText(this.displayText, x + 125, y + 22);
        int bonusStat;

        // The assignment inside the test reads field 6 only once. Zero means the piece has no
        // bonus stat, and the row is left blank.
        if ((bonusStat = Game.renderer.unsignedByte(equip, 6)) > 0) {
            Game.renderer.drawStringWithColor(x + 20, y + 31, statNames[bonusStat - 1], 17, 16777215);
            Game.hud.drawNumber(Game.renderer.unsignedByte(equip, 7), x + 42, y + 37);
        }

        if (showLevel) {
            int level = Game.renderer.unsignedByte(equip, 12);
            // The requirement text is rebuilt on every draw into displayText, and both branches
            // below draw that same string.
            this.displayText = new StringBuffer("\u9700\u8981\u7b49\u7ea7\uff1a ").append(level).toString();

            if (meetsLevel(level)) {
                TextRenderer.drawText(this.displayText, x + 88, y + 52, 17);
            } else {
                // Level too low: red text with a black shadow.
                int textX = x + 88;
                String text = this.displayText;
                int textY = y + 52;
                // The shadow is drawn first, one pixel lower, and the red text is drawn over it,
                // so the colour stays on top.
                Game.setTextColor(0);
                Renderer2.drawText(text, textX, textY + 1, 17);
                Game.setTextColor(16711680);
                Renderer2.drawText(text, textX, textY, 17);
            }
        }
    }

    /**
     * Draws the six quick slots shared by the item and skill pages: two columns at x + 18 and x +
     * 70, three rows 17 pixels apart. Slot s goes to column s % 2 and row s >> 1, so slot 5 lands
     * at (x + 70, y + 86). The cursor, the picked-entry overlay and the info card appear only
     * while gridMode is set and the tab bar does not have focus.
     */
    private void drawEquipGrid(int x, int y) {
        Game.renderer.drawImage(this.keyHelpBackground, x, y);
        // The caption is placed from the hud origin rather than from x and y. It lines up only
        // because both callers pass the origin itself.
        Game.renderer.drawStringWithColor(Game.hud.originX + 18 + 25, Game.hud.originY + 22, "\u6309\u952e", 17, 16777215);

        for (int slot = 0; slot < 6; ++slot) {
            int cellX = x + (slot % 2 == 0 ? 18 : 70);
            int cellY = y + 52 + (slot >> 1) * 17;
            Game.setColor(20, 20, 20);
            Game.renderer.fillRectBox(cellX - 7, cellY - 7, 14, 14);
            // drawGridItem returns early for empty slots, so an empty slot shows only the dark
            // square filled above.
            drawGridItem(slot, cellX, cellY, false);

            if (!this.cursorHidden && this.gridMode && slot == this.cursor) {
                Game.hud.drawCursor(cellX, cellY, 3);

                if (this.swapState != 0) {
                    this.drawSelectedCell(cellX, cellY);
                }

                // Type 1 is an item and type 2 a skill, the codes handleGridKey writes when
                // placing. Type 0, the empty slot, shows no card.
                if (1 == Game.state.slots[this.cursor].type) {
                    this.drawItemInfo(x + 6, y + 116, Game.state.items[Game.state.slots[this.cursor].index].data);
                } else if (2 == Game.state.slots[this.cursor].type) {
                    this.drawSkillInfo(x + 6, y + 116, Game.state.skills[Game.state.slots[this.cursor].index].data);
                }
            }
        }
    }

    /**
     * Draws the icon of the entry that quick slot `slot` points to. Indices outside 0 to 39 draw
     * nothing; resetSlot stores -1, so emptied slots fall into this case. Item icons come from
     * group 11 by data field 2, and skill icons from group 10 at 118 + field 2.
     */
    static void drawGridItem(int slot, int x, int y, boolean showCooldown) {
        if (Game.state.slots[slot].index < 0 || Game.state.slots[slot].index >= 40) {
            return;
        }

        if (1 == Game.state.slots[slot].type) {
            Game.renderer.drawSprite(Game.renderer.imageCache[11][Game.renderer.unsignedByte(Game.state.items[Game.state.slots[slot].index].data, 2)], x, y, 20, Game.renderer.getTable(11, Game.renderer.unsignedByte(Game.state.items[Game.state.slots[slot].index].data, 2)));
        } else if (2 == Game.state.slots[slot].type) {
            Game.renderer.drawSprite(Game.renderer.imageCache[10][118 + Game.renderer.unsignedByte(Game.state.skills[Game.state.slots[slot].index].data, 2)], x, y, 20, Game.renderer.getTable(10, 118 + Game.renderer.unsignedByte(Game.state.skills[Game.state.slots[slot].index].data, 2)));

            // The cooldown shade is built as a whole percent of values[1] and then scaled to 12
            // pixels. max(1, ...) keeps the divisor above zero. Example: values[0] = 30 and
            // values[1] = 120 give 25 percent, and 25 * 12 / 100 = 3 pixels. Truncation can make
            // small remainders draw no shade at all.
            if (showCooldown && Game.state.skills[Game.state.slots[slot].index].values[0] > 0) {
                // Shade the icon by the remaining cooldown.
                int shadeHeight = Game.state.skills[Game.state.slots[slot].index].values[0] * 100 / Renderer2.max(1, Game.state.skills[Game.state.slots[slot].index].values[1]) * 12 / 100;
                Game.setRgb(0);
                // The rectangle ends at y + 5 and starts shadeHeight pixels above it, so the shade
                // grows upward as the remaining cooldown rises.
                Game.renderer.fillRgbRect(x - 7, y + 5 - shadeHeight, x + 6, y + 5, Integer.MIN_VALUE, 0);
            }
        }
    }

    /**
     * Scans the six quick slots for one holding this type (1 item, 2 skill) and index. The list
     * handlers use it to stop an already slotted entry from being picked again. render uses it to
     * draw marker 173 on list cells that are slotted.
     */
    private static boolean isEquipped(int type, int index) {
        for (int slot = 0; slot < 6; ++slot) {
            if (Game.state.slots[slot].type == type && Game.state.slots[slot].index == index) {
                return true;
            }
        }

        return false;
    }

    /**
     * Draws an item card: the icon from field 2, the name from Constants.itemNames[field 1], an
     * optional count, and the item's description. drawFooter draws whatever text was laid out
     * last. Laying out the description while helpVisible is set would therefore replace the help
     * text, so that step is skipped then.
     */
    final void drawItemInfo(int x, int y, short[] item) {
        Game.renderer.drawSprite(Game.renderer.imageCache[11][Game.renderer.unsignedByte(item, 2)], x + 10, y + 10, 20, Game.renderer.getTable(11, Game.renderer.unsignedByte(item, 2)));
        int itemId = Game.renderer.unsignedByte(item, 1);
        Game.setRgb(16771584);
        Renderer2.drawText(Constants.itemNames[itemId], x + 24, y, 20);
        int count;

        // The count appears only when byte 1 of Constants.itemParams[id] is at least 1 and field 3
        // is positive. The assignment runs only after the first test passes, so count is read only
        // inside the branch.
        if (1 <= Game.renderer.unsignedByte(Constants.itemParams[itemId], 1) && (count = Game.renderer.unsignedByte(item, 3)) > 0) {
            this.displayText = (new StringBuffer(String.valueOf(count))).toString();
            TextRenderer.drawText(this.displayText, x + 164 - 10, y, 24);
        }

        // Skipped while help is open, because layoutText here would overwrite the help text that
        // drawFooter draws.
        if (!this.helpVisible) {
            Game.setTextColor(16777215);
            Game.renderer.layoutText(Constants.itemDescriptions[Game.renderer.unsignedByte(item, 1)], (short) 1, 6, false);
            Game.renderer.drawTextLines(x + 82, y + 22, 0, 17);
        }
    }

    /**
     * Draws a skill card: icon 118 + field 2 in group 10, the name from Constants.skillNames[field
     * 1], the level from field 3, then the cost and cooldown. Cost and cooldown are read from the
     * per-skill tables at column level - 1. Cooldown entries are divided by 12 before display, so
     * an entry of 36 shows 3.
     */
    private void drawSkillInfo(int x, int y, short[] skill) {
        int skillId = Game.renderer.unsignedByte(skill, 1);
        int level = Game.renderer.unsignedByte(skill, 3);
        Game.renderer.drawSprite(Game.renderer.imageCache[10][118 + Game.renderer.unsignedByte(skill, 2)], x + 10, y + 10, 20, Game.renderer.getTable(10, 118 + Game.renderer.unsignedByte(skill, 2)));
        TextRenderer.drawText(Constants.skillNames[skillId], x + 20, y + 1, 20);
        this.displayText = (new StringBuffer(String.valueOf(Game.renderer.unsignedByte(skill, 3)))).append("\u7ea7").toString();
        TextRenderer.drawText(this.displayText, x + 164 - 10, y + 1, 24);
        Game.renderer.drawStringWithColor(x + 20, y + 45, "\u6d88\u8017\uff1a", 17, 16776960);
        Game.renderer.drawStringWithColor(x + 85, y + 45, "\u51b7\u5374\uff1a", 17, 16776960);
        Game.renderer.drawStringWithColor(x + 135, y + 45, "\u79d2", 17, 16776960);

        // An untrained skill (level 0) reads column 0, so the card shows first-level figures and
        // the column index never becomes -1.
        if (level <= 0) {
            Game.hud.drawNumber(Game.renderer.unsignedByte(Constants.skillMpCosts[skillId], 0), x + 55, y + 54);
            Game.hud.drawNumber(Game.renderer.unsignedByte(Constants.skillCooldowns[skillId], 0) / 12, x + 110, y + 54);
        } else {
            Game.hud.drawNumber(Game.renderer.unsignedByte(Constants.skillMpCosts[skillId], level - 1), x + 55, y + 54);
            Game.hud.drawNumber(Game.renderer.unsignedByte(Constants.skillCooldowns[skillId], level - 1) / 12, x + 110, y + 54);
        }
    }

    /**
     * Overlays the picked entry's icon 4 pixels up and left of the cursor cell. swapState chooses
     * the source: 1 redraws quick slot swapSource through drawGridItem, 2 draws the icon of item
     * swapSource, and 3 draws the icon of skill swapSource. State 0 draws nothing.
     */
    private void drawSelectedCell(int x, int y) {
        x -= 4;
        y -= 4;
        switch (this.swapState) {
            case 1:
                drawGridItem(this.swapSource, x, y, false);
                return;
            case 2:
                Game.renderer.drawSprite(Game.renderer.imageCache[11][Game.renderer.unsignedByte(Game.state.items[this.swapSource].data, 2)], x, y, 20, Game.renderer.getTable(11, Game.renderer.unsignedByte(Game.state.items[this.swapSource].data, 2)));
                return;
            case 3:
                Game.renderer.drawSprite(Game.renderer.imageCache[10][118 + Game.renderer.unsignedByte(Game.state.skills[this.swapSource].data, 2)], x, y, 20, Game.renderer.getTable(10, 118 + Game.renderer.unsignedByte(Game.state.skills[this.swapSource].data, 2)));
                break;
            default:
                break;
        }
    }

    /**
     * Draws the quest page. With panelOpen set, it shows the main quest at the top, then a
     * four-row window over Game.state.subQuests starting at listScroll, and a scroll marker.
     * Otherwise it shows the details of sub quest listScroll + cursor. The list length is
     * Game.state.itemCount, the same count handleHelpKey uses to bound cursor and listScroll.
     */
    private void drawSaveList() {
        if (this.panelOpen) {
            Game.renderer.drawImage(this.saveListBackground, Game.hud.originX, Game.hud.originY);
            int mainQuest;

            // Only a non-negative result is used to index the main quest title and text; a
            // negative one leaves the header empty.
            if ((mainQuest = Renderer2.charOrLast(Game.state.mainQuest.data, 0)) >= 0) {
                TextRenderer.drawText(QuestData.mainQuestTitles[mainQuest], Game.hud.originX + 88, Game.hud.originY + 23, 17);

                // Skipped while help is open, for the same reason as in drawItemInfo: drawFooter
                // draws the last laid-out text.
                if (!this.helpVisible) {
                    Game.renderer.layoutText(QuestData.mainQuestTexts[mainQuest], (short) 1, 6, false);
                    Game.renderer.drawTextLines(Game.hud.originX + 15, Game.hud.originY + 47, 0, 20);
                }
            }

            // Rows sit 21 pixels apart from y + 97. The cursor row is filled black and outlined at
            // 20 pixels tall. Other rows are 21 tall, with a separator line on their last pixel
            // row.
            for (int row = 0; row < 4; ++row) {
                if (!this.cursorHidden && row == this.cursor) {
                    Game.setRgb(0);
                    Game.renderer.fillRectBox(Game.hud.originX + 8, Game.hud.originY + 97 + row * 21, 152, 20);
                    Game.setColor(251, 176, 29);
                    Game.renderer.drawRectOutline(Game.hud.originX + 8, Game.hud.originY + 97 + row * 21, 152, 20);
                } else {
                    Game.setColor(55, 53, 55);
                    Game.renderer.fillRectBox(Game.hud.originX + 8, Game.hud.originY + 97 + row * 21, 152, 21);
                    Game.setColor(103, 99, 103);
                    Game.renderer.drawHLine(Game.hud.originX + 8, Game.hud.originX + 157, Game.hud.originY + 115 + row * 21);
                }

                // Rows beyond itemCount keep their background but draw no text, so fewer than four
                // quests leaves blank rows.
                if (this.listScroll + row < Game.state.itemCount) {
                    Game.setTextColor(16777215);
                    int quest;

                    if ((quest = Renderer2.charOrLast(Game.state.subQuests[this.listScroll + row].data, 0)) >= 0) {
                        // Shorten long names without splitting a double-byte character.
                        String name = QuestData.subQuestTitles[quest];
                        // Names of 18 or more characters are cut to 16 characters, or 15 when the
                        // walk below ends on the first half of a pair, and then get ".." appended.
                        // Shorter names are drawn whole.
                        int cut = 16;

                        if (name.length() >= 18) {
                            // state walks the first 16 characters. It becomes 1 on a code with bit
                            // 0x80 set (taken as a first half), 2 on the character after such a
                            // one, and 0 otherwise. Example: high bits at indices 14 and 15 give 1
                            // then 2, so cut stays 16. A high bit at 15 alone ends in state 1, and
                            // cut becomes 15.
                            int state = 0;

                            for (int index = 0; index < 16; ++index) {
                                if (128 == (Game.renderer.charCode(name, index) & 0x80) && 1 != state) {
                                    state = 1;
                                } else if (1 == state) {
                                    state = 2;
                                } else {
                                    state = 0;
                                }
                            }

                            if (1 == state) {
                                --cut;
                            }

                            name = Game.renderer.concat(name.substring(0, cut), "..");
                        }

                        Renderer2.drawText(name, Game.hud.originX + 13, Game.hud.originY + 98 + row * 21, 20);

                        // Progress appears only while field 1 of the quest data is below 1, and
                        // only for kinds 1 and 2 from subQuestParams field 0. It pairs field 2 of
                        // the quest data with field 8 of the params.
                        if (1 > Game.renderer.unsignedByte(Game.state.subQuests[this.listScroll + row].data, 1)) {
                            int kind = Game.renderer.unsignedByte(QuestData.subQuestParams[quest], 0);

                            if (1 == kind || 2 == kind) {
                                this.displayText = Renderer2.joinStrings("/", Game.renderer.unsignedByte(Game.state.subQuests[this.listScroll + row].data, 2), Game.renderer.unsignedByte(QuestData.subQuestParams[quest], 8));
                                Renderer2.drawText(this.displayText, Game.hud.originX + 153, Game.hud.originY + 100 + row * 21, 24);
                            }
                        }
                    }
                }
            }

            // The count > 4 test also keeps the divisor below above zero. The marker moves a whole
            // 70 / (count - 4) pixels per scrolled row: 9 quests give 14, so listScroll 0 to 5
            // moves it 0 to 70 pixels. With more than 74 quests the step truncates to 0.
            if (Game.state.itemCount > 4) {
                int barOffset = this.listScroll * (70 / (Game.state.itemCount - 4));
                Game.renderer.drawSprite(Game.renderer.imageCache[10][252], Game.hud.originX + 163, Game.hud.originY + 103 + barOffset, 20, Game.renderer.getTable(10, 252));
            }
        } else {
            // Details view. Title, text and hint all use listScroll + cursor, so those must point
            // inside the list when panelOpen is cleared. handleHelpKey clears panelOpen only when
            // itemCount is nonzero.
            Game.renderer.drawImage(this.saveDetailBackground, Game.hud.originX, Game.hud.originY);
            TextRenderer.fillBox(Game.hud.originX + 8, Game.hud.originY + 42, 160, 138, 1);
            TextRenderer.drawText(QuestData.subQuestTitles[Renderer2.charOrLast(Game.state.subQuests[this.listScroll + this.cursor].data, 0)], Game.hud.originX + 88, Game.hud.originY + 23, 17);
            Game.renderer.layoutText(QuestData.subQuestTexts[Renderer2.charOrLast(Game.state.subQuests[this.listScroll + this.cursor].data, 0)], (short) 1, 6, false);
            Game.renderer.drawTextLines(Game.hud.originX + 15, Game.hud.originY + 52, 0, 20);
            Game.setColor(91, 55, 20);
            Game.renderer.drawHLine(Game.hud.originX + 13, Game.hud.originX + 162, Game.hud.originY + 120);
            Game.setColor(248, 145, 11);
            Game.textBox.drawWithText(Game.hud.originX + 10, Game.hud.originY + 120, QuestData.subQuestHints[Renderer2.charOrLast(Game.state.subQuests[this.listScroll + this.cursor].data, 0)]);
        }

        // Drawn last, so the help window covers both quest views.
        if (this.helpVisible) {
            this.drawFooter(4);
        }
    }

    /**
     * Draws the system tab. subScreen 5 is the five-row menu drawn here. Values 1, 2 and 3 hand
     * the page to Game.quest.drawSavePage, drawLoadPage and drawConfigPage, matching the cursor
     * values handleMainMenuKey copies into subScreen. After the page come help, the confirm dialog
     * and the message, in that order, so a message covers a dialog.
     */
    private void drawMainMenu() {
        String[] labels = new String[]{"\u4fdd\u5b58\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u5b9a", "\u6e38\u620f\u5173\u4e8e", "\u4e3b\u83dc\u5355"};

        switch (this.subScreen) {
            case 1:
                Game.quest.drawSavePage();
                break;
            case 2:
                Game.quest.drawLoadPage();
                break;
            case 3:
                Game.quest.drawConfigPage();
                break;
            case 5:
                Game.renderer.drawImage(this.mainMenuBackground, Game.hud.originX, Game.hud.originY);

                // Rows sit 25 pixels apart from y + 25. The cursor row is 24 tall and outlined,
                // and the others are 25 tall with a separator, the same scheme as the quest list.
                for (int row = 0; row < 5; ++row) {
                    if (!this.cursorHidden && row == this.cursor) {
                        Game.setRgb(0);
                        Game.renderer.fillRectBox(Game.hud.originX + 23, Game.hud.originY + 25 + row * 25, 130, 24);
                        Game.setColor(251, 176, 29);
                        Game.renderer.drawRectOutline(Game.hud.originX + 23, Game.hud.originY + 25 + row * 25, 130, 24);
                    } else {
                        Game.setColor(55, 53, 55);
                        Game.renderer.fillRectBox(Game.hud.originX + 23, Game.hud.originY + 25 + row * 25, 130, 25);
                        Game.setColor(103, 99, 103);
                        Game.renderer.drawHLine(Game.hud.originX + 23, Game.hud.originX + 152, Game.hud.originY + 48 + row * 25);
                    }

                    Game.renderer.drawStringWithColor(Game.hud.originX + 88, Game.hud.originY + 27 + row * 25, labels[row], 17, 16777215);
                }
                break;
            default:
                break;
        }

        if (this.helpVisible) {
            this.drawFooter(5);
        }

        // These overlays are drawn whatever subScreen is, so a dialog opened from the menu stays
        // visible on top of any page.
        if (Game.shop.confirmOpen != 0) {
            Game.shop.drawConfirmDialog();
        }

        if (Game.shop.msgActive != 0) {
            Game.shop.drawMessage();
        }
    }

    /**
     * Draws the help window, titled tabTitles[tabIndex], and the text last passed to layoutText.
     * Each place that sets helpVisible lays out its text first, and nothing here lays it out
     * again. Positions are offsets from Game.renderer.textPage and textCount. The frame is added
     * only when highlight.scrollMax is positive, the value dispatchKey checks before scrolling.
     */
    private void drawFooter(int tabIndex) {
        Game.hud.drawWindow(Game.hud.originX, Game.hud.originY, 142, 142, this.tabTitles[tabIndex], false, 1);

        if (Game.renderer.highlight.scrollMax > 0) {
            ShopScreen.drawPanelFrame(Game.renderer.textPage - 83, Game.renderer.textCount - 89, 158, 145);
        }

        Game.setTextColor(16777215);
        Game.renderer.drawTextLines(Game.renderer.textPage - 79 + 8, Game.renderer.textCount - 89 + 25, 0, 20);
    }

    /**
     * Draws one full frame. It clears the 240 x 320 screen, draws the framed window at the hud
     * origin, the fixed key labels, and the six tab icons, then the page for the current tab. The
     * skill page also advances the upgrade animation and applies the upgrade on its last frame.
     * Skill levels therefore change only as render keeps being called.
     */
    final void render() {
        if (!Game.initialized) {
            Game.initialized = true;
        }

        Game.setRgb(0);
        Game.renderer.fillRect(0, 0, 240, 320);
        int left = Game.hud.originX;
        int top = Game.hud.originY;

        // Window frame, 176 x 202.
        Game.setRgb(0);
        Game.renderer.drawRectOutline(left, top, 176, 202);
        Game.renderer.drawRectOutline(left + 4, top + 4, 168, 194);
        Game.setRgb(16777215);
        Game.renderer.drawRectOutline(left + 1, top + 1, 174, 200);
        Game.setColor(251, 176, 29);
        Game.renderer.drawRectOutline(left + 2, top + 2, 172, 198);
        Game.setRgb(0);
        Game.renderer.drawRectOutline(left + 3, top + 3, 170, 196);
        // Key labels use fixed screen coordinates rather than the hud origin, so they stay in
        // place wherever the window is drawn.
        Game.renderer.drawStringWithColor(120, 239, "\u786e\u8ba4", 17, 16777215);
        Game.renderer.drawStringWithColor(191, 239, "\u8fd4\u56de", 17, 16777215);
        Game.renderer.drawStringWithColor(50, 239, "\u4fee\u70bc", 17, 16777215);
        Game.renderer.drawStringWithColor(120, 261, "(\u2191)", 17, 16777215);
        Game.renderer.drawStringWithColor(120, 289, "(\u2193)", 17, 16777215);
        Game.renderer.drawStringWithColor(90, 275, "(\u2190)", 17, 16777215);
        Game.renderer.drawStringWithColor(150, 275, "(\u2192)", 17, 16777215);

        // Tab icons are images 19 to 24 of group 10, 25 pixels apart. The tab cursor shows only
        // while cursorHidden is set, that is while the tab bar has focus.
        for (int tabIndex = 0; tabIndex < 6; ++tabIndex) {
            Game.renderer.drawSprite(Game.renderer.imageCache[10][tabIndex + 19], Game.hud.originX + 25 + tabIndex * 25, Game.hud.originY + 17, 20, Game.renderer.getTable(10, tabIndex + 19));

            if (this.cursorHidden && this.tab == tabIndex) {
                Game.hud.drawCursor(Game.hud.originX + 25 + tabIndex * 25, Game.hud.originY + 11, 0);
            }
        }

        switch (this.tab) {
            // Status page. The five stat labels sit 19 pixels apart, and the attack, defense,
            // magic attack, magic defense and agility numbers use the same spacing. The four
            // trainNames rows line up with trainedStats[0..3], which the select key raises through
            // adjustStat.
            case 0: {
                String[] statNames = new String[]{"\u653b\u51fb", "\u9632\u5fa1", "\u9b54\u653b", "\u9b54\u9632", "\u654f\u6377"};
                String[] barNames = new String[]{"\u751f\u547d", "\u6c14\u529b", "\u7ecf\u9a8c"};
                String[] trainNames = new String[]{"\u5185\u529f", "\u667a\u6167", "\u52c7\u731b", "\u5e78\u8fd0"};
                Game.renderer.drawImage(this.statusBackground, Game.hud.originX, Game.hud.originY);

                for (int row = 0; row < statNames.length; ++row) {
                    Game.renderer.drawStringWithColor(Game.hud.originX + 22, Game.hud.originY + 80 + row * 19, statNames[row], 17, 16777215);
                }

                for (int row = 0; row < barNames.length; ++row) {
                    Game.renderer.drawStringWithColor(Game.hud.originX + 85, Game.hud.originY + 25 + row * 19, barNames[row], 17, 16777215);
                }

                for (int row = 0; row < trainNames.length; ++row) {
                    Game.renderer.drawStringWithColor(Game.hud.originX + 85, Game.hud.originY + 105 + row * 19, trainNames[row], 17, 16777215);
                }

                // The portrait is drawn 12 pixels left of the box and 61 lower, then clipped to 55
                // x 47, so only its upper part shows. resetClip must follow before anything else
                // is drawn.
                Renderer2.setClipRect(Game.hud.originX + 7, Game.hud.originY + 25, 55, 47);
                drawFaceIcon(Game.hud.originX + 7 - 12, Game.hud.originY + 23 + 61, 0);
                Renderer2.resetClip();
                TextRenderer.drawSmallNumber(Game.state.counters[0].level, Game.hud.originX + 8, Game.hud.originY + 65);
                Game.hud.drawNumber(Game.state.counters[0].hp, Game.hud.originX + 129, Game.hud.originY + 30);
                Game.hud.drawNumber(Game.state.counters[0].maxHp, Game.hud.originX + 162, Game.hud.originY + 30);
                Game.hud.drawNumber(Game.state.counters[0].mp, Game.hud.originX + 129, Game.hud.originY + 49);
                Game.hud.drawNumber(Game.state.counters[0].maxMp, Game.hud.originX + 162, Game.hud.originY + 49);
                Game.hud.drawNumber(Game.state.data.exp[1], Game.hud.originX + 162, Game.hud.originY + 68);
                int barLength;

                // The bar length is whatever ItemLogic.scaleByHpRatio returns for 90; zero or less
                // draws nothing. Two one-pixel lines in different colours give the bar a height of
                // two.
                if ((barLength = ItemLogic.scaleByHpRatio(90)) > 0) {
                    Game.setColor(247, 80, 131);
                    Game.renderer.drawHLine(Game.hud.originX + 74, Game.hud.originX + 74 + barLength, Game.hud.originY + 69 + 15);
                    Game.setColor(245, 9, 81);
                    Game.renderer.drawHLine(Game.hud.originX + 74, Game.hud.originX + 74 + barLength, Game.hud.originY + 70 + 15);
                }

                Game.hud.drawNumber(Game.state.counters[0].attack, Game.hud.originX + 55, Game.hud.originY + 87);
                Game.hud.drawNumber(Game.state.counters[0].defense, Game.hud.originX + 55, Game.hud.originY + 106);
                Game.hud.drawNumber(Game.state.counters[0].magicAttack, Game.hud.originX + 55, Game.hud.originY + 125);
                Game.hud.drawNumber(Game.state.counters[0].magicDefense, Game.hud.originX + 55, Game.hud.originY + 144);
                Game.hud.drawNumber(Game.state.counters[0].agility, Game.hud.originX + 55, Game.hud.originY + 163);
                Game.hud.drawNumber(Game.state.data.statPoints, Game.hud.originX + 147, Game.hud.originY + 83 + 13);

                // Sprite 76 is drawn on every row. The cursor row only adds the cursor on top of
                // it.
                for (int row = 0; row < 4; ++row) {
                    Game.hud.drawNumber(Game.state.data.trainedStats[row], Game.hud.originX + 123, Game.hud.originY + 110 + row * 19);

                    if (!this.cursorHidden && row == this.cursor) {
                        Game.renderer.drawSprite(Game.renderer.imageCache[10][76], Game.hud.originX + 152, Game.hud.originY + 114 + row * 19, 3, Game.renderer.getTable(10, 76));
                        Game.hud.drawCursor(Game.hud.originX + 152, Game.hud.originY + 114 + row * 19, 1);
                    } else {
                        Game.renderer.drawSprite(Game.renderer.imageCache[10][76], Game.hud.originX + 152, Game.hud.originY + 114 + row * 19, 3, Game.renderer.getTable(10, 76));
                    }
                }

                if (this.helpVisible) {
                    this.drawFooter(0);
                }
                return;
            }
            // The equipment page has two modes in subMode. Mode 0 shows six slots around the
            // portrait, the card of the selected piece and the action popup. Mode 1 compares the
            // equipped piece with a candidate chosen from a seven-wide row.
            case 1:
                switch (this.subMode) {
                    case 0: {
                        Game.renderer.drawImage(this.equipBackground, Game.hud.originX, Game.hud.originY);
                        Renderer2.setClipRect(Game.hud.originX + 49, Game.hud.originY + 24, 81, 70);
                        Game.renderer.drawSprite(Game.renderer.imageCache[9][0], Game.hud.originX + 49, Game.hud.originY + 93, 20, Game.renderer.getTable(9, 0));
                        Renderer2.resetClip();

                        // Slots 0 to 2 form the left column (x + 23) and slots 3 to 5 the right (x
                        // + 156), 31 pixels apart. Slot 4 lands at (x + 156, y + 71).
                        for (int slot = 0; slot < 6; ++slot) {
                            int cellX = Game.hud.originX + (slot < 3 ? 23 : 156);
                            int cellY = Game.hud.originY + 40 + slot % 3 * 31;
                            Game.setColor(20, 20, 20);
                            Game.renderer.fillRectBox(cellX - 9, cellY - 9, 18, 17);

                            // A slot counts as filled when equipFlags[slot] is at least 1. Only
                            // then is equippedIndex[slot] used to index Game.state.equipment, and
                            // each of the three reads here first calls ItemLogic.selectPartyList
                            // for that slot.
                            if (1 <= Game.renderer.unsignedByte(Game.state.data.equipFlags, slot)) {
                                ItemLogic.selectPartyList(slot);
                                Game.renderer.drawSprite(Game.renderer.imageCache[11][this.slotIconBase[Game.renderer.unsignedByte(Game.state.equipment[Game.state.data.equippedIndex[slot]].stats, 3)] + Game.renderer.unsignedByte(Game.state.equipment[Game.state.data.equippedIndex[slot]].stats, 5)], cellX, cellY, 20, Game.renderer.getTable(11, this.slotIconBase[Game.renderer.unsignedByte(Game.state.equipment[Game.state.data.equippedIndex[slot]].stats, 3)] + Game.renderer.unsignedByte(Game.state.equipment[Game.state.data.equippedIndex[slot]].stats, 5)));
                            }

                            if (!this.cursorHidden && slot == this.cursor) {
                                Game.hud.drawCursor(cellX, cellY, 2);
                            }
                        }

                        for (int slot = 0; slot < 6; ++slot) {
                            int textX = Game.hud.originX + (slot < 3 ? 31 : 164);
                            int textY = Game.hud.originY + 52 + slot % 3 * 31;

                            if (1 <= Game.renderer.unsignedByte(Game.state.data.equipFlags, slot)) {
                                ItemLogic.selectPartyList(slot);
                                this.displayText = Renderer2.joinStrings("/", Game.renderer.unsignedByte(Game.state.equipment[Game.state.data.equippedIndex[slot]].stats, 2), Game.renderer.unsignedByte(Game.state.equipment[Game.state.data.equippedIndex[slot]].stats, 9));
                                TextRenderer.drawSmallText(this.displayText, textX, textY);
                            } else {
                                // Empty slots show a fixed placeholder pair in the same spot as
                                // the pair text.
                                TextRenderer.drawSmallText("00/00", textX, textY);
                            }
                        }

                        // The card follows the slot cursor only while the page has focus. An empty
                        // slot shows a fixed message instead of a card.
                        if (!this.cursorHidden) {
                            if (1 <= Game.renderer.unsignedByte(Game.state.data.equipFlags, this.cursor)) {
                                ItemLogic.selectPartyList(this.cursor);
                                this.drawEquipDetail(Game.hud.originX + 7, Game.hud.originY + 128, Game.state.equipment[Game.state.data.equippedIndex[this.cursor]].stats, false);
                            } else {
                                TextRenderer.drawText("\u6ca1\u6709\u88c5\u5907", Game.hud.originX + 88, Game.hud.originY + 148, 17);
                            }
                        }

                        // The popup opens beside the selected slot, at x + 42 for the left column
                        // or x + 98 for the right, at the slot's row height.
                        if (this.actionMenuOpen) {
                            int menuX = Game.hud.originX + (this.cursor < 3 ? 42 : 98);
                            int menuY = Game.hud.originY + 31 + this.cursor % 3 * 31;
                            Game.setRgb(0);
                            Game.renderer.fillRectBox(menuX, menuY, 42, 66);
                            Game.setColor(248, 231, 180);
                            Game.renderer.drawRectOutline(menuX + 2, menuY + 2, 40, 64);
                            String[] actions = new String[]{"\u88c5\u5907", "\u4fee\u7406", "\u53d6\u6d88"};

                            for (int row = 0; row < 3; ++row) {
                                int color;

                                // The highlighted action is drawn brighter. actionCursor 0, 1 and
                                // 2 match dispatchKey's select cases: 0 enters choice mode, 1
                                // starts a repair, 2 closes the popup.
                                if (this.actionCursor == row) {
                                    color = 16777215;
                                } else {
                                    color = 4342338;
                                }

                                Game.renderer.drawStringWithColor(menuX + 20, menuY + 7 + row * 19, actions[row], 17, color);
                            }
                        }

                        // Shop state is serviced here while the page has focus. A nonzero
                        // actionState calls Game.shop.useItem(0) once and is cleared, and a
                        // nonzero craftState calls resetState. dispatchKey sets actionState to 1,
                        // 2 or 3 when a repair prompt finishes, so the outcome is acted on during
                        // the next frame.
                        if (!this.cursorHidden) {
                            if (Game.shop.actionState != 0) {
                                Game.shop.useItem(0);
                                Game.shop.actionState = 0;
                            }

                            if (Game.shop.craftState != 0) {
                                Game.shop.resetState();
                            }

                            if (Game.shop.confirmOpen != 0) {
                                Game.shop.drawConfirmDialog();
                            }

                            if (Game.shop.msgActive != 0) {
                                Game.shop.drawMessage();
                            }
                        }

                        if (this.helpVisible) {
                            this.drawFooter(1);
                        }
                        return;
                    }
                    // Choice mode for the slot in cursor. The top card is the equipped piece,
                    // shown only if the slot is filled. The middle card is the candidate at
                    // scrollOffset + visibleIndex. The bottom row shows seven candidates from
                    // scrollOffset, out of the first equipCounts[cursor] entries of
                    // Game.state.equipment.
                    case 1: {
                        Game.renderer.drawImage(this.equipDetailBackground, Game.hud.originX, Game.hud.originY);

                        if (1 <= Game.renderer.unsignedByte(Game.state.data.equipFlags, this.cursor)) {
                            this.drawEquipDetail(Game.hud.originX + 7, Game.hud.originY + 22, Game.state.equipment[Game.state.data.equippedIndex[this.cursor]].stats, true);
                        }

                        // The middle card is skipped when the highlight sits on an empty column,
                        // which happens once fewer than seven candidates exist.
                        if (this.scrollOffset + this.visibleIndex < Game.state.equipCounts[this.cursor]) {
                            this.drawEquipDetail(Game.hud.originX + 7, Game.hud.originY + 94, Game.state.equipment[this.scrollOffset + this.visibleIndex].stats, true);
                        }

                        for (int column = 0; column < 7; ++column) {
                            Game.setColor(20, 20, 20);
                            Game.renderer.fillRectBox(Game.hud.originX + 31 + column * 19 - 7, Game.hud.originY + 172 - 7, 14, 14);

                            if (this.scrollOffset + column < Game.state.equipCounts[this.cursor]) {
                                Game.renderer.drawSprite(Game.renderer.imageCache[11][this.slotIconBase[Game.renderer.unsignedByte(Game.state.equipment[this.scrollOffset + column].stats, 3)] + Game.renderer.unsignedByte(Game.state.equipment[this.scrollOffset + column].stats, 5)], Game.hud.originX + 31 + column * 19, Game.hud.originY + 172, 20, Game.renderer.getTable(11, this.slotIconBase[Game.renderer.unsignedByte(Game.state.equipment[this.scrollOffset + column].stats, 3)] + Game.renderer.unsignedByte(Game.state.equipment[this.scrollOffset + column].stats, 5)));

                                // Marker 173 flags the candidate this slot already has equipped,
                                // the same marker the item and skill lists use for slotted
                                // entries.
                                if (this.scrollOffset + column == Game.state.data.equippedIndex[this.cursor]) {
                                    Game.renderer.drawSprite(Game.renderer.imageCache[10][173], Game.hud.originX + 31 + column * 19, Game.hud.originY + 172, 20, Game.renderer.getTable(10, 173));
                                }
                            }

                            if (this.visibleIndex == column) {
                                Game.hud.drawCursor(Game.hud.originX + 31 + column * 19, Game.hud.originY + 172, 3);
                            }
                        }

                        if (Game.shop.msgActive != 0) {
                            Game.shop.drawMessage();
                        }

                        if (this.helpVisible) {
                            this.drawFooter(1);
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            // Item page: the quick-slot grid, a 4 x 4 window over Game.state.items from
            // pageOffset, the scroll marker, gold, and the card of the item under the cursor.
            // handleKey moves pageOffset in steps of 4 between 0 and 24, so items 0 to 39 are
            // reachable.
            case 2: {
                Game.renderer.drawImage(this.useItemBackground, Game.hud.originX, Game.hud.originY);
                Game.renderer.drawStringWithColor(Game.hud.originX + 120, Game.hud.originY + 96, "\u4f7f\u7528\u7269\u54c1", 17, 16777215);
                this.drawEquipGrid(Game.hud.originX, Game.hud.originY);
                // The marker drops 9 pixels per scrolled row, with pageOffset / 4 as the top row.
                // pageOffset 24 puts it 6 * 9 = 54 pixels down.
                Game.renderer.drawSprite(Game.renderer.imageCache[10][252], Game.hud.originX + 164, Game.hud.originY + 36 + this.pageOffset / 4 * 9, 20, Game.renderer.getTable(10, 252));

                // Cell n is column n % 4 and row n / 4, 18 pixels apart. A nonzero field 0 marks
                // an occupied cell, the same test handleKey makes before picking or using an item.
                for (int cell = 0; cell < 16; ++cell) {
                    int cellX = Game.hud.originX + 94 + cell % 4 * 18;
                    int cellY = Game.hud.originY + 36 + cell / 4 * 18;
                    Game.setColor(20, 20, 20);
                    Game.renderer.fillRectBox(cellX - 7, cellY - 7, 14, 14);

                    if (Game.renderer.unsignedByte(Game.state.items[this.pageOffset + cell].data, 0) != 0) {
                        Game.renderer.drawSprite(Game.renderer.imageCache[11][Game.renderer.unsignedByte(Game.state.items[this.pageOffset + cell].data, 2)], cellX, cellY, 20, Game.renderer.getTable(11, Game.renderer.unsignedByte(Game.state.items[this.pageOffset + cell].data, 2)));

                        if (isEquipped(1, this.pageOffset + cell)) {
                            Game.renderer.drawSprite(Game.renderer.imageCache[10][173], cellX, cellY, 20, Game.renderer.getTable(10, 173));
                        }
                    }

                    // gridMode decides which cursor shows: this list cursor only while the grid is
                    // inactive, the grid cursor only while it is active.
                    if (!this.cursorHidden && !this.gridMode && cell == this.cursor) {
                        Game.hud.drawCursor(cellX, cellY, 3);

                        if (this.swapState != 0) {
                            this.drawSelectedCell(cellX, cellY);
                        }
                    }
                }

                Game.hud.drawNumber(Game.state.data.gold, Game.hud.originX + 68, Game.hud.originY + 102);

                if (!this.cursorHidden && !this.gridMode && Game.renderer.unsignedByte(Game.state.items[this.pageOffset + this.cursor].data, 0) != 0) {
                    this.drawItemInfo(Game.hud.originX + 6, Game.hud.originY + 116, Game.state.items[this.pageOffset + this.cursor].data);
                }

                if (Game.shop.msgActive != 0) {
                    Game.shop.drawMessage();
                }

                if (this.helpVisible) {
                    this.drawFooter(2);
                }
                return;
            }
            // Skill page: the quick-slot grid, a four-row window over Game.state.skills from
            // pageOffset 0 to 8 (skills 0 to 11), and jade. Below them it shows either the small
            // card or, when detailView is false, the detail window. It also runs the upgrade
            // animation that handleEquipKey starts.
            case 3: {
                Game.renderer.drawImage(this.trainBackground, Game.hud.originX, Game.hud.originY);
                Game.renderer.drawStringWithColor(Game.hud.originX + 120, Game.hud.originY + 96, "\u4fee\u70bc\u6b66\u529f", 17, 16777215);
                this.drawEquipGrid(Game.hud.originX, Game.hud.originY);
                // The marker moves 7 pixels per pageOffset step, so pageOffset 8 places it 56
                // pixels down.
                Game.renderer.drawSprite(Game.renderer.imageCache[10][252], Game.hud.originX + 164, Game.hud.originY + 34 + this.pageOffset * 7, 20, Game.renderer.getTable(10, 252));
                Game.setTextColor(16777215);

                for (int row = 0; row < 4; ++row) {
                    int iconX = Game.hud.originX + 95;
                    int iconY = Game.hud.originY + 36 + row * 18;
                    Game.setColor(20, 20, 20);
                    Game.renderer.fillRectBox(iconX - 7, iconY - 7, 14, 14);
                    Game.setRgb(0);
                    Game.renderer.fillRectBox(iconX + 10, iconY - 7, 55, 13);
                    Game.setColor(66, 69, 66);
                    Game.renderer.drawHLine(iconX + 10, iconX + 58, iconY + 6);
                    Game.setColor(20, 20, 20);
                    Game.renderer.fillRectBox(iconX + 58 - 7, iconY - 7, 14, 14);

                    // Rows past skillCount show dashes. Rows inside it with a zero field 0 stay
                    // blank.
                    if (this.pageOffset + row < Game.state.skillCount) {
                        if (Game.renderer.unsignedByte(Game.state.skills[this.pageOffset + row].data, 0) != 0) {
                            int skillId = Game.renderer.unsignedByte(Game.state.skills[this.pageOffset + row].data, 1);
                            int level = Game.renderer.unsignedByte(Game.state.skills[this.pageOffset + row].data, 3);
                            Game.renderer.drawSprite(Game.renderer.imageCache[10][118 + Game.renderer.unsignedByte(Game.state.skills[this.pageOffset + row].data, 2)], iconX, iconY, 20, Game.renderer.getTable(10, 118 + Game.renderer.unsignedByte(Game.state.skills[this.pageOffset + row].data, 2)));

                            if (isEquipped(2, this.pageOffset + row)) {
                                Game.renderer.drawSprite(Game.renderer.imageCache[10][173], iconX, iconY, 20, Game.renderer.getTable(10, 173));
                            }

                            // Below the maximum level (byte 1 of Constants.skillParams[id]) the
                            // row shows the level and the next price, skillCosts[id][level].
                            // handleEquipKey checks that same column against jade, and the
                            // finished animation subtracts it. At the maximum, one sprite replaces
                            // both.
                            if (level < Game.renderer.unsignedByte(Constants.skillParams[skillId], 1)) {
                                Game.renderer.drawSprite(Game.renderer.imageCache[10][25], iconX + 54, iconY - 3, 20, Game.renderer.getTable(10, 25));
                                Game.hud.drawNumber(level, iconX + 27 - 14, iconY - 4);
                                Game.renderer.drawSprite(Game.renderer.imageCache[10][242], iconX + 40 - 14, iconY - 2, 20, Game.renderer.getTable(10, 242));
                                Game.hud.drawNumber(Game.renderer.unsignedByte(Constants.skillCosts[skillId], level), iconX + 58 - 14, iconY - 4);
                            } else {
                                Game.renderer.drawSprite(Game.renderer.imageCache[10][116], iconX + 34, iconY, 20, Game.renderer.getTable(10, 116));
                            }
                        }
                    } else {
                        Renderer2.drawText("-------", iconX + 37, iconY - 10, 17);
                    }

                    if (!this.cursorHidden && !this.gridMode && row == this.cursor) {
                        Game.hud.drawCursor(iconX, iconY, 3);

                        if (this.swapState != 0) {
                            this.drawSelectedCell(iconX, iconY);
                        }
                    }
                }

                Game.hud.drawNumber(Game.state.data.jade, Game.hud.originX + 68, Game.hud.originY + 102);

                // With the list shown, the card appears only while the page has focus and the grid
                // is inactive. A cursor row past skillCount gets a two-line message instead.
                if (this.detailView) {
                    if (!this.cursorHidden && !this.gridMode) {
                        if (this.pageOffset + this.cursor < Game.state.skillCount) {
                            if (Game.renderer.unsignedByte(Game.state.skills[this.pageOffset + this.cursor].data, 0) != 0) {
                                this.drawSkillInfo(Game.hud.originX + 6, Game.hud.originY + 116, Game.state.skills[this.pageOffset + this.cursor].data);
                            }
                        } else {
                            Renderer2.drawText("\u6ca1\u6709\u5f97\u5230", Game.hud.originX + 88, Game.hud.originY + 130, 17);
                            Renderer2.drawText("\u8be5\u6280\u80fd.", Game.hud.originX + 88, Game.hud.originY + 150, 17);
                        }
                    }
                } else {
                    // Reads skills[pageOffset + cursor] with no skillCount check. It relies on
                    // handleEquipKey clearing detailView only when that index is inside
                    // skillCount.
                    short[] skill = Game.state.skills[this.pageOffset + this.cursor].data;

                    Game.hud.drawWindow(Game.hud.originX, Game.hud.originY, 142, 142, "<\u6b66\u529f\u8be6\u7ec6>", false, 1);
                    int skillId = Game.renderer.unsignedByte(skill, 1);
                    int level = Game.renderer.unsignedByte(skill, 3);
                    Game.renderer.drawSprite(Game.renderer.imageCache[10][118 + Game.renderer.unsignedByte(skill, 2)], Game.renderer.textPage - 79 + 10, Game.renderer.textCount - 89 + 28, 20, Game.renderer.getTable(10, 118 + Game.renderer.unsignedByte(skill, 2)));
                    Game.setTextColor(16777215);
                    TextRenderer.drawText(Constants.skillNames[skillId], Game.renderer.textPage - 79 + 20, Game.renderer.textCount - 89 + 20, 20);
                    this.displayText = (new StringBuffer(String.valueOf(level))).append("\u7ea7").toString();
                    TextRenderer.drawText(this.displayText, Game.renderer.textPage + 79 - 5, Game.renderer.textCount - 89 + 20, 24);
                    Renderer2.setClipRect(Game.renderer.textPage - 79 + 3, Game.renderer.textCount - 89 + 38, 151, 2);
                    Renderer2.resetClip();
                    Game.renderer.layoutText(Constants.skillDescriptions[skillId], (short) 1, 6, false);
                    Game.renderer.drawTextLines(Game.renderer.textPage - 79 + 10, Game.renderer.textCount - 89 + 45, 0, 20);

                    // The last line shows the next upgrade price in jade, or a maximum-level text
                    // once level reaches byte 1 of skillParams[id].
                    if (level < Game.renderer.unsignedByte(Constants.skillParams[skillId], 1)) {
                        this.displayText = (new StringBuffer("\u9700\u8981:")).append(Game.renderer.unsignedByte(Constants.skillCosts[skillId], level)).append("\u4e2a\u9752\u7389").toString();
                    } else {
                        this.displayText = Renderer2.concatReversed("", "\u6700\u9ad8\u7b49\u7ea7");
                    }

                    Game.setTextColor(16290059);
                    Renderer2.drawText(this.displayText, Game.renderer.textPage, Game.renderer.textCount + 35 + 8, 17);
                    Game.renderer.drawStringWithColor(Game.renderer.textPage - 79 + 20, Game.renderer.textCount + 89 - 30 + 4, "\u6d88\u8017\uff1a", 17, 16776960);
                    Game.renderer.drawStringWithColor(Game.renderer.textPage - 79 + 85, Game.renderer.textCount + 89 - 30 + 4, "\u51b7\u5374\uff1a", 17, 16776960);
                    Game.renderer.drawStringWithColor(Game.renderer.textPage - 79 + 135, Game.renderer.textCount + 89 - 30 + 4, "\u79d2", 17, 16776960);

                    // Same column choice as drawSkillInfo: level 0 reads column 0, otherwise
                    // column level - 1.
                    if (level <= 0) {
                        Game.hud.drawNumber(Game.renderer.unsignedByte(Constants.skillMpCosts[skillId], 0), Game.renderer.textPage - 79 + 55, Game.renderer.textCount + 89 - 29 + 8);
                        Game.hud.drawNumber(Game.renderer.unsignedByte(Constants.skillCooldowns[skillId], 0) / 12, Game.renderer.textPage - 79 + 110, Game.renderer.textCount + 89 - 29 + 8);
                    } else {
                        Game.hud.drawNumber(Game.renderer.unsignedByte(Constants.skillMpCosts[skillId], level - 1), Game.renderer.textPage - 79 + 55, Game.renderer.textCount + 89 - 29 + 8);
                        Game.hud.drawNumber(Game.renderer.unsignedByte(Constants.skillCooldowns[skillId], level - 1) / 12, Game.renderer.textPage - 79 + 110, Game.renderer.textCount + 89 - 29 + 8);
                    }
                }

                if (Game.shop.msgActive != 0) {
                    Game.shop.drawMessage();
                }

                // The upgrade animation advances one step per rendered frame over frames 0 to 12,
                // drawn on the cursor row. effectY is the row's top, iconY - 7. Frames 0 and 1 are
                // clipped to the 55 x 14 bar area.
                if (this.upgrading) {
                    int effectX = Game.hud.originX + 105;
                    int effectY = Game.hud.originY + 29 + this.cursor * 18;

                    if (this.animFrame < 2) {
                        Renderer2.setClipRect(effectX, effectY, 55, 14);
                    }

                    if (Game.renderer.imageCache[8][139] == null) {
                        Game.renderer.imageCache[8][139] = Game.loadImage("/img/ImgEtcEffect[139].png");
                    }

                    // Frames 0 and 1 slide the sprite in from x + 44 to x + 20. Frames 9 to 11
                    // raise it by 0, 2 and 4 pixels. Frame 12 draws nothing, and frames 2 to 8
                    // draw it at x + 2.
                    switch (this.animFrame) {
                        case 0:
                            Game.renderer.drawSprite(Game.renderer.imageCache[8][139], effectX + 44, effectY + 1, 20, Game.renderer.getTable(8, 139));
                            break;
                        case 1:
                            Game.renderer.drawSprite(Game.renderer.imageCache[8][139], effectX + 20, effectY + 1, 20, Game.renderer.getTable(8, 139));
                            break;
                        case 9:
                        case 10:
                        case 11:
                            Game.renderer.drawSprite(Game.renderer.imageCache[8][139], effectX + 2, effectY - (this.animFrame - 9 << 1), 20, Game.renderer.getTable(8, 139));
                            break;
                        default:
                            if (12 != this.animFrame) {
                                Game.renderer.drawSprite(Game.renderer.imageCache[8][139], effectX + 2, effectY + 1, 20, Game.renderer.getTable(8, 139));
                            }
                            break;
                    }

                    Renderer2.resetClip();
                    ++this.animFrame;

                    // After the render that drew frame 12, the upgrade is applied exactly once and
                    // the animation state is reset for the next upgrade.
                    if (this.animFrame >= 13) {
                        // Animation done: raise the level and pay the jade.
                        this.upgrading = false;
                        this.animFrame = 0;
                        // handleEquipKey ignores every key while upgrading, so pageOffset + cursor
                        // still names the skill that was checked when the animation started.
                        int oldLevel = Game.renderer.unsignedByte(Game.state.skills[this.pageOffset + this.cursor].data, 3);
                        Game.state.skills[this.pageOffset + this.cursor].data[3] = (short) (oldLevel + 1);
                        int skillId = Game.renderer.unsignedByte(Game.state.skills[this.pageOffset + this.cursor].data, 1);
                        // The cooldown takes the table entry for the old level. That is the column
                        // drawSkillInfo shows for the new level, since it reads level - 1.
                        // Example: level 2 becomes 3 and gets column 2.
                        Game.state.skills[this.pageOffset + this.cursor].values[1] = Game.renderer.unsignedByte(Constants.skillCooldowns[skillId], oldLevel);
                        // This is the price checked against jade before the animation started,
                        // skillCosts[id][oldLevel], so jade cannot fall below zero here unless it
                        // changed in between.
                        Game.state.data.jade -= Game.renderer.unsignedByte(Constants.skillCosts[skillId], oldLevel);
                    }
                }

                if (this.helpVisible) {
                    this.drawFooter(3);
                }
                return;
            }
            case 4:
                this.drawSaveList();
                return;
            case 5:
                this.drawMainMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Applies amount one point at a time, so raising and lowering pass through the same per-point
     * steps in reverse. Per point: stat 0 moves maxHp by 6 and defense by 1; stat 1 moves maxMp by
     * 5 and magicAttack by 1; stat 2 moves attack by 1; stat 3 moves agility by 2. hp and mp are
     * clamped to the new maximum. An amount of 0 does nothing.
     */
    private static void adjustStat(int stat, int amount) {
        int sign = amount > 0 ? 1 : -1;

        int steps = Renderer2.abs(amount);

        for (int step = 0; step < steps; ++step) {
            Game.state.data.trainedStats[stat] += sign * 1;
            switch (stat) {
                case 0:
                    Game.state.counters[0].maxHp += sign * 6;
                    Game.state.counters[0].hp = Renderer2.min(Game.state.counters[0].hp, Game.state.counters[0].maxHp);
                    Game.state.counters[0].defense += sign * 1;
                    break;
                case 1:
                    Game.state.counters[0].maxMp += sign * 5;
                    Game.state.counters[0].mp = Renderer2.min(Game.state.counters[0].mp, Game.state.counters[0].maxMp);
                    Game.state.counters[0].magicAttack += sign * 1;
                    break;
                case 2:
                    Game.state.counters[0].attack += sign * 1;
                    // One crit point comes with every third trained point. Going up, it is added
                    // when the new count is a multiple of 3. Going down, it is removed when the
                    // new count leaves remainder 2. So 2 -> 3 adds one, 3 -> 2 removes it, and 3
                    // -> 4 or 4 -> 3 change nothing.
                    if (sign > 0 && Game.state.data.trainedStats[stat] % 3 == 0 || sign < 0 && 2 == Game.state.data.trainedStats[stat] % 3) {
                        Game.state.data.critRate += sign * 1;
                    }
                    break;
                case 3:
                    Game.state.counters[0].agility += sign * 2;
                    // Same every-third-point rule as above, moving luckRate by 2 and magicDefense
                    // by 1.
                    if (sign > 0 && Game.state.data.trainedStats[stat] % 3 == 0 || sign < 0 && 2 == Game.state.data.trainedStats[stat] % 3) {
                        Game.state.data.luckRate += sign * 2;
                        Game.state.counters[0].magicDefense += sign * 1;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Apply or remove the stat bonuses of an equipment piece.
     *
     * @param equip equipment data
     * @param equipping true to add the bonuses, false to remove them
     */
    final void applyItemEffects(short[] equip, boolean equipping) {
        int effect;

        // A nonzero field 4 marks a piece with an effect. Equipping sets quest[0].effectMode to 2
        // unless Game.voice.players.locked is set. Removing sets it to 0, whatever set it before.
        if ((effect = Game.renderer.unsignedByte(equip, 4)) != 0) {
            if (equipping && !Game.voice.players.locked) {
                Game.state.quest[0].effectMode = 2;
            } else if (!equipping) {
                Game.state.quest[0].effectMode = 0;
            }
        }

        // Three bonus entries are read, each a stat code followed by an amount: bonus -1 uses
        // fields 6 and 7, bonus 0 uses fields 13 and 14, bonus 1 uses fields 15 and 16. Removing
        // negates the amount, so a call with false after one with true takes the same stat changes
        // back off.
        for (int bonus = -1; bonus < 2; ++bonus) {
            int stat;

            stat = -1 == bonus ? Game.renderer.unsignedByte(equip, 6) : Game.renderer.unsignedByte(equip, 13 + (bonus << 1));

            if (stat > 0) {
                int amount = -1 == bonus ? Game.renderer.unsignedByte(equip, 7) * (equipping ? 1 : -1) : Game.renderer.unsignedByte(equip, 14 + (bonus << 1)) * (equipping ? 1 : -1);

                // Codes 1 to 5 are the five combat stats, 6 and 7 change maxHp and maxMp with hp
                // and mp clamped, 8 to 11 go through adjustStat as trained stats 0 to 3 so their
                // linked stats move too, and 12 adds to bonusStat. Code 0 is filtered out above,
                // and codes above 12 do nothing.
                switch (stat) {
                    case 1:
                        Game.state.counters[0].attack += amount;
                        break;
                    case 2:
                        Game.state.counters[0].defense += amount;
                        break;
                    case 3:
                        Game.state.counters[0].magicAttack += amount;
                        break;
                    case 4:
                        Game.state.counters[0].magicDefense += amount;
                        break;
                    case 5:
                        Game.state.counters[0].agility += amount;
                        break;
                    case 6:
                        Game.state.counters[0].maxHp += amount;
                        Game.state.counters[0].hp = Renderer2.min(Game.state.counters[0].hp, Game.state.counters[0].maxHp);
                        break;
                    case 7:
                        Game.state.counters[0].maxMp += amount;
                        Game.state.counters[0].mp = Renderer2.min(Game.state.counters[0].mp, Game.state.counters[0].maxMp);
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        adjustStat(stat - 8, amount);
                        break;
                    case 12:
                        Game.state.data.bonusStat += amount;
                        break;
                    default:
                        break;
                }
            }
        }

        int element;

        // Field 10 chooses the element slot as field10 / 3 - 1: values 0 to 2 mean none, 3 to 5
        // slot 0, 6 to 8 slot 1, and so on. Field 11 is added when equipping or subtracted when
        // removing, starting from the stored value read through unsignedByte.
        if ((element = Game.renderer.unsignedByte(equip, 10) / 3 - 1) >= 0) {
            int value = Game.renderer.unsignedByte(Game.state.data.elementValues, element) + Game.renderer.unsignedByte(equip, 11) * (equipping ? 1 : -1);
            Game.state.data.elementValues[element] = (short) value;
        }
    }

    /**
     * Handle key input in the quick-slot grid (2 columns x 3 rows).
     * Leaving the grid sideways returns the cursor to the list beside it.
     */
    private void handleGridKey(int key) {
        switch (key) {
            // Select in the grid. With nothing picked, a non-empty slot becomes the pick
            // (swapState 1). With a slot picked, the two slots swap type and index; selecting the
            // same slot just drops the pick. With a list item (2) or skill (3) picked, it is
            // written into the slot under the cursor, overwriting what was there.
            case -5:
            case 53:
                switch (this.swapState) {
                    case 0:
                        if (Game.state.slots[this.cursor].type != 0) {
                            this.swapState = 1;
                            this.swapSource = this.cursor;
                        }

                        return;
                    case 1:
                        if (this.swapSource != this.cursor) {
                            int source = this.swapSource;
                            int target = this.cursor;
                            int savedType = Game.state.slots[target].type;
                            int savedIndex = Game.state.slots[target].index;

                            Game.state.slots[target].type = Game.state.slots[source].type;
                            Game.state.slots[target].index = Game.state.slots[source].index;
                            Game.state.slots[source].type = savedType;
                            Game.state.slots[source].index = savedIndex;
                        }

                        this.swapState = 0;
                        this.swapSource = -1;
                        return;
                    case 2:
                    case 3:
                        if (2 == this.swapState) {
                            int itemId = Game.renderer.unsignedByte(Game.state.items[this.swapSource].data, 1);
                            // Items whose values[1] is below 1, which useItem would refuse, and
                            // ids 59 and 60, the two reset items in useItem, are refused with a
                            // message. The pick is cleared either way.
                            if (1 <= Game.state.items[this.swapSource].values[1] && 59 != itemId && 60 != itemId) {
                                Game.state.slots[this.cursor].type = 1;
                                Game.state.slots[this.cursor].index = this.swapSource;
                            } else {
                                Game.shop.message = "\u4e0d\u9700\u8981\u88c5\u5907\uff01";
                                Game.shop.msgActive = 1;
                                Game.shop.msgTimer = 0;
                                Game.shop.msgDuration = 26;
                            }
                        } else if (3 == this.swapState) {
                            Game.state.slots[this.cursor].type = 2;
                            Game.state.slots[this.cursor].index = this.swapSource;
                        }

                        this.swapState = 0;
                        this.swapSource = -1;
                        return;
                    default:
                        return;
                }
            // Right. In the left column it steps right. In the right column it leaves the grid for
            // the first column of list row (gridRow + 1). On the item page slot 3 gives ((3 >> 1)
            // + 1) << 2 = cell 8. On the skill page the list cursor becomes gridRow + 1, here 2.
            case -4:
            case 54:
                if (this.cursor % 2 == 0) {
                    ++this.cursor;
                    return;
                }

                this.gridMode = false;
                if (2 == this.tab) {
                    this.cursor = (this.cursor >> 1) + 1 << 2;
                    return;
                }

                this.cursor = (this.cursor >> 1) + 1;
                return;
            // Left. In the right column it steps left. In the left column it wraps to the list's
            // last column. On the item page slot 4 gives ((2 + 2) << 2) - 1 = cell 15. On the
            // skill page it goes to list row gridRow + 1.
            case -3:
            case 52:
                if (this.cursor % 2 == 0) {
                    this.gridMode = false;
                    if (2 == this.tab) {
                        this.cursor = ((this.cursor >> 1) + 2 << 2) - 1;
                        return;
                    }

                    this.cursor = (this.cursor >> 1) + 1;
                    return;
                }

                --this.cursor;
                return;
            // Up and down move two slots modulo 6, which keeps the column and wraps the rows: down
            // from slot 5 gives 1, and up from slot 0 gives (0 + 4) % 6 = 4.
            case -2:
            case 56:
                this.cursor = (this.cursor + 2) % 6;
                return;
            case -1:
            case 50:
                this.cursor = (this.cursor + 4) % 6;
                return;
            default:
                break;
        }
    }

    /**
     * Item-page keys. It returns false only for -7 with nothing picked, which dispatchKey turns
     * into tab-bar focus. An open message swallows the key, -7 with a pick drops the pick, and 42
     * opens help. Other keys go to the grid handler while gridMode is set; otherwise they act on
     * the 4 x 4 list.
     */
    final boolean handleKey(int key) {
        if (Game.shop.msgActive != 0) {
            Game.shop.dismissMessage(key);
            return true;
        }

        if (-7 == key) {
            if (this.swapState != 0) {
                this.swapState = 0;
                this.swapSource = -1;
                return true;
            }

            return false;
        }

        if (42 == key) {
            Game.renderer.layoutText(this.helpTexts[2], (short) 1, 6, false);
            this.helpVisible = true;
            return true;
        }

        if (this.gridMode) {
            this.handleGridKey(key);
        } else {
            switch (key) {
                case -6:
                    // Key -6 uses the item under the list cursor with mode 1. This happens only
                    // with nothing picked and an occupied cell. A refused use sets a message with
                    // msgDuration 26.
                    if (this.swapState == 0 && Game.renderer.unsignedByte(Game.state.items[this.pageOffset + this.cursor].data, 0) != 0 && !this.useItem(this.pageOffset + this.cursor, 1)) {
                        Game.shop.message = "\u4e0d\u80fd\u4f7f\u7528\u7684\u7269\u54c1.";
                        Game.shop.msgActive = 1;
                        Game.shop.msgTimer = 0;
                        Game.shop.msgDuration = 26;
                    }
                    break;
                case -5:
                case 53:
                    // Select in the list. With nothing picked, an occupied cell that is not
                    // already slotted becomes the pick (swapState 2). With a quick slot picked
                    // (1), that slot is cleared instead. With an item picked (2), selecting
                    // another cell moves, swaps or merges the items, and selecting the same cell
                    // just drops the pick.
                    switch (this.swapState) {
                        case 0:
                            if (Game.renderer.unsignedByte(Game.state.items[this.pageOffset + this.cursor].data, 0) != 0 && !isEquipped(1, this.pageOffset + this.cursor)) {
                                this.swapState = 2;
                                this.swapSource = this.pageOffset + this.cursor;
                            }
                            break;
                        case 1:
                            resetSlot(this.swapSource);
                            this.swapState = 0;
                            this.swapSource = -1;
                            break;
                        case 2:
                            if (this.swapSource != this.pageOffset + this.cursor) {
                                int source = this.swapSource;
                                int target = this.pageOffset + this.cursor;

                                // Empty target. Quick slots pointing at the source are repointed
                                // to the target so they follow the item. The id, values and four
                                // data fields are then copied over. Finally clearSlot gives the
                                // source fresh empty data; no quick slot still points at the
                                // source by then.
                                if (Game.renderer.unsignedByte(Game.state.items[target].data, 0) == 0) {
                                    // Move the item into the empty cell.
                                    for (int slot = 0; slot < 6; ++slot) {
                                        if (1 == Game.state.slots[slot].type && source == Game.state.slots[slot].index) {
                                            Game.state.slots[slot].index = target;
                                        }
                                    }

                                    Game.state.items[target].id = Game.state.items[source].id;
                                    Game.state.items[target].values = Renderer2.copyInts(Game.state.items[source].values, 2);

                                    for (int index = 0; index < 4; ++index) {
                                        Game.state.items[target].data[index] = Game.state.items[source].data[index];
                                    }

                                    this.clearSlot(source);
                                } else if (Game.renderer.unsignedByte(Game.state.items[source].data, 1) != Game.renderer.unsignedByte(Game.state.items[target].data, 1)) {
                                    // Swap two different items.
                                    short[] savedData = new short[4];

                                    // Quick slots pointing at either cell are swapped too, so
                                    // every slot keeps referring to the same item after the move.
                                    for (int slot = 0; slot < 6; ++slot) {
                                        if (1 == Game.state.slots[slot].type) {
                                            if (Game.state.slots[slot].index == source) {
                                                Game.state.slots[slot].index = target;
                                            } else if (Game.state.slots[slot].index == target) {
                                                Game.state.slots[slot].index = source;
                                            }
                                        }
                                    }

                                    int savedId = Game.state.items[target].id;
                                    int[] savedValues = Renderer2.copyInts(Game.state.items[target].values, 2);

                                    for (int index = 0; index < 4; ++index) {
                                        savedData[index] = Game.state.items[target].data[index];
                                    }

                                    Game.state.items[target].id = Game.state.items[source].id;
                                    Game.state.items[target].values = Renderer2.copyInts(Game.state.items[source].values, 2);

                                    for (int index = 0; index < 4; ++index) {
                                        Game.state.items[target].data[index] = Game.state.items[source].data[index];
                                    }

                                    Game.state.items[source].id = savedId;
                                    Game.state.items[source].values = Renderer2.copyInts(savedValues, 2);

                                    for (int index = 0; index < 4; ++index) {
                                        Game.state.items[source].data[index] = savedData[index];
                                    }
                                } else {
                                    // Merge stacks of the same item, at most 200 per cell.
                                    int sourceCount = Game.renderer.unsignedByte(Game.state.items[source].data, 3);
                                    int total;

                                    // Any excess above 200 stays in the source. 150 + 120 = 270
                                    // leaves 70 in the source and 200 in the target. 150 + 30 =
                                    // 180 goes entirely to the target, and the source is cleared.
                                    if ((total = Game.renderer.unsignedByte(Game.state.items[target].data, 3) + sourceCount) > 200) {
                                        Game.state.items[source].data[3] = (short) (total - 200);
                                        Game.state.items[target].data[3] = (short) 200;
                                    } else {
                                        Game.state.items[target].data[3] = (short) total;
                                        this.clearSlot(source);
                                    }
                                }
                            }

                            this.swapState = 0;
                            this.swapSource = -1;
                            break;
                        default:
                            break;
                    }
                    break;
                // Right at the last column enters the grid's left column at row listRow - 1: cell
                // 11 (row 2) becomes slot (2 << 1) - 2 = 2. From row 0 the result -2 is clamped to
                // slot 0.
                case -4:
                case 54:
                    if (3 == this.cursor % 4) {
                        this.gridMode = true;
                        this.cursor = (this.cursor / 4 << 1) - 2;
                        if (this.cursor < 0) {
                            this.cursor = 0;
                        }
                    } else {
                        ++this.cursor;
                    }
                    break;
                // Left at the first column enters the grid's right column: cell 8 (row 2) becomes
                // slot (2 << 1) - 1 = 3. From row 0 the result -1 is clamped to slot 1.
                case -3:
                case 52:
                    if (this.cursor % 4 == 0) {
                        this.gridMode = true;
                        this.cursor = (this.cursor / 4 << 1) - 1;
                        if (this.cursor < 0) {
                            this.cursor = 1;
                        }
                    } else {
                        --this.cursor;
                    }
                    break;
                // Down moves a row inside the visible window. On the last row it scrolls
                // pageOffset by 4, and past 24 it wraps to the top, keeping the column. Example:
                // cursor 13 at pageOffset 24 gives 28 > 24, so pageOffset becomes 0 and cursor
                // becomes 13 % 4 = 1.
                case -2:
                case 56:
                    if (this.cursor < 12) {
                        this.cursor += 4;
                    } else {
                        this.pageOffset += 4;
                        if (this.pageOffset > 24) {
                            this.pageOffset = 0;
                            this.cursor %= 4;
                        }
                    }
                    break;
                // Up mirrors down. On the first row it scrolls back by 4, and below 0 it jumps to
                // pageOffset 24 with the cursor moved to the last row of the same column, so
                // cursor 2 becomes 14.
                case -1:
                case 50:
                    if (this.cursor >= 4) {
                        this.cursor -= 4;
                    } else {
                        this.pageOffset -= 4;
                        if (this.pageOffset < 0) {
                            this.pageOffset = 24;
                            this.cursor += 12;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        return true;
    }

    /**
     * Use an item: apply its effect and consume one unit, clearing the cell when none is left.
     *
     * @param index item index
     * @param mode for cure items 20 and 21, 0 clears the first status effect through the game state,
     *             otherwise it is reset directly
     * @return true if the item was used, false if it cannot be used
     */
    final boolean useItem(int index, int mode) {
        // An item with values[1] at or below zero is refused before anything is applied or
        // consumed. handleGridKey uses the same field to refuse slotting.
        if (Game.state.items[index].values[1] <= 0) {
            return false;
        }
        int itemId;

        // Ids 1 to 15 restore hp (column 0) and mp (column 1) from Constants.itemHealAmounts[id -
        // 1]. A non-negative amount is added and then clamped to the maximum. Example: hp 80 of
        // 100 with an entry of 50 ends at min(130, 100) = 100.
        if ((itemId = Game.renderer.unsignedByte(Game.state.items[index].data, 1)) > 0 && itemId <= 15) {
            // Healing items; a negative amount restores fully.
            if (Constants.itemHealAmounts[itemId - 1][0] < 0) {
                Game.state.counters[0].hp = Game.state.counters[0].maxHp;
            } else {
                Game.state.counters[0].hp += Constants.itemHealAmounts[itemId - 1][0];
                Game.state.counters[0].hp = Renderer2.min(Game.state.counters[0].hp, Game.state.counters[0].maxHp);
            }

            if (Constants.itemHealAmounts[itemId - 1][1] < 0) {
                Game.state.counters[0].mp = Game.state.counters[0].maxMp;
            } else {
                Game.state.counters[0].mp += Constants.itemHealAmounts[itemId - 1][1];
                Game.state.counters[0].mp = Renderer2.min(Game.state.counters[0].mp, Game.state.counters[0].maxMp);
            }
        } else {
            // Ids 16, 17 and 18 call applyEffect on status slot 0 only when it holds 1, 2 or 4. Id
            // 19 calls it on slot 1 only when that slot holds 5. When the status does not match,
            // the item is still consumed below with no effect.
            switch (itemId) {
                case 16:
                    if (1 == Game.state.counters[0].statusEffects[0]) {
                        Game.state.applyEffect(0, 0, 0);
                    }
                    break;
                case 17:
                    if (2 == Game.state.counters[0].statusEffects[0]) {
                        Game.state.applyEffect(0, 0, 0);
                    }
                    break;
                case 18:
                    if (4 == Game.state.counters[0].statusEffects[0]) {
                        Game.state.applyEffect(0, 0, 0);
                    }
                    break;
                case 19:
                    if (5 == Game.state.counters[0].statusEffects[1]) {
                        Game.state.applyEffect(0, 1, 0);
                    }
                    break;
                // Ids 20 and 21 handle both status slots. Slot 0 goes through applyEffect when
                // mode is 0, or is zeroed directly otherwise; slot 1 always goes through
                // applyEffect. Id 21 also restores a fifth of each maximum, clamped: maxHp 250
                // adds 50.
                case 20:
                case 21:
                    if (mode == 0) {
                        Game.state.applyEffect(0, 0, 0);
                    } else {
                        Game.state.counters[0].statusEffects[0] = 0;
                        Game.state.counters[0].statusTimers[0] = 0;
                    }

                    Game.state.applyEffect(0, 1, 0);
                    if (21 == itemId) {
                        Game.state.counters[0].hp += Game.state.counters[0].maxHp / 5;
                        Game.state.counters[0].hp = Renderer2.min(Game.state.counters[0].hp, Game.state.counters[0].maxHp);
                        Game.state.counters[0].mp += Game.state.counters[0].maxMp / 5;
                        Game.state.counters[0].mp = Renderer2.min(Game.state.counters[0].mp, Game.state.counters[0].maxMp);
                    }
                    break;
                // Id 59 takes equipment bonuses off first, because bonus codes 8 to 11 also raise
                // trainedStats and must not be refunded as points. Every trained point then
                // returns to statPoints while adjustStat walks its linked stats back. Finally the
                // bonuses are put back on. Slots count as filled here when equippedIndex is at
                // least 0.
                case 59:
                    // Refund all trained stat points, with equipment bonuses taken off meanwhile.
                    for (int slot = 0; slot < 6; ++slot) {
                        if (Game.state.data.equippedIndex[slot] >= 0) {
                            ItemLogic.selectPartyList(slot);
                            this.applyItemEffects(Game.state.equipment[Game.state.data.equippedIndex[slot]].stats, false);
                        }
                    }

                    for (int stat = 0; stat < 4; ++stat) {
                        if (Game.state.data.trainedStats[stat] > 0) {
                            Game.state.data.statPoints += Game.state.data.trainedStats[stat];
                            adjustStat(stat, -Game.state.data.trainedStats[stat]);
                        }
                    }

                    for (int slot = 0; slot < 6; ++slot) {
                        if (Game.state.data.equippedIndex[slot] >= 0) {
                            ItemLogic.selectPartyList(slot);
                            this.applyItemEffects(Game.state.equipment[Game.state.data.equippedIndex[slot]].stats, true);
                        }
                    }

                    Game.shop.message = "\u7ed3\u675f\u80fd\u529b\u503c\u521d\u59cb\u5316!";
                    Game.shop.msgActive = 1;
                    Game.shop.msgTimer = 0;
                    Game.shop.msgDuration = 26;
                    break;
                // Only skills 0 to 11 are scanned, the range the skill page reaches. Each level's
                // price is refunded: a level-3 skill returns columns 0, 1 and 2 of skillCosts[id],
                // the same columns its three upgrades paid.
                case 60:
                    // Reset all skill levels and refund the jade spent on them.
                    for (int skill = 0; skill < 12; ++skill) {
                        if (Game.renderer.unsignedByte(Game.state.skills[skill].data, 0) != 0) {
                            int skillId = Game.renderer.unsignedByte(Game.state.skills[skill].data, 1);
                            int level;

                            if ((level = Game.renderer.unsignedByte(Game.state.skills[skill].data, 3)) > 0) {
                                for (int step = 0; step < level; ++step) {
                                    Game.state.data.jade += Game.renderer.unsignedByte(Constants.skillCosts[skillId], step);
                                }

                                Game.state.skills[skill].data[3] = (short) 0;
                            }
                        }
                    }

                    // Every slotted skill is unslotted, since all levels are now 0 and
                    // handleEquipKey allows slotting only above level 0.
                    for (int slot = 0; slot < 6; ++slot) {
                        if (2 == Game.state.slots[slot].type) {
                            Game.state.slots[slot].type = 0;
                            Game.state.slots[slot].index = -1;
                        }
                    }

                    Game.shop.message = "\u7ed3\u675f\u6b66\u5668\u521d\u59cb\u5316!";
                    Game.shop.msgActive = 1;
                    Game.shop.msgTimer = 0;
                    Game.shop.msgDuration = 26;
                    break;
                default:
                    break;
            }
        }

        // Every id that gets this far consumes one unit, including ids that match no case. The
        // count in field 3 drops by one, and at zero clearSlot empties the cell along with any
        // quick slot pointing at it.
        int remaining;

        if ((remaining = Game.renderer.unsignedByte(Game.state.items[index].data, 3) - 1) > 0) {
            Game.state.items[index].data[3] = (short) remaining;
        } else {
            this.clearSlot(index);
        }

        // Runs after the count is updated, using the id read before clearSlot replaced the data
        // array.
        if (ItemLogic.isSpecialTile(itemId)) {
            ItemLogic.applyItemEffect(1, itemId, -1);
        }

        return true;
    }

    /**
     * Empties item cell index. Quick slots of type 1 pointing at it are reset, the id becomes 0,
     * and a fresh four-entry data array makes field 0 read 0. That is the occupancy test used
     * throughout this class.
     */
    final void clearSlot(int index) {
        for (int slot = 0; slot < 6; ++slot) {
            if (1 == Game.state.slots[slot].type && index == Game.state.slots[slot].index) {
                resetSlot(slot);
            }
        }

        Game.state.items[index].id = 0;
        Game.state.items[index].values = Renderer2.newIntArray(0, 8);
        Game.state.items[index].data = new short[4];
    }

    /**
     * Skill-page keys. A message swallows the key, and the upgrade animation blocks every key
     * until render finishes it. With the list shown (detailView true) it picks skills for quick
     * slots, starts upgrades with key -6 and moves the cursor. It returns false only for -7 with
     * nothing picked, which dispatchKey turns into tab-bar focus.
     */
    final boolean handleEquipKey(int key) {
        if (Game.shop.msgActive != 0) {
            Game.shop.dismissMessage(key);
            return true;
        } else if (this.upgrading) {
            return true;
        } else {
            if (this.detailView) {
                if (-7 == key) {
                    if (this.swapState != 0) {
                        this.swapState = 0;
                        this.swapSource = -1;
                    } else {
                        return false;
                    }

                    return true;
                }

                // Key 42 opens the skill detail window here, not help, and only for a list row
                // inside skillCount. render relies on this when it reads the skill without a
                // bounds check.
                if (42 == key) {
                    if (!this.gridMode && this.pageOffset + this.cursor < Game.state.skillCount) {
                        this.detailView = false;
                    }

                    return true;
                }

                if (this.gridMode) {
                    this.handleGridKey(key);
                } else {
                    switch (key) {
                        // Upgrade. The price is skillCosts[id][level]. At the maximum level or
                        // with less jade than the price, a message is set and shown. Otherwise the
                        // animation starts, and render applies the level and payment on its last
                        // frame. Example: a price of 30 with 25 jade sets the shortage message and
                        // starts nothing.
                        case -6:
                            if (this.pageOffset + this.cursor < Game.state.skillCount && this.swapState == 0 && Game.renderer.unsignedByte(Game.state.skills[this.pageOffset + this.cursor].data, 0) != 0) {
                                int skill = this.pageOffset + this.cursor;
                                int level = Game.renderer.unsignedByte(Game.state.skills[skill].data, 3);
                                int skillId = Game.renderer.unsignedByte(Game.state.skills[skill].data, 1);
                                int cost = Game.renderer.unsignedByte(Constants.skillCosts[skillId], level);

                                if (level >= Game.renderer.unsignedByte(Constants.skillParams[skillId], 1)) {
                                    Game.shop.message = "\u6700\u9ad8\u7b49\u7ea7";
                                } else if (Game.state.data.jade < cost) {
                                    Game.shop.message = "\u9752\u7389\u4e0d\u8db3";
                                }

                                // break skips the three lines that show the message, so a message
                                // appears only when the upgrade does not start.
                                if (level < Game.renderer.unsignedByte(Constants.skillParams[skillId], 1) && Game.state.data.jade >= cost) {
                                    this.upgrading = true;
                                    this.animFrame = 0;
                                    break;
                                }

                                Game.shop.msgActive = 1;
                                Game.shop.msgTimer = 0;
                                Game.shop.msgDuration = 26;
                            }
                            break;
                        case -5:
                        case 53:
                            switch (this.swapState) {
                                // A skill can be picked only if it exists, is not slotted and has
                                // a level above 0. List entries 2 and 3 are refused with their own
                                // message, and a level-0 skill gets another message.
                                case 0:
                                    if (this.pageOffset + this.cursor < Game.state.skillCount && Game.renderer.unsignedByte(Game.state.skills[this.pageOffset + this.cursor].data, 0) != 0 && !isEquipped(2, this.pageOffset + this.cursor)) {
                                        int level;

                                        if ((level = Game.renderer.unsignedByte(Game.state.skills[this.pageOffset + this.cursor].data, 3)) > 0) {
                                            if (2 != this.pageOffset + this.cursor && 3 != this.pageOffset + this.cursor) {
                                                this.swapState = 3;
                                                this.swapSource = this.pageOffset + this.cursor;
                                            } else {
                                                Game.shop.message = "\u4e0d\u88c5\u5907\u53ca\u65f6\u4f7f\u7528\uff01";
                                                Game.shop.msgActive = 1;
                                                Game.shop.msgTimer = 0;
                                                Game.shop.msgDuration = 26;
                                            }
                                        } else {
                                            Game.shop.message = "\u4fee\u7ec3\u540e\u53ef\u4ee5\u4f7f\u7528\uff01";
                                            Game.shop.msgActive = 1;
                                            Game.shop.msgTimer = 0;
                                            Game.shop.msgDuration = 26;
                                        }
                                    }
                                    break;
                                // Selecting a list row while a quick slot is picked clears that
                                // slot. A picked skill is simply dropped.
                                case 1:
                                case 3:
                                    if (1 == this.swapState) {
                                        resetSlot(this.swapSource);
                                    }

                                    this.swapState = 0;
                                    this.swapSource = -1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Right and left both enter the grid at row listRow - 1: right lands in
                        // the left column and left in the right column. Row 2 goes to slot 2 or 3,
                        // and row 0 is clamped to slot 0 or 1.
                        case -4:
                        case 54:
                            this.gridMode = true;
                            this.cursor = Renderer2.max(0, (this.cursor << 1) - 2);
                            break;
                        case -3:
                        case 52:
                            this.gridMode = true;
                            this.cursor = Renderer2.max(1, (this.cursor << 1) - 1);
                            break;
                        // Down moves within the four visible rows, then scrolls pageOffset up to
                        // 8, then wraps to the top, so skills 0 to 11 are reachable. Up mirrors
                        // this, wrapping from the top to pageOffset 8 and cursor 3, which is skill
                        // 11.
                        case -2:
                        case 56:
                            if (this.cursor < 3) {
                                ++this.cursor;
                            } else if (this.pageOffset < 8) {
                                ++this.pageOffset;
                            } else {
                                this.pageOffset = 0;
                                this.cursor = 0;
                            }
                            break;
                        case -1:
                        case 50:
                            if (this.cursor > 0) {
                                --this.cursor;
                            } else if (this.pageOffset > 0) {
                                --this.pageOffset;
                            } else {
                                this.pageOffset = 8;
                                this.cursor = 3;
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else if (-7 == key || 42 == key) {
                // While the detail window is open, -7 and 42 return to the list and every other
                // key is swallowed.
                this.detailView = true;
            }

            return true;
        }
    }

    /**
     * Marks a quick slot empty. An index of -1 is outside the 0 to 39 range that drawGridItem
     * draws.
     */
    static void resetSlot(int slot) {
        Game.state.slots[slot].type = 0;
        Game.state.slots[slot].index = -1;
    }

    /**
     * The cap at 99999999 is applied after the addition, so a sum that wraps past the int range
     * wraps before min sees it.
     */
    static void addGold(int amount) {
        Game.state.data.gold += amount;
        Game.state.data.gold = Renderer2.min(Game.state.data.gold, 99999999);
    }

    /**
     * Gold is floored at 0, so spending more than is held leaves 0 rather than a negative balance.
     * A caller that must refuse a purchase has to compare first.
     */
    static void spendGold(int amount) {
        Game.state.data.gold -= amount;
        Game.state.data.gold = Renderer2.max(Game.state.data.gold, 0);
    }

    /**
     * Quest-page keys for drawSaveList. In the list, -7 returns false so dispatchKey gives focus
     * back to the tab bar, and select opens the details only when the list is not empty. In the
     * details, -7 returns to the list and 42 opens help.
     */
    private boolean handleHelpKey(int key) {
        if (this.panelOpen) {
            switch (key) {
                case -7:
                    return false;
                case -5:
                case 53:
                    if (Game.state.itemCount == 0) {
                        return true;
                    }

                    this.panelOpen = false;
                    return true;
                case -2:
                case 56:
                    if (Game.state.itemCount == 0) {
                        return true;
                    }

                    // Down moves the cursor while it is below row 3 and before the last entry.
                    // Beyond that, more than four entries scroll, and passing itemCount - 4 wraps
                    // to the top; four or fewer wrap the cursor to 0. Example: 6 quests, cursor 3,
                    // listScroll 2 gives listScroll 3 > 2, so both reset to 0.
                    if (this.cursor < 3 && this.cursor < Game.state.itemCount - 1) {
                        ++this.cursor;
                    } else if (Game.state.itemCount > 4) {
                        ++this.listScroll;
                        if (this.listScroll > Game.state.itemCount - 4) {
                            this.listScroll = 0;
                            this.cursor = 0;
                        }
                    } else {
                        this.cursor = 0;
                    }

                    return true;
                case -1:
                case 50:
                    if (Game.state.itemCount == 0) {
                        return true;
                    }

                    // Up is the reverse. It wraps to listScroll itemCount - 4 with cursor 3, or to
                    // the last entry when there are four or fewer. With 6 quests that is
                    // listScroll 2, cursor 3, which is quest 5.
                    if (this.cursor > 0) {
                        --this.cursor;
                    } else if (Game.state.itemCount > 4) {
                        --this.listScroll;
                        if (this.listScroll < 0) {
                            this.listScroll = Game.state.itemCount - 4;
                            this.cursor = 3;
                        }
                    } else {
                        this.cursor = Game.state.itemCount - 1;
                    }

                    return true;
                case 42:
                    Game.renderer.layoutText(this.helpTexts[4], (short) 1, 6, false);
                    this.helpVisible = true;
                    return true;
                default:
                    return true;
            }
        } else {
            if (-7 == key) {
                this.panelOpen = true;
            } else if (42 == key) {
                Game.renderer.layoutText(this.helpTexts[4], (short) 1, 6, false);
                this.helpVisible = true;
            }

            return true;
        }
    }

    /**
     * System-tab keys. A message, then a confirm dialog, take keys first. When onKeyConfirm
     * returns true, cursor 4 calls Game.openScreen(1, 6, true) and cursor 0 calls
     * Game.quest.save(0) if Game.quest.initialized, reporting either outcome in a message. On
     * subScreen 1 to 3 the page handler runs, and its false result returns to the menu (5).
     */
    private boolean handleMainMenuKey(int key) {
        if (Game.shop.msgActive != 0) {
            Game.shop.dismissMessage(key);
            return true;
        }

        if (Game.shop.confirmOpen != 0) {
            if (Game.shop.onKeyConfirm(key)) {
                if (4 == this.cursor) {
                    Game.openScreen(1, 6, true);
                }

                if (this.cursor == 0) {
                    if (Game.quest.initialized) {
                        Game.quest.save(0);
                        Game.shop.message = "\u4fdd\u5b58\u7ed3\u675f\uff01\uff01";
                    } else {
                        Game.shop.message = "\u73b0\u5728\u4e0d\u80fd\u4fdd\u5b58\u3002";
                    }

                    Game.shop.msgActive = 1;
                    Game.shop.msgTimer = 0;
                    Game.shop.msgDuration = 26;
                }
            }

            return true;
        }

        switch (this.subScreen) {
            case 1:
                if (!Game.quest.drawSavePageKey(key)) {
                    this.subScreen = 5;
                }
                break;
            case 2:
                if (!Game.quest.drawLoadPageKey(key)) {
                    this.subScreen = 5;
                }
                break;
            case 3:
                if (!Game.quest.drawConfigPageKey(key)) {
                    this.subScreen = 5;
                }
                break;
            case 5:
                switch (key) {
                    case -7:
                        return false;
                    case -5:
                    case 53:
                        // Select copies cursor 1, 2 or 3 into subScreen, opening that page.
                        // Cursors 0 and 4 stay on the menu and open a confirm dialog whose answer
                        // is handled above. Cursor 1 also resets the help page to 0 and lays out
                        // its first text; cursor 2 resets the settings cursor.
                        if (this.cursor != 0 && 4 != this.cursor) {
                            this.subScreen = this.cursor;
                        }

                        switch (this.cursor) {
                            case 0:
                                Game.shop.confirmText = "\u4fdd\u5b58\u4f1a\u8986\u76d6\u4e4b\u524d\u7684\u6e38\u620f\uff0c\u8981\u4fdd\u5b58\u5417\uff1f";
                                Game.shop.confirmOpen = 1;
                                Game.shop.confirmSel = 0;
                                break;
                            case 1:
                                Game.quest.helpPage = 0;
                                Game.renderer.layoutText(Game.quest.helpPages[0], (short) 1, 6, false);
                                break;
                            case 2:
                                Game.quest.settingsCursor = 0;
                                break;
                            case 4:
                                Game.shop.confirmText = "\u56de\u4e3b\u83dc\u5355\u5417\uff1f";
                                Game.shop.confirmOpen = 1;
                                Game.shop.confirmSel = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 56:
                        // Up and down wrap over the five rows. Adding 4 modulo 5 steps up one row
                        // without a negative remainder.
                        this.cursor = (this.cursor + 1) % 5;
                        break;
                    case -1:
                    case 50:
                        this.cursor = (this.cursor + 4) % 5;
                        break;
                    case 42:
                        Game.renderer.layoutText(this.helpTexts[5], (short) 1, 6, false);
                        this.helpVisible = true;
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
     * Entry point for every key while the menu is open; it always returns true. The order matters:
     * help takes keys first, then the tab bar while cursorHidden is set, then the current tab's
     * handler. A handler returning false means leave the page, and sets cursorHidden so focus
     * returns to the tab bar.
     */
    final boolean dispatchKey(int key) {
        if (this.helpVisible) {
            switch (key) {
                case -7:
                case 42:
                    this.helpVisible = false;
                    break;
                case -2:
                case 56:
                    // Scrolls by 6: down only while scrollLine is below scrollMax, up only while
                    // scrollLine is above 0.
                    if (Game.renderer.highlight.scrollMax > 0 && Game.renderer.highlight.scrollLine < Game.renderer.highlight.scrollMax) {
                        Game.renderer.scrollText(6);
                    }
                    break;
                case -1:
                case 50:
                    if (Game.renderer.highlight.scrollLine > 0) {
                        Game.renderer.scrollText(-6);
                    }
                    break;
                default:
                    break;
            }

            return true;
        }

        // On the tab bar, select or down enters the page with the cursor at 0. Left and right wrap
        // over the six tabs and reset pageOffset. Key 42 opens the help for the highlighted tab.
        if (this.cursorHidden) {
            switch (key) {
                case -7:
                    return false;
                case -5:
                case -2:
                case 53:
                case 56:
                    // Enter the page of the selected tab.
                    this.cursorHidden = false;
                    this.cursor = 0;
                    // Entering the equipment page closes the popup and clears the shop's action
                    // and craft states. The item and skill pages leave the grid and drop any pick.
                    // The quest page scrolls to the top. Any message is cleared whatever the tab.
                    if (1 == this.tab) {
                        this.actionMenuOpen = false;
                        Game.shop.actionState = 0;
                        Game.shop.craftState = 0;
                    } else if (2 != this.tab && 3 != this.tab) {
                        if (4 == this.tab) {
                            this.listScroll = 0;
                        }
                    } else {
                        this.gridMode = false;
                        this.swapState = 0;
                        this.swapSource = -1;
                    }

                    Game.shop.msgActive = 0;
                    break;
                case -4:
                case 54:
                    this.tab = (this.tab + 1) % 6;
                    this.pageOffset = 0;
                    break;
                case -3:
                case 52:
                    // Adding 6 before subtracting keeps the result non-negative, so tab 0 steps
                    // left to 5.
                    this.tab = (this.tab + 6 - 1) % 6;
                    this.pageOffset = 0;
                    break;
                case 42:
                    Game.renderer.layoutText(this.helpTexts[this.tab], (short) 1, 6, false);
                    this.helpVisible = true;
                    break;
                default:
                    break;
            }

            return true;
        }

        switch (this.tab) {
            // Status tab. Select spends one free point on the trained stat under the cursor
            // through adjustStat, so its linked stats change too. Up and down wrap over the four
            // rows, and -7 leaves the page.
            case 0: {
                boolean handled;

                switch (key) {
                    case -7:
                        handled = false;
                        break;
                    case -5:
                    case 53:
                        // Spend one free point on the selected stat.
                        if (Game.state.data.statPoints > 0) {
                            adjustStat(this.cursor, 1);
                            --Game.state.data.statPoints;
                        }

                        handled = true;
                        break;
                    case -2:
                    case 56:
                        this.cursor = (this.cursor + 1) % 4;
                        handled = true;
                        break;
                    case -1:
                    case 50:
                        this.cursor = (this.cursor + 4 - 1) % 4;
                        handled = true;
                        break;
                    case 42:
                        Game.renderer.layoutText(this.helpTexts[0], (short) 1, 6, false);
                        this.helpVisible = true;
                        handled = true;
                        break;
                    default:
                        handled = true;
                        break;
                }

                if (!handled) {
                    this.cursorHidden = true;
                }
                break;
            }
            case 1: {
                boolean handled = true;

                // Equipment overview keys are tried in this order: message, confirm dialog, then,
                // only while actionState is 0, the repair prompt (nonzero craftState), the action
                // popup, and finally slot movement. While actionState is nonzero, keys are dropped
                // until render clears it.
                if (this.subMode == 0) {
                    if (Game.shop.msgActive != 0) {
                        Game.shop.dismissMessage(key);
                    } else if (Game.shop.confirmOpen != 0) {
                        Game.shop.onKeyConfirm(key);
                    } else if (Game.shop.actionState == 0) {
                        if (Game.shop.craftState != 0) {
                            // A false result from handleCraftKey ends the prompt. craftState 2
                            // sets actionState 1. craftState 3 rolls the repair, setting
                            // actionState 2 on success or 3 on failure. render then acts on
                            // actionState.
                            if (!Game.shop.handleCraftKey(key)) {
                                switch (Game.shop.craftState) {
                                    case 2:
                                        Game.shop.actionState = 1;
                                        Game.shop.craftState = 0;
                                        break;
                                    // The repair chance is max(5, 170 - 20 * field 1), compared
                                    // with randomInRange(0, 101). Field 1 of 3 gives 110 and field
                                    // 1 of 8 gives 10. From field 1 of 9 upward, the floor of 5
                                    // applies.
                                    case 3:
                                        // Repair succeeds with a chance that drops with the item's grade.
                                        if (Game.renderer.randomInRange(0, 101) <= Renderer2.max(5, 170 - Game.renderer.unsignedByte(Game.state.equipment[Game.state.data.equippedIndex[this.cursor]].stats, 1) * 20)) {
                                            Game.shop.actionState = 2;
                                            Game.shop.craftState = 0;
                                            break;
                                        }

                                        Game.shop.actionState = 3;
                                        Game.shop.craftState = 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (this.actionMenuOpen) {
                            // Equip/repair/cancel popup.
                            switch (key) {
                                case -7:
                                    this.actionMenuOpen = false;
                                    break;
                                case -5:
                                case 53:
                                    // Choose enters choice mode with the candidate row at its
                                    // start. Repair proceeds only for a filled slot whose field 2
                                    // is below field 9. Even then, the prompt opens only if
                                    // steelCount is above 0 after Game.shop.collectItems(29).
                                    switch (this.actionCursor) {
                                        case 0:
                                            this.subMode = 1;
                                            this.scrollOffset = 0;
                                            this.visibleIndex = 0;
                                            ItemLogic.selectPartyList(this.cursor);
                                            break;
                                        case 1:
                                            if (1 <= Game.renderer.unsignedByte(Game.state.data.equipFlags, this.cursor)) {
                                                if (Game.renderer.unsignedByte(Game.state.equipment[Game.state.data.equippedIndex[this.cursor]].stats, 2) >= Game.renderer.unsignedByte(Game.state.equipment[Game.state.data.equippedIndex[this.cursor]].stats, 9)) {
                                                    Game.shop.message = "\u4e0d\u7528\u4fee\u7406\u3002";
                                                    Game.shop.msgActive = 1;
                                                    Game.shop.msgTimer = 0;
                                                    Game.shop.msgDuration = 26;
                                                } else {
                                                    Game.shop.collectItems(29);
                                                    if (Game.shop.steelCount > 0) {
                                                        Game.shop.craftState = 2;
                                                        Game.shop.craftSelect = 0;
                                                        Game.shop.costText = (new StringBuffer("\u4f7f\u7528\u4fee\u7406\u5de5\u5177\u5417\uff1f\uff08\u73b0\u5728\u4fdd\u6709\uff1a ")).append(Game.shop.steelCount).append("  \u4e2a\uff09").toString();
                                                    }
                                                }
                                            }
                                            break;
                                        case 2:
                                            this.actionMenuOpen = false;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case -2:
                                case 56:
                                    this.actionCursor = (this.actionCursor + 1) % 3;
                                    break;
                                case -1:
                                case 50:
                                    this.actionCursor = (this.actionCursor + 2) % 3;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // Slot navigation: two columns of three slots.
                            switch (key) {
                                case -7:
                                    handled = false;
                                    break;
                                case -5:
                                case 53:
                                    this.actionMenuOpen = true;
                                    this.actionCursor = 0;
                                    break;
                                case -4:
                                case -3:
                                case 52:
                                case 54:
                                    // Left and right switch columns by adding 3 modulo 6 (slot 1
                                    // <-> slot 4). Up and down wrap within the column's three
                                    // slots: down from 2 gives 0, and down from 5 gives (5 + 1) %
                                    // 3 + 3 = 3.
                                    this.cursor = (this.cursor + 3) % 6;
                                    break;
                                case -2:
                                case 56:
                                    this.cursor = (this.cursor + 1) % 3 + (this.cursor < 3 ? 0 : 3);
                                    break;
                                case -1:
                                case 50:
                                    this.cursor = (this.cursor + 2) % 3 + (this.cursor < 3 ? 0 : 3);
                                    break;
                                case 42:
                                    Game.renderer.layoutText(this.helpTexts[1], (short) 1, 6, false);
                                    this.helpVisible = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } else if (this.subMode == 1) {
                    if (Game.shop.msgActive != 0) {
                        Game.shop.dismissMessage(key);
                    } else {
                        switch (key) {
                            case -7:
                                this.actionMenuOpen = false;
                                this.actionCursor = 0;
                                this.subMode = 0;
                                break;
                            case -5:
                            case 53:
                                // Equipping needs a real candidate, not the one already in this
                                // slot, whose field 12 level the character meets. The old piece's
                                // bonuses come off before equippedIndex changes and the new ones
                                // go on afterwards, so the stats never hold both at once. Slot 0
                                // also calls updateSprite(0, 8). This message lasts 13 rather than
                                // 26.
                                if (this.scrollOffset + this.visibleIndex < Game.state.equipCounts[this.cursor] && Game.state.data.equippedIndex[this.cursor] != this.scrollOffset + this.visibleIndex) {
                                    if (meetsLevel(Game.renderer.unsignedByte(Game.state.equipment[this.scrollOffset + this.visibleIndex].stats, 12))) {
                                        if (1 <= Game.renderer.unsignedByte(Game.state.data.equipFlags, this.cursor)) {
                                            this.applyItemEffects(Game.state.equipment[Game.state.data.equippedIndex[this.cursor]].stats, false);
                                        }

                                        Game.state.data.equippedIndex[this.cursor] = this.scrollOffset + this.visibleIndex;
                                        Game.state.data.equipFlags[this.cursor] = (short) 1;
                                        this.applyItemEffects(Game.state.equipment[Game.state.data.equippedIndex[this.cursor]].stats, true);
                                        Game.shop.message = "\u7ed3\u675f\u88c5\u5907!!";
                                        if (this.cursor == 0) {
                                            Game.state.updateSprite(0, 8);
                                        }
                                    } else {
                                        Game.shop.message = "\u4e0d\u80fd\u88c5\u5907!!";
                                    }

                                    Game.shop.msgActive = 1;
                                    Game.shop.msgTimer = 0;
                                    Game.shop.msgDuration = 13;
                                }
                                break;
                            case -4:
                            case 54:
                                // Right moves the highlight up to column 3, then scrolls while
                                // more than seven candidates lie beyond the window, then moves on;
                                // going past column 6 resets to the start. With 10 candidates,
                                // scrollOffset rises to 3 at column 3, then columns 4 to 6 follow,
                                // then both reset to 0. With fewer than seven candidates, the
                                // highlight still crosses empty columns.
                                if (this.visibleIndex >= 3 && this.scrollOffset < Game.state.equipCounts[this.cursor] - 7) {
                                    ++this.scrollOffset;
                                } else {
                                    ++this.visibleIndex;
                                }

                                if (this.visibleIndex >= 7) {
                                    this.scrollOffset = 0;
                                    this.visibleIndex = 0;
                                }
                                break;
                            case -3:
                            case 52:
                                // Left mirrors right. It scrolls back while at column 3 or less
                                // with scrollOffset positive, and otherwise moves left. Below
                                // column 0 it wraps to column 6 with scrollOffset at max(0, count
                                // - 7).
                                if (this.visibleIndex <= 3 && this.scrollOffset > 0) {
                                    --this.scrollOffset;
                                } else {
                                    --this.visibleIndex;
                                }

                                if (this.visibleIndex < 0) {
                                    this.scrollOffset = Renderer2.max(0, Game.state.equipCounts[this.cursor] - 7);
                                    this.visibleIndex = 6;
                                }
                                break;
                            case 42:
                                Game.renderer.layoutText(this.helpTexts[1], (short) 1, 6, false);
                                this.helpVisible = true;
                                break;
                            default:
                                break;
                        }
                    }
                }

                if (!handled) {
                    this.cursorHidden = true;
                }
                break;
            }
            case 2:
                // The item, skill and quest handlers share one rule: returning false means leave
                // the page, so focus goes back to the tab bar.
                if (!this.handleKey(key)) {
                    this.cursorHidden = true;
                }
                break;
            case 3:
                if (!this.handleEquipKey(key)) {
                    this.cursorHidden = true;
                }
                break;
            case 4:
                if (!this.handleHelpKey(key)) {
                    this.cursorHidden = true;
                }
                break;
            case 5:
                System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");

                // Same rule for the system tab: only -7 on the five-row menu returns false.
                if (!this.handleMainMenuKey(key)) {
                    this.cursorHidden = true;
                }
                break;
            default:
                break;
        }

        return true;
    }
}

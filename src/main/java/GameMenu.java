/**
 * Draws and drives a six-tab menu for the first actor: status, equipment, items, skill training,
 * quests and a program page with save, help, settings and about. draw() paints the frame and the
 * tab row, then branches on tabIndex. handleKey works on the item list, handleEquipKey on the
 * skill list, handleListKey on the quest list and handleMenuKey on the program page, and each of
 * them changes GameCore.playerData directly. They share cursor, pageOffset, gridMode and
 * actionState, so when focus passes between the six-cell quick-key grid and a list, the cursor
 * index is remapped to the new layout. GameCore.shopPanel pop-ups get keys first and are drawn
 * last.
 */
final class GameMenu {
    int tabIndex;        //0状态，1装备，2道具，3技术，4任务，5程序
    /**
     * When true, draw() puts its only marker over the tab icon at tabIndex, and every page skips
     * its own cursor marker, info box and pop-ups that test !cursorHidden.
     */
    boolean cursorHidden;
    int cursor;           //光标
    int subTab;          //装备页：0装备栏，1装备列表
    /**
     * Shows the three-entry popup beside the equipment slot at cursor; actionIndex picks which of
     * 装备, 修理, 取消 is drawn white, and the others are drawn grey.
     */
    boolean actionMenuOpen;
    int actionIndex;
    /**
     * Index of the first equippedBag entry in the seven-cell row of the equipment list; the entry
     * under the cursor is scrollOffset + listCursor, and it is drawn only while that sum is below
     * levelCounts[cursor].
     */
    int scrollOffset;
    int listCursor;       //装备列表光标
    /**
     * True while cursor indexes the six quick-key cells (two columns, three rows) instead of the
     * list beside them; horizontal keys at a list or grid edge flip it and remap cursor between
     * the two layouts.
     */
    boolean gridMode;
    /**
     * Every path that drops or finishes a held action resets actionState to 0 and actionSource to
     * -1 together, and the back key cancels a held action before it can leave the page.
     */
    int actionState;     //0正常光标，1移动快捷键，2道具，3武功
    int actionSource;    //相应快捷键，道具，技能索引
    /**
     * First list index shown. On the item page it moves in steps of 4 between 0 and 24, so the 16
     * cells reach skillBook indices 0 to 39. On the skill page it moves by 1 between 0 and 8 under
     * a four-row window.
     */
    int pageOffset;
    /**
     * On the skill page, true shows the list with the short info box below it; false replaces that
     * with the full skill dialog, and handleEquipKey sets it back to true on the back or help key.
     */
    boolean detailOpen;
    /**
     * While set, handleKey sends every key to the yes/no drop question, and draw() shows that
     * question in place of the item info.
     */
    private boolean dropPrompt;
    /**
     * 0 selects 是 (drop) and 1 selects 否; the pointer is drawn dropChoice * 64 px to the right of
     * the first answer.
     */
    private int dropChoice;
    /**
     * Set by handleEquipKey when a skill can be raised. draw() then plays a 13-frame effect and
     * applies the level-up on the last frame, and handleEquipKey ignores every key until the flag
     * clears.
     */
    boolean enhancing;
    int enhanceFrame;
    boolean inItemList;   //true任务列表，false任务内容
    int listScroll;       //任务滚动
    /**
     * Program page state: 5 is the five-entry list, and 1 to 3 hand drawing and keys to
     * GameCore.menuState's help, settings and about pages, which return to 5 when their key
     * handler returns false.
     */
    int screenState;

    /**
     * While set, pages skip laying out their own text, because the help paragraph lives in the
     * same GameCore.screen text layout.
     */
    boolean helpOpen;        //帮助

    /**
     * Scratch string that each draw helper reuses for the text it builds just before drawing it.
     */
    private String displayText;
    /**
     * Base sprite index in imageCache[11] for each equipment category. An item's icon is
     * categoryIconBase[field 3] + field 5, so category 2 with field 5 equal to 4 uses sprite 99.
     */
    final int[] categoryIconBase = {55, 85, 95, 105, 115, 125};
    /**
     * Draw scripts passed to GameCore.screen.runDrawScript with the panel origin to paint each
     * page's static background; their contents are read by that method, not here.
     */
    private short[] statusBackdrop;
    private short[] equipBackdrop;
    private short[] skillListBackdrop;
    private short[] keyBackdrop;
    private short[] itemBackdrop;
    private short[] trainBackdrop;
    private short[] itemListBackdrop;
    private short[] itemDetailBackdrop;
    private short[] mainMenuBackdrop;
    /**
     * Help dialog titles, indexed by the same numbers as tabIndex.
     */
    private String[] tabNames;
    /**
     * One help paragraph per page; the key handlers lay out entries 2, 4 and 5 when the help key
     * is pressed.
     */
    final String[] helpTexts;

    /**
     * Fills only the static tables; every cursor and mode field starts at its Java default, so
     * actionSource begins at 0 and not -1.
     */
    GameMenu() {
        statusBackdrop = new short[]{3, 138, 122, 138, 8, 5, 23, 59, 51, 3, 33, 33, 33, 9,
            68, 23, 100, 64, 9, 5, 78, 59, 101, 3, 138, 122, 138, 8, 68, 23, 100, 64,
            8, 5, 78, 59, 101, 3, 248, 231, 180, 8, 68, 91, 100, 88, 3, 96, 78, 68, 9,
            68, 91, 100, 15, 10, 10, 75, 86, 98, 3, 10, 10, 46, 136, 34, 3, 10, 10, 46, 136, 53,
            3, 2, 0, 9, 73, 81, 90, 6, 255};
        equipBackdrop = new short[]{3, 33, 33, 33, 9, 7, 26, 32, 98, 9, 140, 26, 32, 98, 3, 138,
            122, 138, 8, 7, 26, 32, 98, 8, 140, 26, 32, 98, 3, 66, 69, 66, 9, 42, 26, 95, 100, 2, 0, 8, 48, 26, 82, 68,
            3, 248, 231, 180, 8, 7, 128, 160, 52, 255};
        skillListBackdrop = new short[]{3, 138, 122, 138, 8, 7, 22, 160, 70, 3, 248, 231, 180, 8,
            7, 92, 160, 52, 10, 10, 132, 12, 171, 3, 11, 10, 132, 164, 171, 3, 1, 255};
        keyBackdrop = new short[]{3, 96, 78, 68, 9, 8, 22, 71, 20, 3, 33, 33, 33, 9, 9, 42, 71, 55,
            10, 10, 37, 29, 50, 3, 10, 10, 43, 28, 67, 3, 10, 10, 48, 28, 85, 3, 10, 10, 39, 57, 50, 3, 10, 10, 45, 57, 67,
            3, 10, 10, 49, 56, 83, 3, 255};
        itemBackdrop = new short[]{3, 33, 33, 33, 9, 4, 21, 170, 160, 2, 0, 9, 166, 29, 3, 66, 2,
            0, 9, 6, 116, 160, 63, 3, 248, 231, 180, 8, 6, 116, 160, 63, 2, 0, 9, 30, 99, 48, 14, 255};
        trainBackdrop = new short[]{3, 33, 33, 33, 9, 4, 21, 170, 160, 2, 0, 9, 6, 116, 160, 63,
            3, 248, 231, 180, 8, 6, 116, 160, 63, 2, 0, 9, 30, 99, 48, 14, 10, 10, 115, 16, 106, 3,
            2, 0, 9, 166, 29, 3, 66, 255};
        itemListBackdrop = new short[]{3, 33, 33, 33, 9, 4, 21, 170, 160, 3, 96, 78, 68, 9, 8, 22,
            160, 73, 2, 0, 9, 10, 42, 156, 50, 3, 170, 137, 118, 5, 10, 165, 41, 2, 0, 9, 165, 97, 3, 80, 255};
        itemDetailBackdrop = new short[]{3, 33, 33, 33, 9, 4, 21, 170, 160, 3, 96, 78, 68, 9, 8, 22, 160, 21, 3, 170, 137, 118, 5, 9, 166, 42, 255};
        mainMenuBackdrop = new short[]{3, 33, 33, 33, 9, 4, 21, 170, 160, 255};
        short[] values = {1, 6, 15, 1, 6, 15, 5, 10, 30, 10, 20, 50, 20, 50, 20, 50, 20, 50, 1, 1};

        tabNames = new String[]{"状态栏", "装备栏", "道具栏", "技术栏", "任务栏", "程序栏"};
        helpTexts = new String[]{
                "基本能力值：包括攻击，防御，魔攻，魔防和敏捷。",
                "装备耐久度：所有装备都有耐久度，耐久度低的时候该装备会闪烁提示。",
                "快捷键设定：消耗性道具可以装备到1379*#键使用（武功也一样）。",
                "修炼武功：使用青玉可升级武功。按*键显示该武功的详细信息。",
                "主线任务：显示在任务栏的上方。支线任务：显示在画面的下方。",
                "保存游戏：除了特殊的地方，都可以保存游戏。"};
    }
    
    /**
     * Loads the face image into imageCache[9][0] on first use and draws it with the table from
     * getTable(9, 0); the equipment slots page draws that same cached entry.
     */
    static void drawPortrait(int x, int y, int id) {
        if(GameCore.screen.imageCache[9][0] == null)
            GameCore.screen.imageCache[9][0] = GameCore.loadImage("/img/ImgFace[0].png");
        GameCore.screen.drawImageFlipped(GameCore.screen.imageCache[9][0], x, y, 20, 0, GameCore.screen.getTable(9, 0));
    }

    /**
     * True when the first actor's level is at least level, so a required level of 5 passes at
     * level 5.
     */
    static boolean meetsLevel(int level) {
        if(GameCore.playerData.actorStats[0].level < level)
            return false;
        else
            return true;
    }

    /**
     * Draws one equipment entry from its short record. The icon comes from category field 3 plus
     * field 5, and the name from equipmentNames with the same two indices. Field 1 is drawn beside
     * sprite 102, and fields 2 and 9 are joined with a slash beside sprite 103. An optional stat
     * bonus follows. With hasLevel, the required level from field 12 is drawn normally when met,
     * or in red over a black shadow when the first actor is below it.
     */
    final void drawEquipInfo(int x, int y, short[] data, boolean hasLevel) {
        String[] labels = {"攻击", "防御", "魔攻", "魔防", "敏捷"};
        int labelIndex;
        GameCore.setColorRgb(96, 78, 68);
        // The dark strip behind the bonus line is filled first, so the label and value drawn later
        // land on top of it.
        GameCore.screen.fillRectBox(x + 3, y + 32, 155, 17);
        GameCore.screen.drawSprite(GameCore.screen.imageCache[11][categoryIconBase[GameCore.screen.unsignedShortAt(data, 3)] + GameCore.screen.unsignedShortAt(data, 5)], x + 10, y + 10, 20, GameCore.screen.getTable(11, categoryIconBase[GameCore.screen.unsignedShortAt(data, 3)] + GameCore.screen.unsignedShortAt(data, 5)));
        GameCore.setColor(0xFFAE00);
        Renderer2.drawText(GameItemData.equipmentNames[GameCore.screen.unsignedShortAt(data, 3)][GameCore.screen.unsignedShortAt(data, 5)], x + 24, y, 20);
        GameCore.screen.drawSprite(GameCore.screen.imageCache[10][102], x + 5, y + 20, 20, GameCore.screen.getTable(10, 102));
        GameCore.panel.drawNamedText(GameCore.screen.unsignedShortAt(data, 1), x + 54, y + 22);
        GameCore.screen.drawSprite(GameCore.screen.imageCache[10][103], x + 70, y + 20, 20, GameCore.screen.getTable(10, 103));
        displayText = Renderer2.formatTriple("/", GameCore.screen.unsignedShortAt(data, 2), GameCore.screen.unsignedShortAt(data, 9));
        Renderer.drawRightAlignedText(displayText, x + 125, y + 22);
        // Field 6 picks the bonus label: 0 means no bonus, and 1 to 5 index labels at value - 1,
        // so 3 shows 魔攻 with field 7 as its amount.
        if((labelIndex = GameCore.screen.unsignedShortAt(data, 6)) > 0) {
            GameCore.screen.drawStringColored(x + 20, y + 31, labels[labelIndex - 1], 17, 0xFFFFFF);
            GameCore.panel.drawNamedText(GameCore.screen.unsignedShortAt(data, 7), x + 42, y + 37);
        }
        if(hasLevel) {
            int reqLevel = GameCore.screen.unsignedShortAt(data, 12);
            displayText = new StringBuffer("需要等级： ").append(reqLevel).toString();
            if(meetsLevel(reqLevel)) {
                Renderer.drawShadowText(displayText, x + 88, y + 52, 17);
            } else {
                // 等级不足：黑色阴影加红字
                GameCore.setPenColor(0);
                Renderer2.drawText(displayText, x + 88, y + 52 + 1, 17);
                GameCore.setPenColor(0xFF0000);
                Renderer2.drawText(displayText, x + 88, y + 52, 17);
            }
        }
    }

    /**
     * Draws the six quick-key cells shared by the item and skill pages. Cell index goes to column
     * index % 2 (x+18 or x+70) and row index >> 1 (rows 17 px apart from y+52), so index 3 sits in
     * the right column of the second row. Only in gridMode does the cursor cell get markers, the
     * held icon and an info box for what that slot points to.
     */
    private void drawSlotGrid(int x, int y) {
        GameCore.screen.runDrawScript(keyBackdrop, x, y);
        GameCore.screen.drawStringColored(GameCore.panel.cursorX + 18 + 25, GameCore.panel.cursorY + 22, "按键", 17, 0xFFFFFF);
        for(int index = 0; index < 6; index++) {
            int sx = x + (index % 2 == 0 ? 18 : 70);
            int sy = y + 52 + (index >> 1) * 17;
            GameCore.setColorRgb(20, 20, 20);
            GameCore.screen.fillRectBox(sx - 7, sy - 7, 14, 14);
            drawSlotIcon(index, sx, sy, false);
            if(!cursorHidden && gridMode && index == cursor) {
                GameCore.panel.drawSelectionMarkers(sx, sy, 3);
                if(actionState != 0)
                    drawHeldItem(sx, sy);

                // weapons[cursor].first is the slot kind: 1 reads the item record from skillBook,
                // 2 reads the skill record from skills, and 0 shows no info box.
                if(1 == GameCore.playerData.weapons[cursor].first)
                    drawInventoryCell(x + 6, y + 116, GameCore.playerData.skillBook[GameCore.playerData.weapons[cursor].second].flags);
                else if(2 == GameCore.playerData.weapons[cursor].first)
                    drawSkillInfo(x + 6, y + 116, GameCore.playerData.skills[GameCore.playerData.weapons[cursor].second].flags);
            }
        }
    }

    /**
     * Draws what quick slot slot holds. A slot whose index is outside 0 to 39, including the -1
     * that unequipSlot sets, draws nothing. With showBar, a skill whose savedValues[0] is above 0
     * also gets a translucent overlay rising from the cell bottom.
     */
    static void drawSlotIcon(int slot, int x, int y, boolean showBar) {
        if(GameCore.playerData.weapons[slot].second < 0 || GameCore.playerData.weapons[slot].second >= 40)
            return;
        if(1 == GameCore.playerData.weapons[slot].first) {
            GameCore.screen.drawSprite(GameCore.screen.imageCache[11][GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[GameCore.playerData.weapons[slot].second].flags, 2)], x, y, 20, GameCore.screen.getTable(11, GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[GameCore.playerData.weapons[slot].second].flags, 2)));
        } else if(2 == GameCore.playerData.weapons[slot].first) {
            GameCore.screen.drawSprite(GameCore.screen.imageCache[10][118 + GameCore.screen.unsignedShortAt(GameCore.playerData.skills[GameCore.playerData.weapons[slot].second].flags, 2)], x, y, 20, GameCore.screen.getTable(10, 118 + GameCore.screen.unsignedShortAt(GameCore.playerData.skills[GameCore.playerData.weapons[slot].second].flags, 2)));
            if(showBar && GameCore.playerData.skills[GameCore.playerData.weapons[slot].second].savedValues[0] > 0) {
                // 冷却遮罩高度（最高12像素）
                int barHeight = (100 * GameCore.playerData.skills[GameCore.playerData.weapons[slot].second].savedValues[0] / Renderer2.max(1, GameCore.playerData.skills[GameCore.playerData.weapons[slot].second].savedValues[1])) * 12 / 100;
                GameCore.setColor(0);
                GameCore.screen.fillRgbRect(x - 7, (y + 5) - barHeight, x + 6, y + 5, 0x80000000, 0);
            }
        }
    }

    /**
     * True when any of the six quick slots holds this kind (1 item, 2 skill) at this index. The
     * pages use it to mark list entries with sprite 173, and the select handlers use it to refuse
     * picking up an entry already on a slot.
     */
    private static boolean isEquipped(int kind, int index) {
        for(int slot = 0; slot < 6; slot++)
            if(GameCore.playerData.weapons[slot].first == kind && GameCore.playerData.weapons[slot].second == index)
                return true;
        return false;
    }

    /**
     * Draws an item record: field 2 is the icon, field 1 the item id used for consumableNames and
     * consumableDescriptions, and field 3 the count.
     */
    final void drawInventoryCell(int x, int y, short[] data) {
        int itemId;
        int count;
        GameCore.screen.drawSprite(GameCore.screen.imageCache[11][GameCore.screen.unsignedShortAt(data, 2)], x + 10, y + 10, 20, GameCore.screen.getTable(11, GameCore.screen.unsignedShortAt(data, 2)));
        itemId = GameCore.screen.unsignedShortAt(data, 1);
        GameCore.setColor(0xFFEA00);
        Renderer2.drawText(GameItemData.consumableNames[itemId], x + 24, y, 20);
        // The count is shown only when the item's consumableEffects entry 1 is at least 1 and the
        // count itself is above 0.
        if(1 <= GameCore.screen.unsignedShortAt(GameItemData.consumableEffects[itemId], 1)) {
            if((count = GameCore.screen.unsignedShortAt(data, 3)) > 0) {
                displayText = new StringBuffer(String.valueOf(count)).toString();
                Renderer.drawShadowText(displayText, (x + 164) - 10, y, 24);
            }
        }
        // layoutText replaces the shared GameCore.screen text, and drawHelpBox draws that text
        // without laying it out again. The description is therefore skipped while help is open, so
        // the help paragraph survives.
        if(!helpOpen) {
            GameCore.setPenColor(0xFFFFFF);
            GameCore.screen.layoutText(GameItemData.consumableDescriptions[GameCore.screen.unsignedShortAt(data, 1)], (short) 1, 6, false);
            GameCore.screen.drawTextLines(x + 82, y + 22, 0, 17);
        }
    }

    /**
     * Draws a skill record: icon sprite 118 + field 2, name from field 1, level from field 3, then
     * the cost and cooldown read for that level.
     */
    private void drawSkillInfo(int x, int y, short[] data) {
        int skillId = GameCore.screen.unsignedShortAt(data, 1);
        int level = GameCore.screen.unsignedShortAt(data, 3);
        GameCore.screen.drawSprite(GameCore.screen.imageCache[10][118 + GameCore.screen.unsignedShortAt(data, 2)], x + 10, y + 10, 20, GameCore.screen.getTable(10, 118 + GameCore.screen.unsignedShortAt(data, 2)));
        Renderer.drawShadowText(GameItemData.skillNames[skillId], x + 20, y + 1, 20);
        displayText = new StringBuffer(String.valueOf(GameCore.screen.unsignedShortAt(data, 3))).append("级").toString();
        Renderer.drawShadowText(displayText, (x + 164) - 10, y + 1, 24);
        GameCore.screen.drawStringColored(x + 20, y + 45, "消耗：", 17, 0xFFFF00);
        GameCore.screen.drawStringColored(x + 85, y + 45, "冷却：", 17, 0xFFFF00);
        GameCore.screen.drawStringColored(x + 135, y + 45, "秒", 17, 0xFFFF00);
        // Stat tables are read at level - 1, so a skill still at level 0 shows the level-1 entry.
        // The cooldown value is divided by 12 before it is drawn next to 秒.
        if(level <= 0) {
            GameCore.panel.drawNamedText(GameCore.screen.unsignedShortAt(GameItemData.weaponAttributes[skillId], 0), x + 55, y + 54);
            GameCore.panel.drawNamedText(GameCore.screen.unsignedShortAt(GameItemData.shoeStats[skillId], 0) / 12, x + 110, y + 54);
            return;
        }
        GameCore.panel.drawNamedText(GameCore.screen.unsignedShortAt(GameItemData.weaponAttributes[skillId], level - 1), x + 55, y + 54);
        GameCore.panel.drawNamedText(GameCore.screen.unsignedShortAt(GameItemData.shoeStats[skillId], level - 1) / 12, x + 110, y + 54);
    }

    /**
     * Draws the held icon 4 px up and left of the cursor cell, so both the cell and the held icon
     * show. State 1 reuses drawSlotIcon with the source slot, state 2 reads skillBook and state 3
     * reads skills at actionSource.
     */
    private void drawHeldItem(int x, int y) {
        int ix = x - 4;
        int iy = y - 4;
        switch(actionState) {
            case 1: // '\001'
                drawSlotIcon(actionSource, ix, iy, false);
                break;
            case 2: // '\002'
                GameCore.screen.drawSprite(GameCore.screen.imageCache[11][GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[actionSource].flags, 2)], ix, iy, 20, GameCore.screen.getTable(11, GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[actionSource].flags, 2)));
                break;
            case 3: // '\003'
                GameCore.screen.drawSprite(GameCore.screen.imageCache[10][118 + GameCore.screen.unsignedShortAt(GameCore.playerData.skills[actionSource].flags, 2)], ix, iy, 20, GameCore.screen.getTable(10, 118 + GameCore.screen.unsignedShortAt(GameCore.playerData.skills[actionSource].flags, 2)));
                break;
        }
    }

    /**
     * Quest page. With inItemList it shows the main quest from mainQuest.progress and a four-row
     * window of side quests starting at listScroll, with the row at cursor highlighted. Otherwise
     * it shows the selected side quest's text and its rewards from battleTable. Both views look up
     * their tables by the quest index stored in progress entry 0.
     */
    private void drawItemList() {
        if(inItemList) {
            GameCore.screen.runDrawScript(itemListBackdrop, GameCore.panel.cursorX, GameCore.panel.cursorY);
            int slotIndex;
            // A negative index in progress entry 0 leaves the main quest area empty.
            if((slotIndex = Renderer2.shortAt(GameCore.playerData.mainQuest.progress, 0)) >= 0) {
                Renderer.drawShadowText(GameData.chapterTitles[slotIndex], GameCore.panel.cursorX + 88, GameCore.panel.cursorY + 23, 17);
                if(!helpOpen) {
                    GameCore.screen.layoutText(GameData.chapterTexts[slotIndex], (short) 1, 6, false);
                    GameCore.screen.drawTextLines(GameCore.panel.cursorX + 15, GameCore.panel.cursorY + 47, 0, 20);
                }
            }
            for(int index = 0; index < 4; index++) {
                if(!cursorHidden && index == cursor) {
                    GameCore.setColor(0);
                    GameCore.screen.fillRectBox(GameCore.panel.cursorX + 8, GameCore.panel.cursorY + 97 + index * 21, 152, 20);
                    GameCore.setColorRgb(251, 176, 29);
                    GameCore.screen.drawRectOutline(GameCore.panel.cursorX + 8, GameCore.panel.cursorY + 97 + index * 21, 152, 20);
                } else {
                    GameCore.setColorRgb(55, 53, 55);
                    GameCore.screen.fillRectBox(GameCore.panel.cursorX + 8, GameCore.panel.cursorY + 97 + index * 21, 152, 21);
                    GameCore.setColorRgb(103, 99, 103);
                    GameCore.screen.drawHLine(GameCore.panel.cursorX + 8, GameCore.panel.cursorX + 157, GameCore.panel.cursorY + 115 + index * 21);
                }
                // Rows past sideQuestCount keep their background but get no text.
                if(listScroll + index < GameCore.playerData.sideQuestCount) {
                    GameCore.setPenColor(0xFFFFFF);
                    int itemSlot;
                    if((itemSlot = Renderer2.shortAt(GameCore.playerData.sideQuests[listScroll + index].progress, 0)) >= 0) {
                        String name = GameData.itemNames[itemSlot];
                        int limit = 16;
                        String shown;
                        if(name.length() >= 18) {
                            // 截断时不拆开双字节字符
                            int byteState = 0;
                            // Walks the first 16 chars. A char with the high bit set starts a pair
                            // (state 1) unless it is the second half of one, and the char after it
                            // closes the pair (state 2). Ending in state 1 means the last scanned
                            // char opens a pair, so limit drops to 15 and the pair stays whole.
                            for(int charIndex = 0; charIndex < 16; charIndex++) {
                                if(128 == (GameCore.screen.unsignedCharAt(name, charIndex) & 0x80) && 1 != byteState)
                                    byteState = 1;
                                else if(1 == byteState)
                                    byteState = 2;
                                else
                                    byteState = 0;
                            }
                            if(1 == byteState)
                                limit--;
                            shown = Renderer2.concatReversed("..", name.substring(0, limit));
                        } else {
                            shown = name;
                        }
                        Renderer2.drawText(shown, GameCore.panel.cursorX + 13, GameCore.panel.cursorY + 98 + index * 21, 20);
                        // When progress entry 1 is below 1 and the npcTable kind is 1 or 2, a
                        // count is added at the row end: progress entry 2 over npcTable entry 8.
                        if(1 > GameCore.screen.unsignedShortAt(GameCore.playerData.sideQuests[listScroll + index].progress, 1)) {
                            int kind = GameCore.screen.unsignedShortAt(GameData.npcTable[itemSlot], 0);
                            if(1 == kind || 2 == kind) {
                                displayText = Renderer2.formatTriple("/", GameCore.screen.unsignedShortAt(GameCore.playerData.sideQuests[listScroll + index].progress, 2), GameCore.screen.unsignedShortAt(GameData.npcTable[itemSlot], 8));
                                Renderer2.drawText(displayText, GameCore.panel.cursorX + 153, GameCore.panel.cursorY + 100 + index * 21, 24);
                            }
                        }
                    }
                }
            }
            
            // The scroll thumb appears only with more than four side quests. Each scroll step
            // moves it 70 / (count - 4) px with integer division, so 9 quests give 14 px per step,
            // and listScroll 5 lands at 70.
            if(GameCore.playerData.sideQuestCount > 4) {
                int offset = listScroll * (70 / (GameCore.playerData.sideQuestCount - 4));
                GameCore.screen.drawSprite(GameCore.screen.imageCache[10][252], GameCore.panel.cursorX + 163, GameCore.panel.cursorY + 103 + offset, 20, GameCore.screen.getTable(10, 252));
            }
        } else {
            // The detail view reads side quest listScroll + cursor, which is the row that was
            // highlighted when select was pressed.
            GameCore.screen.runDrawScript(itemDetailBackdrop, GameCore.panel.cursorX, GameCore.panel.cursorY);
            Renderer.drawPanel(GameCore.panel.cursorX + 8, GameCore.panel.cursorY + 42, 160, 138, 1);
            Renderer.drawShadowText(GameData.itemNames[Renderer2.shortAt(GameCore.playerData.sideQuests[listScroll + cursor].progress, 0)], GameCore.panel.cursorX + 88, GameCore.panel.cursorY + 23, 17);
            if(!helpOpen) {
                GameCore.screen.layoutText(GameData.questTexts[Renderer2.shortAt(GameCore.playerData.sideQuests[listScroll + cursor].progress, 0)], (short) 1, 6, false);
                GameCore.screen.drawTextLines(GameCore.panel.cursorX + 15, GameCore.panel.cursorY + 52, 0, 20);
            }
            GameCore.setColorRgb(91, 55, 20);
            GameCore.screen.drawHLine(GameCore.panel.cursorX + 13, GameCore.panel.cursorX + 162, GameCore.panel.cursorY + 120);
            GameCore.setColorRgb(248, 145, 11);
            GameCore.battleLogic.drawRewards((GameCore.panel.cursorX + 10), GameCore.panel.cursorY + 120, GameData.battleTable[Renderer2.shortAt(GameCore.playerData.sideQuests[listScroll + cursor].progress, 0)]);
        }
        // Help is drawn after either view, so it covers it.
        if(helpOpen)
            drawHelpBox(4);
    }

    /**
     * Program page. screenState 5 draws the five entries 25 px apart, 1 to 3 delegate to the
     * menuState pages, and other values draw no page. The help box, the confirm box and the
     * message are then drawn in that order, so the last one is on top.
     */
    private void drawMainMenu() {
        String[] mainLabels = {"保存游戏", "游戏帮助", "游戏设定", "游戏关于", "主菜单"};
        
        switch(screenState) {
            default:
                break;

            case 1: // '\001'
                GameCore.menuState.drawHelpPage();
                break;

            case 2: // '\002'
                GameCore.menuState.drawSettings();
                break;

            case 3: // '\003'
                GameCore.menuState.drawAbout();
                break;

            case 5: // '\005'
                GameCore.screen.runDrawScript(mainMenuBackdrop, GameCore.panel.cursorX, GameCore.panel.cursorY);
                for(int index = 0; index < 5; index++) {
                    if(!cursorHidden && index == cursor) {
                        GameCore.setColor(0);
                        GameCore.screen.fillRectBox(GameCore.panel.cursorX + 23, GameCore.panel.cursorY + 25 + index * 25, 130, 24);
                        GameCore.setColorRgb(251, 176, 29);
                        GameCore.screen.drawRectOutline(GameCore.panel.cursorX + 23, GameCore.panel.cursorY + 25 + index * 25, 130, 24);
                    } else {
                        GameCore.setColorRgb(55, 53, 55);
                        GameCore.screen.fillRectBox(GameCore.panel.cursorX + 23, GameCore.panel.cursorY + 25 + index * 25, 130, 25);
                        GameCore.setColorRgb(103, 99, 103);
                        GameCore.screen.drawHLine(GameCore.panel.cursorX + 23, GameCore.panel.cursorX + 152, GameCore.panel.cursorY + 48 + index * 25);
                    }
                    GameCore.screen.drawStringColored(GameCore.panel.cursorX + 88, GameCore.panel.cursorY + 27 + index * 25, mainLabels[index], 17, 0xFFFFFF);
                }
                break;
        }
        if(helpOpen)
            drawHelpBox(5);
        if(GameCore.shopPanel.confirmState != 0)
            GameCore.shopPanel.drawConfirm();
        if(GameCore.shopPanel.messageActive != 0)
            GameCore.shopPanel.drawMessage();
    }

    /**
     * Draws the 142 x 142 help dialog titled tabNames[index], holding the text the key handler
     * already laid out. A scroll bar is added only when that text reports a positive lineHeight.
     */
    private void drawHelpBox(int index) {
        GameCore.panel.drawDialog(GameCore.panel.cursorX, GameCore.panel.cursorY, 142, 142, tabNames[index], false, 1);
        if(GameCore.screen.textState.lineHeight > 0)
            GameMenu2.drawScrollBar(GameCore.screen.textPage - 79 - 4, GameCore.screen.textCount - 89, 142 + 16, 142 + 3);
        GameCore.setPenColor(0xFFFFFF);
        GameCore.screen.drawTextLines(GameCore.screen.textPage - 79 + 8, GameCore.screen.textCount - 89 + 25, 0, 20);
    }

    /**
     * Paints the whole menu each frame. It clears the 320 x 240 screen, draws five nested outlines
     * at the panel origin, the 确认 and 返回 labels and six tab icons 25 px apart, then the page for
     * tabIndex. Pages 1 to 3 return as soon as their help box is drawn.
     */
    final void draw() {
        // Raises GameCore.pageDrawn on the first call; later calls leave it set.
        if(!GameCore.pageDrawn)
            GameCore.pageDrawn = true;

        GameCore.setColor(0);
        GameCore.screen.fillRectSized(0, 0, 320, 240);
        int frameX = GameCore.panel.cursorX;
        int frameY = GameCore.panel.cursorY;
        // 多层边框
        GameCore.setColor(0);
        GameCore.screen.drawRectOutline(frameX, frameY, 176, 202);
        GameCore.screen.drawRectOutline(frameX + 4, frameY + 4, 168, 194);
        GameCore.setColor(0xFFFFFF);
        GameCore.screen.drawRectOutline(frameX + 1, frameY + 1, 174, 200);
        GameCore.setColorRgb(251, 176, 29);
        GameCore.screen.drawRectOutline(frameX + 2, frameY + 2, 172, 198);
        GameCore.setColor(0);
        GameCore.screen.drawRectOutline(frameX + 3, frameY + 3, 170, 196);
        GameCore.screen.drawStringColored(160, 199, "确认", 17, 0xFFFFFF);
        GameCore.screen.drawStringColored(231, 199, "返回", 17, 0xFFFFFF);

        for(int index = 0; index < 6; index++) {
            GameCore.screen.drawSprite(GameCore.screen.imageCache[10][index + 19], GameCore.panel.cursorX + 25 + index * 25, GameCore.panel.cursorY + 17, 20, GameCore.screen.getTable(10, index + 19));
            // With cursorHidden set, the current tab icon gets the selection marker in place of
            // any marker inside the page.
            if(cursorHidden && tabIndex == index)
                GameCore.panel.drawSelectionMarkers(GameCore.panel.cursorX + 25 + index * 25, GameCore.panel.cursorY - 6 + 17, 0);
        }

        switch(tabIndex) {
            default:
                break;

            case 0: // '\0'
                String[] labels = {"攻击", "防御", "魔攻", "魔防", "敏捷"};
                String[] labels1 = {"生命", "气力", "经验"};
                String[] labels2 = {"内功", "智慧", "勇猛", "幸运"};
                // Status page: labels in three columns, portrait clipped to a 55 x 47 box, level,
                // the HP and MP pairs, the value at enemyIds[1], the five stat values and four
                // attribute rows with a marker on the row at cursor.
                GameCore.screen.runDrawScript(statusBackdrop, GameCore.panel.cursorX, GameCore.panel.cursorY);
                int index = 0;

                for(int length = labels.length; index < length; index++)
                    GameCore.screen.drawStringColored(GameCore.panel.cursorX + 22, GameCore.panel.cursorY + 80 + index * 19, labels[index], 17, 0xFFFFFF);

                index = 0;

                for(int length = labels1.length; index < length; index++)
                    GameCore.screen.drawStringColored(GameCore.panel.cursorX + 85, GameCore.panel.cursorY + 25 + index * 19, labels1[index], 17, 0xFFFFFF);

                index = 0;

                for(int length = labels2.length; index < length; index++)
                    GameCore.screen.drawStringColored(GameCore.panel.cursorX + 85, GameCore.panel.cursorY + 105 + index * 19, labels2[index], 17, 0xFFFFFF);

                int barLen;
                // The clip keeps the portrait, which is drawn lower and to the left, inside its
                // box; resetClip must follow before anything else is drawn.
                Renderer2.setClipRect(GameCore.panel.cursorX + 7, GameCore.panel.cursorY + 25, 55, 47);
                drawPortrait((GameCore.panel.cursorX + 7) - 12, ((GameCore.panel.cursorY + 23) + 61), 0);
                Renderer2.resetClip();
                Renderer.drawNumber(GameCore.playerData.actorStats[0].level, GameCore.panel.cursorX + 8, GameCore.panel.cursorY + 65);
                GameCore.panel.drawNamedText(GameCore.playerData.actorStats[0].hp, GameCore.panel.cursorX + 129, GameCore.panel.cursorY + 30);
                GameCore.panel.drawNamedText(GameCore.playerData.actorStats[0].maxHp, GameCore.panel.cursorX + 162, GameCore.panel.cursorY + 30);
                GameCore.panel.drawNamedText(GameCore.playerData.actorStats[0].mp, GameCore.panel.cursorX + 129, GameCore.panel.cursorY + 49);
                GameCore.panel.drawNamedText(GameCore.playerData.actorStats[0].maxMp, GameCore.panel.cursorX + 162, GameCore.panel.cursorY + 49);
                GameCore.panel.drawNamedText(GameCore.playerData.player.enemyIds[1], GameCore.panel.cursorX + 162, GameCore.panel.cursorY + 68);
                // The bar length comes from GameScreen.scaleToProgress(90), and the bar is drawn
                // only when that length is positive, as two stacked one-pixel lines in two shades.
                if((barLen = GameScreen.scaleToProgress(90)) > 0) {
                    GameCore.setColorRgb(247, 80, 131);
                    GameCore.screen.drawHLine(GameCore.panel.cursorX + 74, GameCore.panel.cursorX + 74 + barLen, GameCore.panel.cursorY + 69 + 15);
                    GameCore.setColorRgb(245, 9, 81);
                    GameCore.screen.drawHLine(GameCore.panel.cursorX + 74, GameCore.panel.cursorX + 74 + barLen, (GameCore.panel.cursorY + 70) + 15);
                }
                GameCore.panel.drawNamedText(GameCore.playerData.actorStats[0].attack, GameCore.panel.cursorX + 55, GameCore.panel.cursorY + 87);
                GameCore.panel.drawNamedText(GameCore.playerData.actorStats[0].defense, GameCore.panel.cursorX + 55, GameCore.panel.cursorY + 106);
                GameCore.panel.drawNamedText(GameCore.playerData.actorStats[0].elementAttack, GameCore.panel.cursorX + 55, GameCore.panel.cursorY + 125);
                GameCore.panel.drawNamedText(GameCore.playerData.actorStats[0].elementDefense, GameCore.panel.cursorX + 55, GameCore.panel.cursorY + 144);
                GameCore.panel.drawNamedText(GameCore.playerData.actorStats[0].accuracy, GameCore.panel.cursorX + 55, GameCore.panel.cursorY + 163);
                GameCore.panel.drawNamedText(GameCore.playerData.player.statPoints, GameCore.panel.cursorX + 147, (GameCore.panel.cursorY + 83) + 13);
                // Four attribute values from player.actions, 19 px apart, each with sprite 76 to
                // its right; adjustAttribute changes these same counters.
                for(int index1 = 0; index1 < 4; index1++) {
                    GameCore.panel.drawNamedText(GameCore.playerData.player.actions[index1], GameCore.panel.cursorX + 123, (GameCore.panel.cursorY + 110) + index1 * 19);
                    if(!cursorHidden && index1 == cursor) {
                        GameCore.screen.drawSprite(GameCore.screen.imageCache[10][76], GameCore.panel.cursorX + 152, (GameCore.panel.cursorY + 110) + 4 + index1 * 19, 3, GameCore.screen.getTable(10, 76));
                        GameCore.panel.drawSelectionMarkers(GameCore.panel.cursorX + 152, (GameCore.panel.cursorY + 110) + 4 + index1 * 19, 1);
                    } else {
                        GameCore.screen.drawSprite(GameCore.screen.imageCache[10][76], GameCore.panel.cursorX + 152, (GameCore.panel.cursorY + 110) + 4 + index1 * 19, 3, GameCore.screen.getTable(10, 76));
                    }
                }

                if(helpOpen)
                    drawHelpBox(0);
                break;

            case 1: // '\001'
                switch(subTab) {
                    default:
                        break;

                    case 1: // '\001'
                        // Equipment list. The item in slot cursor is shown at the top and the list
                        // entry at scrollOffset + listCursor below it. Seven list cells run along
                        // the bottom, and the one whose index equals effectValues[cursor] gets
                        // sprite 173.
                        GameCore.screen.runDrawScript(skillListBackdrop, GameCore.panel.cursorX, GameCore.panel.cursorY);
                        // An entry of 1 or more in player.effects at cursor means the slot is
                        // filled, and effectValues[cursor] then gives its equippedBag index.
                        if(1 <= GameCore.screen.unsignedShortAt(GameCore.playerData.player.effects, cursor))
                            drawEquipInfo(GameCore.panel.cursorX + 7, GameCore.panel.cursorY + 22, GameCore.playerData.equippedBag[GameCore.playerData.player.effectValues[cursor]].tileFlags, true);
                        if(scrollOffset + listCursor < GameCore.playerData.levelCounts[cursor])
                            drawEquipInfo(GameCore.panel.cursorX + 7, GameCore.panel.cursorY + 94, GameCore.playerData.equippedBag[scrollOffset + listCursor].tileFlags, true);
                        for(int index2 = 0; index2 < 7; index2++) {
                            GameCore.setColorRgb(20, 20, 20);
                            GameCore.screen.fillRectBox((GameCore.panel.cursorX + 31) + index2 * 19 - 7, (GameCore.panel.cursorY + 172) - 7, 14, 14);
                            if(scrollOffset + index2 < GameCore.playerData.levelCounts[cursor]) {
                                GameCore.screen.drawSprite(GameCore.screen.imageCache[11][categoryIconBase[GameCore.screen.unsignedShortAt(GameCore.playerData.equippedBag[scrollOffset + index2].tileFlags, 3)] + GameCore.screen.unsignedShortAt(GameCore.playerData.equippedBag[scrollOffset + index2].tileFlags, 5)], GameCore.panel.cursorX + 31 + index2 * 19, GameCore.panel.cursorY + 172, 20, GameCore.screen.getTable(11, categoryIconBase[GameCore.screen.unsignedShortAt(GameCore.playerData.equippedBag[scrollOffset + index2].tileFlags, 3)] + GameCore.screen.unsignedShortAt(GameCore.playerData.equippedBag[scrollOffset + index2].tileFlags, 5)));
                                // The cell whose equippedBag index matches effectValues[cursor] is
                                // the item now worn in that slot.
                                if(scrollOffset + index2 == GameCore.playerData.player.effectValues[cursor]) {
                                    
                                    GameCore.screen.drawSprite(GameCore.screen.imageCache[10][173], GameCore.panel.cursorX + 31 + index2 * 19, GameCore.panel.cursorY + 172, 20, GameCore.screen.getTable(10, 173));
                                }
                            }
                            if(listCursor == index2)
                                GameCore.panel.drawSelectionMarkers(GameCore.panel.cursorX + 31 + index2 * 19, GameCore.panel.cursorY + 172, 3);
                        }

                        if(GameCore.shopPanel.messageActive != 0)
                            GameCore.shopPanel.drawMessage();
                        if(helpOpen) {
                            drawHelpBox(1);
                            return;
                        }
                            break;

                    case 0: // '\0'
                        // Equipment slots page: portrait clipped to 81 x 70, six slot icons with
                        // their number pairs, an info box for the slot at cursor, and the 装备/修理/取消
                        // popup while actionMenuOpen.
                        GameCore.screen.runDrawScript(equipBackdrop, GameCore.panel.cursorX, GameCore.panel.cursorY);
                        Renderer2.setClipRect(GameCore.panel.cursorX + 49, GameCore.panel.cursorY + 24, 81, 70);
                        GameCore.screen.drawSprite(GameCore.screen.imageCache[9][0], GameCore.panel.cursorX + 49, GameCore.panel.cursorY + 93, 20, GameCore.screen.getTable(9, 0));
                        Renderer2.resetClip();
                        // Six equip slots: 0-2 in the left column and 3-5 in the right, 31 px
                        // apart. selectEquipmentList(slot) is called before reading each equipped
                        // piece.
                        for(int index2 = 0; index2 < 6; index2++) {
                            int sx = GameCore.panel.cursorX + (index2 < 3 ? 23 : 156);
                            int sy = (GameCore.panel.cursorY + 40) + (index2 % 3) * 31;
                            GameCore.setColorRgb(20, 20, 20);
                            GameCore.screen.fillRectBox(sx - 9, sy - 9, 18, 17);
                            if(1 <= GameCore.screen.unsignedShortAt(GameCore.playerData.player.effects, index2)) {
                                GameScreen.selectEquipmentList(index2);
                                GameCore.screen.drawSprite(GameCore.screen.imageCache[11][categoryIconBase[GameCore.screen.unsignedShortAt(GameCore.playerData.equippedBag[GameCore.playerData.player.effectValues[index2]].tileFlags, 3)] + GameCore.screen.unsignedShortAt(GameCore.playerData.equippedBag[GameCore.playerData.player.effectValues[index2]].tileFlags, 5)], sx, sy, 20, GameCore.screen.getTable(11, categoryIconBase[GameCore.screen.unsignedShortAt(GameCore.playerData.equippedBag[GameCore.playerData.player.effectValues[index2]].tileFlags, 3)] + GameCore.screen.unsignedShortAt(GameCore.playerData.equippedBag[GameCore.playerData.player.effectValues[index2]].tileFlags, 5)));
                            }

                            if(!cursorHidden && index2 == cursor)
                                GameCore.panel.drawSelectionMarkers(sx, sy, 2);
                        }

                        // The second pass draws each number pair 8 px right of and 12 px below its
                        // icon; an empty slot shows 00/00.
                        for(int index2 = 0; index2 < 6; index2++) {
                            int sx = GameCore.panel.cursorX + (index2 < 3 ? 31 : 164);
                            int sy = (GameCore.panel.cursorY + 52) + (index2 % 3) * 31;
                            if(1 <= GameCore.screen.unsignedShortAt(GameCore.playerData.player.effects, index2)) {
                                GameScreen.selectEquipmentList(index2);
                                displayText = Renderer2.formatTriple("/", GameCore.screen.unsignedShortAt(GameCore.playerData.equippedBag[GameCore.playerData.player.effectValues[index2]].tileFlags, 2), GameCore.screen.unsignedShortAt(GameCore.playerData.equippedBag[GameCore.playerData.player.effectValues[index2]].tileFlags, 9));
                                Renderer.drawRightAlignedText(displayText, sx, sy);
                            } else {
                                Renderer.drawRightAlignedText("00/00", sx, sy);
                            }
                        }

                        // Without the page cursor no info box is drawn; with it, an empty slot
                        // shows 没有装备.
                        if(!cursorHidden)
                            if(1 <= GameCore.screen.unsignedShortAt(GameCore.playerData.player.effects, cursor)) {
                                GameScreen.selectEquipmentList(cursor);
                                drawEquipInfo(GameCore.panel.cursorX + 7, GameCore.panel.cursorY + 128, GameCore.playerData.equippedBag[GameCore.playerData.player.effectValues[cursor]].tileFlags, false);
                            } else {
                                Renderer.drawShadowText("没有装备", GameCore.panel.cursorX + 88, GameCore.panel.cursorY + 148, 17);
                            }
                        if(actionMenuOpen) {
                            // The popup sits at x+42 for left-column slots and at x+98 for
                            // right-column ones, level with the slot's row.
                            int sx = GameCore.panel.cursorX + (cursor < 3 ? 42 : 98);
                            int sy = GameCore.panel.cursorY + 31 + (cursor % 3) * 31;
                            GameCore.setColor(0);
                            GameCore.screen.fillRectBox(sx, sy, 42, 66);
                            GameCore.setColorRgb(248, 231, 180);
                            GameCore.screen.drawRectOutline(sx + 2, sy + 2, 40, 64);
                            String[] actions = {"装备", "修理", "取消"};
                            for(int index3 = 0; index3 < 3; index3++) {
                                int color;
                                if(actionIndex == index3)
                                    color = 0xFFFFFF;
                                else
                                    color = 0x424242;
                                GameCore.screen.drawStringColored(sx + 20, sy + 7 + index3 * 19, actions[index3], 17, color);
                            }
                        }

                        // While drawing, a nonzero pendingAction runs
                        // shopPanel.applySmithResult(0) once and is then cleared. The forge,
                        // confirm and message pop-ups are layered in that order after it.
                        if(!cursorHidden) {
                            if(GameCore.shopPanel.pendingAction != 0) {
                                GameCore.shopPanel.applySmithResult(0);
                                GameCore.shopPanel.pendingAction = 0;
                            }
                            if(GameCore.shopPanel.popupState != 0)
                                GameCore.shopPanel.drawForge();
                            if(GameCore.shopPanel.confirmState != 0)
                                GameCore.shopPanel.drawConfirm();
                            if(GameCore.shopPanel.messageActive != 0)
                                GameCore.shopPanel.drawMessage();
                        }
                        if(helpOpen) {
                            drawHelpBox(1);
                            return;
                        }
                        break;
                }
                break;

            case 2: // '\002'
                // Item page: quick-key grid on the left, 4 x 4 item cells from
                // skillBook[pageOffset] to skillBook[pageOffset + 15] on the right, gold, and
                // below them either the cursor item's info or the drop question.
                GameCore.screen.runDrawScript(itemBackdrop, GameCore.panel.cursorX, GameCore.panel.cursorY);
                GameCore.screen.drawStringColored(GameCore.panel.cursorX + 100, GameCore.panel.cursorY + 96, "0丢弃", 17, 0xFFFFFF);
                GameCore.screen.drawStringColored(GameCore.panel.cursorX + 145, GameCore.panel.cursorY + 96, "#使用", 17, 0xFFFFFF);
                drawSlotGrid(GameCore.panel.cursorX, GameCore.panel.cursorY);
                // The thumb moves 9 px per page of four rows: pageOffset 24 puts it at 36 + 6 * 9
                // = 90 below the panel top.
                GameCore.screen.drawSprite(GameCore.screen.imageCache[10][252], GameCore.panel.cursorX + 164, (GameCore.panel.cursorY + 36) + (pageOffset / 4) * 9, 20, GameCore.screen.getTable(10, 252));
                for(int index2 = 0; index2 < 16; index2++) {
                    // Cell index2 sits at column index2 % 4 and row index2 / 4, 18 px apart; a
                    // record whose field 0 is 0 is drawn as an empty cell.
                    int sx = (GameCore.panel.cursorX + 94) + (index2 % 4) * 18;
                    int sy = (GameCore.panel.cursorY + 36) + (index2 / 4) * 18;
                    GameCore.setColorRgb(20, 20, 20);
                    GameCore.screen.fillRectBox(sx - 7, sy - 7, 14, 14);
                    if(GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[pageOffset + index2].flags, 0) != 0) {
                        GameCore.screen.drawSprite(GameCore.screen.imageCache[11][GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[pageOffset + index2].flags, 2)], sx, sy, 20, GameCore.screen.getTable(11, GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[pageOffset + index2].flags, 2)));
                        if(isEquipped(1, pageOffset + index2))
                            GameCore.screen.drawSprite(GameCore.screen.imageCache[10][173], sx, sy, 20, GameCore.screen.getTable(10, 173));
                    }
                    if(!cursorHidden && !gridMode && index2 == cursor) {
                        GameCore.panel.drawSelectionMarkers(sx, sy, 3);
                        if(actionState != 0)
                            drawHeldItem(sx, sy);
                    }
                }

                GameCore.panel.drawNamedText(GameCore.playerData.player.gold, GameCore.panel.cursorX + 68, GameCore.panel.cursorY + 102);
                if(!cursorHidden && !gridMode) {
                    if(!dropPrompt) {
                        if(GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[pageOffset + cursor].flags, 0) != 0)
                            drawInventoryCell(GameCore.panel.cursorX + 6, GameCore.panel.cursorY + 116, GameCore.playerData.skillBook[pageOffset + cursor].flags);
                    } else {
                        GameCore.setPenColor(0xFFFFFF);
                        Renderer2.drawText("要丢掉物品吗？", GameCore.panel.cursorX + 88, GameCore.panel.cursorY + 130, 17);
                        Renderer2.drawText("1.是", GameCore.panel.cursorX + 34, GameCore.panel.cursorY + 157, 20);
                        Renderer2.drawText("2.否", GameCore.panel.cursorX + 98, GameCore.panel.cursorY + 157, 20);
                        // The pointer x is 29 + (dropChoice << 6): 29 points at 1.是 and 93 at 2.否.
                        GameCore.screen.drawImageFlipped(GameCore.screen.imageCache[10][132], (GameCore.panel.cursorX + 29) + (dropChoice << 6), GameCore.panel.cursorY + 160, 20, 1, GameCore.screen.getTable(10, 132));
                    }
                }
                if(GameCore.shopPanel.messageActive != 0) {
                    GameCore.shopPanel.drawMessage();
                }
                if(helpOpen) {
                    drawHelpBox(2);
                    return;
                }
                break;

            case 3: // '\003'
                // Skill page: quick-key grid, four skill rows from skills[pageOffset] to
                // skills[pageOffset + 3], skill points, then the short info box or the full
                // dialog, and the level-up effect while enhancing.
                GameCore.screen.runDrawScript(trainBackdrop, GameCore.panel.cursorX, GameCore.panel.cursorY);
                GameCore.screen.drawStringColored(GameCore.panel.cursorX + 100, GameCore.panel.cursorY + 96, "*信息", 17, 0xFFFFFF);
                GameCore.screen.drawStringColored(GameCore.panel.cursorX + 145, GameCore.panel.cursorY + 96, "#修炼", 17, 0xFFFFFF);
                drawSlotGrid(GameCore.panel.cursorX, GameCore.panel.cursorY);
                // The thumb moves 7 px per row: pageOffset 8 puts it at 34 + 56.
                GameCore.screen.drawSprite(GameCore.screen.imageCache[10][252], GameCore.panel.cursorX + 164, (GameCore.panel.cursorY + 34) + pageOffset * 7, 20, GameCore.screen.getTable(10, 252));
                GameCore.setPenColor(0xFFFFFF);
                for(int index4 = 0; index4 < 4; index4++) {
                    int sx = GameCore.panel.cursorX + 95;
                    int sy = (GameCore.panel.cursorY + 36) + index4 * 18;
                    GameCore.setColorRgb(20, 20, 20);
                    GameCore.screen.fillRectBox(sx - 7, sy - 7, 14, 14);
                    GameCore.setColor(0);
                    GameCore.screen.fillRectBox(sx + 10, sy - 7, 55, 13);
                    GameCore.setColorRgb(66, 69, 66);
                    GameCore.screen.drawHLine(sx + 10, sx + 10 + 48, sy + 6);
                    GameCore.setColorRgb(20, 20, 20);
                    GameCore.screen.fillRectBox((sx + 58) - 7, sy - 7, 14, 14);
                    // Indices at or past skillCount show dashes. A filled record below that shows
                    // its icon and equipped mark. Below the cap in dropTable entry 1 it also shows
                    // the level, an arrow and the cost from skillPowers at the current level; at
                    // the cap, sprite 116 replaces them.
                    if(pageOffset + index4 < GameCore.playerData.skillCount) {
                        if(GameCore.screen.unsignedShortAt(GameCore.playerData.skills[pageOffset + index4].flags, 0) != 0) {
                            int skillId = GameCore.screen.unsignedShortAt(GameCore.playerData.skills[pageOffset + index4].flags, 1);
                            int skillLevel = GameCore.screen.unsignedShortAt(GameCore.playerData.skills[pageOffset + index4].flags, 3);
                            GameCore.screen.drawSprite(GameCore.screen.imageCache[10][118 + GameCore.screen.unsignedShortAt(GameCore.playerData.skills[pageOffset + index4].flags, 2)], sx, sy, 20, GameCore.screen.getTable(10, 118 + GameCore.screen.unsignedShortAt(GameCore.playerData.skills[pageOffset + index4].flags, 2)));
                            if(isEquipped(2, pageOffset + index4))
                                GameCore.screen.drawSprite(GameCore.screen.imageCache[10][173], sx, sy, 20, GameCore.screen.getTable(10, 173));
                            if(skillLevel < GameCore.screen.unsignedShortAt(GameItemData.dropTable[skillId], 1)) {
                                GameCore.screen.drawSprite(GameCore.screen.imageCache[10][25], sx + 54, sy - 3, 20, GameCore.screen.getTable(10, 25));
                                GameCore.panel.drawNamedText(skillLevel, (sx + 27) - 14, sy - 4);
                                GameCore.screen.drawSprite(GameCore.screen.imageCache[10][242], (sx + 40) - 14, sy - 2, 20, GameCore.screen.getTable(10, 242));
                                GameCore.panel.drawNamedText(GameCore.screen.unsignedShortAt(GameItemData.skillPowers[skillId], skillLevel), (sx + 58) - 14, sy - 4);
                            } else {
                                GameCore.screen.drawSprite(GameCore.screen.imageCache[10][116], sx + 34, sy, 20, GameCore.screen.getTable(10, 116));
                            }
                        }
                    } else {
                        Renderer2.drawText("-------", sx + 37, sy - 10, 17);
                    }
                    if(!cursorHidden && !gridMode && index4 == cursor) {
                        GameCore.panel.drawSelectionMarkers(sx, sy, 3);
                        if(actionState != 0)
                            drawHeldItem(sx, sy);
                    }
                }

                GameCore.panel.drawNamedText(GameCore.playerData.player.skillPoints, GameCore.panel.cursorX + 68, GameCore.panel.cursorY + 102);
                // detailOpen true gives the inline box for the row under the cursor, or 没有得到 该技能.
                // for a row past skillCount.
                if(detailOpen) {
                    if(!cursorHidden && !gridMode) {
                        if(pageOffset + cursor < GameCore.playerData.skillCount) {
                            if(GameCore.screen.unsignedShortAt(GameCore.playerData.skills[pageOffset + cursor].flags, 0) != 0)
                                drawSkillInfo(GameCore.panel.cursorX + 6, GameCore.panel.cursorY + 116, GameCore.playerData.skills[pageOffset + cursor].flags);
                        } else {
                            Renderer2.drawText("没有得到", GameCore.panel.cursorX + 88, GameCore.panel.cursorY + 130, 17);
                            Renderer2.drawText("该技能.", GameCore.panel.cursorX + 88, GameCore.panel.cursorY + 150, 17);
                        }
                    }
                } else {
                    // Full dialog for pageOffset + cursor; handleEquipKey clears detailOpen only
                    // after checking that this index is below skillCount.
                    short skill[] = GameCore.playerData.skills[pageOffset + cursor].flags;
                    GameCore.panel.drawDialog(GameCore.panel.cursorX, GameCore.panel.cursorY, 142, 142, "<武功详细>", false, 1);
                    int skillId = GameCore.screen.unsignedShortAt(skill, 1);
                    int skillLevel = GameCore.screen.unsignedShortAt(skill, 3);
                    GameCore.screen.drawSprite(GameCore.screen.imageCache[10][118 + GameCore.screen.unsignedShortAt(skill, 2)], GameCore.screen.textPage - 79 + 10, GameCore.screen.textCount - 89 + 28, 20, GameCore.screen.getTable(10, 118 + GameCore.screen.unsignedShortAt(skill, 2)));
                    GameCore.setPenColor(0xFFFFFF);
                    Renderer.drawShadowText(GameItemData.skillNames[skillId], GameCore.screen.textPage - 79 + 20, GameCore.screen.textCount - 89 + 20, 20);
                    displayText = (new StringBuffer(String.valueOf(skillLevel))).append("\u7EA7").toString();
                    Renderer.drawShadowText(displayText, GameCore.screen.textPage + 79 - 5, GameCore.screen.textCount - 89 + 20, 24);
                    Renderer2.setClipRect(GameCore.screen.textPage - 79 + 3, GameCore.screen.textCount - 89 + 38, 148 + 3, 1 + 1);
                    Renderer2.resetClip();
                    GameCore.screen.layoutText(GameItemData.skillDescriptions[skillId], (short) 1, 6, false);
                    GameCore.screen.drawTextLines(GameCore.screen.textPage - 79 + 10, GameCore.screen.textCount - 89 + 45, 0, 20);
                    // This is the same cap test as the row: below the cap the text names the next
                    // level's cost in 青玉, and at the cap it reads 最高等级.
                    if(skillLevel < GameCore.screen.unsignedShortAt(GameItemData.dropTable[skillId], 1)) {
                        displayText = (new StringBuffer("需要:")).append(GameCore.screen.unsignedShortAt(GameItemData.skillPowers[skillId], skillLevel)).append("个青玉").toString();
                    } else {
                        displayText = Renderer2.concatReversed("", "最高等级");
                    }
                    GameCore.setPenColor(0xF8910B);
                    Renderer2.drawText(displayText, GameCore.screen.textPage, GameCore.screen.textCount + 35 + 8, 17);
                    GameCore.screen.drawStringColored(GameCore.screen.textPage - 79 + 20, GameCore.screen.textCount + 89 - 30 + 4, "消耗：", 17, 0xFFFF00);
                    GameCore.screen.drawStringColored(GameCore.screen.textPage - 79 + 85, GameCore.screen.textCount + 89 - 30 + 4, "冷却：", 17, 0xFFFF00);
                    GameCore.screen.drawStringColored(GameCore.screen.textPage - 79 + 135, GameCore.screen.textCount + 89 - 30 + 4, "秒", 17, 0xFFFF00);
                    if(skillLevel <= 0) {
                        GameCore.panel.drawNamedText(GameCore.screen.unsignedShortAt(GameItemData.weaponAttributes[skillId], 0), GameCore.screen.textPage - 79 + 55, GameCore.screen.textCount + 89 - 29 + 8);
                        GameCore.panel.drawNamedText(GameCore.screen.unsignedShortAt(GameItemData.shoeStats[skillId], 0) / 12, GameCore.screen.textPage - 79 + 110, GameCore.screen.textCount + 89 - 29 + 8);
                    } else {
                        GameCore.panel.drawNamedText(GameCore.screen.unsignedShortAt(GameItemData.weaponAttributes[skillId], skillLevel - 1), GameCore.screen.textPage - 79 + 55, GameCore.screen.textCount + 89 - 29 + 8);
                        GameCore.panel.drawNamedText(GameCore.screen.unsignedShortAt(GameItemData.shoeStats[skillId], skillLevel - 1) / 12, GameCore.screen.textPage - 79 + 110, GameCore.screen.textCount + 89 - 29 + 8);
                    }
                }
                if(GameCore.shopPanel.messageActive != 0)
                    GameCore.shopPanel.drawMessage();
                // Level-up effect, advanced one frame per draw. Frames 0 and 1 are clipped to the
                // 55 x 14 box and slide the sprite from +44 to +20. Frames 2 to 8 hold it at +2,
                // frames 9 to 11 lift it 0, 2 and 4 px, and frame 12 draws nothing.
                if(enhancing) {
                    int baseX = GameCore.panel.cursorX + 105;
                    int baseY = (GameCore.panel.cursorY + 29) + cursor * 18;
                    if(enhanceFrame < 2)
                        Renderer2.setClipRect(baseX, baseY, 55, 14);
                    if(GameCore.screen.imageCache[8][139] == null)
                        GameCore.screen.imageCache[8][139] = GameCore.loadImage("/img/ImgEtcEffect[139].png");
                    switch(enhanceFrame) {
                        case 0: // '\0'
                            GameCore.screen.drawSprite(GameCore.screen.imageCache[8][139], baseX + 44, baseY + 1, 20, GameCore.screen.getTable(8, 139));
                            break;

                        case 1: // '\001'
                            GameCore.screen.drawSprite(GameCore.screen.imageCache[8][139], baseX + 20, baseY + 1, 20, GameCore.screen.getTable(8, 139));
                            break;

                        case 9: // '\t'
                        case 10: // '\n'
                        case 11: // '\013'
                            // enhanceFrame - 9 << 1 parses as (enhanceFrame - 9) << 1, because
                            // subtraction binds tighter than a shift.
                            GameCore.screen.drawSprite(GameCore.screen.imageCache[8][139], baseX + 2, baseY - (enhanceFrame - 9 << 1), 20, GameCore.screen.getTable(8, 139));
                            break;

                        default:
                            if(12 != enhanceFrame)
                                GameCore.screen.drawSprite(GameCore.screen.imageCache[8][139], baseX + 2, baseY + 1, 20, GameCore.screen.getTable(8, 139));
                            break;
                    }
                    Renderer2.resetClip();
                    enhanceFrame++;
                    // After frame 12 the counter reaches 13 and the level-up is applied. The old
                    // level indexes shoeStats, which is the entry the display reads for the new
                    // level (level - 1), and skillPoints pay skillPowers at the old level, the
                    // same cost handleEquipKey checked. Level 2 becomes 3 and reads entry 2 of
                    // both tables.
                    if(enhanceFrame >= 13) {
                        enhancing = false;
                        enhanceFrame = 0;
                        int skillLevel = GameCore.screen.unsignedShortAt(GameCore.playerData.skills[pageOffset + cursor].flags, 3);
                        short[] skill = GameCore.playerData.skills[pageOffset + cursor].flags;
                        
                        skill[3] = (short) (skillLevel + 1);
                        
                        int skillId = GameCore.screen.unsignedShortAt(GameCore.playerData.skills[pageOffset + cursor].flags, 1);
                        GameCore.playerData.skills[pageOffset + cursor].savedValues[1] = GameCore.screen.unsignedShortAt(GameItemData.shoeStats[skillId], skillLevel);
                        GameCore.playerData.player.skillPoints -= GameCore.screen.unsignedShortAt(GameItemData.skillPowers[skillId], skillLevel);
                        Renderer2.showMenu(4);
                    }
                }
                if(helpOpen) {
                    drawHelpBox(3);
                    return;
                }
                break;

            case 4: // '\004'
                drawItemList();
                break;

            case 5: // '\005'
                drawMainMenu();
                break;
        }
    }

    /**
     * Adds or removes amount points of attribute index one point at a time, so each point also
     * moves its linked stats. Index 0 gives 6 max HP and 1 defense, 1 gives 5 max MP and 1 magic
     * attack, 2 gives 1 attack, and 3 gives 2 accuracy. HP and MP are clamped to the new maximum
     * after each point, and an amount of 0 changes nothing.
     */
    static void adjustAttribute(int index, int amount) {
        int step = amount > 0 ? 1 : -1;
        int times = Renderer2.abs(amount);
        for(int n = 0; n < times; n++) {
            GameCore.playerData.player.actions[index] += step * 1;
            switch(index) {
                case 0: // '\0'
                    GameCore.playerData.actorStats[0].maxHp += step * 6;//最大生命上限
                    GameCore.playerData.actorStats[0].hp = Renderer2.min(GameCore.playerData.actorStats[0].hp, GameCore.playerData.actorStats[0].maxHp);
                    GameCore.playerData.actorStats[0].defense += step * 1;//防御
                    break;

                case 1: // '\001'
                    GameCore.playerData.actorStats[0].maxMp += step * 5;//最大气力上限
                    GameCore.playerData.actorStats[0].mp = Renderer2.min(GameCore.playerData.actorStats[0].mp, GameCore.playerData.actorStats[0].maxMp);
                    GameCore.playerData.actorStats[0].elementAttack += step * 1;//魔攻
                    break;

                case 2: // '\002'
                    GameCore.playerData.actorStats[0].attack += step * 1;//攻击
                    // Every third point of index 2 also moves defenderIndex. Going up, it fires
                    // when the new count is a multiple of 3 (2 to 3); going down, when the new
                    // count leaves remainder 2 (3 to 2). So adding a point and then removing it
                    // cancels exactly.
                    if((step > 0 && GameCore.playerData.player.actions[index] % 3 == 0) || (step < 0 && 2 == GameCore.playerData.player.actions[index] % 3))
                        GameCore.playerData.player.defenderIndex += step * 1;
                    break;

                case 3: // '\003'
                    GameCore.playerData.actorStats[0].accuracy += step * 2;//敏捷
                    // The same every-third-point rule applies to index 3, moving skillId by 2 and
                    // elementDefense by 1.
                    if((step > 0 && GameCore.playerData.player.actions[index] % 3 == 0) || (step < 0 && 2 == GameCore.playerData.player.actions[index] % 3)) {
                        GameCore.playerData.player.skillId += step * 2;
                        GameCore.playerData.actorStats[0].elementDefense += step * 1;//魔防
                    }
                    break;
            }
        }
    }

    /**
     * Adds (add true) or removes an equipment record's bonuses on the first actor. A nonzero field
     * 4 sets actors[0].direction to 2 when adding while the view is not paused, and to 0 when
     * removing. Three kind/amount pairs are then applied, and fields 10 and 11 adjust one
     * actionTypes entry. Removing after adding restores the stats, but HP or MP cut by a lowered
     * maximum is not given back.
     */
    final void applyItemBonus(short[] data, boolean add) {
        int flag;
        if((flag = GameCore.screen.unsignedShortAt(data, 4)) != 0)
            if(add && !GameCore.stats.view.paused)
                GameCore.playerData.actors[0].direction = 2;
            else if(!add)
                GameCore.playerData.actors[0].direction = 0;
        // Index -1 reads the pair at fields 6 and 7, while 0 and 1 read fields 13 + 2 * index and
        // 14 + 2 * index, that is 13/14 and 15/16. A kind of 0 skips its pair.
        for(int index = -1; index < 2; index++) {
            int kind;
            if(-1 == index)
                kind = GameCore.screen.unsignedShortAt(data, 6);
            else
                kind = GameCore.screen.unsignedShortAt(data, 13 + (index << 1));
            if(kind > 0) {
                int amount;
                if(-1 == index)
                    amount = GameCore.screen.unsignedShortAt(data, 7) * (add ? 1 : -1);
                else
                    amount = GameCore.screen.unsignedShortAt(data, 14 + (index << 1)) * (add ? 1 : -1);
                switch(kind) {
                    case 1: // '\001'
                        GameCore.playerData.actorStats[0].attack += amount;
                        break;

                    case 2: // '\002'
                        GameCore.playerData.actorStats[0].defense += amount;
                        break;

                    case 3: // '\003'
                        GameCore.playerData.actorStats[0].elementAttack += amount;
                        break;

                    case 4: // '\004'
                        GameCore.playerData.actorStats[0].elementDefense += amount;
                        break;

                    case 5: // '\005'
                        GameCore.playerData.actorStats[0].accuracy += amount;
                        break;

                    case 6: // '\006'
                        GameCore.playerData.actorStats[0].maxHp += amount;
                        GameCore.playerData.actorStats[0].hp = Renderer2.min(GameCore.playerData.actorStats[0].hp, GameCore.playerData.actorStats[0].maxHp);
                        break;

                    case 7: // '\007'
                        GameCore.playerData.actorStats[0].maxMp += amount;
                        GameCore.playerData.actorStats[0].mp = Renderer2.min(GameCore.playerData.actorStats[0].mp, GameCore.playerData.actorStats[0].maxMp);
                        break;

                    case 8: // '\b'
                    case 9: // '\t'
                    case 10: // '\n'
                    case 11: // '\013'
                        // Kinds 8 to 11 are attribute points 0 to 3 and go through
                        // adjustAttribute, so their linked stats follow.
                        adjustAttribute(kind - 8, amount);
                        break;

                    case 12: // '\f'
                        GameCore.playerData.player.attackerIndex += amount;
                        break;
                }
            }
        }
        int slot;
        // Field 10 divided by 3, minus 1, picks the entry: 3 to 5 give 0, 6 to 8 give 1, and 0 to
        // 2 give -1, which skips the change.
        if((slot = GameCore.screen.unsignedShortAt(data, 10) / 3 - 1) >= 0)
            GameCore.playerData.player.actionTypes[slot] = (short) (GameCore.screen.unsignedShortAt(GameCore.playerData.player.actionTypes, slot) + GameCore.screen.unsignedShortAt(data, 11) * (add ? 1 : -1));
    }

    /**
     * Moves the cursor inside the six quick-key cells and handles select there. Up and down step a
     * whole row with wrap, (cursor + 4) % 6 and (cursor + 2) % 6, so 0 up becomes 4. Moving left
     * out of the left column, or right out of the right column, clears gridMode and maps the row
     * onto the list beside the grid.
     */
    private void handleGridKey(int key) {
        switch(key) {
            case -1: // '\377'
            case 116: // 't'
                cursor = (cursor + 4) % 6;
                Renderer2.showMenu(4);
                return;

            case -2: // '\376'
            case 98: // 'b'
                cursor = (cursor + 2) % 6;
                Renderer2.showMenu(4);
                return;

            case -3: // '\375'
            case 102: // 'f'
                if(cursor % 2 == 0) {
                    gridMode = false;
                    // On the item page the left exit lands on column 3 of item rows 1 to 3, so
                    // cursor 0, 2, 4 become 7, 11, 15. On the skill page they become rows 1, 2, 3.
                    if(2 == tabIndex)
                        cursor = (((cursor >> 1) + 2) << 2) - 1;
                    else
                        cursor = (cursor >> 1) + 1;
                } else {
                    cursor--;
                }
                Renderer2.showMenu(4);
                return;

            case -4: // '\374'
            case 104: // 'h'
                if(cursor % 2 == 0) {
                    cursor++;
                } else {
                    gridMode = false;
                    // On the right exit, item-page cursor 1, 3, 5 become 4, 8, 12 (column 0 of
                    // rows 1 to 3); (cursor >> 1) + 1 << 2 parses as ((cursor >> 1) + 1) << 2.
                    if(2 == tabIndex)
                        cursor = (cursor >> 1) + 1 << 2;
                    else
                        cursor = (cursor >> 1) + 1;
                }
                Renderer2.showMenu(4);
                return;

            case -5: // '\373'
            case 103: // 'g'
                // With nothing held, select picks up a non-empty slot (state 1). With a slot held,
                // it swaps the two slots, or just releases the hold when pressed on the same cell.
                switch(actionState) {
                    default:
                        return;

                    case 0: // '\0'
                        if(GameCore.playerData.weapons[cursor].first != 0) {
                            actionState = 1;
                            actionSource = cursor;
                            Renderer2.showMenu(4);
                            return;
                        }
                        break;

                    case 1: // '\001'
                        if(actionSource != cursor) {
                            int kindTmp = GameCore.playerData.weapons[cursor].first;
                            int idTmp = GameCore.playerData.weapons[cursor].second;
                            GameCore.playerData.weapons[cursor].first = GameCore.playerData.weapons[actionSource].first;
                            GameCore.playerData.weapons[cursor].second = GameCore.playerData.weapons[actionSource].second;
                            GameCore.playerData.weapons[actionSource].first = kindTmp;
                            GameCore.playerData.weapons[actionSource].second = idTmp;
                        }
                        actionState = 0;
                        actionSource = -1;
                        Renderer2.showMenu(4);
                        return;

                    case 2: // '\002'
                    case 3: // '\003'
                        // A held item lands only when its savedValues[1] is at least 1, the same
                        // test useItem makes; otherwise a message is shown. A held skill always
                        // lands. The target's previous content is overwritten, and the hold is
                        // cleared either way.
                        if(2 == actionState) {
                            if(1 <= GameCore.playerData.skillBook[actionSource].savedValues[1]) {
                                GameCore.playerData.weapons[cursor].first = 1;
                                GameCore.playerData.weapons[cursor].second = actionSource;
                                Renderer2.showMenu(4);
                            } else {
                                GameCore.shopPanel.messageText = "不需要装备！";
                                GameCore.shopPanel.messageActive = 1;
                                GameCore.shopPanel.messageFrame = 0;
                                GameCore.shopPanel.messageDuration = 26;
                                Renderer2.showMenu(4);
                            }
                        } else if(3 == actionState) {
                            GameCore.playerData.weapons[cursor].first = 2;
                            GameCore.playerData.weapons[cursor].second = actionSource;
                            Renderer2.showMenu(4);
                        }
                        actionState = 0;
                        actionSource = -1;
                        return;
                }
                break;
        }
    }

    /**
     * Key handler for the item page. An active message and then the drop question take the key
     * first. The back key cancels a held action or returns false when nothing is held, and the
     * help key lays out helpTexts[2]. Other keys go to handleGridKey in grid mode, or else move,
     * use, drop and rearrange skillBook records.
     */
    final boolean handleKey(int key) {
        if(GameCore.shopPanel.messageActive != 0) {
            GameCore.shopPanel.handleMessageKey(key);
            return true;
        }
        if(dropPrompt) {
            switch(key) {
                case 114: // 'r'
                case 116: // 't'
                    // 'r' gives choice 0 and drops at once. 't' gives 2, which is not 0, so the
                    // key falls through and closes the question without dropping.
                    dropChoice = key - 114;
                    // fall through

                case 103: // 'g'
                case -5: // '\373'
                    // The kind is read before clearSlot wipes the record, so applyItemEffect still
                    // gets the item id.
                    if(dropChoice == 0) {
                        int itemKind = GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[pageOffset + cursor].flags, 1);
                        clearSlot(pageOffset + cursor);
                        if(GameScreen.isSpecialTile(itemKind))
                            GameScreen.applyItemEffect(1, itemKind, -1);
                    }
                    // fall through

                case -7: // '\371'
                    dropPrompt = false;
                    break;

                case 102: // 'f'
                case 104: // 'h'
                case -4: // '\374'
                case -3: // '\375'
                    // Left and right toggle between 0 and 1 and leave the question open.
                    dropChoice = (dropChoice + 1) % 2;
                    break;
            }
            return true;
        }
        // The back key first cancels a held item or slot, and returns false only when nothing is
        // held.
        if(-7 == key) {
            if(actionState != 0) {
                actionState = 0;
                actionSource = -1;
                return true;
            } else {
                return false;
            }
        }
        // The help paragraph is laid out once here; drawing then reuses those laid-out lines.
        if(117 == key) {
            GameCore.screen.layoutText(helpTexts[2], (short) 1, 6, false);
            helpOpen = true;
            return true;
        }
        if(gridMode) {
            handleGridKey(key);
        } else {
            switch(key) {
                default:
                    break;

                case 106: // 'j'
                    // Use needs a filled cell, no held action and a true result from useItem;
                    // otherwise 不能使用的物品 is shown.
                    if(actionState == 0 && GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[pageOffset + cursor].flags, 0) != 0 && !useItem(pageOffset + cursor)) {
                        GameCore.shopPanel.messageText = "不能使用的物品.";
                        GameCore.shopPanel.messageActive = 1;
                        GameCore.shopPanel.messageFrame = 0;
                        GameCore.shopPanel.messageDuration = 26;
                        Renderer2.showMenu(4);
                    }
                    break;

                case 109: // 'm'
                    // A drop is refused when savedValues[0] is 0 or less; otherwise the question
                    // opens on 是.
                    if(actionState == 0 && GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[pageOffset + cursor].flags, 0) != 0)
                        if(GameCore.playerData.skillBook[pageOffset + cursor].savedValues[0] <= 0) {
                            GameCore.shopPanel.messageText = "不能丢掉的物品.";
                            GameCore.shopPanel.messageActive = 1;
                            GameCore.shopPanel.messageFrame = 0;
                            GameCore.shopPanel.messageDuration = 26;
                            Renderer2.showMenu(4);
                        } else {
                            dropPrompt = true;
                            dropChoice = 0;
                        }
                    break;

                case -1: // '\377'
                case 116: // 't'
                    // Up moves one row. From row 0 it scrolls back one page of four, and from page
                    // 0 it wraps to page 24 at row 3, so cursor 1 becomes 13 there.
                    if(cursor >= 4) {
                        cursor -= 4; 
                    } else {
                        pageOffset -= 4;
                        if(pageOffset < 0) {
                            pageOffset = 24;
                            cursor += 12;
                        }
                    }
                    Renderer2.showMenu(4);
                    break;

                case -2: // '\376'
                case 98: // 'b'
                    // Down from row 3 scrolls forward and keeps the cursor on row 3; past page 24
                    // it wraps to page 0, row 0, in the same column.
                    if(cursor < 12) {
                        cursor += 4;
                    } else {
                        pageOffset += 4;
                        if(pageOffset > 24) {
                            pageOffset = 0;
                            cursor %= 4;
                        }
                    }
                    Renderer2.showMenu(4);
                    break;

                case -3: // '\375'
                case 102: // 'f'
                    // Left from column 0 enters the grid's right column: cursor 0 or 4 goes to 1,
                    // 8 to 3, and 12 to 5.
                    if(cursor % 4 == 0) {
                        gridMode = true;
                        cursor = ((cursor / 4) << 1) - 1;
                        if(cursor < 0)
                            cursor = 1;
                    } else {
                        cursor--;
                    }
                    Renderer2.showMenu(4);
                    break;

                case -4: // '\374'
                case 104: // 'h'
                    // Right from column 3 enters the grid's left column: 3 or 7 goes to 0, 11 to
                    // 2, and 15 to 4.
                    if(3 == cursor % 4) {
                        gridMode = true;
                        cursor = ((cursor / 4) << 1) - 2;
                        if(cursor < 0)
                            cursor = 0;
                    } else {
                        cursor++;
                    }
                    Renderer2.showMenu(4);
                    break;

                case -5: // '\373'
                case 103: // 'g'
                    switch(actionState) {
                        default:
                            return true;

                        case 0: // '\0'
                            // Picking up needs a filled cell that is not on a quick slot; an empty
                            // or assigned cell leaves the state unchanged.
                            if(GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[pageOffset + cursor].flags, 0) != 0 && !isEquipped(1, pageOffset + cursor)) {
                                actionState = 2;
                                actionSource = pageOffset + cursor;
                                Renderer2.showMenu(4);
                                return true;
                            } else {
                                Renderer2.showMenu(4);
                                return true;
                            }

                        case 1: // '\001'
                            // A quick slot carried out of the grid and dropped on the list is
                            // emptied.
                            unequipSlot(actionSource);
                            actionState = 0;
                            actionSource = -1;
                            return true;

                        case 2: // '\002'
                            // Dropping on the source cell just cancels. On an empty cell the
                            // record moves, and quick slots follow it before clearSlot runs, so
                            // clearSlot finds none to empty. On an item of a different kind the
                            // two records swap, and item quick slots pointing at either are
                            // swapped too.
                            if(actionSource != pageOffset + cursor)
                                if(GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[pageOffset + cursor].flags, 0) == 0) {
                                    for(int slot = 0; slot < 6; slot++)
                                        if(1 == GameCore.playerData.weapons[slot].first && actionSource == GameCore.playerData.weapons[slot].second)
                                            GameCore.playerData.weapons[slot].second = pageOffset + cursor;
                                    GameCore.playerData.skillBook[pageOffset + cursor].index = GameCore.playerData.skillBook[actionSource].index;
                                    GameCore.playerData.skillBook[pageOffset + cursor].savedValues = Renderer2.copyInts(GameCore.playerData.skillBook[actionSource].savedValues, 2);
                                    for(int slot = 0; slot < 4; slot++)
                                        GameCore.playerData.skillBook[pageOffset + cursor].flags[slot] = GameCore.playerData.skillBook[actionSource].flags[slot];
                                    clearSlot(actionSource);
                                } else if(GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[actionSource].flags, 1) != GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[pageOffset + cursor].flags, 1)) {
                                    short[] swap = new short[4];
                                    for(int slot = 0; slot < 6; slot++)
                                        if(1 == GameCore.playerData.weapons[slot].first)
                                            if(GameCore.playerData.weapons[slot].second == actionSource)
                                                GameCore.playerData.weapons[slot].second = pageOffset + cursor;
                                            else if(GameCore.playerData.weapons[slot].second == pageOffset + cursor)
                                                GameCore.playerData.weapons[slot].second = actionSource;

                                    int tmpKind = GameCore.playerData.skillBook[pageOffset + cursor].index;
                                    int tmpBytes[] = Renderer2.copyInts(GameCore.playerData.skillBook[pageOffset + cursor].savedValues, 2);
                                    for(int slot = 0; slot < 4; slot++)
                                        swap[slot] = GameCore.playerData.skillBook[pageOffset + cursor].flags[slot];

                                    GameCore.playerData.skillBook[pageOffset + cursor].index = GameCore.playerData.skillBook[actionSource].index;
                                    GameCore.playerData.skillBook[pageOffset + cursor].savedValues = Renderer2.copyInts(GameCore.playerData.skillBook[actionSource].savedValues, 2);
                                    for(int slot = 0; slot < 4; slot++)
                                        GameCore.playerData.skillBook[pageOffset + cursor].flags[slot] = GameCore.playerData.skillBook[actionSource].flags[slot];

                                    GameCore.playerData.skillBook[actionSource].index = tmpKind;
                                    GameCore.playerData.skillBook[actionSource].savedValues = Renderer2.copyInts(tmpBytes, 2);
                                    for(int slot = 0; slot < 4; slot++)
                                        GameCore.playerData.skillBook[actionSource].flags[slot] = swap[slot];
                                } else {
                                    // 同类道具合并，单格最多200
                                    int srcCount = GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[actionSource].flags, 3);
                                    int dstCount = GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[pageOffset + cursor].flags, 3);
                                    int total;
                                    // Merging caps the target at 200 and leaves the rest on the
                                    // source: 150 + 80 = 230 gives 200 on the target and 30 on the
                                    // source. 150 + 50 fits, so the source is cleared, and any
                                    // quick slot that pointed at it is emptied.
                                    if((total = srcCount + dstCount) > 200) {
                                        int over = total - 200;
                                        GameCore.playerData.skillBook[actionSource].flags[3] = (short) over;
                                        GameCore.playerData.skillBook[pageOffset + cursor].flags[3] = 200;
                                    } else {
                                        GameCore.playerData.skillBook[pageOffset + cursor].flags[3] = (short) total;
                                        clearSlot(actionSource);
                                    }
                                }
                            actionState = 0;
                            actionSource = -1;
                            Renderer2.showMenu(4);
                            break;
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Returns false without changes when savedValues[1] is 0 or less. Kinds 1 to 4 restore HP and
     * MP from consumableValues[kind - 1], where a negative entry fills to the maximum and any
     * other entry adds and is clamped. One unit is then spent, and special-tile kinds also get
     * applyItemEffect(1, kind, -1).
     */
    final boolean useItem(int slot) {
        int kind;
        if(GameCore.playerData.skillBook[slot].savedValues[1] <= 0)
            return false;
        // Kinds outside 1 to 4 restore nothing and go straight to spending a unit.
        if((kind = GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[slot].flags, 1)) > 0 && kind <= 4) {
            if(GameItemData.consumableValues[kind - 1][0] < 0) {
                GameCore.playerData.actorStats[0].hp = GameCore.playerData.actorStats[0].maxHp;
            } else {
                GameCore.playerData.actorStats[0].hp += GameItemData.consumableValues[kind - 1][0];
                GameCore.playerData.actorStats[0].hp = Renderer2.min(GameCore.playerData.actorStats[0].hp, GameCore.playerData.actorStats[0].maxHp);
            }
            if(GameItemData.consumableValues[kind - 1][1] < 0) {
                GameCore.playerData.actorStats[0].mp = GameCore.playerData.actorStats[0].maxMp;
            } else {
                GameCore.playerData.actorStats[0].mp += GameItemData.consumableValues[kind - 1][1];
                GameCore.playerData.actorStats[0].mp = Renderer2.min(GameCore.playerData.actorStats[0].mp, GameCore.playerData.actorStats[0].maxMp);
            }
        }
        int remaining;
        // A count of 5 becomes 4; a count of 1 or 0 gives 0 or less, so the whole record is
        // cleared.
        if((remaining = GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[slot].flags, 3) - 1) > 0) {
            GameCore.playerData.skillBook[slot].flags[3] = (short) remaining;
        } else {
            clearSlot(slot);
        }
        // kind was read before any clearSlot, so the call still gets the id when the stack has
        // just run out.
        if(GameScreen.isSpecialTile(kind))
            GameScreen.applyItemEffect(1, kind, -1);

        return true;
    }

    /**
     * Empties skillBook[slot], first emptying every kind-1 quick slot that points at it, so no
     * slot keeps the index of a cleared record.
     */
    final void clearSlot(int slot) {
        for(int index = 0; index < 6; index++)
            if(1 == GameCore.playerData.weapons[index].first && slot == GameCore.playerData.weapons[index].second)
                unequipSlot(index);

        GameCore.playerData.skillBook[slot].index = 0;
        GameCore.playerData.skillBook[slot].savedValues = Renderer2.newIntArray(0, 8);
        GameCore.playerData.skillBook[slot].flags = new short[4];
    }

    /**
     * Key handler for the skill page. An active message takes keys first, and the level-up effect
     * blocks every key until it ends. With detailOpen, keys move in the four-row window or the
     * grid, start a level-up, or pick up a skill for a quick slot. Otherwise the back and help
     * keys only return to the list.
     */
    final boolean handleEquipKey(int key) {
        if(GameCore.shopPanel.messageActive != 0) {
            GameCore.shopPanel.handleMessageKey(key);
            return true;
        }
        if(enhancing)
            return true;
        if(detailOpen) {
            if(-7 == key) {
                if(actionState != 0) {
                    actionState = 0;
                    actionSource = -1;
                    return true;
                } else {
                    return false;
                }
            }
            // Help opens the full dialog only for a real skill row outside grid mode.
            if(117 == key) {
                if(!gridMode && pageOffset + cursor < GameCore.playerData.skillCount)
                    detailOpen = false;
                else
                    Renderer2.showMenu(4);
                return true;
            }
            if(gridMode) {
                handleGridKey(key);
            } else {
                switch(key) {
                    default:
                        break;

                    case 106: // 'j'
                        if(pageOffset + cursor < GameCore.playerData.skillCount) {
                            if(actionState == 0 && GameCore.screen.unsignedShortAt(GameCore.playerData.skills[pageOffset + cursor].flags, 0) != 0) {
                                int skillLevel = GameCore.screen.unsignedShortAt(GameCore.playerData.skills[pageOffset + cursor].flags, 3);
                                int skillId = GameCore.screen.unsignedShortAt(GameCore.playerData.skills[pageOffset + cursor].flags, 1);
                                int cost = GameCore.screen.unsignedShortAt(GameItemData.skillPowers[skillId], skillLevel);
                                // The message is picked first. If neither the cap nor the cost
                                // blocks, the level-up starts and the message is not shown. The
                                // cost is skillPowers at the current level.
                                if(skillLevel >= GameCore.screen.unsignedShortAt(GameItemData.dropTable[skillId], 1))
                                    GameCore.shopPanel.messageText = "最高等级";
                                else if(GameCore.playerData.player.skillPoints < cost)
                                    GameCore.shopPanel.messageText = "青玉不足";
                                if(skillLevel < GameCore.screen.unsignedShortAt(GameItemData.dropTable[skillId], 1) && GameCore.playerData.player.skillPoints >= cost) {
                                    enhancing = true;
                                    enhanceFrame = 0;
                                    break;
                                }
                                GameCore.shopPanel.messageActive = 1;
                                GameCore.shopPanel.messageFrame = 0;
                                GameCore.shopPanel.messageDuration = 26;
                                Renderer2.showMenu(4);
                            }
                        } else {
                            Renderer2.showMenu(4);
                        }
                        break;

                    case -1: // '\377'
                    case 116: // 't'
                        // Up from row 0 scrolls by one row; at page 0 it wraps to pageOffset 8,
                        // row 3, which is skill index 11.
                        if(cursor <= 0) {
                            if(pageOffset <= 0) {
                                pageOffset = 8;
                                cursor = 3;
                            } else {
                                pageOffset--;
                            }
                        } else {
                            cursor--;
                        }
                        Renderer2.showMenu(4);
                        break;

                    case -2: // '\376'
                    case 98: // 'b'
                        // Down from row 3 scrolls by one row; at pageOffset 8 it wraps to the top.
                        if(cursor >= 3) {
                            if(pageOffset >= 8) {
                                pageOffset = 0;
                                cursor = 0;
                            } else {
                                pageOffset++;
                            }
                        } else {
                            cursor++;
                        }
                        Renderer2.showMenu(4);
                        break;

                    case -3: // '\375'
                    case 102: // 'f'
                        gridMode = true;
                        // Rows map to grid cells. Left enters the right column, so rows 0 and 1 go
                        // to 1, 2 to 3, and 3 to 5. Right enters the left column, so rows 0 and 1
                        // go to 0, 2 to 2, and 3 to 4.
                        cursor = Renderer2.max(1, (cursor << 1) - 1);
                        Renderer2.showMenu(4);
                        break;

                    case -4: // '\374'
                    case 104: // 'h'
                        gridMode = true;
                        cursor = Renderer2.max(0, (cursor << 1) - 2);
                        Renderer2.showMenu(4);
                        break;

                    case -5: // '\373'
                    case 103: // 'g'
                        switch(actionState) {
                            default:
                                return true;

                            case 0: // '\0'
                                if(pageOffset + cursor < GameCore.playerData.skillCount) {
                                    if(GameCore.screen.unsignedShortAt(GameCore.playerData.skills[pageOffset + cursor].flags, 0) != 0 && !isEquipped(2, pageOffset + cursor)) {
                                        int needed;
                                        // Only a trained skill (level above 0) can be held, and
                                        // skills at list indices 2 and 3 are refused with a
                                        // message.
                                        if((needed = GameCore.screen.unsignedShortAt(GameCore.playerData.skills[pageOffset + cursor].flags, 3)) > 0) {
                                            if(2 == pageOffset + cursor || 3 == pageOffset + cursor) {
                                                GameCore.shopPanel.messageText = "不装备及时使用！";
                                                GameCore.shopPanel.messageActive = 1;
                                                GameCore.shopPanel.messageFrame = 0;
                                                GameCore.shopPanel.messageDuration = 26;
                                                Renderer2.showMenu(4);
                                                return true;
                                            }
                                            actionState = 3;
                                            actionSource = pageOffset + cursor;
                                            Renderer2.showMenu(4);
                                        } else {
                                            GameCore.shopPanel.messageText = "修练后可以使用！";
                                            GameCore.shopPanel.messageActive = 1;
                                            GameCore.shopPanel.messageFrame = 0;
                                            GameCore.shopPanel.messageDuration = 26;
                                            Renderer2.showMenu(4);
                                        }
                                    } else {
                                        Renderer2.showMenu(4);
                                    }
                                } else {
                                    Renderer2.showMenu(4);
                                }
                                break;

                            case 1: // '\001'
                            case 3: // '\003'
                                // A held quick slot dropped on the list is emptied, and a held
                                // skill (state 3) is just released. State 2 reaches the default
                                // branch and keeps its hold.
                                if(1 == actionState)
                                    unequipSlot(actionSource);
                                actionState = 0;
                                actionSource = -1;
                                return true;
                        }
                        break;
                }
            }
        } else if(-7 == key || 117 == key) {
            detailOpen = true;
            return true;
        }
        return true;
    }

    /**
     * An empty quick slot is kind 0 with index -1, which drawSlotIcon skips.
     */
    static void unequipSlot(int slot) {
        GameCore.playerData.weapons[slot].first = 0;
        GameCore.playerData.weapons[slot].second = -1;
    }

    /**
     * Caps gold at 99999999.
     */
    static void addGold(int amount) {
        GameCore.playerData.player.gold += amount;
        GameCore.playerData.player.gold = Renderer2.min(GameCore.playerData.player.gold, 99999999);
    }

    /**
     * Floors gold at 0, so spending more than is held leaves 0.
     */
    static void spendGold(int amount) {
        GameCore.playerData.player.gold -= amount;
        GameCore.playerData.player.gold = Renderer2.max(GameCore.playerData.player.gold, 0);
    }

    /**
     * Quest page keys. In the list, up and down move within four rows and scroll when there are
     * more than four side quests. Select opens the detail view, back returns false, and help lays
     * out helpTexts[4]. In the detail view, back returns to the list and help still opens.
     */
    final boolean handleListKey(int key) {
        if(inItemList) {
            switch(key) {
                case -7: // '\371'
                    return false;

                case -2: // '\376'
                case 98: // 'b'
                    // With no side quests, movement and select do nothing.
                    if(GameCore.playerData.sideQuestCount == 0)
                        return true;
                    // Down stays within min(4, count) rows. With 6 quests, scrolling runs through
                    // 0, 1, 2, and the next step passes count - 4 and wraps to the top row. With 4
                    // or fewer quests it wraps the cursor to 0.
                    if(cursor < 3 && cursor < GameCore.playerData.sideQuestCount - 1) {
                        cursor++;
                    } else if(GameCore.playerData.sideQuestCount > 4) {
                        listScroll++;
                        if(listScroll > GameCore.playerData.sideQuestCount - 4) {
                            listScroll = 0;
                            cursor = 0;
                        }
                    } else {
                        cursor = 0;
                    }
                    Renderer2.showMenu(4);
                    break;

                case -1: // '\377'
                case 116: // 't'
                    if(GameCore.playerData.sideQuestCount == 0)
                        return true;
                    // Up mirrors down: from the top of scroll 0 it jumps to the last window
                    // (scroll count - 4, row 3), or with 4 or fewer quests to the last quest.
                    if(cursor > 0) { 
                        cursor--; 
                    } else {
                        if(GameCore.playerData.sideQuestCount > 4) {
                            listScroll--;
                            if(listScroll < 0) {
                                listScroll = GameCore.playerData.sideQuestCount - 4;
                                cursor = 3;
                            }
                        } else {
                            cursor = GameCore.playerData.sideQuestCount - 1;
                        }
                    }
                    Renderer2.showMenu(4);
                    break;

                case -5: // '\373'
                case 103: // 'g'
                    if(GameCore.playerData.sideQuestCount == 0)
                        return true;
                    inItemList = false;
                    Renderer2.showMenu(4);
                    break;

                case 117: // 'u'
                    GameCore.screen.layoutText(helpTexts[4], (short) 1, 6, false);
                    helpOpen = true;
                    break;
            }
        } else if(-7 == key) {
            inItemList = true;
        } else if(117 == key) {
            GameCore.screen.layoutText(helpTexts[4], (short) 1, 6, false);
            helpOpen = true;
        }

        return true;
    }

    /**
     * Program page keys. Message and confirm pop-ups take keys first. Screens 1 to 3 go to the
     * menuState handlers and fall back to the list when those return false. On the list, up and
     * down wrap over five entries, help lays out helpTexts[5], and select opens a sub page or asks
     * to confirm save or return.
     */
    final boolean handleMenuKey(int key) {
        if(GameCore.shopPanel.messageActive != 0) {
            GameCore.shopPanel.handleMessageKey(key);
            return true;
        }
        if(GameCore.shopPanel.confirmState != 0) {
            if(GameCore.shopPanel.handleConfirmKey(key)) {
                // When handleConfirmKey returns true, entry 4 calls GameCore.setScreen(1, 6,
                // true). Entry 0 saves only when menuState.pendingSave is set, and shows either
                // result as a message.
                if(4 == cursor)
                    GameCore.setScreen(1, 6, true);
                if(cursor == 0) {
                    if(GameCore.menuState.pendingSave) {
                        GameCore.menuState.saveGame(0);
                        GameCore.shopPanel.messageText = "保存结束！！";
                    } else {
                        GameCore.shopPanel.messageText = "现在不能保存。";
                    }
                    GameCore.shopPanel.messageActive = 1;
                    GameCore.shopPanel.messageFrame = 0;
                    GameCore.shopPanel.messageDuration = 26;
                    Renderer2.showMenu(4);
                }
            }
            return true;
        }
        switch(screenState) {
            default:
                break;

            case 1: // '\001'
                if(!GameCore.menuState.handleHelpKey(key))
                    screenState = 5;
                break;

            case 2: // '\002'
                if(!GameCore.menuState.handleMenuKey(key))
                    screenState = 5;
                break;

            case 3: // '\003'
                if(!GameCore.menuState.handleAboutKey(key))
                    screenState = 5;
                break;

            case 5: // '\005'
                switch(key) {
                    default:
                        break;

                    case -7: // '\371'
                        return false;

                    case -1: // '\377'
                    case 116: // 't'
                        // (cursor + 4) % 5 is one step up with wrap, so 0 becomes 4.
                        cursor = (cursor + 4) % 5;
                        Renderer2.showMenu(4);
                        break;

                    case -2: // '\376'
                    case 98: // 'b'
                        cursor = (cursor + 1) % 5;
                        Renderer2.showMenu(4);
                        break;

                    case 117: // 'u'
                        GameCore.screen.layoutText(helpTexts[5], (short) 1, 6, false);
                        helpOpen = true;
                        break;

                    case -5: // '\373'
                    case 103: // 'g'
                        // Entries 1 to 3 become screenState directly. Entries 0 and 4 stay on the
                        // list and open a confirm box. Entry 1 also resets the help page and lays
                        // out its first text.
                        if(cursor != 0 && 4 != cursor)
                            screenState = cursor;
                        switch(cursor) {
                            case 0: // '\0'
                                GameCore.shopPanel.confirmText = "保存会覆盖之前的游戏，要保存吗？";
                                GameCore.shopPanel.confirmState = 1;
                                GameCore.shopPanel.confirmChoice = 0;
                                break;

                            case 1: // '\001'
                                GameCore.menuState.helpIndex = 0;
                                GameCore.screen.layoutText(GameCore.menuState.helpTexts[0], (short) 1, 6, false);
                                break;

                            case 2: // '\002'
                                GameCore.menuState.subIndex = 0;
                                break;

                            case 4: // '\004'
                                GameCore.shopPanel.confirmText = "回主菜单吗？";
                                GameCore.shopPanel.confirmState = 1;
                                GameCore.shopPanel.confirmChoice = 0;
                                break;
                        }
                        Renderer2.showMenu(4);
                        break;
                }
                break;
        }
        return true;
    }
}

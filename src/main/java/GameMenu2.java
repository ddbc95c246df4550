/**
 * Runs the title menu and its help, settings, about, exit and more-games screens, and saves and
 * loads game progress. handleKey dispatches on GameCore.screenId to a per-screen key handler. A
 * handler that returns false sends control back to menu screen 6, and the draw methods read the
 * same fields (selectedItem, subIndex, helpIndex, creditsPageOne) that the handlers change.
 * saveGame writes a fixed-offset record named "save" plus the slot number, then saveHeader
 * rewrites the 28-char summary record; updateLoading on screen 40 reads slot 0 back field by field
 * in the same order. dataOffset is one read/write cursor shared by all three serialization paths,
 * and loadImages fills the shared image cache and resets per-screen state.
 */
final class GameMenu2 {
    //~ Instance fields ------------------------------------------------------

    Counter[] saveSlots = new Counter[2];
    /**
     * Loaded from the first header int (true when it is above zero) and written back by saveHeader
     * as 1 or 0.
     */
    boolean hasSave;
    /**
     * Horizontal step of the highlight sprite on the selected menu item. Every selection change
     * and loadImages reset it to 0.
     */
    int cursorX;
    /**
     * Main-menu row index 0..6, kept in range by the modulo-7 wrap in handleKey.
     */
    int selectedItem;
    /**
     * Highlighted row on the settings screen. The up/down handlers keep it at 0 or 1 with a
     * modulo-2 step.
     */
    int subIndex;
    int rowCount;
    boolean pendingSave;
    boolean pendingLoad;
    /**
     * Help page index 0..5; it picks both helpTitles and helpTexts, and handleHelpKey wraps it at
     * both ends.
     */
    int helpIndex;
    /**
     * Record name built as "save" plus the slot index, reused by saveGame and updateLoading.
     */
    private String savePath;
    /**
     * Running offset into the record being built or parsed. Each serializer resets it to 0 before
     * use. saveGame calls saveHeader after its own writes are finished, so the reset there does
     * not disturb the save layout.
     */
    int dataOffset;
    /**
     * Scratch string for values formatted by Renderer2 before drawing.
     */
    private String text = "";
    /**
     * drawSettings draws one row per entry for indexes 0 and 1, with the label taken from here.
     */
    private String[] soundOptions = {"声音", "速度", "震动"};
    /**
     * Laid out below the settings rows on each drawSettings call.
     */
    private String soundDelayNote = "在特殊的手机上会出现声音迟延问题。";
    /**
     * Titles indexed by helpIndex; the six entries line up with helpTexts.
     */
    private String[] helpTitles = {
        "<操作方法>", "<信息栏>", "<养成>", "<使用装备>", "<关于任务>", "<要塞>"
    };
    /**
     * Body text for each help page. handleHelpKey and loadImages lay out the entry at helpIndex,
     * and drawHelpPage then draws whatever lines that layout produced.
     */
    String[] helpTexts = {
        "移动：方向键或2，4，6，8键。攻击：确认键或5键，返回：右软键。跳过剧情：右软键。快捷键：1379*#键快速使用道具或武功，特殊武功可以直接使用。",
        "弹出信息栏：游戏中按右软键时弹出信息栏。信息栏帮助：在各信息栏按*键可以查看详细内容。",
        "赤玉，青玉：升级时获得,可以提高能力值和武功。武功可以装备到快捷栏使用。",
        "装备：装备通过装备栏使用。耐久度：所有装备都有耐久度。耐久度低时该装备会闪动提示，可以用维修宝器或让村里的铁匠修理装备.",
        "主线任务：根据故事情节出现的任务。支线任务：可以选择完成的任务。",
        "占领要塞：进入敌人的要塞后，消灭掉所有敌人后变成为我军要塞。"
    };
    /**
     * Eighteen lines shown nine per page by drawAbout: page one uses indexes 0..8 and page two
     * uses 9..17. The last three entries are empty, so page two ends with blank rows.
     */
    private String[] creditLines = {
        "游戏名称：", "天子玄奇(正版)", "版权提供：", "示例游戏", "开发工作室", "国内授权：",
        "示例授权", "代理机构", "客服电话：", "400-000-0000", "邮箱：", "support@studio.example",
        "中国大陆地区由", "示例发行商", "(EXAMPLE)发行", "", "", ""
    };
    /**
     * The order matters: handleKey maps selectedItem 0..6 to target screens by position, and
     * drawMainMenu colours index 3 differently.
     */
    private String[] mainItems = {
        "开始游戏", "继续游戏", "游戏说明", "更多游戏", "游戏设定", "游戏关于", "退出游戏"
    };
    /**
     * Chooses which nine credit lines drawAbout shows and where its scroll thumb sits (offset 0 or
     * 128).
     */
    private boolean creditsPageOne = true;
    /**
     * Frame counter for updateLoading. The slot-0 load runs on the call where it reaches exactly
     * 10.
     */
    private int loadTicks;

    //~ Constructors ---------------------------------------------------------

    public GameMenu2() {
        // Each slot gets a Counter up front, so loadHeader and saveGame can assign slot fields
        // without null checks.
        for (int i = 0; i < 2; i++) {
            saveSlots[i] = new Counter(this);
        }
    }

    //~ Methods --------------------------------------------------------------

    /**
     * Saves the header.
     */
    final void saveHeader() {
        // The header is 28 chars: a 4-char flag, then three 4-char ints for each of the two slots
        // (4 + 2 × 12 = 28).
        dataOffset = 0;
        char[] header = new char[28];
        int flag = 0;

        // hasSave is stored as 1 or 0; loadHeader treats any value above zero as true.
        if (hasSave) {
            flag = 1;
        }

        Renderer2.writeIntToChars(flag, header, dataOffset);
        dataOffset += 4;

        // Per slot the order is min, max, current, which loadHeader must read in the same
        // sequence.
        for (int i = 0; i < 2; i++) {
            Renderer2.writeIntToChars(saveSlots[i].min, header, dataOffset);
            dataOffset += 4;

            Renderer2.writeIntToChars(saveSlots[i].max, header, dataOffset);
            dataOffset += 4;
            Renderer2.writeIntToChars(saveSlots[i].current, header, dataOffset);
            dataOffset += 4;
        }

        Renderer2.saveRecord(header, "save_header.dat", 28);
    }

    /**
     * Loads the header.
     */
    final void loadHeader() {
        byte[] headerData = null;

        // A missing header record returns at once and leaves hasSave and the slot summaries as
        // they were.
        if (Renderer2.loadRecord("save_header.dat") != null) {
            headerData = Renderer2.loadRecord("save_header.dat");
        } else {
            return;
        }

        if (headerData != null) {
            dataOffset = 0;

            // The flag sits at offset 0, so the slots start at offset 4: slot 0 at 4..15 and slot
            // 1 at 16..27.
            if (Renderer2.readIntFromBytes(0, headerData, dataOffset) > 0) {
                hasSave = true;
            } else {
                hasSave = false;
            }

            dataOffset += 4;

            for (int i = 0; i < 2; i++) {
                // Each readIntFromBytes call receives the field's current value as its first
                // argument and the running offset as its position.
                saveSlots[i].min = Renderer2.readIntFromBytes(saveSlots[i].min,
                        headerData, dataOffset);
                dataOffset += 4;
                saveSlots[i].max = Renderer2.readIntFromBytes(saveSlots[i].max,
                        headerData, dataOffset);
                dataOffset += 4;
                saveSlots[i].current = Renderer2.readIntFromBytes(saveSlots[i].current,
                        headerData, dataOffset);
                dataOffset += 4;
            }

            return;
        } else {
            return;
        }
    }

    /**
     * Saves the game.
     *
     * @param slotIndex      int
     *
     * @return               boolean
     */
    final boolean saveGame(int slotIndex) {
        // Buffer of 3417 chars. The fields below fill offsets 0..3303, and the rest stay zero
        // because Java initializes char arrays that way.
        char[] saveData = new char[3417];
        dataOffset = 0;
        // Char 0 holds view.state plus one. Chars 1 and 2 hold the position, so the player block
        // begins at offset 3.
        Renderer2.setChar(saveData, dataOffset, GameCore.stats.view.state + 1);

        // The position is saved as a tile index by dividing by 20; for example, x = 250 stores 12
        // and any remainder is dropped. updateLoading passes these three chars through
        // unsignedByte into battleState.pendingIds.
        Renderer2.setChar(saveData, dataOffset + 1, GameCore.playerData.actors[0].attackStats[0] / 20); // tx
        Renderer2.setChar(saveData, dataOffset + 2, GameCore.playerData.actors[0].attackStats[1] / 20); // ty
        dataOffset += 3;
        // The player block uses offsets relative to dataOffset (3): turn at +0, three enemyIds at
        // +4..+15, then statPoints, skillPoints and kills at +16, +20 and +24.
        Renderer2.writeIntToChars(GameCore.playerData.player.turn, saveData, dataOffset);

        for (int i = 0; i < 3; i++)
            Renderer2.writeIntToChars(GameCore.playerData.player.enemyIds[i], saveData, dataOffset + 4 + i * 4);

        Renderer2.writeIntToChars(GameCore.playerData.player.statPoints, saveData, dataOffset + 16);
        Renderer2.writeIntToChars(GameCore.playerData.player.skillPoints, saveData, dataOffset + 20);
        Renderer2.writeIntToChars(GameCore.playerData.player.kills, saveData, dataOffset + 24);

        // Four action ints fill +28..+43; the three actionTypes that follow take one char each at
        // +44..+46, so the next int starts at +47.
        for (int i = 0; i < 4; i++)
            Renderer2.writeIntToChars(GameCore.playerData.player.actions[i], saveData, dataOffset + 28 + i * 4);

        for (int i = 0; i < 3; i++)
            saveData[dataOffset + 44 + i] = (char) GameCore.playerData.player.actionTypes[i];

        Renderer2.writeIntToChars(GameCore.playerData.player.attackerIndex, saveData, dataOffset + 47);
        Renderer2.writeIntToChars(GameCore.playerData.player.defenderIndex, saveData, dataOffset + 51);
        Renderer2.writeIntToChars(GameCore.playerData.player.skillId, saveData, dataOffset + 55);
        Renderer2.writeIntToChars(GameCore.playerData.player.gold, saveData, dataOffset + 59);

        // Six effects take one char each at +63..+68, and their six int values follow at +69..+92,
        // ending the 93-char player block.
        for (int i = 0; i < 6; i++)
            saveData[dataOffset + 63 + i] = (char) GameCore.playerData.player.effects[i];

        for (int i = 0; i < 6; i++)
            Renderer2.writeIntToChars(GameCore.playerData.player.effectValues[i], saveData, dataOffset + 69 + i * 4);

        dataOffset += 93;
        // Ten 4-char stats of actor 0 fill 40 chars in the order level, hp, maxHp, mp, maxMp,
        // attack, defense, elementAttack, elementDefense, accuracy; updateLoading reads the same
        // order.
        Renderer2.writeIntToChars(GameCore.playerData.actorStats[0].level, saveData, dataOffset);
        Renderer2.writeIntToChars(GameCore.playerData.actorStats[0].hp, saveData, dataOffset + 4);
        Renderer2.writeIntToChars(GameCore.playerData.actorStats[0].maxHp, saveData, dataOffset + 8);
        Renderer2.writeIntToChars(GameCore.playerData.actorStats[0].mp, saveData, dataOffset + 12);
        Renderer2.writeIntToChars(GameCore.playerData.actorStats[0].maxMp, saveData, dataOffset + 16);
        Renderer2.writeIntToChars(GameCore.playerData.actorStats[0].attack, saveData, dataOffset + 20);
        Renderer2.writeIntToChars(GameCore.playerData.actorStats[0].defense, saveData, dataOffset + 24);
        Renderer2.writeIntToChars(GameCore.playerData.actorStats[0].elementAttack, saveData, dataOffset + 28);
        Renderer2.writeIntToChars(GameCore.playerData.actorStats[0].elementDefense, saveData, dataOffset + 32);
        Renderer2.writeIntToChars(GameCore.playerData.actorStats[0].accuracy, saveData, dataOffset + 36);
        dataOffset += 40;

        // Six levelCounts ints, 24 chars.
        for (int i = 0; i < 6; i++)
            Renderer2.writeIntToChars(GameCore.playerData.levelCounts[i], saveData, dataOffset + i * 4);

        dataOffset += 24;

        // Each bag entry is 21 chars: a 4-char tileCount, then 17 single-char flags. Twenty
        // entries use 420 chars per bag, and the six bags written in the order weapon, armor,
        // helmet, gloves, boots, accessory use 2520.
        for (int i = 0; i < 20; i++) {
            Renderer2.writeIntToChars(GameCore.playerData.weaponBag[i].tileCount, saveData, dataOffset);

            for (int j = 0; j < 17; j++)
                saveData[dataOffset + 4 + j] = (char) GameCore.playerData.weaponBag[i].tileFlags[j];

            dataOffset += 21;
        }

        for (int i = 0; i < 20; i++) {
            Renderer2.writeIntToChars(GameCore.playerData.armorBag[i].tileCount, saveData, dataOffset);

            for (int j = 0; j < 17; j++)
                saveData[dataOffset + 4 + j] = (char) GameCore.playerData.armorBag[i].tileFlags[j];

            dataOffset += 21;
        }

        for (int i = 0; i < 20; i++) {
            Renderer2.writeIntToChars(GameCore.playerData.helmetBag[i].tileCount, saveData, dataOffset);

            for (int j = 0; j < 17; j++)
                saveData[dataOffset + 4 + j] = (char) GameCore.playerData.helmetBag[i].tileFlags[j];

            dataOffset += 21;
        }

        for (int i = 0; i < 20; i++) {
            Renderer2.writeIntToChars(GameCore.playerData.glovesBag[i].tileCount, saveData, dataOffset);

            for (int j = 0; j < 17; j++)
                saveData[dataOffset + 4 + j] = (char) GameCore.playerData.glovesBag[i].tileFlags[j];

            dataOffset += 21;
        }

        for (int i = 0; i < 20; i++) {
            Renderer2.writeIntToChars(GameCore.playerData.bootsBag[i].tileCount, saveData, dataOffset);

            for (int j = 0; j < 17; j++)
                saveData[dataOffset + 4 + j] = (char) GameCore.playerData.bootsBag[i].tileFlags[j];

            dataOffset += 21;
        }

        for (int i = 0; i < 20; i++) {
            Renderer2.writeIntToChars(GameCore.playerData.accessoryBag[i].tileCount, saveData, dataOffset);

            for (int j = 0; j < 17; j++)
                saveData[dataOffset + 4 + j] = (char) GameCore.playerData.accessoryBag[i].tileFlags[j];

            dataOffset += 21;
        }

        // Forty skillBook entries of 8 chars (a 4-char index plus 4 flag chars), 320 in all.
        // savedValues are not written; updateLoading rebuilds them from the flags.
        for (int i = 0; i < 40; i++) {
            Renderer2.writeIntToChars(GameCore.playerData.skillBook[i].index, saveData, dataOffset);

            for (int j = 0; j < 4; j++)
                saveData[dataOffset + 4 + j] = (char) GameCore.playerData.skillBook[i].flags[j];

            dataOffset += 8;
        }

        // skillCount precedes the twelve 8-char skills entries, which are laid out like skillBook.
        Renderer2.writeIntToChars(GameCore.playerData.skillCount, saveData, dataOffset);
        dataOffset += 4;

        for (int i = 0; i < 12; i++) {
            Renderer2.writeIntToChars(GameCore.playerData.skills[i].index, saveData, dataOffset);

            for (int j = 0; j < 4; j++)
                saveData[dataOffset + 4 + j] = (char) GameCore.playerData.skills[i].flags[j];

            dataOffset += 8;
        }

        // Six weapon pairs, 8 chars each: first at +0, second at +4.
        for (int i = 0; i < 6; i++) {
            Renderer2.writeIntToChars(GameCore.playerData.weapons[i].first, saveData, dataOffset);
            Renderer2.writeIntToChars(GameCore.playerData.weapons[i].second, saveData, dataOffset + 4);
            dataOffset += 8;
        }

        // The main quest uses 7 single-char progress values, then sideQuestCount, then 20 side
        // quests of 3 chars each.
        for (int i = 0; i < 7; i++)
            saveData[dataOffset + i] = (char) GameCore.playerData.mainQuest.progress[i];

        dataOffset += 7;
        Renderer2.writeIntToChars(GameCore.playerData.sideQuestCount, saveData, dataOffset);
        dataOffset += 4;

        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 3; j++)
                saveData[dataOffset + j] = (char) GameCore.playerData.sideQuests[i].progress[j];

            dataOffset += 3;
        }

        // Four GameData tables of 11, 20, 8 and 5 single chars follow in that order; each element
        // is narrowed by the (char) cast.
        for (int i = 0; i < 11; i++)
            saveData[dataOffset + i] = (char) GameData.spriteSizes[i];

        dataOffset += 11;

        for (int i = 0; i < 20; i++)
            saveData[dataOffset + i] = (char) GameData.spriteFrames[i];

        dataOffset += 20;

        for (int i = 0; i < 8; i++)
            saveData[dataOffset + i] = (char) GameData.itemPrices[i];

        dataOffset += 8;

        for (int i = 0; i < 5; i++)
            saveData[dataOffset + i] = (char) GameData.levelRequirements[i];

        dataOffset += 5;
        // The stats tail is spawnCount (4 chars), 9 counterSlots and 28 slotStates. The record
        // ends at offset 3304.
        Renderer2.writeIntToChars(GameCore.stats.spawnCount, saveData, dataOffset);
        dataOffset += 4;

        for (int i = 0; i < 9; i++)
            saveData[dataOffset + i] = (char) GameCore.stats.counterSlots[i];

        dataOffset += 9;

        for (int i = 0; i < 28; i++)
            saveData[dataOffset + i] = (char) GameCore.stats.slotStates[i];

        dataOffset += 28;
        // For example, slot 1 is saved under the name built from "save" and 1; updateLoading reads
        // the slot-0 name built the same way.
        savePath = Renderer2.appendInt("save", slotIndex);
        Renderer2.saveRecord(saveData, savePath, 3417);
        // The slot summary is refreshed only after the record write, and saveHeader then persists
        // it with the other slot's values.
        saveSlots[slotIndex].min = 1;
        saveSlots[slotIndex].max = GameCore.playerData.actorStats[0].level;
        saveSlots[slotIndex].current = GameCore.battleState.playTime;
        saveHeader();

        return true;
    }

    /**
     * Draw the main menu.
     */
    final void drawMainMenu() {
        // Background and title sprites are drawn first so the seven items paint over them.
        GameCore.screen.drawSprite(GameCore.screen.imageCache[12][0], 0, 0, 20, GameCore.screen.getTable(12, 0));
        GameCore.screen.drawSprite(GameCore.screen.imageCache[10][0], GameCore.screen.textPage + 15, 10, 17, GameCore.screen.getTable(10, 0));

        for (int i = 0; i < 7; i++) {
            // Items use 16777215 (0xFFFFFF) except index 3, which gets 65280 (0x00FF00).
            int textColor = 16777215;

            if (i == 3) {
                textColor = 65280;
            }

            int itemX = GameCore.screen.textPage;
            // Rows are 30 pixels apart from textCount − 80; with textCount = 120, rows fall at y =
            // 40, 70, … 220.
            int itemY = GameCore.screen.textCount - 80 + i * 30;
            String itemName = mainItems[i];
            boolean isSelected = selectedItem == i;
            int itemColor = textColor;

            // The selected row gets a filled highlight box 136 wide and 23 tall around its centre,
            // then its own frame sprite and label.
            if (isSelected) {
                GameCore.setColorRgb(6, 87, 92);
                GameCore.screen.fillRgbRect((itemX - 68), (itemY - 12), (itemX + 68),
                        (itemY + 11), Integer.MIN_VALUE, 415580);

                // cursorX 0..8 places the moving sprite from itemX − 46 to itemX + 42 in steps of
                // 11; for example, cursorX = 4 gives itemX − 2. At 9 or more it is not drawn.
                if (cursorX < 9) {
                    GameCore.screen.drawSprite(GameCore.screen.imageCache[10][3],
                            ((itemX - 46) + (cursorX * 11)), itemY, 3,
                            GameCore.screen.getTable(10, 3));
                }

                GameCore.screen.drawSprite(GameCore.screen.imageCache[10][2], itemX, itemY, 3, GameCore.screen.getTable(10, 2));
                GameCore.screen.drawStringColored(itemX, itemY - 10, itemName, 17, itemColor);

                // When row 3 is selected, a fixed string is drawn again at the label position in
                // 16711680 (0xFF0000).
                if (selectedItem == 3) {
                    GameCore.screen.drawStringColored(itemX, itemY - 10,
                            "\u66f4\u591a\u6e38\u620f", 17, 16711680);
                }
            } else {
                if (!isSelected) {
                    GameCore.screen.drawSprite(GameCore.screen.imageCache[10][1], itemX, itemY, 3,
                            GameCore.screen.getTable(10, 1));
                    GameCore.screen.drawStringColored(itemX, itemY - 10, itemName, 17,
                            itemColor);
                }
            }
        }

        return;
    }

    /**
     * Handles a key on the settings screen.
     *
     * @param keyCode        int
     *
     * @return               boolean
     */
    final boolean handleMenuKey(int keyCode) {
        switch (keyCode) {
        case -7:
    
            // The dialog call is limited to screen 9, but saveSettings runs on every exit through
            // this key.
            if (GameCore.screenId == 9) {
                GameCore.screen.showDialog(0);
            }
    
            GameCore.saveSettings();
    
            // Returning false makes handleKey switch back to menu screen 6.
            return false;
    
        case -5:
        case -4:
        case -3:
        case 102:
        case 103:
        case 104:
    
            // Keys -3 and 102 step the highlighted setting down; the other four keys in this group
            // step it up.
            switch (subIndex) {
            case 0: // Sound
    
                if (!((-3 == keyCode) || (102 == keyCode))) {
                    GameCore.changeVolume(1); // Right
    
                    break;
                }
    
                GameCore.changeVolume(-1); // Left
                break;
    
            case 1: // Speed
    
                if (!((-3 == keyCode) || (102 == keyCode))) {
                    GameCore.changeSpeed(1);
    
                    break;
                }
    
                GameCore.changeSpeed(-1);
                break;
    
            case 2: // Vibrate
                GameCore.toggleVibration();
            }
    
            // Each adjustment asks Renderer2 for menu redraw 4 so the new value is painted.
            Renderer2.showMenu(4);
            break;
    
        case -2:
        case 98:
            // Up and down keys both add one modulo 2, so with two rows either direction toggles
            // between them.
            subIndex = (subIndex + 1) % 2;
    
            Renderer2.showMenu(4);
    
            break;
    
        case -1:
        case 116:
            subIndex = (subIndex + 1) % 2;
    
            Renderer2.showMenu(4);
    
            break;
        }
    
        return true;
    }

    /**
     * Draws the settings screen.
     */
    final void drawSettings() {
        // The dialog is 142 by 142 at the panel cursor. Rows below start 21 pixels down and are 20
        // apart.
        GameCore.panel.drawDialog(GameCore.panel.cursorX, GameCore.panel.cursorY, 142, 142,
            "游戏设定", true, 2);
    
        for (int i = 0; i < 2; i++) {
            // The highlighted row is filled black and outlined, one pixel higher than the
            // unhighlighted grey rows (+21 against +22).
            if (i == subIndex) {
                GameCore.setColor(0);
                GameCore.screen.fillRectBox((GameCore.panel.cursorX + 3) - 11, (GameCore.panel.cursorY + 21) + (i * 20),
                    201, 20);
                GameCore.setColorRgb(251, 176, 29);
                GameCore.screen.drawRectOutline((GameCore.panel.cursorX + 3) - 11, (GameCore.panel.cursorY + 21) + (i * 20),
                    201, 20);
            } else {
                GameCore.setColorRgb(55, 53, 55);
                GameCore.screen.fillRectBox((GameCore.panel.cursorX + 3) - 11, (GameCore.panel.cursorY + 22) + (i * 20),
                    201, 20);
            }
    
            Renderer.drawShadowText(soundOptions[i], GameCore.panel.cursorX + 25, (GameCore.panel.cursorY + 23) + (i * 20), 20);
            // The arrow sprite on the left and its mirrored copy on the right at +78 and +120
            // enclose the value drawn at +99.
            GameCore.screen.drawSprite(GameCore.screen.imageCache[10][131], GameCore.panel.cursorX + 78, (GameCore.panel.cursorY + 26) + (i * 20), 20,
                GameCore.screen.getTable(10, 131));
            GameCore.screen.drawImageFlipped(GameCore.screen.imageCache[10][131], GameCore.panel.cursorX + 120, (GameCore.panel.cursorY + 26) + (i * 20), 20, 1,
                GameCore.screen.getTable(10, 131));
        }
    
        GameCore.setPenColor(16777215);
        // Row 0 shows settings[0], or a fixed string when the value is 0. Row 1 shows settings[2]
        // + 1, so a stored 0 displays as 1.
        text = Renderer2.appendInt("", GameCore.settings[0]);
        Renderer.drawShadowText((GameCore.settings[0] == 0) ? "\u5173" : text, GameCore.panel.cursorX + 99, GameCore.panel.cursorY + 24, 17);
        text = Renderer2.appendInt("", GameCore.settings[2] + 1);
        Renderer.drawShadowText(text, GameCore.panel.cursorX + 99, (GameCore.panel.cursorY + 24) + 20, 17);
        // The note is laid out into the shared text lines on every frame before drawTextLines
        // paints them 90 pixels below the panel top.
        GameCore.screen.layoutText(soundDelayNote, (short) 1, 6, false);
        GameCore.setPenColor(16777215);
        GameCore.screen.drawTextLines(GameCore.panel.cursorX + 5, GameCore.panel.cursorY + 90, 0, 20);
    
        return;
    }

    /**
     * Draws the current help page.
     */
    final void drawHelpPage() {
        GameCore.panel.drawDialog(GameCore.panel.cursorX, GameCore.panel.cursorY, 142, 142,
            helpTitles[helpIndex], false, 1);
    
        // The scroll bar appears only when the laid-out text reports a positive lineHeight.
        if (GameCore.screen.textState.lineHeight > 0) {
            drawScrollBar(GameCore.screen.textPage - 69, GameCore.screen.textCount - 80, 142, 142);
        }
    
        GameCore.setPenColor(16777215);
        GameCore.screen.drawTextLines((GameCore.screen.textPage - 89) + 8, (GameCore.screen.textCount - 89) + 25, 0, 20);
        GameCore.screen.drawSprite(GameCore.screen.imageCache[10][131], (GameCore.screen.textPage + 79) - 32, (GameCore.screen.textCount - 91), 20,
            GameCore.screen.getTable(10, 131));
        GameCore.screen.drawImageFlipped(GameCore.screen.imageCache[10][131], (GameCore.screen.textPage + 79) + 2, (GameCore.screen.textCount - 91), 20, 1,
            GameCore.screen.getTable(10, 131));
        // The page indicator is built from helpIndex + 1 and 6, so the first page passes 1 and the
        // last passes 6.
        text = Renderer2.formatTriple("/", helpIndex + 1, 6);
        GameCore.screen.drawStringWithColor((GameCore.screen.textPage + 79) - 16, (GameCore.screen.textCount - 91) - 5, text, 17);
    
        return;
    }

    /**
     * Draws the scroll bar of the text box.
     *
     * @param x              int
     * @param y              int
     * @param width          int
     * @param height         int
    */
    static void drawScrollBar(int x, int y, int width, int height) {
        // The bar sits 15 pixels further right than the supplied x.
        x += 15;
    
        int posY = 0;
        GameCore.setColor(0);
        // The track is 3 wide and height − 5 tall; for a height of 142 that is 137, the same track
        // drawAbout draws itself.
        GameCore.screen.fillRectBox((x + width) + 4, y + 18, 3, height - 5);
    
        // Page count is lineHeight / 6 rounded up; for example, 14 gives 2 + 1 = 3.
        int maxPos = (GameCore.screen.textState.lineHeight / 6) + ((GameCore.screen.textState.lineHeight % 6) == 0 ? 0 : 1);
    
        if (maxPos != 0) {
            // The thumb moves 128 / pages pixels per page of six, using integer division. With 3
            // pages the step is 42, so lineCount 0, 6 and 12 give offsets 0, 42 and 84.
            posY = (GameCore.screen.textState.lineCount / 6) * (128 / maxPos);
        }
    
        GameCore.screen.drawSprite(GameCore.screen.imageCache[10][252], (x + width) + 2, (y + 25) + posY, 20,
            GameCore.screen.getTable(10, 252));
    
        return;
    }

    /**
     * Handles a key on the help screen.
     *
     * @param keyCode        int
     *
     * @return               boolean
     */
    final boolean handleHelpKey(int keyCode) {
        switch (keyCode) {
        // Returning false lets handleKey go back to menu screen 6.
        case -7:
            return false;
    
        case -4:
        case 104:
    
            // Moving forward from page 5 wraps to 0, and moving back from 0 wraps to 5. Each
            // change lays out the new page's text before the redraw.
            helpIndex++;
    
            if (helpIndex >= 6) {
                helpIndex = 0;
            }
    
            GameCore.screen.layoutText(helpTexts[helpIndex], (short) 1, 6, false);
    
            Renderer2.showMenu(4);
    
            break;
    
        case -3:
        case 102:
    
            helpIndex--;
    
            if (helpIndex < 0) {
                helpIndex = 5;
            }
    
            GameCore.screen.layoutText(helpTexts[helpIndex], (short) 1, 6, false);
    
            Renderer2.showMenu(4);
    
            break;
    
        case -2:
        case 98:
    
            // Scrolls down by six lines only while text exists and lineCount is still below
            // lineHeight; otherwise the key does nothing.
            if ((GameCore.screen.textState.lineHeight > 0)
                    && (GameCore.screen.textState.lineCount < GameCore.screen.textState.lineHeight)) {
                GameCore.screen.scrollText(6);
                Renderer2.showMenu(4);
    
                break;
            }
    
            break;
    
        case -1:
        case 116:
    
            // Scrolls up by six lines while lineCount is above zero.
            if (GameCore.screen.textState.lineCount > 0) {
                GameCore.screen.scrollText(-6);
                Renderer2.showMenu(4);
    
                break;
            }
    
            break;
        }
    
        return true;
    }

    /**
     * Draws the about screen.
     */
    final void drawAbout() {
        GameCore.panel.drawDialog(GameCore.panel.cursorX, GameCore.panel.cursorY, 142, 142,
            "游戏关于", true, 1);
    
        // The track and thumb match drawScrollBar with width and height 142, but the position is
        // fixed at 0 or 128 instead of being computed from text lines.
        int x = GameCore.screen.textPage - 69;
        int y = GameCore.screen.textCount - 80;
        GameCore.setColor(0);
        GameCore.screen.fillRectBox((x + 142) + 4, y + 18, 3, 137);
        int posY = creditsPageOne ? 0 : 128;
        GameCore.screen.drawSprite(GameCore.screen.imageCache[10][252], (x + 142) + 2, (y + 25) + posY,
            20, GameCore.screen.getTable(10, 252));
        GameCore.setPenColor(16777215);
    
        // Lines are 18 pixels apart from 22 below the panel top; page two reads index i + 9.
        for (int i = 0; i < 9; i++) {
            if (creditsPageOne) {
                GameCore.screen.drawStringWithColor(GameCore.panel.cursorX + 78, (GameCore.panel.cursorY + 22) + (i * 18), creditLines[i], 17
                    );
            } else {
                GameCore.screen.drawStringWithColor(GameCore.panel.cursorX + 78, (GameCore.panel.cursorY + 22) + (i * 18), creditLines[i + 9], 17
                    );
            }
        }
    
        return;
    }

    /**
     * Handles a key on the about screen.
     *
     * @param keyCode        int
     *
     * @return               boolean
     */
    final boolean handleAboutKey(int keyCode) {
        switch (keyCode) {
        case -7:
            return false;
    
        // The up keys and the down keys both flip the page, since there are only two pages.
        case -2:
        case 98:
            if (creditsPageOne) {
                creditsPageOne = false;
            } else {
                creditsPageOne = true;
            }
    
            break;
    
        case -1:
        case 116:
            if (creditsPageOne) {
                creditsPageOne = false;
            } else {
                creditsPageOne = true;
            }
    
            break;
        }
    
        return true;
    }

    /**
     * Load the images.
     */
    final void loadImages() {
        // Images are loaded only into empty cache entries, so entering screens again reuses what
        // is already loaded.
        for (int i = 0; i < 12; i++) {
            if (GameCore.screen.imageCache[10][i] == null) {
                GameCore.screen.imageCache[10][i] = GameCore.loadImage(new StringBuffer(
                            "/img/ImgUI[").append(i).append("].png")
                        .toString());
            }
        }
    
        if (GameCore.screen.imageCache[10][252] == null) {
            GameCore.screen.imageCache[10][252] = GameCore.loadImage("/img/ImgUI[252].png");
        }
    
        if (GameCore.screen.imageCache[10][131] == null) {
            GameCore.screen.imageCache[10][131] = GameCore.loadImage("/img/ImgUI[131].png");
        }
    
        if (GameCore.screen.imageCache[10][143] == null) {
            GameCore.screen.imageCache[10][143] = GameCore.loadImage("/img/ImgUI[143].png");
        }
    
        if (GameCore.screen.imageCache[10][144] == null) {
            GameCore.screen.imageCache[10][144] = GameCore.loadImage("/img/ImgUI[144].png");
        }
    
        if (GameCore.screen.imageCache[10][130] == null) {
            GameCore.screen.imageCache[10][130] = GameCore.loadImage("/img/ImgUI[130].png");
        }
    
        if (GameCore.screen.imageCache[10][16] == null) {
            GameCore.screen.imageCache[10][16] = GameCore.loadImage("/img/ImgUI[18].png");
        }
    
        if (GameCore.screen.imageCache[10][13] == null) {
            GameCore.screen.imageCache[10][13] = GameCore.loadImage("/img/ImgUI[13].png");
        }
    
        if (GameCore.screen.imageCache[10][132] == null) {
            GameCore.screen.imageCache[10][132] = GameCore.loadImage("/img/ImgUI[132].png");
        }
    
        if (GameCore.screen.imageCache[10][266] == null) {
            GameCore.screen.imageCache[10][266] = GameCore.loadImage("/img/ImgUI[266].png");
        }
    
        // Resetting cursorX here and choosing per-screen defaults below lets each screen start
        // from a known state.
        cursorX = 0;
    
        switch (GameCore.screenId) {
        case 6: // Menu
            GameCore.pageDrawn = false;
            return;
    
        case 8: // Help
            // The help screen starts on page 0 and lays out its text now, because handleHelpKey
            // lays out text only when the page changes.
            helpIndex = 0;
            GameCore.screen.layoutText(helpTexts[helpIndex], (short) 1, 6, false);
    
            return;
    
        case 9: // Settings
            subIndex = 0;
    
            return;
    
        case 11: // Exit
            GameCore.mapData.cursor = 0;
    
            break;
        }
    }

    /**
     * Handle a key press.
     *
     * @param keyCode        int
     */
    final void handleKey(int keyCode) {
        switch (GameCore.screenId) {
        case 6: // Menu
        {
            switch (keyCode) {
            case -2:
            case 98:
                // Down adds one modulo 7, so 6 wraps to 0. Up adds 6 before the modulo, so 0 wraps
                // to 6 without a negative remainder.
                selectedItem = (selectedItem + 1) % 7;
                cursorX = 0;
                Renderer2.showMenu(4);
                break;
    
            case -1:
            case 116:
                selectedItem = (((selectedItem + 7) - 1) % 7);
                cursorX = 0;
                Renderer2.showMenu(4);
                break;
    
            case -5:
            case 103:
    
                switch (selectedItem) {
                case 0:
                    // New game goes through loading screen 39 in updateLoading.
                    GameCore.setScreen(4, 39, false);
                    break;
    
                case 1:
                    // Continue checks only whether a record named "save0" exists. If not, screen 7
                    // is shown; if it exists, loading screen 40 reads slot 0 in updateLoading.
                    if (Renderer2.loadRecord("save0") != null) {
                        GameCore.setScreen(4, 40, false);
                    } else {
                        GameCore.setScreen(7, true);
                    }
    
                    break;
    
                case 2:
                    GameCore.setScreen(8, true);
                    break;
    
                case 3:
                    GameCore.setScreen(38, true);
                    break;
    
                case 4:
                    // The dialog is hidden before the settings screen opens.
                    Renderer2.hideDialog();
                    GameCore.setScreen(9, true);
                    break;
    
                case 5:
                    GameCore.setScreen(10, true);
                    break;
    
                case 6:
                    GameCore.setScreen(11, true);
                    break;
                }
    
                break;
            }
    
            break;
        }
    
        case 7: // No saved game
    
            // On screen 7, keys -5 and 103 return to the menu; -7 and every other key leave the
            // screen as it is.
            boolean result = true;
            int key = keyCode;
    
            if ((-7 == key)) {
                result = true;
            } else if (((-5 == key) || (103 == key))) {
                result = false;
            } else {
                result = true;
            }
    
    
            if (!result) {
                GameCore.setScreen(6, false);
            }
    
            break;
    
        case 8: // Help
    
            // Each sub-screen handler returns false to request the menu; otherwise the screen
            // stays and the handler has already redrawn as needed.
            if (!handleHelpKey(keyCode)) {
                GameCore.setScreen(6, false);
            }
    
            break;
    
        case 9: // Settings
    
            if (!handleMenuKey(keyCode)) {
                GameCore.setScreen(6, false); // 游戏设定->游戏菜单
            }
    
            break;
    
        case 10: // About
    
            if (!handleAboutKey(keyCode)) {
                GameCore.setScreen(6, false); // 游戏关于->游戏菜单
            }
    
            break;
    
        case 11: // Exit
    
            // On the exit screen, -7 moves to confirmation screen 37, while -5 and -6 return to
            // the menu.
            boolean exit = true;
            int key2 = keyCode;
    
            if ((-7 == key2)) {
                GameCore.setScreen(37, true);
                exit = true;
            } else if (((-5 == key2) || (-6 == key2))) {
                exit = false;
            } else {
                exit = true;
            }
    
    
            if (!exit) {
                GameCore.setScreen(6, false); // 退出->选择“否”
            }
    
            break;
    
        case 37: // Exit confirmation
            int key3 = keyCode;
    
            if ((-7 == key3)) {
                // Key -7 ends the application. Keys -5 and -6 only clear exitRequested and leave the
                // state unchanged.
                GameCore.midlet.destroyApp(true);
            }
    
            if ((-5 == key3) || (-6 == key3)) {
                GameCore.exitRequested = false;
            }
    
            break;
    
        case 38: // More games
            int key1 = keyCode;
    
            // Key -7 returns to the menu from the more-games screen; -5 and -6 clear exitRequested
            // and stay.
            if ((-7 == key1)) {
                GameCore.setScreen(6, true);
            }
    
            if ((-5 == key1) || (-6 == key1)) {
                GameCore.exitRequested = false;
            }
    
            break;
        }
    }

    /**
     * Draws the loading screen and, for a continued game, loads slot 0.
    */
    final void updateLoading() {
        // Every call counts a frame and repaints a black 320×240 screen with a centred white
        // message before any screen-specific work.
        loadTicks++;
        GameCore.setColorRgb(0, 0, 0);
        GameCore.screen.fillRectBox(0, 0, 320, 240);
        GameCore.setColorRgb(255, 255, 255);
        GameCore.screen.drawStringWithColor(160, 120, "\u52a0\u8f7d\u4e2d\u2026", 17);
    
        switch (GameCore.screenId) {
        case 39: // New game
    
            // The count starts again on each loading page, so a later continue loads on its 10th.
            loadTicks = 0;
            GameCore.setScreen(2, 12, true);
    
            return;
    
        case 40: // Loading
    
    
            // The equality test means the load happens on one frame. With the counter at 0 on
            // entry, that is the tenth call.
            if ((loadTicks) == 10) {
                // The screen change is requested before the record is parsed.
                GameCore.setScreen(2, 14, true);
                savePath = Renderer2.appendInt("save", 0);
    
                byte[] data = null;
    
                // When the record is missing, data stays null and parsing is skipped, but the
                // level setup after this block still runs.
                if (Renderer2.loadRecord(savePath) != null) {
                    data = Renderer2.loadRecord(savePath);
                }
    
                if (data != null) {
                    dataOffset = 0;
    
                    for (int i = 0; i < 3; i++) {
                        GameCore.battleState.pendingIds[i] = 0;
                        // The first three bytes are the area and position written by saveGame.
                        // They are passed through unsignedByte instead of being used raw.
                        GameCore.battleState.pendingIds[i] = GameCore.screen.unsignedByte(data[i], i);
                    }
    
                    // The fourth pending value is set to 1 and does not come from the record.
                    GameCore.battleState.pendingIds[3] = 1;
                    dataOffset += 3;
                    // Each field is set to 0 before its read, so readIntFromBytes receives 0 as
                    // its first argument. The offsets from here match the saveGame player block.
                    GameCore.playerData.player.turn = 0;
                    GameCore.playerData.player.turn = Renderer2.readIntFromBytes(GameCore.playerData.player.turn, data, dataOffset);
    
                    for (int i = 0; i < 3; i++) {
                        GameCore.playerData.player.enemyIds[i] = 0;
                        GameCore.playerData.player.enemyIds[i] = Renderer2.readIntFromBytes(GameCore.playerData.player.enemyIds[i], data,
                                dataOffset + 4 + i * 4);
                    }
    
                    GameCore.playerData.player.statPoints = 0;
                    GameCore.playerData.player.statPoints = Renderer2.readIntFromBytes(GameCore.playerData.player.statPoints, data, dataOffset + 16);
                    GameCore.playerData.player.skillPoints = 0;
                    GameCore.playerData.player.skillPoints = Renderer2.readIntFromBytes(GameCore.playerData.player.skillPoints, data, dataOffset + 20);
                    GameCore.playerData.player.kills = 0;
                    GameCore.playerData.player.kills = Renderer2.readIntFromBytes(GameCore.playerData.player.kills, data, dataOffset + 24);
    
                    for (int i = 0; i < 4; i++) {
                        GameCore.playerData.player.actions[i] = 0;
                        GameCore.playerData.player.actions[i] = Renderer2.readIntFromBytes(GameCore.playerData.player.actions[i], data,
                                dataOffset + 28 + i * 4);
                    }
    
                    for (int i = 0; i < 3; i++) {
                        GameCore.playerData.player.actionTypes[i] = 0;
                        // data holds Java bytes, which are signed, so a single-char field read
                        // this way lies in -128..127.
                        GameCore.playerData.player.actionTypes[i] = data[dataOffset + 44 + i];
                    }
    
                    GameCore.playerData.player.attackerIndex = 0;
                    GameCore.playerData.player.attackerIndex = Renderer2.readIntFromBytes(GameCore.playerData.player.attackerIndex, data, dataOffset + 47);
                    GameCore.playerData.player.defenderIndex = 0;
                    GameCore.playerData.player.defenderIndex = Renderer2.readIntFromBytes(GameCore.playerData.player.defenderIndex, data, dataOffset + 51);
                    GameCore.playerData.player.skillId = 0;
                    GameCore.playerData.player.skillId = Renderer2.readIntFromBytes(GameCore.playerData.player.skillId, data, dataOffset + 55);
                    GameCore.playerData.player.gold = 0;
                    GameCore.playerData.player.gold = Renderer2.readIntFromBytes(GameCore.playerData.player.gold, data, dataOffset + 59);
    
                    for (int i = 0; i < 6; i++) {
                        GameCore.playerData.player.effects[i] = 0;
                        GameCore.playerData.player.effects[i] = data[dataOffset + 63 + i];
                    }
    
                    for (int i = 0; i < 6; i++) {
                        GameCore.playerData.player.effectValues[i] = 0;
                        GameCore.playerData.player.effectValues[i] = Renderer2.readIntFromBytes(GameCore.playerData.player.effectValues[i], data,
                                dataOffset + 69 + i * 4);
                    }
    
                    // Skipping 93 and then 40 mirrors the saveGame block sizes; any change to one
                    // side must change the other.
                    dataOffset += 93;
                    GameCore.playerData.actorStats[0].level = 0;
                    GameCore.playerData.actorStats[0].level = Renderer2.readIntFromBytes(GameCore.playerData.actorStats[0].level, data, dataOffset);
                    GameCore.playerData.actorStats[0].hp = 0;
                    GameCore.playerData.actorStats[0].hp = Renderer2.readIntFromBytes(GameCore.playerData.actorStats[0].hp, data, dataOffset + 4);
                    GameCore.playerData.actorStats[0].maxHp = 0;
                    GameCore.playerData.actorStats[0].maxHp = Renderer2.readIntFromBytes(GameCore.playerData.actorStats[0].maxHp, data, dataOffset + 8);
                    GameCore.playerData.actorStats[0].mp = 0;
                    GameCore.playerData.actorStats[0].mp = Renderer2.readIntFromBytes(GameCore.playerData.actorStats[0].mp, data, dataOffset + 12);
                    GameCore.playerData.actorStats[0].maxMp = 0;
                    GameCore.playerData.actorStats[0].maxMp = Renderer2.readIntFromBytes(GameCore.playerData.actorStats[0].maxMp, data, dataOffset + 16);
                    GameCore.playerData.actorStats[0].attack = 0;
                    GameCore.playerData.actorStats[0].attack = Renderer2.readIntFromBytes(GameCore.playerData.actorStats[0].attack, data, dataOffset + 20);
                    GameCore.playerData.actorStats[0].defense = 0;
                    GameCore.playerData.actorStats[0].defense = Renderer2.readIntFromBytes(GameCore.playerData.actorStats[0].defense, data, dataOffset + 24);
                    GameCore.playerData.actorStats[0].elementAttack = 0;
                    GameCore.playerData.actorStats[0].elementAttack = Renderer2.readIntFromBytes(GameCore.playerData.actorStats[0].elementAttack, data, dataOffset + 28);
                    GameCore.playerData.actorStats[0].elementDefense = 0;
                    GameCore.playerData.actorStats[0].elementDefense = Renderer2.readIntFromBytes(GameCore.playerData.actorStats[0].elementDefense, data, dataOffset + 32);
                    GameCore.playerData.actorStats[0].accuracy = 0;
                    GameCore.playerData.actorStats[0].accuracy = Renderer2.readIntFromBytes(GameCore.playerData.actorStats[0].accuracy, data, dataOffset + 36);
                    dataOffset += 40;
    
                    for (int i = 0; i < 6; i++) {
                        GameCore.playerData.levelCounts[i] = 0;
                        GameCore.playerData.levelCounts[i] = Renderer2.readIntFromBytes(GameCore.playerData.levelCounts[i], data,
                                dataOffset + i * 4);
                    }
    
                    dataOffset += 24;
    
                    // Bags are read in the same weapon, armor, helmet, gloves, boots, accessory
                    // order at 21 chars per entry.
                    for (int i = 0; i < 20; i++) {
                        GameCore.playerData.weaponBag[i].tileCount = 0;
                        GameCore.playerData.weaponBag[i].tileCount = Renderer2.readIntFromBytes(GameCore.playerData.weaponBag[i].tileCount, data, dataOffset);
    
                        for (int j = 0; j < 17; j++) {
                            GameCore.playerData.weaponBag[i].tileFlags[j] = 0;
                            GameCore.playerData.weaponBag[i].tileFlags[j] = data[dataOffset + 4 + j];
                        }
    
                        dataOffset += 21;
                    }
    
                    for (int i = 0; i < 20; i++) {
                        GameCore.playerData.armorBag[i].tileCount = 0;
                        GameCore.playerData.armorBag[i].tileCount = Renderer2.readIntFromBytes(GameCore.playerData.armorBag[i].tileCount, data, dataOffset);
    
                        for (int j = 0; j < 17; j++) {
                            GameCore.playerData.armorBag[i].tileFlags[j] = 0;
                            GameCore.playerData.armorBag[i].tileFlags[j] = data[dataOffset + 4 + j];
                        }
    
                        dataOffset += 21;
                    }
    
                    for (int i = 0; i < 20; i++) {
                        GameCore.playerData.helmetBag[i].tileCount = 0;
                        GameCore.playerData.helmetBag[i].tileCount = Renderer2.readIntFromBytes(GameCore.playerData.helmetBag[i].tileCount, data, dataOffset);
    
                        for (int j = 0; j < 17; j++) {
                            GameCore.playerData.helmetBag[i].tileFlags[j] = 0;
                            GameCore.playerData.helmetBag[i].tileFlags[j] = data[dataOffset + 4 + j];
                        }
    
                        dataOffset += 21;
                    }
    
                    for (int i = 0; i < 20; i++) {
                        GameCore.playerData.glovesBag[i].tileCount = 0;
                        GameCore.playerData.glovesBag[i].tileCount = Renderer2.readIntFromBytes(GameCore.playerData.glovesBag[i].tileCount, data, dataOffset);
    
                        for (int j = 0; j < 17; j++) {
                            GameCore.playerData.glovesBag[i].tileFlags[j] = 0;
                            GameCore.playerData.glovesBag[i].tileFlags[j] = data[dataOffset + 4 + j];
                        }
    
                        dataOffset += 21;
                    }
    
                    for (int i = 0; i < 20; i++) {
                        GameCore.playerData.bootsBag[i].tileCount = 0;
                        GameCore.playerData.bootsBag[i].tileCount = Renderer2.readIntFromBytes(GameCore.playerData.bootsBag[i].tileCount, data, dataOffset);
    
                        for (int j = 0; j < 17; j++) {
                            GameCore.playerData.bootsBag[i].tileFlags[j] = 0;
                            GameCore.playerData.bootsBag[i].tileFlags[j] = data[dataOffset + 4 + j];
                        }
    
                        dataOffset += 21;
                    }
    
                    for (int i = 0; i < 20; i++) {
                        GameCore.playerData.accessoryBag[i].tileCount = 0;
                        GameCore.playerData.accessoryBag[i].tileCount = Renderer2.readIntFromBytes(GameCore.playerData.accessoryBag[i].tileCount, data, dataOffset);
    
                        for (int j = 0; j < 17; j++) {
                            GameCore.playerData.accessoryBag[i].tileFlags[j] = 0;
                            GameCore.playerData.accessoryBag[i].tileFlags[j] = data[dataOffset + 4 + j];
                        }
    
                        dataOffset += 21;
                    }
    
                    for (int i = 0; i < 40; i++) {
                        GameCore.playerData.skillBook[i].index = 0;
                        GameCore.playerData.skillBook[i].index = Renderer2.readIntFromBytes(GameCore.playerData.skillBook[i].index, data,
                                dataOffset);
    
    
                        for (int j = 0; j < 4; j++) {
                            GameCore.playerData.skillBook[i].flags[j] = 0;
                            GameCore.playerData.skillBook[i].flags[j] = data[dataOffset + 4 + j];
                        }
    
                        // Bag values are not saved. For codes with a positive id they are rebuilt
                        // from GameItemData.consumableEffects, while entries with id 0 keep whatever values
                        // they already had.
                        int id = GameCore.screen.unsignedShortAt(GameCore.playerData.skillBook[i].flags, 1);
    
                        if (id > 0) {
                            GameCore.playerData.skillBook[i].savedValues[0] = 0;
                            GameCore.playerData.skillBook[i].savedValues[0] = GameCore.screen.unsignedShortAt(GameItemData.consumableEffects[id], 1);
                            GameCore.playerData.skillBook[i].savedValues[1] = 0;
                            GameCore.playerData.skillBook[i].savedValues[1] = GameCore.screen.unsignedShortAt(GameItemData.consumableEffects[id], 2);
                        }
    
                        dataOffset += 8;
                    }
    
                    GameCore.playerData.skillCount = 0;
                    GameCore.playerData.skillCount = Renderer2.readIntFromBytes(GameCore.playerData.skillCount, data, dataOffset);
                    dataOffset += 4;
    
                    for (int i = 0; i < 12; i++) {
                        GameCore.playerData.skills[i].index = 0;
                        GameCore.playerData.skills[i].index = Renderer2.readIntFromBytes(GameCore.playerData.skills[i].index, data, dataOffset);
    
    
                        for (int j = 0; j < 4; j++) {
                            GameCore.playerData.skills[i].flags[j] = 0;
                            GameCore.playerData.skills[i].flags[j] = data[dataOffset + 4 + j];
                        }
    
                        // The skill's savedValues is replaced with a new array from
                        // Renderer2.newIntArray(0, 8) before index 1 is filled.
                        GameCore.playerData.skills[i].savedValues = Renderer2.newIntArray(0, 8);
    
                        int id = GameCore.screen.unsignedShortAt(GameCore.playerData.skills[i].flags, 1);
    
                        if (id > 0) {
                            // The stored level is 1-based. A value of 3 reads shoeStats[id] at
                            // position 2, and a stored 0 leaves savedValues[1] as newly created.
                            int lv = GameCore.screen.unsignedShortAt(GameCore.playerData.skills[i].flags, 3);
                            lv -= 1;
    
                            if (lv >= 0) {
                                GameCore.playerData.skills[i].savedValues[1] = 0;
                                GameCore.playerData.skills[i].savedValues[1] = GameCore.screen.unsignedShortAt(GameItemData.shoeStats[id], lv);
                            }
                        }
    
                        dataOffset += 8;
                    }
    
                    // Weapon pairs, quests, the four GameData tables and the stats tail follow in
                    // the saveGame order.
                    for (int i = 0; i < 6; i++) {
                        GameCore.playerData.weapons[i].first = 0;
                        GameCore.playerData.weapons[i].first = Renderer2.readIntFromBytes(GameCore.playerData.weapons[i].first, data, dataOffset);
                        GameCore.playerData.weapons[i].second = 0;
                        GameCore.playerData.weapons[i].second = Renderer2.readIntFromBytes(GameCore.playerData.weapons[i].second, data,
                                dataOffset + 4);
                        dataOffset += 8;
                    }
    
                    for (int i = 0; i < 7; i++) {
                        GameCore.playerData.mainQuest.progress[i] = 0;
                        GameCore.playerData.mainQuest.progress[i] = data[dataOffset + i];
                    }
    
                    dataOffset += 7;
                    GameCore.playerData.sideQuestCount = 0;
                    GameCore.playerData.sideQuestCount = Renderer2.readIntFromBytes(GameCore.playerData.sideQuestCount, data, dataOffset);
                    dataOffset += 4;
    
                    for (int i = 0; i < 20; i++) {
                        for (int j = 0; j < 3; j++) {
                            GameCore.playerData.sideQuests[i].progress[j] = 0;
                            GameCore.playerData.sideQuests[i].progress[j] = data[dataOffset + j];
                        }
    
                        dataOffset += 3;
                    }
    
                    for (int i = 0; i < 11; i++) {
                        GameData.spriteSizes[i] = 0;
                        GameData.spriteSizes[i] = data[dataOffset + i];
                    }
    
                    dataOffset += 11;
    
                    for (int i = 0; i < 20; i++) {
                        GameData.spriteFrames[i] = 0;
                        GameData.spriteFrames[i] = data[dataOffset + i];
                    }
    
                    dataOffset += 20;
    
                    for (int i = 0; i < 8; i++) {
                        GameData.itemPrices[i] = 0;
                        GameData.itemPrices[i] = data[dataOffset + i];
                    }
    
                    dataOffset += 8;
    
                    for (int i = 0; i < 5; i++) {
                        GameData.levelRequirements[i] = 0;
                        GameData.levelRequirements[i] = data[dataOffset + i];
                    }
    
                    dataOffset += 5;
                    GameCore.stats.spawnCount = 0;
                    GameCore.stats.spawnCount = Renderer2.readIntFromBytes(GameCore.stats.spawnCount, data, dataOffset);
                    dataOffset += 4;
    
                    for (int i = 0; i < 9; i++) {
                        GameCore.stats.counterSlots[i] = 0;
                        GameCore.stats.counterSlots[i] = data[dataOffset + i];
                    }
    
                    dataOffset += 9;
    
                    for (int i = 0; i < 28; i++) {
                        GameCore.stats.slotStates[i] = 0;
                        GameCore.stats.slotStates[i] = data[dataOffset + i];
                    }
    
                    dataOffset += 28;
                }
    
                // The level is entered and battle state reset after the block, whether or not a
                // record was found.
                GameCore.battleState.enterLevel(true);
                GameCore.battleState.reset();
                GameCore.battleState.markDefeat();
                // Zeroing the counter prevents the equality test from matching again until the
                // count climbs back to 10.
                loadTicks = 0;
            }
    
            break;
    
        default:
    
            break;
        }
    }
}

final class GameMenu2 {
    //~ Instance fields ------------------------------------------------------

    Counter[] saveSlots = new Counter[2];
    /**
     * Persisted as the first int of the header. loadHeader sets it true only when that int is
     * greater than zero.
     */
    boolean hasSave;
    int cursorX;
    int selectedItem;
    int subIndex;
    int rowCount;
    boolean pendingSave;
    boolean pendingLoad;
    int helpIndex;
    /**
     * Record name of the slot last written or read, built as "save" followed by the slot index.
     */
    private String savePath;
    /**
     * Shared write/read cursor for the save code. Every save or load method resets it to 0 before
     * use, so the value left over from a previous call never matters.
     */
    int dataOffset;
    private String text = "";
    /**
     * Only the first two entries are drawn and selectable, because drawSettings and the subIndex
     * wrap both use a count of 2.
     */
    private String[] soundOptions = {"声音", "速度", "震动"};
    private String soundDelayNote = "在特殊的手机上会出现声音迟延问题。";
    private String[] helpTitles = {
        "<操作方法>", "<信息栏>", "<养成>", "<使用装备>", "<关于任务>", "<要塞>"
    };
    /**
     * Must keep exactly six entries, matching helpTitles and the 0..5 wrap in handleHelpKey.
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
     * Eighteen lines shown nine per page: page one uses indices 0..8 and page two uses 9..17.
     */
    private String[] creditLines = {
        "游戏名称：", "天子玄奇(正版)", "版权提供：", "示例游戏", "开发工作室", "国内授权：",
        "示例授权", "代理机构", "客服电话：", "400-000-0000", "邮箱：", "support@studio.example",
        "中国大陆地区由", "示例发行商", "(EXAMPLE)发行", "", "", ""
    };
    /**
     * Order matters: handleKey maps selectedItem 0..6 to states by position, and drawMainMenu
     * colours index 3 differently.
     */
    private String[] mainItems = {
        "开始游戏", "继续游戏", "游戏说明", "更多游戏", "游戏设定", "游戏关于", "退出游戏"
    };
    /**
     * Starts on page one each time a new menu object is created. It is not reset when the about
     * screen is reopened.
     */
    private boolean creditsPageOne = true;
    /**
     * Counts updateLoading calls. The continue path acts only on the tenth call, then resets it to
     * 0.
     */
    private int loadTicks;

    //~ Constructors ---------------------------------------------------------

    public GameMenu2() {
        for (int i = 0; i < 2; i++) {
            saveSlots[i] = new Counter(this);
        }
    }

    //~ Methods --------------------------------------------------------------

    /**
     * Saves the header.
     */
    final void saveHeader() {
        // The header is laid out from offset 0, independent of any earlier saveGame call.
        dataOffset = 0;
        char[] header = new char[28];
        int flag = 0;

        if (hasSave) {
            flag = 1;
        }

        Util.writeIntToChars(flag, header, dataOffset);
        dataOffset += 4;

        for (int i = 0; i < 2; i++) {
            Util.writeIntToChars(saveSlots[i].min, header, dataOffset);
            dataOffset += 4;

            Util.writeIntToChars(saveSlots[i].max, header, dataOffset);
            dataOffset += 4;
            Util.writeIntToChars(saveSlots[i].current, header, dataOffset);
            dataOffset += 4;
        }

        // The length passed here must equal the header array size and the offsets written above.
        Util.saveCharsToStore(header, "save_header.dat", 28);
    }

    /**
     * Loads the header.
     */
    final void loadHeader() {
        byte[] headerData = null;

        // The store is read twice, once for the null test and once for the data. A missing record
        // returns before any field is touched.
        if (Util.loadBytesFromStore("save_header.dat") != null) {
            headerData = Util.loadBytesFromStore("save_header.dat");
        } else {
            return;
        }

        if (headerData != null) {
            dataOffset = 0;

            if (Util.readIntFromBytes(0, headerData, dataOffset) > 0) {
                hasSave = true;
            } else {
                hasSave = false;
            }

            dataOffset += 4;

            for (int i = 0; i < 2; i++) {
                // Offsets 4, 8 and 12 hold slot 0; offsets 16, 20 and 24 hold slot 1. This must
                // stay in step with saveHeader.
                saveSlots[i].min = Util.readIntFromBytes(saveSlots[i].min,
                        headerData, dataOffset);
                dataOffset += 4;
                saveSlots[i].max = Util.readIntFromBytes(saveSlots[i].max,
                        headerData, dataOffset);
                dataOffset += 4;
                saveSlots[i].current = Util.readIntFromBytes(saveSlots[i].current,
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
        // 3417 chars are allocated. The fields below end at offset 3304, and the remaining chars
        // keep their default zero value.
        char[] saveData = new char[3417];
        dataOffset = 0;
        // Area id is stored plus one.
        Util.writeChar(saveData, dataOffset, Game.world.area.id + 1);

        // Position is stored divided by 20, so it loses the remainder. For example, x = 415 is
        // saved as 20 and restores to a multiple of 20.
        Util.writeChar(saveData, dataOffset + 1, Game.player.sprites[0].position[0] / 20); // tx
        Util.writeChar(saveData, dataOffset + 2, Game.player.sprites[0].position[1] / 20); // ty
        dataOffset += 3;
        // Stats block, 93 chars in total: money at +0, jade at +4..+15, hp/mp/rage at +16/+20/+24,
        // attributes at +28..+43, three single-char flags at +44..+46, max values and points at
        // +47..+62, six skill levels at +63..+68, and six skill exps at +69..+92.
        Util.writeIntToChars(Game.player.stats.money, saveData, dataOffset);

        for (int i = 0; i < 3; i++)
            Util.writeIntToChars(Game.player.stats.jade[i], saveData, dataOffset + 4 + i * 4);

        Util.writeIntToChars(Game.player.stats.hp, saveData, dataOffset + 16);
        Util.writeIntToChars(Game.player.stats.mp, saveData, dataOffset + 20);
        Util.writeIntToChars(Game.player.stats.rage, saveData, dataOffset + 24);

        for (int i = 0; i < 4; i++)
            Util.writeIntToChars(Game.player.stats.attributes[i], saveData, dataOffset + 28 + i * 4);

        for (int i = 0; i < 3; i++)
            saveData[dataOffset + 44 + i] = (char) Game.player.stats.flags[i];

        Util.writeIntToChars(Game.player.stats.maxHp, saveData, dataOffset + 47);
        Util.writeIntToChars(Game.player.stats.maxMp, saveData, dataOffset + 51);
        Util.writeIntToChars(Game.player.stats.maxRage, saveData, dataOffset + 55);
        Util.writeIntToChars(Game.player.stats.points, saveData, dataOffset + 59);

        for (int i = 0; i < 6; i++)
            saveData[dataOffset + 63 + i] = (char) Game.player.stats.skillLevels[i];

        for (int i = 0; i < 6; i++)
            Util.writeIntToChars(Game.player.stats.skillExp[i], saveData, dataOffset + 69 + i * 4);

        // Advance past the stats block that started at offset 3: 3 + 93 = 96.
        dataOffset += 93;
        // Party member 0 only: ten ints, 40 chars, offsets 96..135.
        Util.writeIntToChars(Game.player.members[0].level, saveData, dataOffset);
        Util.writeIntToChars(Game.player.members[0].exp, saveData, dataOffset + 4);
        Util.writeIntToChars(Game.player.members[0].nextExp, saveData, dataOffset + 8);
        Util.writeIntToChars(Game.player.members[0].attack, saveData, dataOffset + 12);
        Util.writeIntToChars(Game.player.members[0].defense, saveData, dataOffset + 16);
        Util.writeIntToChars(Game.player.members[0].agility, saveData, dataOffset + 20);
        Util.writeIntToChars(Game.player.members[0].strength, saveData, dataOffset + 24);
        Util.writeIntToChars(Game.player.members[0].vitality, saveData, dataOffset + 28);
        Util.writeIntToChars(Game.player.members[0].energy, saveData, dataOffset + 32);
        Util.writeIntToChars(Game.player.members[0].luck, saveData, dataOffset + 36);
        dataOffset += 40;

        for (int i = 0; i < 6; i++)
            Util.writeIntToChars(Game.player.bonuses[i], saveData, dataOffset + i * 4);

        dataOffset += 24;

        // Six equipment groups follow, each with 20 entries of 21 chars (a 4-char count plus 17
        // data chars). That is 6 * 20 * 21 = 2520 chars, offsets 160..2679.
        for (int i = 0; i < 20; i++) {
            Util.writeIntToChars(Game.player.weapons[i].count, saveData, dataOffset);

            for (int j = 0; j < 17; j++)
                saveData[dataOffset + 4 + j] = (char) Game.player.weapons[i].data[j];

            dataOffset += 21;
        }

        for (int i = 0; i < 20; i++) {
            Util.writeIntToChars(Game.player.armors[i].count, saveData, dataOffset);

            for (int j = 0; j < 17; j++)
                saveData[dataOffset + 4 + j] = (char) Game.player.armors[i].data[j];

            dataOffset += 21;
        }

        for (int i = 0; i < 20; i++) {
            Util.writeIntToChars(Game.player.helmets[i].count, saveData, dataOffset);

            for (int j = 0; j < 17; j++)
                saveData[dataOffset + 4 + j] = (char) Game.player.helmets[i].data[j];

            dataOffset += 21;
        }

        for (int i = 0; i < 20; i++) {
            Util.writeIntToChars(Game.player.boots[i].count, saveData, dataOffset);

            for (int j = 0; j < 17; j++)
                saveData[dataOffset + 4 + j] = (char) Game.player.boots[i].data[j];

            dataOffset += 21;
        }

        for (int i = 0; i < 20; i++) {
            Util.writeIntToChars(Game.player.rings[i].count, saveData, dataOffset);

            for (int j = 0; j < 17; j++)
                saveData[dataOffset + 4 + j] = (char) Game.player.rings[i].data[j];

            dataOffset += 21;
        }

        for (int i = 0; i < 20; i++) {
            Util.writeIntToChars(Game.player.necklaces[i].count, saveData, dataOffset);

            for (int j = 0; j < 17; j++)
                saveData[dataOffset + 4 + j] = (char) Game.player.necklaces[i].data[j];

            dataOffset += 21;
        }

        // Bag: 40 entries of 8 chars (amount, then a 4-char code), offsets 2680..2999.
        for (int i = 0; i < 40; i++) {
            Util.writeIntToChars(Game.player.bag[i].amount, saveData, dataOffset);

            for (int j = 0; j < 4; j++)
                saveData[dataOffset + 4 + j] = (char) Game.player.bag[i].code[j];

            dataOffset += 8;
        }

        Util.writeIntToChars(Game.player.gold, saveData, dataOffset);
        dataOffset += 4;

        // Skills: 12 entries of 8 chars, offsets 3004..3099. Only amount and code are saved;
        // values are rebuilt on load.
        for (int i = 0; i < 12; i++) {
            Util.writeIntToChars(Game.player.skills[i].amount, saveData, dataOffset);

            for (int j = 0; j < 4; j++)
                saveData[dataOffset + 4 + j] = (char) Game.player.skills[i].code[j];

            dataOffset += 8;
        }

        // Six shortcuts, each a type int and an index int, 48 chars.
        for (int i = 0; i < 6; i++) {
            Util.writeIntToChars(Game.player.shortcuts[i].type, saveData, dataOffset);
            Util.writeIntToChars(Game.player.shortcuts[i].index, saveData, dataOffset + 4);
            dataOffset += 8;
        }

        for (int i = 0; i < 7; i++)
            saveData[dataOffset + i] = (char) Game.player.questLog.states[i];

        dataOffset += 7;
        Util.writeIntToChars(Game.player.storyPoints, saveData, dataOffset);
        dataOffset += 4;

        // Twenty NPCs with 3 flag chars each, 60 chars.
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 3; j++)
                saveData[dataOffset + j] = (char) Game.player.npcs[i].flags[j];

            dataOffset += 3;
        }

        for (int i = 0; i < 11; i++)
            saveData[dataOffset + i] = (char) QuestFlags.mainQuests[i];

        dataOffset += 11;

        for (int i = 0; i < 20; i++)
            saveData[dataOffset + i] = (char) QuestFlags.sideQuests[i];

        dataOffset += 20;

        for (int i = 0; i < 8; i++)
            saveData[dataOffset + i] = (char) QuestFlags.fortresses[i];

        dataOffset += 8;

        for (int i = 0; i < 5; i++)
            saveData[dataOffset + i] = (char) QuestFlags.events[i];

        dataOffset += 5;
        Util.writeIntToChars(Game.world.progress, saveData, dataOffset);
        dataOffset += 4;

        for (int i = 0; i < 9; i++)
            saveData[dataOffset + i] = (char) Game.world.switches[i];

        dataOffset += 9;

        for (int i = 0; i < 28; i++)
            saveData[dataOffset + i] = (char) Game.world.visited[i];

        dataOffset += 28;
        // The record name depends only on the slot index, so saving to the same slot overwrites
        // the previous save.
        savePath = Util.appendInt("save", slotIndex);
        Util.saveCharsToStore(saveData, savePath, 3417);
        // The slot summary is updated only after the record is written. saveHeader then persists
        // it together with the current hasSave value.
        saveSlots[slotIndex].min = 1;
        saveSlots[slotIndex].max = Game.player.members[0].level;
        saveSlots[slotIndex].current = Game.scene.playTime;
        saveHeader();

        // Always returns true. The shown code never reports a failed write.
        return true;
    }

    /**
     * Draw the main menu.
     */
    final void drawMainMenu() {
        Game.screen.drawImage(Game.screen.images[12][0], 0, 0, 20, Game.screen.imageInfo(12, 0));
        Game.screen.drawImage(Game.screen.images[10][0], Game.screen.centerX + 15, 10, 17, Game.screen.imageInfo(10, 0));

        for (int i = 0; i < 7; i++) {
            int textColor = 16777215;

            if (i == 3) {
                // Item 3 is drawn in green when not selected. When it is selected, a red overlay
                // string is drawn on top.
                textColor = 65280;
            }

            int itemX = Game.screen.centerX;
            int itemY = Game.screen.centerY - 80 + i * 30;
            String itemName = mainItems[i];
            boolean isSelected = selectedItem == i;
            int itemColor = textColor;

            if (isSelected) {
                Game.setColor(6, 87, 92);
                Game.screen.fillGradient((itemX - 68), (itemY - 12), (itemX + 68),
                        (itemY + 11), Integer.MIN_VALUE, 415580);

                // The cursor is drawn only while cursorX is 0..8, stepping 11 pixels from 46 left
                // of centre.
                if (cursorX < 9) {
                    Game.screen.drawImage(Game.screen.images[10][3],
                            ((itemX - 46) + (cursorX * 11)), itemY, 3,
                            Game.screen.imageInfo(10, 3));
                }

                Game.screen.drawImage(Game.screen.images[10][2], itemX, itemY, 3, Game.screen.imageInfo(10, 2));
                Game.screen.drawString(itemX, itemY - 10, itemName, 17, itemColor);

                if (selectedItem == 3) {
                    Game.screen.drawString(itemX, itemY - 10,
                            "\u66f4\u591a\u6e38\u620f", 17, 16711680);
                }
            } else {
                if (!isSelected) {
                    Game.screen.drawImage(Game.screen.images[10][1], itemX, itemY, 3,
                            Game.screen.imageInfo(10, 1));
                    Game.screen.drawString(itemX, itemY - 10, itemName, 17,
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
    
            if (Game.state == 9) {
                Game.screen.playMusic(0);
            }
    
            Game.saveSettings();
    
            return false;
    
        case -5:
        case -4:
        case -3:
        case 102:
        case 103:
        case 104:
    
            switch (subIndex) {
            case 0: // Sound
    
                // Keys -3 and 102 decrease the value; every other key in this group increases it.
                if (!((-3 == keyCode) || (102 == keyCode))) {
                    Game.changeVolume(1); // Right
    
                    break;
                }
    
                Game.changeVolume(-1); // Left
                break;
    
            case 1: // Speed
    
                if (!((-3 == keyCode) || (102 == keyCode))) {
                    Game.changeSpeed(1);
    
                    break;
                }
    
                Game.changeSpeed(-1);
                break;
    
            case 2: // Vibrate
                Game.toggleVibration();
            }
    
            // The sound effect plays after any change in this group, including when subIndex is
            // outside 0..2.
            Util.playSoundEffect(4);
            break;
    
        case -2:
        case 98:
            // With two rows, adding one mod 2 moves in either direction, so the up and down keys
            // share this formula.
            subIndex = (subIndex + 1) % 2;
    
            Util.playSoundEffect(4);
    
            break;
    
        case -1:
        case 116:
            subIndex = (subIndex + 1) % 2;
    
            Util.playSoundEffect(4);
    
            break;
        }
    
        return true;
    }

    /**
     * Draws the settings screen.
     */
    final void drawSettings() {
        // Rows are 20 pixels apart. The selected row is filled black and outlined; other rows are
        // drawn one pixel lower in grey.
        Game.frame.draw(Game.layout.x, Game.layout.y, 142, 142,
            "游戏设定", true, 2);
    
        for (int i = 0; i < 2; i++) {
            if (i == subIndex) {
                Game.setColor(0);
                Game.screen.fillRect((Game.layout.x + 3) - 11, (Game.layout.y + 21) + (i * 20),
                    201, 20);
                Game.setColor(251, 176, 29);
                Game.screen.drawRect((Game.layout.x + 3) - 11, (Game.layout.y + 21) + (i * 20),
                    201, 20);
            } else {
                Game.setColor(55, 53, 55);
                Game.screen.fillRect((Game.layout.x + 3) - 11, (Game.layout.y + 22) + (i * 20),
                    201, 20);
            }
    
            TextUtil.drawShadowText(soundOptions[i], Game.layout.x + 25, (Game.layout.y + 23) + (i * 20), 20);
            Game.screen.drawImage(Game.screen.images[10][131], Game.layout.x + 78, (Game.layout.y + 26) + (i * 20), 20,
                Game.screen.imageInfo(10, 131));
            Game.screen.drawImage(Game.screen.images[10][131], Game.layout.x + 120, (Game.layout.y + 26) + (i * 20), 20, 1,
                Game.screen.imageInfo(10, 131));
        }
    
        Game.setFontColor(16777215);
        text = Util.appendInt("", Game.settings[0]);
        // A volume of 0 shows a fixed label instead of the number.
        TextUtil.drawShadowText((Game.settings[0] == 0) ? "\u5173" : text, Game.layout.x + 99, Game.layout.y + 24, 17);
        // Speed is stored zero-based and shown one-based.
        text = Util.appendInt("", Game.settings[2] + 1);
        TextUtil.drawShadowText(text, Game.layout.x + 99, (Game.layout.y + 24) + 20, 17);
        // The note is re-laid out into the text box on every draw, then drawn below the rows.
        Game.screen.setText(soundDelayNote, (short) 1, 6, false);
        Game.setFontColor(16777215);
        Game.screen.drawText(Game.layout.x + 5, Game.layout.y + 90, 0, 20);
    
        return;
    }

    /**
     * Draws the current help page.
     */
    final void drawHelpPage() {
        Game.frame.draw(Game.frame.x, Game.frame.y, 142, 142,
            helpTitles[helpIndex], false, 1);
    
        if (Game.screen.textBox.lineCount > 0) {
            drawScrollBar(Game.screen.centerX - 69, Game.screen.centerY - 80, 142, 142);
        }
    
        Game.setFontColor(16777215);
        Game.screen.drawText((Game.screen.centerX - 89) + 8, (Game.screen.centerY - 89) + 25, 0, 20);
        Game.screen.drawImage(Game.screen.images[10][131], (Game.screen.centerX + 79) - 32, (Game.screen.centerY - 91), 20,
            Game.screen.imageInfo(10, 131));
        Game.screen.drawImage(Game.screen.images[10][131], (Game.screen.centerX + 79) + 2, (Game.screen.centerY - 91), 20, 1,
            Game.screen.imageInfo(10, 131));
        // Page indicator in the form current/total, for example "3/6" when helpIndex is 2.
        text = Util.wrapWithInts("/", helpIndex + 1, 6);
        Game.screen.drawString((Game.screen.centerX + 79) - 16, (Game.screen.centerY - 91) - 5, text, 17);
    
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
        x += 15;
    
        int posY = 0;
        Game.setColor(0);
        Game.screen.fillRect((x + width) + 4, y + 18, 3, height - 5);
    
        // Page count rounded up. For example, 14 lines give 14 / 6 = 2, plus 1 for the remainder,
        // so 3 pages.
        int maxPos = (Game.screen.textBox.lineCount / 6) + ((Game.screen.textBox.lineCount % 6) == 0 ? 0 : 1);
    
        // Guards the division below: with no lines the thumb stays at the top.
        if (maxPos != 0) {
            // The thumb moves 128 / pages pixels per page. With 3 pages it moves 42 pixels per
            // page, so page 2 sits at 84.
            posY = (Game.screen.textBox.scroll / 6) * (128 / maxPos);
        }
    
        Game.screen.drawImage(Game.screen.images[10][252], (x + width) + 2, (y + 25) + posY, 20,
            Game.screen.imageInfo(10, 252));
    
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
        case -7:
            return false;
    
        case -4:
        case 104:
    
            // Wraps 5 to 0, and 0 to 5 in the other direction. The text box is refilled so that
            // scrolling restarts on the new page.
            helpIndex++;
    
            if (helpIndex >= 6) {
                helpIndex = 0;
            }
    
            Game.screen.setText(helpTexts[helpIndex], (short) 1, 6, false);
    
            Util.playSoundEffect(4);
    
            break;
    
        case -3:
        case 102:
    
            helpIndex--;
    
            if (helpIndex < 0) {
                helpIndex = 5;
            }
    
            Game.screen.setText(helpTexts[helpIndex], (short) 1, 6, false);
    
            Util.playSoundEffect(4);
    
            break;
    
        case -2:
        case 98:
    
            // Scrolls down one page of 6 lines while scroll is below lineCount. Nothing happens,
            // and no sound plays, when there is no text.
            if ((Game.screen.textBox.lineCount > 0)
                    && (Game.screen.textBox.scroll < Game.screen.textBox.lineCount)) {
                Game.screen.scrollText(6);
                Util.playSoundEffect(4);
    
                break;
            }
    
            break;
    
        case -1:
        case 116:
    
            if (Game.screen.textBox.scroll > 0) {
                Game.screen.scrollText(-6);
                Util.playSoundEffect(4);
    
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
        Game.frame.draw(Game.layout.x, Game.layout.y, 142, 142,
            "游戏关于", true, 1);
    
        int x = Game.screen.centerX - 69;
        int y = Game.screen.centerY - 80;
        Game.setColor(0);
        Game.screen.fillRect((x + 142) + 4, y + 18, 3, 137);
        // Only two thumb positions exist, matching the two credit pages.
        int posY = creditsPageOne ? 0 : 128;
        Game.screen.drawImage(Game.screen.images[10][252], (x + 142) + 2, (y + 25) + posY,
            20, Game.screen.imageInfo(10, 252));
        Game.setFontColor(16777215);
    
        for (int i = 0; i < 9; i++) {
            if (creditsPageOne) {
                Game.screen.drawString(Game.layout.x + 78, (Game.layout.y + 22) + (i * 18), creditLines[i], 17
                    );
            } else {
                Game.screen.drawString(Game.layout.x + 78, (Game.layout.y + 22) + (i * 18), creditLines[i + 9], 17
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
    
        // With two pages, both up and down simply flip the page.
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
        for (int i = 0; i < 12; i++) {
            if (Game.screen.images[10][i] == null) {
                Game.screen.images[10][i] = Game.loadImage(new StringBuffer(
                            "/img/ImgUI[").append(i).append("].png")
                        .toString());
            }
        }
    
        if (Game.screen.images[10][252] == null) {
            Game.screen.images[10][252] = Game.loadImage("/img/ImgUI[252].png");
        }
    
        if (Game.screen.images[10][131] == null) {
            Game.screen.images[10][131] = Game.loadImage("/img/ImgUI[131].png");
        }
    
        if (Game.screen.images[10][143] == null) {
            Game.screen.images[10][143] = Game.loadImage("/img/ImgUI[143].png");
        }
    
        if (Game.screen.images[10][144] == null) {
            Game.screen.images[10][144] = Game.loadImage("/img/ImgUI[144].png");
        }
    
        if (Game.screen.images[10][130] == null) {
            Game.screen.images[10][130] = Game.loadImage("/img/ImgUI[130].png");
        }
    
        if (Game.screen.images[10][16] == null) {
            // Slot 16 is filled from the file with index 18.
            Game.screen.images[10][16] = Game.loadImage("/img/ImgUI[18].png");
        }
    
        if (Game.screen.images[10][13] == null) {
            Game.screen.images[10][13] = Game.loadImage("/img/ImgUI[13].png");
        }
    
        if (Game.screen.images[10][132] == null) {
            Game.screen.images[10][132] = Game.loadImage("/img/ImgUI[132].png");
        }
    
        if (Game.screen.images[10][266] == null) {
            Game.screen.images[10][266] = Game.loadImage("/img/ImgUI[266].png");
        }
    
        // The cursor restarts at 0 on every screen entry.
        cursorX = 0;
    
        switch (Game.state) {
        case 6: // Menu
            Game.inGame = false;
            return;
    
        case 8: // Help
            helpIndex = 0;
            // The help screen opens on page 0 with its text already laid out, because drawHelpPage
            // only draws the current text box.
            Game.screen.setText(helpTexts[helpIndex], (short) 1, 6, false);
    
            return;
    
        case 9: // Settings
            subIndex = 0;
    
            return;
    
        case 11: // Exit
            Game.exitMenu.cursor = 0;
    
            break;
        }
    }

    /**
     * Handle a key press.
     *
     * @param keyCode        int
     */
    final void handleKey(int keyCode) {
        switch (Game.state) {
        case 6: // Menu
        {
            switch (keyCode) {
            case -2:
            case 98:
                selectedItem = (selectedItem + 1) % 7;
                cursorX = 0;
                Util.playSoundEffect(4);
                break;
    
            case -1:
            case 116:
                // Adding 7 before subtracting keeps the value non-negative. For example, from 0 it
                // gives (0 + 7 - 1) % 7 = 6.
                selectedItem = (((selectedItem + 7) - 1) % 7);
                cursorX = 0;
                Util.playSoundEffect(4);
                break;
    
            case -5:
            case 103:
    
                switch (selectedItem) {
                case 0:
                    Game.switchState(4, 39, false);
                    break;
    
                case 1:
                    // Continue checks only that record "save0" exists, not hasSave. Without it,
                    // state 7 is shown.
                    if (Util.loadBytesFromStore("save0") != null) {
                        Game.switchState(4, 40, false);
                    } else {
                        Game.setState(7, true);
                    }
    
                    break;
    
                case 2:
                    Game.setState(8, true);
                    break;
    
                case 3:
                    Game.setState(38, true);
                    break;
    
                case 4:
                    // Music stops on entering settings; handleMenuKey restarts it on leaving state
                    // 9.
                    Util.stopMusic();
                    Game.setState(9, true);
                    break;
    
                case 5:
                    Game.setState(10, true);
                    break;
    
                case 6:
                    Game.setState(11, true);
                    break;
                }
    
                break;
            }
    
            break;
        }
    
        case 7: // No saved game
    
            // Only keys -5 and 103 leave this screen; key -7 and every other key stay.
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
                Game.setState(6, false);
            }
    
            break;
    
        case 8: // Help
    
            if (!handleHelpKey(keyCode)) {
                Game.setState(6, false);
            }
    
            break;
    
        case 9: // Settings
    
            if (!handleMenuKey(keyCode)) {
                Game.setState(6, false); // 游戏设定->游戏菜单
            }
    
            break;
    
        case 10: // About
    
            if (!handleAboutKey(keyCode)) {
                Game.setState(6, false); // 游戏关于->游戏菜单
            }
    
            break;
    
        case 11: // Exit
    
            boolean exit = true;
            int key2 = keyCode;
    
            // Key -7 goes to the confirmation state 37. Keys -5 and -6 return to the menu.
            if ((-7 == key2)) {
                Game.setState(37, true);
                exit = true;
            } else if (((-5 == key2) || (-6 == key2))) {
                exit = false;
            } else {
                exit = true;
            }
    
    
            if (!exit) {
                Game.setState(6, false); // 退出->选择“否”
            }
    
            break;
    
        case 37: // Exit confirmation
            int key3 = keyCode;
    
            if ((-7 == key3)) {
                // Key -7 ends the application. Keys -5 and -6 only clear dialogShown and leave the
                // state unchanged.
                Game.midlet.destroyApp(true);
            }
    
            if ((-5 == key3) || (-6 == key3)) {
                Game.dialogShown = false;
            }
    
            break;
    
        case 38: // More games
            int key1 = keyCode;
    
            if ((-7 == key1)) {
                Game.setState(6, true);
            }
    
            if ((-5 == key1) || (-6 == key1)) {
                Game.dialogShown = false;
            }
    
            break;
        }
    }

    /**
     * Draws the loading screen and, for a continued game, loads slot 0.
    */
    final void updateLoading() {
        loadTicks++;
        Game.setColor(0, 0, 0);
        Game.screen.fillRect(0, 0, 320, 240);
        Game.setColor(255, 255, 255);
        Game.screen.drawString(160, 120, "\u52a0\u8f7d\u4e2d\u2026", 17);
    
        switch (Game.state) {
        case 39: // New game
    
            Game.switchState(2, 12, true);
    
            return;
    
        case 40: // Loading
    
    
            // The load runs only when the counter equals exactly 10. The counter is reset
            // afterwards, so each continue performs one load.
            if ((loadTicks) == 10) {
                // The state switch happens before the record is read; the scene is initialised
                // afterwards whether or not data was found.
                Game.switchState(2, 14, true);
                savePath = Util.appendInt("save", 0);
    
                byte[] data = null;
    
                if (Util.loadBytesFromStore(savePath) != null) {
                    data = Util.loadBytesFromStore(savePath);
                }
    
                // If the record is missing, player and world state keep their current values and
                // only the scene calls below run.
                if (data != null) {
                    dataOffset = 0;
    
                    for (int i = 0; i < 3; i++) {
                        Game.scene.loadParams[i] = 0;
                        // The first three bytes are the area and position written by saveGame.
                        // They are passed through unpackByte instead of being used raw.
                        Game.scene.loadParams[i] = Game.screen.unpackByte(data[i], i);
                    }
    
                    // Marks the load parameters as coming from a save.
                    Game.scene.loadParams[3] = 1;
                    // From here the offsets mirror saveGame exactly: 3 + 93 for stats, then 40 for
                    // member 0, and so on.
                    dataOffset += 3;
                    Game.player.stats.money = 0;
                    Game.player.stats.money = Util.readIntFromBytes(Game.player.stats.money, data, dataOffset);
    
                    for (int i = 0; i < 3; i++) {
                        Game.player.stats.jade[i] = 0;
                        Game.player.stats.jade[i] = Util.readIntFromBytes(Game.player.stats.jade[i], data,
                                dataOffset + 4 + i * 4);
                    }
    
                    Game.player.stats.hp = 0;
                    Game.player.stats.hp = Util.readIntFromBytes(Game.player.stats.hp, data, dataOffset + 16);
                    Game.player.stats.mp = 0;
                    Game.player.stats.mp = Util.readIntFromBytes(Game.player.stats.mp, data, dataOffset + 20);
                    Game.player.stats.rage = 0;
                    Game.player.stats.rage = Util.readIntFromBytes(Game.player.stats.rage, data, dataOffset + 24);
    
                    for (int i = 0; i < 4; i++) {
                        Game.player.stats.attributes[i] = 0;
                        Game.player.stats.attributes[i] = Util.readIntFromBytes(Game.player.stats.attributes[i], data,
                                dataOffset + 28 + i * 4);
                    }
    
                    for (int i = 0; i < 3; i++) {
                        Game.player.stats.flags[i] = 0;
                        Game.player.stats.flags[i] = data[dataOffset + 44 + i];
                    }
    
                    Game.player.stats.maxHp = 0;
                    Game.player.stats.maxHp = Util.readIntFromBytes(Game.player.stats.maxHp, data, dataOffset + 47);
                    Game.player.stats.maxMp = 0;
                    Game.player.stats.maxMp = Util.readIntFromBytes(Game.player.stats.maxMp, data, dataOffset + 51);
                    Game.player.stats.maxRage = 0;
                    Game.player.stats.maxRage = Util.readIntFromBytes(Game.player.stats.maxRage, data, dataOffset + 55);
                    Game.player.stats.points = 0;
                    Game.player.stats.points = Util.readIntFromBytes(Game.player.stats.points, data, dataOffset + 59);
    
                    for (int i = 0; i < 6; i++) {
                        Game.player.stats.skillLevels[i] = 0;
                        Game.player.stats.skillLevels[i] = data[dataOffset + 63 + i];
                    }
    
                    for (int i = 0; i < 6; i++) {
                        Game.player.stats.skillExp[i] = 0;
                        Game.player.stats.skillExp[i] = Util.readIntFromBytes(Game.player.stats.skillExp[i], data,
                                dataOffset + 69 + i * 4);
                    }
    
                    dataOffset += 93;
                    Game.player.members[0].level = 0;
                    Game.player.members[0].level = Util.readIntFromBytes(Game.player.members[0].level, data, dataOffset);
                    Game.player.members[0].exp = 0;
                    Game.player.members[0].exp = Util.readIntFromBytes(Game.player.members[0].exp, data, dataOffset + 4);
                    Game.player.members[0].nextExp = 0;
                    Game.player.members[0].nextExp = Util.readIntFromBytes(Game.player.members[0].nextExp, data, dataOffset + 8);
                    Game.player.members[0].attack = 0;
                    Game.player.members[0].attack = Util.readIntFromBytes(Game.player.members[0].attack, data, dataOffset + 12);
                    Game.player.members[0].defense = 0;
                    Game.player.members[0].defense = Util.readIntFromBytes(Game.player.members[0].defense, data, dataOffset + 16);
                    Game.player.members[0].agility = 0;
                    Game.player.members[0].agility = Util.readIntFromBytes(Game.player.members[0].agility, data, dataOffset + 20);
                    Game.player.members[0].strength = 0;
                    Game.player.members[0].strength = Util.readIntFromBytes(Game.player.members[0].strength, data, dataOffset + 24);
                    Game.player.members[0].vitality = 0;
                    Game.player.members[0].vitality = Util.readIntFromBytes(Game.player.members[0].vitality, data, dataOffset + 28);
                    Game.player.members[0].energy = 0;
                    Game.player.members[0].energy = Util.readIntFromBytes(Game.player.members[0].energy, data, dataOffset + 32);
                    Game.player.members[0].luck = 0;
                    Game.player.members[0].luck = Util.readIntFromBytes(Game.player.members[0].luck, data, dataOffset + 36);
                    dataOffset += 40;
    
                    for (int i = 0; i < 6; i++) {
                        Game.player.bonuses[i] = 0;
                        Game.player.bonuses[i] = Util.readIntFromBytes(Game.player.bonuses[i], data,
                                dataOffset + i * 4);
                    }
    
                    dataOffset += 24;
    
                    for (int i = 0; i < 20; i++) {
                        Game.player.weapons[i].count = 0;
                        Game.player.weapons[i].count = Util.readIntFromBytes(Game.player.weapons[i].count, data, dataOffset);
    
                        for (int j = 0; j < 17; j++) {
                            Game.player.weapons[i].data[j] = 0;
                            Game.player.weapons[i].data[j] = data[dataOffset + 4 + j];
                        }
    
                        dataOffset += 21;
                    }
    
                    for (int i = 0; i < 20; i++) {
                        Game.player.armors[i].count = 0;
                        Game.player.armors[i].count = Util.readIntFromBytes(Game.player.armors[i].count, data, dataOffset);
    
                        for (int j = 0; j < 17; j++) {
                            Game.player.armors[i].data[j] = 0;
                            Game.player.armors[i].data[j] = data[dataOffset + 4 + j];
                        }
    
                        dataOffset += 21;
                    }
    
                    for (int i = 0; i < 20; i++) {
                        Game.player.helmets[i].count = 0;
                        Game.player.helmets[i].count = Util.readIntFromBytes(Game.player.helmets[i].count, data, dataOffset);
    
                        for (int j = 0; j < 17; j++) {
                            Game.player.helmets[i].data[j] = 0;
                            Game.player.helmets[i].data[j] = data[dataOffset + 4 + j];
                        }
    
                        dataOffset += 21;
                    }
    
                    for (int i = 0; i < 20; i++) {
                        Game.player.boots[i].count = 0;
                        Game.player.boots[i].count = Util.readIntFromBytes(Game.player.boots[i].count, data, dataOffset);
    
                        for (int j = 0; j < 17; j++) {
                            Game.player.boots[i].data[j] = 0;
                            Game.player.boots[i].data[j] = data[dataOffset + 4 + j];
                        }
    
                        dataOffset += 21;
                    }
    
                    for (int i = 0; i < 20; i++) {
                        Game.player.rings[i].count = 0;
                        Game.player.rings[i].count = Util.readIntFromBytes(Game.player.rings[i].count, data, dataOffset);
    
                        for (int j = 0; j < 17; j++) {
                            Game.player.rings[i].data[j] = 0;
                            Game.player.rings[i].data[j] = data[dataOffset + 4 + j];
                        }
    
                        dataOffset += 21;
                    }
    
                    for (int i = 0; i < 20; i++) {
                        Game.player.necklaces[i].count = 0;
                        Game.player.necklaces[i].count = Util.readIntFromBytes(Game.player.necklaces[i].count, data, dataOffset);
    
                        for (int j = 0; j < 17; j++) {
                            Game.player.necklaces[i].data[j] = 0;
                            Game.player.necklaces[i].data[j] = data[dataOffset + 4 + j];
                        }
    
                        dataOffset += 21;
                    }
    
                    for (int i = 0; i < 40; i++) {
                        Game.player.bag[i].amount = 0;
                        Game.player.bag[i].amount = Util.readIntFromBytes(Game.player.bag[i].amount, data,
                                dataOffset);
    
    
                        for (int j = 0; j < 4; j++) {
                            Game.player.bag[i].code[j] = 0;
                            Game.player.bag[i].code[j] = data[dataOffset + 4 + j];
                        }
    
                        // Bag values are not saved. For codes with a positive id they are rebuilt
                        // from GameData.equipTable, while entries with id 0 keep whatever values
                        // they already had.
                        int id = Game.screen.getField(Game.player.bag[i].code, 1);
    
                        if (id > 0) {
                            Game.player.bag[i].values[0] = 0;
                            Game.player.bag[i].values[0] = Game.screen.getField(GameData.equipTable[id], 1);
                            Game.player.bag[i].values[1] = 0;
                            Game.player.bag[i].values[1] = Game.screen.getField(GameData.equipTable[id], 2);
                        }
    
                        dataOffset += 8;
                    }
    
                    Game.player.gold = 0;
                    Game.player.gold = Util.readIntFromBytes(Game.player.gold, data, dataOffset);
                    dataOffset += 4;
    
                    for (int i = 0; i < 12; i++) {
                        Game.player.skills[i].amount = 0;
                        Game.player.skills[i].amount = Util.readIntFromBytes(Game.player.skills[i].amount, data, dataOffset);
    
    
                        for (int j = 0; j < 4; j++) {
                            Game.player.skills[i].code[j] = 0;
                            Game.player.skills[i].code[j] = data[dataOffset + 4 + j];
                        }
    
                        // Skill values are replaced with a fresh 8-int array before rebuilding, so
                        // stale values from an earlier game do not survive.
                        Game.player.skills[i].values = Util.newIntArray(0, 8);
    
                        int id = Game.screen.getField(Game.player.skills[i].code, 1);
    
                        if (id > 0) {
                            int lv = Game.screen.getField(Game.player.skills[i].code, 3);
                            // The stored level is one-based and used as a zero-based table field.
                            // For example, level 1 reads field 0, and level 0 leaves values[1] at
                            // its cleared value.
                            lv -= 1;
    
                            if (lv >= 0) {
                                Game.player.skills[i].values[1] = 0;
                                Game.player.skills[i].values[1] = Game.screen.getField(GameData.skillTable[id], lv);
                            }
                        }
    
                        dataOffset += 8;
                    }
    
                    for (int i = 0; i < 6; i++) {
                        Game.player.shortcuts[i].type = 0;
                        Game.player.shortcuts[i].type = Util.readIntFromBytes(Game.player.shortcuts[i].type, data, dataOffset);
                        Game.player.shortcuts[i].index = 0;
                        Game.player.shortcuts[i].index = Util.readIntFromBytes(Game.player.shortcuts[i].index, data,
                                dataOffset + 4);
                        dataOffset += 8;
                    }
    
                    for (int i = 0; i < 7; i++) {
                        Game.player.questLog.states[i] = 0;
                        Game.player.questLog.states[i] = data[dataOffset + i];
                    }
    
                    dataOffset += 7;
                    Game.player.storyPoints = 0;
                    Game.player.storyPoints = Util.readIntFromBytes(Game.player.storyPoints, data, dataOffset);
                    dataOffset += 4;
    
                    for (int i = 0; i < 20; i++) {
                        for (int j = 0; j < 3; j++) {
                            Game.player.npcs[i].flags[j] = 0;
                            Game.player.npcs[i].flags[j] = data[dataOffset + j];
                        }
    
                        dataOffset += 3;
                    }
    
                    for (int i = 0; i < 11; i++) {
                        QuestFlags.mainQuests[i] = 0;
                        QuestFlags.mainQuests[i] = data[dataOffset + i];
                    }
    
                    dataOffset += 11;
    
                    for (int i = 0; i < 20; i++) {
                        QuestFlags.sideQuests[i] = 0;
                        QuestFlags.sideQuests[i] = data[dataOffset + i];
                    }
    
                    dataOffset += 20;
    
                    for (int i = 0; i < 8; i++) {
                        QuestFlags.fortresses[i] = 0;
                        QuestFlags.fortresses[i] = data[dataOffset + i];
                    }
    
                    dataOffset += 8;
    
                    for (int i = 0; i < 5; i++) {
                        QuestFlags.events[i] = 0;
                        QuestFlags.events[i] = data[dataOffset + i];
                    }
    
                    dataOffset += 5;
                    Game.world.progress = 0;
                    Game.world.progress = Util.readIntFromBytes(Game.world.progress, data, dataOffset);
                    dataOffset += 4;
    
                    for (int i = 0; i < 9; i++) {
                        Game.world.switches[i] = 0;
                        Game.world.switches[i] = data[dataOffset + i];
                    }
    
                    dataOffset += 9;
    
                    for (int i = 0; i < 28; i++) {
                        Game.world.visited[i] = 0;
                        Game.world.visited[i] = data[dataOffset + i];
                    }
    
                    dataOffset += 28;
                }
    
                // Scene setup runs after every field has been restored, because the map and start
                // code read the loaded state.
                Game.scene.init(true);
                Game.scene.loadMap();
                Game.scene.start();
                loadTicks = 0;
            }
    
            break;
    
        default:
    
            break;
        }
    }
}

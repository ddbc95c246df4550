/**
 * Draws and drives an in-game menu with six tabs chosen by `tab`: hero status, equipment (two
 * sub-views picked by `subTab`), an item bag, a skill-training list, a quest list and a system
 * menu. draw() repaints the frame and tab strip on every call and then branches to the code for
 * the current tab. The key handlers (handleItemKey, handleTrainingKey, handleListKey,
 * handleMenuKey) only change the cursor, paging, drag, popup and help fields that the next draw()
 * reads. All game data is read and written through MainCanvas.shopScreen, so moves, hotkey
 * changes, stat changes and upgrades take effect at once. A skill upgrade is committed inside
 * draw() when its animation ends, so draw() must keep being called while `enhancing` is true.
 */
final class MenuPanel {
   /**
    * Current tab, 0 to 5; draw() switches on it and, while `disabled` is true, puts the tab-strip
    * cursor on this icon.
    */
   int tab;
   /**
    * True while focus is on the tab strip: the strip cursor is drawn and most per-tab cursor
    * highlights and detail panes are suppressed.
    */
   boolean disabled;
   /**
    * Row or cell under the cursor; its range depends on the tab: 0–3 for status attributes,
    * training rows and quest rows, 0–5 for equipment parts and hotkey slots (gridMode), 0–15 for
    * bag cells, 0–4 for system menu entries.
    */
   int cursor;
   /**
    * Equipment tab view: 0 shows the six equipped parts, 1 shows the replacement strip for the
    * part in `cursor`.
    */
   int subTab;
   /**
    * Option popup beside an equipment part; popupIndex (0–2) picks which of its three options is
    * drawn white instead of grey.
    */
   boolean popupOpen;
   int popupIndex;
   /**
    * First equipment index shown in the seven-icon strip of equipment view 1; slotOffset is the
    * cursor column within it, so scrollOffset + slotOffset is the candidate drawn in full.
    */
   int scrollOffset;
   int slotOffset;
   /**
    * True when the cursor is on the six hotkey slots rather than on the bag cells or skill rows;
    * the same `cursor` field is reused and remapped when switching.
    */
   boolean gridMode;
   /**
    * Drag state: 0 idle, 1 moving a hotkey slot, 2 carrying a bag item, 3 carrying a skill.
    * dragFrom holds the source hotkey, item or skill index and is reset to -1 whenever dragMode
    * returns to 0.
    */
   int dragMode;
   int dragFrom;
   /**
    * Index of the first visible entry. The bag steps it by 4 between 0 and 24, so cells reach
    * items 0–39; the training list steps it by 1 between 0 and 8.
    */
   int itemPage;
   /**
    * In the training tab, false means the skill detail window covers the page; handleTrainingKey
    * sets it back to true with key -7 or 42.
    */
   boolean detailOpen;
   /**
    * Drop confirmation in the bag; confirmIndex 0 selects "yes" and 1 selects "no", and only 0
    * removes the item.
    */
   private boolean confirmDrop;
   private int confirmIndex;
   /**
    * Skill-upgrade animation; enhanceFrame runs from 0 and the upgrade is committed once it
    * reaches 13.
    */
   boolean enhancing;
   int enhanceFrame;
   /**
    * Quest tab: true shows the list, false shows the quest at listOffset + cursor in full.
    * listOffset is the index of the first listed quest.
    */
   boolean listOpen;
   int listOffset;
   /**
    * System tab page: 5 is the entry list, 1 to 3 hand drawing and keys to the matching
    * introScreen page.
    */
   int menuPage;
   /**
    * Set when a help text is opened; while true, drawing code skips its own wrapText calls so the
    * wrapped help text stays in the shared wrap buffer.
    */
   boolean helpOpen;
   /**
    * Scratch string reused for every composed label, so each use overwrites the last.
    */
   private String label;
   /**
    * Base image indices in bank 11, one per equipment category (data field 3); the variant (field
    * 5) is added to it. Example: category 2, variant 4 gives image 95 + 4 = 99.
    */
   final int[] iconStarts = new int[]{55, 85, 95, 105, 115, 125};
   /**
    * Draw scripts handed to assets.runDrawScript to paint each page's background; one array per
    * page or panel.
    */
   private short[] bgStatus;
   private short[] bgEquip;
   private short[] bgItems;
   private short[] bgKeypad;
   private short[] bgBag;
   private short[] bgTraining;
   private short[] bgShopList;
   private short[] bgShopDetail;
   private short[] bgSettings;
   /**
    * Titles passed to drawHelp; the page argument indexes this array.
    */
   private String[] tabNames;
   /**
    * One help text per tab index; the key handlers wrap the entry for their tab before setting
    * helpOpen.
    */
   final String[] helpTexts;

   /**
    * Fills the per-page draw scripts and the tab title and help text tables; nothing here touches
    * game state, so construction order against shopScreen does not matter.
    */
   MenuPanel() {
      this.bgStatus = new short[]{3, 138, 122, 138, 8, 5, 23, 59, 51, 3, 33, 33, 33, 9, 68, 23, 100, 64, 9, 5, 78, 59, 101, 3, 138, 122, 138, 8, 68, 23, 100, 64, 8, 5, 78, 59, 101, 3, 248, 231, 180, 8, 68, 91, 100, 88, 3, 96, 78, 68, 9, 68, 91, 100, 15, 10, 10, 75, 86, 98, 3, 10, 10, 46, 136, 34, 3, 10, 10, 46, 136, 53, 3, 2, 0, 9, 73, 81, 90, 6, 255};
      this.bgEquip = new short[]{3, 33, 33, 33, 9, 7, 26, 32, 98, 9, 140, 26, 32, 98, 3, 138, 122, 138, 8, 7, 26, 32, 98, 8, 140, 26, 32, 98, 3, 66, 69, 66, 9, 42, 26, 95, 100, 2, 0, 8, 48, 26, 82, 68, 3, 248, 231, 180, 8, 7, 128, 160, 52, 255};
      this.bgItems = new short[]{3, 138, 122, 138, 8, 7, 22, 160, 70, 3, 248, 231, 180, 8, 7, 92, 160, 52, 10, 10, 132, 12, 171, 3, 11, 10, 132, 164, 171, 3, 1, 255};
      this.bgKeypad = new short[]{3, 96, 78, 68, 9, 8, 22, 71, 20, 3, 33, 33, 33, 9, 9, 42, 71, 55, 10, 10, 37, 29, 50, 3, 10, 10, 43, 28, 67, 3, 10, 10, 48, 28, 85, 3, 10, 10, 39, 57, 50, 3, 10, 10, 45, 57, 67, 3, 10, 10, 49, 56, 83, 3, 255};
      this.bgBag = new short[]{3, 33, 33, 33, 9, 4, 21, 170, 160, 2, 0, 9, 166, 29, 3, 66, 2, 0, 9, 6, 116, 160, 63, 3, 248, 231, 180, 8, 6, 116, 160, 63, 2, 0, 9, 30, 99, 48, 14, 255};
      this.bgTraining = new short[]{3, 33, 33, 33, 9, 4, 21, 170, 160, 2, 0, 9, 6, 116, 160, 63, 3, 248, 231, 180, 8, 6, 116, 160, 63, 2, 0, 9, 30, 99, 48, 14, 10, 10, 115, 16, 106, 3, 2, 0, 9, 166, 29, 3, 66, 255};
      this.bgShopList = new short[]{3, 33, 33, 33, 9, 4, 21, 170, 160, 3, 96, 78, 68, 9, 8, 22, 160, 73, 2, 0, 9, 10, 42, 156, 50, 3, 170, 137, 118, 5, 10, 165, 41, 2, 0, 9, 165, 97, 3, 80, 255};
      this.bgShopDetail = new short[]{3, 33, 33, 33, 9, 4, 21, 170, 160, 3, 96, 78, 68, 9, 8, 22, 160, 21, 3, 170, 137, 118, 5, 9, 166, 42, 255};
      this.bgSettings = new short[]{3, 33, 33, 33, 9, 4, 21, 170, 160, 255};
      short[] tmpTableData = new short[]{1, 6, 15, 1, 6, 15, 5, 10, 30, 10, 20, 50, 20, 50, 20, 50, 20, 50, 1, 1};
      this.tabNames = new String[]{"状态栏", "装备栏", "道具栏", "技术栏", "任务栏", "程序栏"};
      this.helpTexts = new String[]{"基本能力值：包括攻击，防御，魔攻，魔防和敏捷。", "装备耐久度：所有装备都有耐久度，耐久度低的时候该装备会闪烁提示。", "快捷键设定：消耗性道具可以装备到1379*#键使用（武功也一样）。", "修炼武功：使用青玉可升级武功。按*键显示该武功的详细信息。", "主线任务：显示在任务栏的上方。支线任务：显示在画面的下方。", "保存游戏：除了特殊的地方，都可以保存游戏。"};
   }

   /**
    * Loads the portrait image into imageBank[9][0] on first use and keeps it there, so later calls
    * only draw; the style argument is not read.
    */
   static void drawFace(int x, int y, int style) {
      if (MainCanvas.assets.imageBank[9][0] == null) {
         MainCanvas.assets.imageBank[9][0] = MainCanvas.loadImage("/img/ImgFace[0].png");
      }

      MainCanvas.assets.drawImageFlipped(MainCanvas.assets.imageBank[9][0], x, y, 20, 0, MainCanvas.assets.getTable(9, 0));
   }

   /**
    * Compares the first hero's level with a requirement; equal levels count as met.
    */
   static boolean meetsLevel(int level) {
      return MainCanvas.shopScreen.heroStats[0].level >= level;
   }

   /**
    * Paints one equipment spec array as a card: icon, name, a number from field 1, a "field 2 /
    * field 9" pair, an optional bonus stat and, when showRequirement is set, the level requirement
    * from field 12.
    */
   final void drawEquipSlot(int x, int y, short[] data, boolean showRequirement) {
      String[] statNames = new String[]{"攻击", "防御", "魔攻", "魔防", "敏捷"};
      MainCanvas.setPenRgb(96, 78, 68);
      MainCanvas.assets.fillRectAt(x + 3, y + 32, 155, 17);
      // Icon index is iconStarts[category] + variant, the same rule used in the equipment slots
      // and strip of draw().
      MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[11][this.iconStarts[MainCanvas.assets.unsignedShortAt(data, 3)] + MainCanvas.assets.unsignedShortAt(data, 5)], x + 10, y + 10, 20, MainCanvas.assets.getTable(11, this.iconStarts[MainCanvas.assets.unsignedShortAt(data, 3)] + MainCanvas.assets.unsignedShortAt(data, 5)));
      MainCanvas.setPenColorAlt(16756224);
      int category = MainCanvas.assets.unsignedShortAt(data, 3);
      int variant = MainCanvas.assets.unsignedShortAt(data, 5);
      GameRenderer.drawText(Catalog.equipmentNames[category][variant], x + 24, y, 20);
      MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][102], x + 5, y + 20, 20, MainCanvas.assets.getTable(10, 102));
      MainCanvas.camera.drawNumber(MainCanvas.assets.unsignedShortAt(data, 1), x + 54, y + 22);
      MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][103], x + 70, y + 20, 20, MainCanvas.assets.getTable(10, 103));
      this.label = GameRenderer.formatWithInts("/", MainCanvas.assets.unsignedShortAt(data, 2), MainCanvas.assets.unsignedShortAt(data, 9));
      HudRenderer.drawScoreText(this.label, x + 125, y + 22);
      int bonusStat;
      // Field 6 holds a 1-based bonus stat index, 0 meaning none; 1 maps to statNames[0]. Example:
      // 3 prints the third name with the value from field 7 beside it.
      if ((bonusStat = MainCanvas.assets.unsignedShortAt(data, 6)) > 0) {
         MainCanvas.assets.drawColoredText(x + 20, y + 31, statNames[bonusStat - 1], 17, 16777215);
         MainCanvas.camera.drawNumber(MainCanvas.assets.unsignedShortAt(data, 7), x + 42, y + 37);
      }

      // Requirement text is shadowed normally when the hero's level reaches it and red otherwise.
      // Example: required 12 at hero level 10 prints the red version.
      if (showRequirement) {
         int requiredLevel = MainCanvas.assets.unsignedShortAt(data, 12);
         this.label = (new StringBuffer("需要等级： ")).append(requiredLevel).toString();
         if (meetsLevel(requiredLevel)) {
            HudRenderer.drawShadowedText(this.label, x + 88, y + 52, 17);
         } else {
            // red text over a black shadow one pixel below
            MainCanvas.setPenColor(0);
            GameRenderer.drawText(this.label, x + 88, y + 52 + 1, 17);
            MainCanvas.setPenColor(16711680);
            GameRenderer.drawText(this.label, x + 88, y + 52, 17);
         }

      }
   }

   /**
    * Paints the six hotkey slots in two columns by three rows and, when the cursor is in the grid,
    * the detail of the entry under it.
    */
   private void drawKeypad(int x, int y) {
      MainCanvas.assets.runDrawScript(this.bgKeypad, x, y);
      MainCanvas.assets.drawColoredText(43, 22, "按键", 17, 16777215);

      for(int slot = 0; slot < 6; ++slot) {
         // Even slots sit in the left column and odd ones in the right; slot >> 1 is the row.
         // Example: slot 3 lands at x + 70, y + 69.
         int slotX = x + (slot % 2 == 0 ? 18 : 70);
         int slotY = y + 52 + (slot >> 1) * 17;
         MainCanvas.setPenRgb(20, 20, 20);
         MainCanvas.assets.fillRectAt(slotX - 7, slotY - 7, 14, 14);
         drawSlotItem(slot, slotX, slotY, false);
         // Cursor, drag icon and details appear only while the grid, not the list beside it, holds
         // the cursor.
         if (!this.disabled && this.gridMode && slot == this.cursor) {
            MainCanvas.camera.drawCursor(slotX, slotY, 3);
            if (this.dragMode != 0) {
               this.drawDragIcon(slotX, slotY);
            }

            // Kind 1 points into shopScreen.items and kind 2 into shopScreen.skills; kind 0 shows
            // no detail.
            if (1 == MainCanvas.shopScreen.hotkeys[this.cursor].kind) {
               this.drawSkillEntry(x + 6, y + 116, MainCanvas.shopScreen.items[MainCanvas.shopScreen.hotkeys[this.cursor].index].data);
            } else if (2 == MainCanvas.shopScreen.hotkeys[this.cursor].kind) {
               this.drawTrainingDetail(x + 6, y + 116, MainCanvas.shopScreen.skills[MainCanvas.shopScreen.hotkeys[this.cursor].index].data);
            }
         }
      }

   }

   /**
    * Draws the icon assigned to a hotkey slot at (x, y); slots whose index is outside 0–39,
    * including the -1 set by clearAssign, draw nothing.
    */
   static void drawSlotItem(int slot, int x, int y, boolean showCooldown) {
      if (MainCanvas.shopScreen.hotkeys[slot].index >= 0 && MainCanvas.shopScreen.hotkeys[slot].index < 40) {
         if (1 == MainCanvas.shopScreen.hotkeys[slot].kind) {
            // Item icons come from bank 11 using item data field 2 as the image index.
            MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[11][MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.items[MainCanvas.shopScreen.hotkeys[slot].index].data, 2)], x, y, 20, MainCanvas.assets.getTable(11, MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.items[MainCanvas.shopScreen.hotkeys[slot].index].data, 2)));
         } else if (2 == MainCanvas.shopScreen.hotkeys[slot].kind) {
            // Skill icons come from bank 10 at 118 plus skill data field 2, the same rule used in
            // every skill drawing in this class.
            MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][118 + MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.skills[MainCanvas.shopScreen.hotkeys[slot].index].data, 2)], x, y, 20, MainCanvas.assets.getTable(10, 118 + MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.skills[MainCanvas.shopScreen.hotkeys[slot].index].data, 2)));
            if (showCooldown && MainCanvas.shopScreen.skills[MainCanvas.shopScreen.hotkeys[slot].index].values[0] > 0) {
               // height of the cooldown shade over the 12-pixel icon
               int shade = MainCanvas.shopScreen.skills[MainCanvas.shopScreen.hotkeys[slot].index].values[0] * 100 / GameRenderer.max(1, MainCanvas.shopScreen.skills[MainCanvas.shopScreen.hotkeys[slot].index].values[1]) * 12 / 100;
               MainCanvas.setPenColorAlt(0);
               // The shade rises from the icon's bottom edge by `shade` pixels. Example: values[0]
               // = 30 and values[1] = 60 give 3000 / 60 = 50, then 50 * 12 / 100 = 6 pixels;
               // max(1, …) keeps a zero values[1] from dividing by zero.
               MainCanvas.assets.fillRgbBlock(x - 7, y + 5 - shade, x + 6, y + 5, -2147483648, 0);
            }
         }

      }
   }

   /**
    * True when any of the six hotkey slots holds this kind and index; used to mark assigned
    * entries and to refuse dragging them again.
    */
   private static boolean isEquipped(int kind, int index) {
      for(int slot = 0; slot < 6; ++slot) {
         if (MainCanvas.shopScreen.hotkeys[slot].kind == kind && MainCanvas.shopScreen.hotkeys[slot].index == index) {
            return true;
         }
      }

      return false;
   }

   /**
    * Draws a bag item: icon, name from itemNames by item id (field 1), its count (field 3) and its
    * wrapped description.
    */
   final void drawSkillEntry(int x, int y, short[] data) {
      MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[11][MainCanvas.assets.unsignedShortAt(data, 2)], x + 10, y + 10, 20, MainCanvas.assets.getTable(11, MainCanvas.assets.unsignedShortAt(data, 2)));
      int itemId = MainCanvas.assets.unsignedShortAt(data, 1);
      MainCanvas.setPenColorAlt(16771584);
      GameRenderer.drawText(Catalog.itemNames[itemId], x + 24, y, 20);
      int count;
      // The count is shown only when the item's itemInfo field 1 is at least 1 and the stored
      // count is positive.
      if (1 <= MainCanvas.assets.unsignedShortAt(Catalog.itemInfo[itemId], 1) && (count = MainCanvas.assets.unsignedShortAt(data, 3)) > 0) {
         this.label = (new StringBuffer(String.valueOf(count))).toString();
         HudRenderer.drawShadowedText(this.label, x + 164 - 10, y, 24);
      }

      // Skipped while help is open because drawHelp draws whatever wrapText stored last, and the
      // help text is wrapped only once when help opens.
      if (!this.helpOpen) {
         MainCanvas.setPenColor(16777215);
         MainCanvas.assets.wrapText(Catalog.itemDescriptions[MainCanvas.assets.unsignedShortAt(data, 1)], (short)1, 6, false);
         MainCanvas.assets.drawWrappedLines(x + 82, y + 22, 0, 17);
      }

   }

   /**
    * Draws a learned skill's icon, name, level and the cost and cooldown for its current level.
    */
   private void drawTrainingDetail(int x, int y, short[] data) {
      int skillId = MainCanvas.assets.unsignedShortAt(data, 1);
      int level = MainCanvas.assets.unsignedShortAt(data, 3);
      MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][118 + MainCanvas.assets.unsignedShortAt(data, 2)], x + 10, y + 10, 20, MainCanvas.assets.getTable(10, 118 + MainCanvas.assets.unsignedShortAt(data, 2)));
      HudRenderer.drawShadowedText(Catalog.skillNames[skillId], x + 20, y + 1, 20);
      this.label = (new StringBuffer(String.valueOf(MainCanvas.assets.unsignedShortAt(data, 3)))).append("级").toString();
      HudRenderer.drawShadowedText(this.label, x + 164 - 10, y + 1, 24);
      MainCanvas.assets.drawColoredText(x + 20, y + 45, "消耗：", 17, 16776960);
      MainCanvas.assets.drawColoredText(x + 85, y + 45, "冷却：", 17, 16776960);
      MainCanvas.assets.drawColoredText(x + 135, y + 45, "秒", 17, 16776960);
      // Cost and cooldown tables are indexed by level - 1; an unlearned skill (level 0) shows
      // entry 0. Cooldown is divided by 12 before printing next to the seconds label. Example: 36
      // prints 3, and 40 also prints 3.
      if (level <= 0) {
         MainCanvas.camera.drawNumber(MainCanvas.assets.unsignedShortAt(Catalog.skillCosts[skillId], 0), x + 55, y + 54);
         MainCanvas.camera.drawNumber(MainCanvas.assets.unsignedShortAt(Catalog.skillCooldowns[skillId], 0) / 12, x + 110, y + 54);
      } else {
         MainCanvas.camera.drawNumber(MainCanvas.assets.unsignedShortAt(Catalog.skillCosts[skillId], level - 1), x + 55, y + 54);
         MainCanvas.camera.drawNumber(MainCanvas.assets.unsignedShortAt(Catalog.skillCooldowns[skillId], level - 1) / 12, x + 110, y + 54);
      }

   }

   /**
    * Draws the carried icon 4 pixels up and left of the cursor point so it appears lifted over the
    * slot.
    */
   private void drawDragIcon(int x, int y) {
      int iconX = x - 4;
      int iconY = y - 4;
      switch(this.dragMode) {
      case 1:
         // Mode 1 carries a hotkey slot, so its icon is drawn the same way drawSlotItem draws that
         // slot.
         drawSlotItem(this.dragFrom, iconX, iconY, false);
         break;
      case 2:
         MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[11][MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.items[this.dragFrom].data, 2)], iconX, iconY, 20, MainCanvas.assets.getTable(11, MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.items[this.dragFrom].data, 2)));
         break;
      case 3:
         MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][118 + MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.skills[this.dragFrom].data, 2)], iconX, iconY, 20, MainCanvas.assets.getTable(10, 118 + MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.skills[this.dragFrom].data, 2)));
      }

   }

   /**
    * Quest tab. With listOpen false it shows the full text, separator and hint of quest listOffset
    * + cursor; otherwise it shows the main quest header and four list rows.
    */
   private void drawShopList() {
      if (!this.listOpen) {
         MainCanvas.assets.runDrawScript(this.bgShopDetail, 0, 0);
         HudRenderer.drawPanel(8, 42, 160, 138, 1);
         // The quest id is progress field 0 of the selected quest record; the same id indexes
         // titles, texts and hints.
         int questId = GameRenderer.shortAt(MainCanvas.shopScreen.quests[this.listOffset + this.cursor].progress, 0);
         HudRenderer.drawShadowedText(EventData.questTitles[questId], 88, 23, 17);
         if (!this.helpOpen) {
            MainCanvas.assets.wrapText(EventData.questTexts[questId], (short)1, 6, false);
            MainCanvas.assets.drawWrappedLines(15, 52, 0, 20);
         }
         MainCanvas.setPenRgb(91, 55, 20);
         MainCanvas.assets.drawHLine(13, 162, 120);
         MainCanvas.setPenRgb(248, 145, 11);
         MainCanvas.textBox.drawText(10, 120, EventData.questHints[GameRenderer.shortAt(MainCanvas.shopScreen.quests[this.listOffset + this.cursor].progress, 0)]);
      } else {
         MainCanvas.assets.runDrawScript(this.bgShopList, 0, 0);
         int mainQuestId;
         // A negative main quest id leaves the header area empty.
         if ((mainQuestId = GameRenderer.shortAt(MainCanvas.shopScreen.mainQuest.progress, 0)) >= 0) {
            HudRenderer.drawShadowedText(EventData.mainQuestTitles[mainQuestId], 88, 23, 17);
            if (!this.helpOpen) {
               MainCanvas.assets.wrapText(EventData.mainQuestTexts[mainQuestId], (short)1, 6, false);
               MainCanvas.assets.drawWrappedLines(15, 47, 0, 20);
            }
         }

         // Four fixed rows 21 pixels apart; the selected row gets a black fill and gold frame, the
         // others a grey fill and a bottom line.
         for(int row = 0; row < 4; ++row) {
            if (!this.disabled && row == this.cursor) {
               MainCanvas.setPenColorAlt(0);
               MainCanvas.assets.fillRectAt(8, 97 + row * 21, 152, 20);
               MainCanvas.setPenRgb(251, 176, 29);
               MainCanvas.assets.drawRectAt(8, 97 + row * 21, 152, 20);
            } else {
               MainCanvas.setPenRgb(55, 53, 55);
               MainCanvas.assets.fillRectAt(8, 97 + row * 21, 152, 21);
               MainCanvas.setPenRgb(103, 99, 103);
               MainCanvas.assets.drawHLine(8, 157, 115 + row * 21);
            }

            // Rows past questCount keep only their background.
            if (this.listOffset + row < MainCanvas.shopScreen.questCount) {
               MainCanvas.setPenColor(16777215);
               int questId;
               if ((questId = GameRenderer.shortAt(MainCanvas.shopScreen.quests[this.listOffset + row].progress, 0)) >= 0) {
                  String title = EventData.questTitles[questId];
                  // long titles are shortened without splitting a two-byte character
                  if (title.length() >= 18) {
                     int cut = 16;
                     int byteState = 0;

                     // Walks the first 16 positions tracking a two-state pair: 1 means the last
                     // position was a lead byte, 2 means it completed a pair. Ending in state 1
                     // means position 15 starts a two-byte character, so the cut moves back to 15
                     // to keep the pair whole.
                     for(int pos = 0; pos < 16; ++pos) {
                        if (128 == (MainCanvas.assets.unsignedCharAt(title, pos) & 128) && 1 != byteState) {
                           byteState = 1;
                        } else if (1 == byteState) {
                           byteState = 2;
                        } else {
                           byteState = 0;
                        }
                     }

                     if (1 == byteState) {
                        --cut;
                     }

                     // The shortened title is followed by two dots. Example: a title of 20
                     // positions whose position 15 starts a pair is cut to 15 and shown as those
                     // 15 plus "..".
                     title = MainCanvas.assets.concatStrings(title.substring(0, cut), "..");
                  }

                  GameRenderer.drawText(title, 13, 98 + row * 21, 20);
                  // Progress field 1 below 1 means the quest is still open; only then, and only
                  // for goal types 1 and 2, is a "progress field 2 / goal field 8" counter drawn
                  // right-aligned.
                  if (1 > MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.quests[this.listOffset + row].progress, 1)) {
                     int goalType = MainCanvas.assets.unsignedShortAt(EventData.questGoals[questId], 0);
                     if (1 == goalType || 2 == goalType) {
                        this.label = GameRenderer.formatWithInts("/", MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.quests[this.listOffset + row].progress, 2), MainCanvas.assets.unsignedShortAt(EventData.questGoals[questId], 8));
                        GameRenderer.drawText(this.label, 153, 100 + row * 21, 24);
                     }
                  }
               }
            }
         }

         // Scroll marker for more than four quests. Example: 9 quests give 70 / 5 = 14 pixels per
         // step, so listOffset 2 places it at y 28 + 103. Integer division gives a step of 0 once
         // there are more than 74 quests.
         if (MainCanvas.shopScreen.questCount > 4) {
            int barY = this.listOffset * (70 / (MainCanvas.shopScreen.questCount - 4));
            MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][252], 163, barY + 103, 20, MainCanvas.assets.getTable(10, 252));
         }
      }

      // Help is drawn last so it covers the quest view.
      if (this.helpOpen) {
         this.drawHelp(4);
      }

   }

   /**
    * System tab. Pages 1–3 are drawn by introScreen; page 5 is the five-entry list. The confirm
    * dialog and message box are drawn after it so they sit on top.
    */
   private void drawMainMenu() {
      String[] entries = new String[]{"保存游戏", "游戏帮助", "游戏设定", "游戏关于", "主菜单"};
      switch(this.menuPage) {
      case 1:
         MainCanvas.introScreen.drawHelpPage();
         break;
      case 2:
         MainCanvas.introScreen.drawSettingsPage();
         break;
      case 3:
         MainCanvas.introScreen.drawAboutPage();
         break;
      case 5:
         MainCanvas.assets.runDrawScript(this.bgSettings, 0, 0);

         // Rows are 25 pixels apart starting at y 25; the highlight rules match the quest list
         // rows.
         for(int row = 0; row < 5; ++row) {
            if (!this.disabled && row == this.cursor) {
               MainCanvas.setPenColorAlt(0);
               MainCanvas.assets.fillRectAt(23, 25 + row * 25, 130, 24);
               MainCanvas.setPenRgb(251, 176, 29);
               MainCanvas.assets.drawRectAt(23, 25 + row * 25, 130, 24);
            } else {
               MainCanvas.setPenRgb(55, 53, 55);
               MainCanvas.assets.fillRectAt(23, 25 + row * 25, 130, 25);
               MainCanvas.setPenRgb(103, 99, 103);
               MainCanvas.assets.drawHLine(23, 152, 48 + row * 25);
            }

            MainCanvas.assets.drawColoredText(88, 27 + row * 25, entries[row], 17, 16777215);
         }
      }

      if (this.helpOpen) {
         this.drawHelp(5);
      }

      if (MainCanvas.battleScreen.confirmState != 0) {
         MainCanvas.battleScreen.drawConfirm();
      }

      if (MainCanvas.battleScreen.messageActive != 0) {
         MainCanvas.battleScreen.drawMessage();
      }

   }

   /**
    * Help overlay: a window titled with tabNames[page], a scroll bar only when the wrapped text
    * has scrollLines > 0, and the lines already stored by the last wrapText call.
    */
   private void drawHelp(int page) {
      MainCanvas.camera.drawWindow(0, 0, 175, 208, this.tabNames[page], false, 1);
      if (MainCanvas.assets.textLayout.scrollLines > 0) {
         MainMenuScreen.drawScrollBar(MainCanvas.assets.lineCount - 83, MainCanvas.assets.wrapFlag - 89, 158, 145);
      }

      MainCanvas.setPenColor(16777215);
      MainCanvas.assets.drawWrappedLines(MainCanvas.assets.lineCount - 79 + 8, MainCanvas.assets.wrapFlag - 89 + 25, 0, 20);
   }

   /**
    * Paints the whole menu once per call: black background, a nested frame of five rectangles, the
    * fixed confirm and back labels, the six tab icons, then the current tab's page.
    */
   final void draw() {
      if (!MainCanvas.sceneReady) {
         MainCanvas.sceneReady = true;
      }

      MainCanvas.setPenColorAlt(0);
      MainCanvas.assets.fillRectSized(0, 0, 176, 208);
      int frameHeight = 202;
      int frameWidth = 176;
      int top = 0;
      int left = 0;
      MainCanvas.setPenColorAlt(0);
      MainCanvas.assets.drawRectAt(left, top, 176, 202);
      MainCanvas.assets.drawRectAt(left + 4, top + 4, 168, 194);
      MainCanvas.setPenColorAlt(16777215);
      MainCanvas.assets.drawRectAt(left + 1, top + 1, 174, 200);
      MainCanvas.setPenRgb(251, 176, 29);
      MainCanvas.assets.drawRectAt(left + 2, top + 2, 172, 198);
      MainCanvas.setPenColorAlt(0);
      MainCanvas.assets.drawRectAt(left + 3, top + 3, 170, 196);
      MainCanvas.assets.drawColoredText(88, 183, "确认", 17, 16777215);
      MainCanvas.assets.drawColoredText(155, 183, "返回", 17, 16777215);

      for(int tabIndex = 0; tabIndex < 6; ++tabIndex) {
         // Tab icons are images 19–24 of bank 10, 25 pixels apart from x 25.
         MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][tabIndex + 19], 25 + tabIndex * 25, 17, 20, MainCanvas.assets.getTable(10, tabIndex + 19));
         if (this.disabled && this.tab == tabIndex) {
            MainCanvas.camera.drawCursor(25 + tabIndex * 25, 11, 0);
         }
      }

      switch(this.tab) {
      case 0: {
         String[] combatLabels = new String[]{"攻击", "防御", "魔攻", "魔防", "敏捷"};
         String[] vitalLabels = new String[]{"生命", "气力", "经验"};
         String[] attributeLabels = new String[]{"内功", "智慧", "勇猛", "幸运"};
         // Status tab: stat labels, clipped portrait, level, HP and MP pairs, experience, combat
         // stats, free points and the four attributes with their selectors.
         MainCanvas.assets.runDrawScript(this.bgStatus, 0, 0);

         for(int row = 0; row < combatLabels.length; ++row) {
            MainCanvas.assets.drawColoredText(22, 80 + row * 19, combatLabels[row], 17, 16777215);
         }

         for(int row = 0; row < vitalLabels.length; ++row) {
            MainCanvas.assets.drawColoredText(85, 25 + row * 19, vitalLabels[row], 17, 16777215);
         }

         for(int row = 0; row < attributeLabels.length; ++row) {
            MainCanvas.assets.drawColoredText(85, 105 + row * 19, attributeLabels[row], 17, 16777215);
         }

         // The clip keeps the portrait inside its 55 × 47 frame; resetClip must follow or later
         // drawing stays clipped.
         GameRenderer.setClipRect(7, 25, 55, 47);
         drawFace(-5, 84, 0);
         GameRenderer.resetClip();
         HudRenderer.drawNumber(MainCanvas.shopScreen.heroStats[0].level, 8, 65);
         MainCanvas.camera.drawNumber(MainCanvas.shopScreen.heroStats[0].hp, 129, 30);
         MainCanvas.camera.drawNumber(MainCanvas.shopScreen.heroStats[0].maxHp, 162, 30);
         MainCanvas.camera.drawNumber(MainCanvas.shopScreen.heroStats[0].mp, 129, 49);
         MainCanvas.camera.drawNumber(MainCanvas.shopScreen.heroStats[0].maxMp, 162, 49);
         MainCanvas.camera.drawNumber(MainCanvas.shopScreen.player.experience[1], 162, 68);
         int barWidth;
         // The bar is drawn only when scaleByHp(90) is positive; its two lines use slightly
         // different reds.
         if ((barWidth = StageController.scaleByHp(90)) > 0) {
            MainCanvas.setPenRgb(247, 80, 131);
            MainCanvas.assets.drawHLine(74, barWidth + 74, 84);
            MainCanvas.setPenRgb(245, 9, 81);
            MainCanvas.assets.drawHLine(74, barWidth + 74, 85);
         }

         MainCanvas.camera.drawNumber(MainCanvas.shopScreen.heroStats[0].attack, 55, 87);
         MainCanvas.camera.drawNumber(MainCanvas.shopScreen.heroStats[0].defense, 55, 106);
         MainCanvas.camera.drawNumber(MainCanvas.shopScreen.heroStats[0].magicAttack, 55, 125);
         MainCanvas.camera.drawNumber(MainCanvas.shopScreen.heroStats[0].magicDefense, 55, 144);
         MainCanvas.camera.drawNumber(MainCanvas.shopScreen.heroStats[0].agility, 55, 163);
         MainCanvas.camera.drawNumber(MainCanvas.shopScreen.player.statPoints, 147, 96);

         // Each of the four attributes gets the same sprite; the row under the cursor also gets a
         // cursor when the strip does not hold focus.
         for(int row = 0; row < 4; ++row) {
            MainCanvas.camera.drawNumber(MainCanvas.shopScreen.player.attributes[row], 123, 110 + row * 19);
            if (!this.disabled && row == this.cursor) {
               MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][76], 152, 114 + row * 19, 3, MainCanvas.assets.getTable(10, 76));
               MainCanvas.camera.drawCursor(152, 114 + row * 19, 1);
            } else {
               MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][76], 152, 114 + row * 19, 3, MainCanvas.assets.getTable(10, 76));
            }
         }

         if (this.helpOpen) {
            this.drawHelp(0);
         }

         return;
      }
      case 1:
         switch(this.subTab) {
         case 0: {
            // Equipment view 0: the portrait in a clip, six part slots in two columns, their "a /
            // b" values, then details of the selected part.
            MainCanvas.assets.runDrawScript(this.bgEquip, 0, 0);
            GameRenderer.setClipRect(49, 24, 81, 70);
            MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[9][0], 49, 93, 20, MainCanvas.assets.getTable(9, 0));
            GameRenderer.resetClip();

            for(int part = 0; part < 6; ++part) {
               // Parts 0–2 are in the left column at x 23, parts 3–5 in the right at x 156; rows
               // are 31 pixels apart. Example: part 4 is at (156, 71).
               int slotX = 0 + (part < 3 ? 23 : 156);
               int slotY = 40 + part % 3 * 31;
               MainCanvas.setPenRgb(20, 20, 20);
               MainCanvas.assets.fillRectAt(slotX - 9, slotY - 9, 18, 17);
               // equipFlags field `part` at least 1 means the part holds an item;
               // equipIndices[part] then selects the entry in shopScreen.equipment.
               if (1 <= MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.player.equipFlags, part)) {
                  // selectUnitList(part) runs before every read of shopScreen.equipment for a part
                  // in this view, so keep it paired with such reads.
                  StageController.selectUnitList(part);
                  MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[11][this.iconStarts[MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.equipment[MainCanvas.shopScreen.player.equipIndices[part]].specs, 3)] + MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.equipment[MainCanvas.shopScreen.player.equipIndices[part]].specs, 5)], slotX, slotY, 20, MainCanvas.assets.getTable(11, this.iconStarts[MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.equipment[MainCanvas.shopScreen.player.equipIndices[part]].specs, 3)] + MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.equipment[MainCanvas.shopScreen.player.equipIndices[part]].specs, 5)));
               }

               if (!this.disabled && part == this.cursor) {
                  MainCanvas.camera.drawCursor(slotX, slotY, 2);
               }
            }

            for(int part = 0; part < 6; ++part) {
               int textX = 0 + (part < 3 ? 31 : 164);
               int textY = 52 + part % 3 * 31;
               if (1 <= MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.player.equipFlags, part)) {
                  StageController.selectUnitList(part);
                  this.label = GameRenderer.formatWithInts("/", MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.equipment[MainCanvas.shopScreen.player.equipIndices[part]].specs, 2), MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.equipment[MainCanvas.shopScreen.player.equipIndices[part]].specs, 9));
                  HudRenderer.drawScoreText(this.label, textX, textY);
               } else {
                  // Empty parts show a fixed "00/00" in place of the pair.
                  HudRenderer.drawScoreText("00/00", textX, textY);
               }
            }

            if (!this.disabled) {
               if (1 <= MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.player.equipFlags, this.cursor)) {
                  StageController.selectUnitList(this.cursor);
                  this.drawEquipSlot(7, 128, MainCanvas.shopScreen.equipment[MainCanvas.shopScreen.player.equipIndices[this.cursor]].specs, false);
               } else {
                  HudRenderer.drawShadowedText("没有装备", 88, 148, 17);
               }
            }

            if (this.popupOpen) {
               // The popup opens to the right of left-column parts (x 42) and to the left of
               // right-column parts (x 98), level with the selected row.
               int popupX = 0 + (this.cursor < 3 ? 42 : 98);
               int popupY = 31 + this.cursor % 3 * 31;
               MainCanvas.setPenColorAlt(0);
               MainCanvas.assets.fillRectAt(popupX, popupY, 42, 66);
               MainCanvas.setPenRgb(248, 231, 180);
               MainCanvas.assets.drawRectAt(popupX + 2, popupY + 2, 40, 64);
               String[] options = new String[]{"装备", "修理", "取消"};

               for(int option = 0; option < 3; ++option) {
                  int color;
                  if (this.popupIndex == option) {
                     color = 16777215;
                  } else {
                     color = 4342338;
                  }

                  MainCanvas.assets.drawColoredText(popupX + 20, popupY + 7 + option * 19, options[option], 17, color);
               }
            }

            if (!this.disabled) {
               // A pending action is applied once here and cleared at once, so the next frame does
               // not apply it again.
               if (MainCanvas.battleScreen.pendingAction != 0) {
                  MainCanvas.battleScreen.applyCellAction(0);
                  MainCanvas.battleScreen.pendingAction = 0;
               }

               if (MainCanvas.battleScreen.dialogState != 0) {
                  MainCanvas.battleScreen.drawCraftDialog();
               }

               if (MainCanvas.battleScreen.confirmState != 0) {
                  MainCanvas.battleScreen.drawConfirm();
               }

               if (MainCanvas.battleScreen.messageActive != 0) {
                  MainCanvas.battleScreen.drawMessage();
               }
            }

            if (this.helpOpen) {
               this.drawHelp(1);
            }

            return;
         }
         case 1:
            // Equipment view 1: the equipped item for part `cursor` at the top, the candidate
            // under slotOffset below, and a strip of seven candidates.
            MainCanvas.assets.runDrawScript(this.bgItems, 0, 0);
            if (1 <= MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.player.equipFlags, this.cursor)) {
               this.drawEquipSlot(7, 22, MainCanvas.shopScreen.equipment[MainCanvas.shopScreen.player.equipIndices[this.cursor]].specs, true);
            }

            // Candidates exist only below equipmentCounts[cursor]; past that, the lower card is
            // left blank.
            if (this.scrollOffset + this.slotOffset < MainCanvas.shopScreen.equipmentCounts[this.cursor]) {
               this.drawEquipSlot(7, 94, MainCanvas.shopScreen.equipment[this.scrollOffset + this.slotOffset].specs, true);
            }

            for(int column = 0; column < 7; ++column) {
               MainCanvas.setPenRgb(20, 20, 20);
               MainCanvas.assets.fillRectAt(31 + column * 19 - 7, 165, 14, 14);
               if (this.scrollOffset + column < MainCanvas.shopScreen.equipmentCounts[this.cursor]) {
                  MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[11][this.iconStarts[MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.equipment[this.scrollOffset + column].specs, 3)] + MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.equipment[this.scrollOffset + column].specs, 5)], 31 + column * 19, 172, 20, MainCanvas.assets.getTable(11, this.iconStarts[MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.equipment[this.scrollOffset + column].specs, 3)] + MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.equipment[this.scrollOffset + column].specs, 5)));
                  // The marker sprite goes on the strip icon whose index equals the part's
                  // equipped index.
                  if (this.scrollOffset + column == MainCanvas.shopScreen.player.equipIndices[this.cursor]) {
                     MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][173], 31 + column * 19, 172, 20, MainCanvas.assets.getTable(10, 173));
                  }
               }

               // The strip cursor is drawn even over an empty column.
               if (this.slotOffset == column) {
                  MainCanvas.camera.drawCursor(31 + column * 19, 172, 3);
               }
            }

            if (MainCanvas.battleScreen.messageActive != 0) {
               MainCanvas.battleScreen.drawMessage();
            }

            if (this.helpOpen) {
               this.drawHelp(1);
            }
            break;
         default:
            break;
         }

         return;
      case 2: {
         // Bag tab: hotkey grid on the left, a 4 × 4 grid of items on the right, gold, and either
         // the selected item's detail or the drop prompt.
         MainCanvas.assets.runDrawScript(this.bgBag, 0, 0);
         MainCanvas.assets.drawColoredText(100, 96, "0丢弃", 17, 16777215);
         MainCanvas.assets.drawColoredText(145, 96, "#使用", 17, 16777215);
         this.drawKeypad(0, 0);
         // Scroll marker moves 9 pixels per row of four; itemPage 24 places it at y 36 + 54 = 90.
         MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][252], 164, 36 + this.itemPage / 4 * 9, 20, MainCanvas.assets.getTable(10, 252));

         for(int cell = 0; cell < 16; ++cell) {
            // Cell (column, row) = (cell % 4, cell / 4) at 18-pixel spacing; the item index is
            // itemPage + cell. Example: cell 6 on itemPage 8 is item 14, drawn at (130, 54).
            int cellX = 94 + cell % 4 * 18;
            int cellY = 36 + cell / 4 * 18;
            MainCanvas.setPenRgb(20, 20, 20);
            MainCanvas.assets.fillRectAt(cellX - 7, cellY - 7, 14, 14);
            // Item data field 0 non-zero marks an occupied cell; clearSlot zeroes it.
            if (MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.items[this.itemPage + cell].data, 0) != 0) {
               MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[11][MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.items[this.itemPage + cell].data, 2)], cellX, cellY, 20, MainCanvas.assets.getTable(11, MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.items[this.itemPage + cell].data, 2)));
               if (isEquipped(1, this.itemPage + cell)) {
                  MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][173], cellX, cellY, 20, MainCanvas.assets.getTable(10, 173));
               }
            }

            // The bag cursor shows only when neither the tab strip nor the hotkey grid holds it.
            if (!this.disabled && !this.gridMode && cell == this.cursor) {
               MainCanvas.camera.drawCursor(cellX, cellY, 3);
               if (this.dragMode != 0) {
                  this.drawDragIcon(cellX, cellY);
               }
            }
         }

         MainCanvas.camera.drawNumber(MainCanvas.shopScreen.player.gold, 68, 102);
         if (!this.disabled && !this.gridMode) {
            if (!this.confirmDrop) {
               if (MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.items[this.itemPage + this.cursor].data, 0) != 0) {
                  this.drawSkillEntry(6, 116, MainCanvas.shopScreen.items[this.itemPage + this.cursor].data);
               }
            } else {
               MainCanvas.setPenColor(16777215);
               GameRenderer.drawText("要丢掉物品吗？", 88, 130, 17);
               GameRenderer.drawText("1.是", 34, 157, 20);
               GameRenderer.drawText("2.否", 98, 157, 20);
               // The arrow sits at x 29 for "yes" and 29 + 64 = 93 for "no", beside the two
               // choices.
               MainCanvas.assets.drawImageFlipped(MainCanvas.assets.imageBank[10][132], 29 + (this.confirmIndex << 6), 160, 20, 1, MainCanvas.assets.getTable(10, 132));
            }
         }

         if (MainCanvas.battleScreen.messageActive != 0) {
            MainCanvas.battleScreen.drawMessage();
         }

         if (this.helpOpen) {
            this.drawHelp(2);
         }

         return;
      }
      case 3: {
         // Training tab: hotkey grid, four skill rows with level and upgrade cost, jade total, and
         // either the detail window or the selected skill's summary.
         MainCanvas.assets.runDrawScript(this.bgTraining, 0, 0);
         MainCanvas.assets.drawColoredText(100, 96, "*信息", 17, 16777215);
         MainCanvas.assets.drawColoredText(145, 96, "#修炼", 17, 16777215);
         this.drawKeypad(0, 0);
         // Marker moves 7 pixels per step; itemPage 8 gives y 90.
         MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][252], 164, 34 + this.itemPage * 7, 20, MainCanvas.assets.getTable(10, 252));
         MainCanvas.setPenColor(16777215);

         for(int row = 0; row < 4; ++row) {
            int rowY = 36 + row * 18;
            MainCanvas.setPenRgb(20, 20, 20);
            MainCanvas.assets.fillRectAt(88, rowY - 7, 14, 14);
            MainCanvas.setPenColorAlt(0);
            MainCanvas.assets.fillRectAt(105, rowY - 7, 55, 13);
            MainCanvas.setPenRgb(66, 69, 66);
            MainCanvas.assets.drawHLine(105, 153, rowY + 6);
            MainCanvas.setPenRgb(20, 20, 20);
            MainCanvas.assets.fillRectAt(146, rowY - 7, 14, 14);
            // Rows at or past skillCount show dashes instead of a skill.
            if (this.itemPage + row < MainCanvas.shopScreen.skillCount) {
               if (MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.skills[this.itemPage + row].data, 0) != 0) {
                  int skillId = MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.skills[this.itemPage + row].data, 1);
                  int level = MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.skills[this.itemPage + row].data, 3);
                  MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][118 + MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.skills[this.itemPage + row].data, 2)], 95, rowY, 20, MainCanvas.assets.getTable(10, 118 + MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.skills[this.itemPage + row].data, 2)));
                  if (isEquipped(2, this.itemPage + row)) {
                     MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][173], 95, rowY, 20, MainCanvas.assets.getTable(10, 173));
                  }

                  // skillInfo field 1 is the level cap. Below it, the row shows the current level
                  // and the upgrade cost, which skillUpgradeCosts indexes by the current level; at
                  // the cap a single sprite replaces both.
                  if (level < MainCanvas.assets.unsignedShortAt(Catalog.skillInfo[skillId], 1)) {
                     MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][25], 149, rowY - 3, 20, MainCanvas.assets.getTable(10, 25));
                     MainCanvas.camera.drawNumber(level, 108, rowY - 4);
                     MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][242], 121, rowY - 2, 20, MainCanvas.assets.getTable(10, 242));
                     MainCanvas.camera.drawNumber(MainCanvas.assets.unsignedShortAt(Catalog.skillUpgradeCosts[skillId], level), 139, rowY - 4);
                  } else {
                     MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][116], 129, rowY, 20, MainCanvas.assets.getTable(10, 116));
                  }
               }
            } else {
               GameRenderer.drawText("-------", 132, rowY - 10, 17);
            }

            if (!this.disabled && !this.gridMode && row == this.cursor) {
               MainCanvas.camera.drawCursor(95, rowY, 3);
               if (this.dragMode != 0) {
                  this.drawDragIcon(95, rowY);
               }
            }
         }

         MainCanvas.camera.drawNumber(MainCanvas.shopScreen.player.jade, 68, 102);
         // With detailOpen false, the detail window for skill itemPage + cursor is drawn over the
         // page, positioned from assets.lineCount and assets.wrapFlag.
         if (!this.detailOpen) {
            short[] skillData = MainCanvas.shopScreen.skills[this.itemPage + this.cursor].data;
            MainCanvas.camera.drawWindow(0, 0, 175, 208, "<武功详细>", false, 1);
            int skillId = MainCanvas.assets.unsignedShortAt(skillData, 1);
            int level = MainCanvas.assets.unsignedShortAt(skillData, 3);
            MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][118 + MainCanvas.assets.unsignedShortAt(skillData, 2)], MainCanvas.assets.lineCount - 79 + 10, MainCanvas.assets.wrapFlag - 89 + 28, 20, MainCanvas.assets.getTable(10, 118 + MainCanvas.assets.unsignedShortAt(skillData, 2)));
            MainCanvas.setPenColor(16777215);
            HudRenderer.drawShadowedText(Catalog.skillNames[skillId], MainCanvas.assets.lineCount - 79 + 20, MainCanvas.assets.wrapFlag - 89 + 20, 20);
            this.label = (new StringBuffer(String.valueOf(level))).append("级").toString();
            HudRenderer.drawShadowedText(this.label, MainCanvas.assets.lineCount + 79 - 5, MainCanvas.assets.wrapFlag - 89 + 20, 24);
            GameRenderer.setClipRect(MainCanvas.assets.lineCount - 79 + 3, MainCanvas.assets.wrapFlag - 89 + 38, 151, 2);
            GameRenderer.resetClip();
            MainCanvas.assets.wrapText(Catalog.skillDescriptions[skillId], (short)1, 6, false);
            MainCanvas.assets.drawWrappedLines(MainCanvas.assets.lineCount - 79 + 10, MainCanvas.assets.wrapFlag - 89 + 45, 0, 20);
            // The footer shows the jade needed for the next level, or the max-level text once the
            // cap is reached.
            if (level < MainCanvas.assets.unsignedShortAt(Catalog.skillInfo[skillId], 1)) {
               this.label = (new StringBuffer("需要:")).append(MainCanvas.assets.unsignedShortAt(Catalog.skillUpgradeCosts[skillId], level)).append("个青玉").toString();
            } else {
               this.label = GameRenderer.prefixString("", "最高等级");
            }

            MainCanvas.setPenColor(16290059);
            GameRenderer.drawText(this.label, MainCanvas.assets.lineCount, MainCanvas.assets.wrapFlag + 35 + 8, 17);
            MainCanvas.assets.drawColoredText(MainCanvas.assets.lineCount - 79 + 20, MainCanvas.assets.wrapFlag + 89 - 30 + 4, "消耗：", 17, 16776960);
            MainCanvas.assets.drawColoredText(MainCanvas.assets.lineCount - 79 + 85, MainCanvas.assets.wrapFlag + 89 - 30 + 4, "冷却：", 17, 16776960);
            MainCanvas.assets.drawColoredText(MainCanvas.assets.lineCount - 79 + 135, MainCanvas.assets.wrapFlag + 89 - 30 + 4, "秒", 17, 16776960);
            // Same level - 1 indexing and division by 12 as drawTrainingDetail.
            if (level <= 0) {
               MainCanvas.camera.drawNumber(MainCanvas.assets.unsignedShortAt(Catalog.skillCosts[skillId], 0), MainCanvas.assets.lineCount - 79 + 55, MainCanvas.assets.wrapFlag + 89 - 29 + 8);
               MainCanvas.camera.drawNumber(MainCanvas.assets.unsignedShortAt(Catalog.skillCooldowns[skillId], 0) / 12, MainCanvas.assets.lineCount - 79 + 110, MainCanvas.assets.wrapFlag + 89 - 29 + 8);
            } else {
               MainCanvas.camera.drawNumber(MainCanvas.assets.unsignedShortAt(Catalog.skillCosts[skillId], level - 1), MainCanvas.assets.lineCount - 79 + 55, MainCanvas.assets.wrapFlag + 89 - 29 + 8);
               MainCanvas.camera.drawNumber(MainCanvas.assets.unsignedShortAt(Catalog.skillCooldowns[skillId], level - 1) / 12, MainCanvas.assets.lineCount - 79 + 110, MainCanvas.assets.wrapFlag + 89 - 29 + 8);
            }
         } else if (!this.disabled && !this.gridMode) {
            if (this.itemPage + this.cursor < MainCanvas.shopScreen.skillCount) {
               if (MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.skills[this.itemPage + this.cursor].data, 0) != 0) {
                  this.drawTrainingDetail(6, 116, MainCanvas.shopScreen.skills[this.itemPage + this.cursor].data);
               }
            } else {
               GameRenderer.drawText("没有得到", 88, 130, 17);
               GameRenderer.drawText("该技能.", 88, 150, 17);
            }
         }

         if (MainCanvas.battleScreen.messageActive != 0) {
            MainCanvas.battleScreen.drawMessage();
         }

         // Upgrade animation over row `cursor`: frames 0 and 1 are clipped to the row's 55 × 14
         // bar, frames 9–11 rise by (frame - 9) * 2 pixels, frame 12 draws nothing and the rest
         // sit at the row's left.
         if (this.enhancing) {
            int effectY = 29 + this.cursor * 18;
            int effectX = 105;
            if (this.enhanceFrame < 2) {
               GameRenderer.setClipRect(effectX, effectY, 55, 14);
            }

            if (MainCanvas.assets.imageBank[8][139] == null) {
               MainCanvas.assets.imageBank[8][139] = MainCanvas.loadImage("/img/ImgEtcEffect[139].png");
            }

            switch(this.enhanceFrame) {
            case 0:
               MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[8][139], effectX + 44, effectY + 1, 20, MainCanvas.assets.getTable(8, 139));
               break;
            case 1:
               MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[8][139], effectX + 20, effectY + 1, 20, MainCanvas.assets.getTable(8, 139));
               break;
            case 9:
            case 10:
            case 11:
               // The shift binds after the subtraction. Example: frame 10 draws 2 pixels higher
               // and frame 11 draws 4 pixels higher.
               MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[8][139], effectX + 2, effectY - (this.enhanceFrame - 9 << 1), 20, MainCanvas.assets.getTable(8, 139));
               break;
            default:
               if (12 != this.enhanceFrame) {
                  MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[8][139], effectX + 2, effectY + 1, 20, MainCanvas.assets.getTable(8, 139));
               }
            }

            GameRenderer.resetClip();
            ++this.enhanceFrame;
            // On frame 13 the stored level is raised by one. values[1] takes the cooldown at the
            // old level as index, matching the new level - 1 used by drawTrainingDetail. Jade is
            // reduced by the cost at the old level, the amount handleTrainingKey checked. Example:
            // level 2 becomes 3 and uses entry 2 of both tables.
            if (this.enhanceFrame >= 13) {
               // animation finished: raise the skill level and pay the jade
               this.enhancing = false;
               this.enhanceFrame = 0;
               int level = MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.skills[this.itemPage + this.cursor].data, 3);
               short[] skillData = MainCanvas.shopScreen.skills[this.itemPage + this.cursor].data;
               skillData[3] = (short)(level + 1);
               int skillId = MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.skills[this.itemPage + this.cursor].data, 1);
               MainCanvas.shopScreen.skills[this.itemPage + this.cursor].values[1] = MainCanvas.assets.unsignedShortAt(Catalog.skillCooldowns[skillId], level);
               MainCanvas.shopScreen.player.jade -= MainCanvas.assets.unsignedShortAt(Catalog.skillUpgradeCosts[skillId], level);
               GameRenderer.releaseKey(4);
            }
         }

         if (this.helpOpen) {
            this.drawHelp(3);
         }

         return;
      }
      case 4:
         this.drawShopList();
         return;
      case 5:
         this.drawMainMenu();
         break;
      default:
         break;
      }

   }

   /**
    * Changes one attribute by `amount` one point at a time, so the every-third-point bonuses are
    * counted correctly for multi-point changes. A negative amount undoes the same steps.
    */
   static void adjustStat(int attribute, int amount) {
      int sign = amount > 0 ? 1 : -1;
      int steps = GameRenderer.abs(amount);

      for(int step = 0; step < steps; ++step) {
         MainCanvas.shopScreen.player.attributes[attribute] += sign * 1;
         switch(attribute) {
         case 0:
            // Attribute 0: each point adds 6 max HP and 1 defense, and HP is clamped to the new
            // maximum so a loss never leaves HP above it.
            MainCanvas.shopScreen.heroStats[0].maxHp += sign * 6;
            MainCanvas.shopScreen.heroStats[0].hp = GameRenderer.min(MainCanvas.shopScreen.heroStats[0].hp, MainCanvas.shopScreen.heroStats[0].maxHp);
            MainCanvas.shopScreen.heroStats[0].defense += sign * 1;
            break;
         case 1:
            MainCanvas.shopScreen.heroStats[0].maxMp += sign * 5;
            MainCanvas.shopScreen.heroStats[0].mp = GameRenderer.min(MainCanvas.shopScreen.heroStats[0].mp, MainCanvas.shopScreen.heroStats[0].maxMp);
            MainCanvas.shopScreen.heroStats[0].magicAttack += sign * 1;
            break;
         case 2:
            MainCanvas.shopScreen.heroStats[0].attack += sign * 1;
            // every third point gives an extra bonus
            if (sign > 0 && MainCanvas.shopScreen.player.attributes[attribute] % 3 == 0 || sign < 0 && 2 == MainCanvas.shopScreen.player.attributes[attribute] % 3) {
               MainCanvas.shopScreen.player.courageBonus += sign * 1;
            }
            break;
         case 3:
            // Attribute 3: each point gives 2 agility; every third point adds 2 luck bonus and 1
            // magic defense, using the same remainder rule as attribute 2.
            MainCanvas.shopScreen.heroStats[0].agility += sign * 2;
            if (sign > 0 && MainCanvas.shopScreen.player.attributes[attribute] % 3 == 0 || sign < 0 && 2 == MainCanvas.shopScreen.player.attributes[attribute] % 3) {
               MainCanvas.shopScreen.player.luckBonus += sign * 2;
               MainCanvas.shopScreen.heroStats[0].magicDefense += sign * 1;
            }
            break;
         default:
            break;
         }
      }

   }

   /**
    * Adds an equipment spec's effects to the hero when `equip` is true and subtracts the same
    * amounts when false, so calling it twice with the same data and opposite flags restores the
    * stats.
    */
   final void applyItemEffect(short[] data, boolean equip) {
      // Field 4 non-zero drives the first hero actor's aura: set to 2 on equip unless the stage is
      // locked, cleared to 0 on removal.
      if (MainCanvas.assets.unsignedShortAt(data, 4) != 0) {
         if (equip && !MainCanvas.menuItems.stage.locked) {
            MainCanvas.shopScreen.heroActors[0].auraState = 2;
         } else if (!equip) {
            MainCanvas.shopScreen.heroActors[0].auraState = 0;
         }
      }

      // one primary effect (fields 6/7) and two extra effects (fields 11..16)
      for(int slot = -1; slot < 2; ++slot) {
         int effect;
         if (-1 == slot) {
            effect = MainCanvas.assets.unsignedShortAt(data, 6);
         } else {
            // Extra slots 0 and 1 read the effect from fields 13 and 15 and the amount from fields
            // 14 and 16. Example: slot 1 gives 13 + 2 = 15 and 14 + 2 = 16.
            effect = MainCanvas.assets.unsignedShortAt(data, 13 + (slot << 1));
         }

         if (effect > 0) {
            int value;
            if (-1 == slot) {
               value = MainCanvas.assets.unsignedShortAt(data, 7) * (equip ? 1 : -1);
            } else {
               value = MainCanvas.assets.unsignedShortAt(data, 14 + (slot << 1)) * (equip ? 1 : -1);
            }

            // Effects 1–7 change a hero stat directly. HP and MP are clamped after their maxima
            // change. Effect 12 adds to bonusPoints. Any other value is ignored.
            switch(effect) {
            case 1:
               MainCanvas.shopScreen.heroStats[0].attack += value;
               break;
            case 2:
               MainCanvas.shopScreen.heroStats[0].defense += value;
               break;
            case 3:
               MainCanvas.shopScreen.heroStats[0].magicAttack += value;
               break;
            case 4:
               MainCanvas.shopScreen.heroStats[0].magicDefense += value;
               break;
            case 5:
               MainCanvas.shopScreen.heroStats[0].agility += value;
               break;
            case 6:
               MainCanvas.shopScreen.heroStats[0].maxHp += value;
               MainCanvas.shopScreen.heroStats[0].hp = GameRenderer.min(MainCanvas.shopScreen.heroStats[0].hp, MainCanvas.shopScreen.heroStats[0].maxHp);
               break;
            case 7:
               MainCanvas.shopScreen.heroStats[0].maxMp += value;
               MainCanvas.shopScreen.heroStats[0].mp = GameRenderer.min(MainCanvas.shopScreen.heroStats[0].mp, MainCanvas.shopScreen.heroStats[0].maxMp);
               break;
            case 8:
            case 9:
            case 10:
            case 11:
               // Effects 8–11 map to attributes 0–3 through adjustStat, so their derived stat
               // changes follow too.
               adjustStat(effect - 8, value);
               break;
            case 12:
               MainCanvas.shopScreen.player.bonusPoints += value;
               break;
            default:
               break;
            }
         }
      }

      int element;
      // Field 10 divided by 3, minus 1, selects the element; values 0–2 give -1 and are skipped.
      // Example: 7 gives 2 - 1 = 1, and field 11 is added to or taken from elementLevels[1].
      if ((element = MainCanvas.assets.unsignedShortAt(data, 10) / 3 - 1) >= 0) {
         int elementLevel = MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.player.elementLevels, element) + MainCanvas.assets.unsignedShortAt(data, 11) * (equip ? 1 : -1);
         MainCanvas.shopScreen.player.elementLevels[element] = (short)elementLevel;
      }

   }

   /**
    * Key handling for the six-slot hotkey grid laid out as in drawKeypad: even slots on the left,
    * odd on the right, three rows.
    */
   private void navigateGrid(int key) {
      switch(key) {
      case -5:
      case 53:
         // Confirm in the grid: dragMode 0 picks up a non-empty slot, 1 swaps it with the slot
         // under the cursor, and 2 or 3 drop a carried item or skill here.
         switch(this.dragMode) {
         case 0:
            if (MainCanvas.shopScreen.hotkeys[this.cursor].kind != 0) {
               this.dragMode = 1;
               this.dragFrom = this.cursor;
               GameRenderer.releaseKey(4);
            }
            break;
         case 1:
            // Dropping a slot on itself only ends the drag.
            if (this.dragFrom != this.cursor) {
               int source = this.dragFrom;
               int target = this.cursor;
               int targetKind = MainCanvas.shopScreen.hotkeys[target].kind;
               int targetIndex = MainCanvas.shopScreen.hotkeys[target].index;
               MainCanvas.shopScreen.hotkeys[target].kind = MainCanvas.shopScreen.hotkeys[source].kind;
               MainCanvas.shopScreen.hotkeys[target].index = MainCanvas.shopScreen.hotkeys[source].index;
               MainCanvas.shopScreen.hotkeys[source].kind = targetKind;
               MainCanvas.shopScreen.hotkeys[source].index = targetIndex;
            }

            this.dragMode = 0;
            this.dragFrom = -1;
            GameRenderer.releaseKey(4);
            break;
         case 2:
         case 3:
            if (2 == this.dragMode) {
               // Only items whose values[1] is at least 1 can be assigned; other items show a
               // message and the drag still ends.
               if (1 <= MainCanvas.shopScreen.items[this.dragFrom].values[1]) {
                  MainCanvas.shopScreen.hotkeys[this.cursor].kind = 1;
                  MainCanvas.shopScreen.hotkeys[this.cursor].index = this.dragFrom;
                  GameRenderer.releaseKey(4);
               } else {
                  MainCanvas.battleScreen.message = "不需要装备！";
                  MainCanvas.battleScreen.messageActive = 1;
                  MainCanvas.battleScreen.messageTick = 0;
                  MainCanvas.battleScreen.messageDuration = 26;
                  GameRenderer.releaseKey(4);
               }
            } else if (3 == this.dragMode) {
               MainCanvas.shopScreen.hotkeys[this.cursor].kind = 2;
               MainCanvas.shopScreen.hotkeys[this.cursor].index = this.dragFrom;
               GameRenderer.releaseKey(4);
            }

            this.dragMode = 0;
            this.dragFrom = -1;
         }
         break;
      case -4:
      case 54:
         // From the left column the cursor moves right; from the right column it leaves the grid
         // for the list. In the bag, ((cursor >> 1) + 1) << 2 gives the first cell of the next
         // row. Example: slot 3 goes to cell 8. In training the row (cursor >> 1) + 1 is used.
         if (this.cursor % 2 == 0) {
            ++this.cursor;
         } else {
            this.gridMode = false;
            if (2 == this.tab) {
               this.cursor = (this.cursor >> 1) + 1 << 2;
            } else {
               this.cursor = (this.cursor >> 1) + 1;
            }
         }

         GameRenderer.releaseKey(4);
         break;
      case -3:
      case 52:
         // From the left column the cursor leaves the grid. In the bag, ((cursor >> 1) + 2 << 2) -
         // 1 gives the last cell of the next row. Example: slot 2 goes to cell 11.
         if (this.cursor % 2 == 0) {
            this.gridMode = false;
            if (2 == this.tab) {
               this.cursor = ((this.cursor >> 1) + 2 << 2) - 1;
            } else {
               this.cursor = (this.cursor >> 1) + 1;
            }
         } else {
            --this.cursor;
         }

         GameRenderer.releaseKey(4);
         break;
      case -2:
      case 56:
         // Vertical moves wrap over six slots: down adds 2 and up adds 4. Example: slot 1 up gives
         // 5.
         this.cursor = (this.cursor + 2) % 6;
         GameRenderer.releaseKey(4);
         break;
      case -1:
      case 50:
         this.cursor = (this.cursor + 4) % 6;
         GameRenderer.releaseKey(4);
      }

   }

   /**
    * Bag key handler. A shown message takes the key first, then the drop prompt. Key -7 cancels a
    * drag or returns false to leave the key unhandled. Key 42 opens the bag help. Other keys go to
    * the grid or the cell list, and true is returned.
    */
   final boolean handleItemKey(int key) {
      if (MainCanvas.battleScreen.messageActive != 0) {
         MainCanvas.battleScreen.dismissMessage(key);
         return true;
      } else {
         if (this.confirmDrop) {
            switch(key) {
            // Keys 49 and 50 choose yes or no and fall through so the choice is applied at once,
            // like confirm.
            case 49:
            case 50:
               this.confirmIndex = key - 49;
               // falls through
            case -5:
            case 53:
               // A "yes" clears the cell, which also unassigns its hotkeys, and runs the item's
               // effect when isUsableItem says so. Either answer then falls through to close the
               // prompt.
               if (this.confirmIndex == 0) {
                  int itemId = MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.items[this.itemPage + this.cursor].data, 1);
                  this.clearSlot(this.itemPage + this.cursor);
                  if (StageController.isUsableItem(itemId)) {
                     StageController.useAbilityOnTarget(1, itemId, -1);
                  }
               }
               // falls through
            case -7:
               this.confirmDrop = false;
               break;
            case -4:
            case -3:
            case 52:
            case 54:
               // Left and right toggle between the two answers.
               this.confirmIndex = (this.confirmIndex + 1) % 2;
               break;
            default:
               break;
            }

            return true;
         } else if (-7 == key) {
            if (this.dragMode != 0) {
               this.dragMode = 0;
               this.dragFrom = -1;
               return true;
            } else {
               return false;
            }
         } else if (42 == key) {
            MainCanvas.assets.wrapText(this.helpTexts[2], (short)1, 6, false);
            this.helpOpen = true;
            return true;
         } else {
            if (this.gridMode) {
               this.navigateGrid(key);
            } else {
               switch(key) {
               case -5:
               case 53:
                  switch(this.dragMode) {
                  case 0:
                     // Picking up needs an occupied cell that is not on a hotkey; otherwise the
                     // key is only released.
                     if (MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.items[this.itemPage + this.cursor].data, 0) != 0 && !isEquipped(1, this.itemPage + this.cursor)) {
                        this.dragMode = 2;
                        this.dragFrom = this.itemPage + this.cursor;
                        GameRenderer.releaseKey(4);
                     } else {
                        GameRenderer.releaseKey(4);
                     }
                     break;
                  case 1:
                     // A hotkey slot carried into the list and confirmed here is unassigned.
                     clearAssign(this.dragFrom);
                     this.dragMode = 0;
                     this.dragFrom = -1;
                     break;
                  case 2:
                     if (this.dragFrom != this.itemPage + this.cursor) {
                        int source = this.dragFrom;
                        int target = this.itemPage + this.cursor;
                        // Hotkeys pointing at the source are moved to the target before
                        // clearSlot(source); otherwise clearSlot would unassign them.
                        if (MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.items[target].data, 0) == 0) {
                           // move into an empty cell
                           for(int slot = 0; slot < 6; ++slot) {
                              if (1 == MainCanvas.shopScreen.hotkeys[slot].kind && source == MainCanvas.shopScreen.hotkeys[slot].index) {
                                 MainCanvas.shopScreen.hotkeys[slot].index = target;
                              }
                           }

                           MainCanvas.shopScreen.items[target].id = MainCanvas.shopScreen.items[source].id;
                           // Only the first two values and four data fields are copied, matching
                           // the four-field data arrays clearSlot creates.
                           MainCanvas.shopScreen.items[target].values = GameRenderer.copyIntArray(MainCanvas.shopScreen.items[source].values, 2);

                           for(int field = 0; field < 4; ++field) {
                              MainCanvas.shopScreen.items[target].data[field] = MainCanvas.shopScreen.items[source].data[field];
                           }

                           this.clearSlot(source);
                        } else if (MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.items[source].data, 1) != MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.items[target].data, 1)) {
                           // different items: swap the two cells
                           short[] savedData = new short[4];

                           for(int slot = 0; slot < 6; ++slot) {
                              if (1 == MainCanvas.shopScreen.hotkeys[slot].kind) {
                                 if (MainCanvas.shopScreen.hotkeys[slot].index == source) {
                                    MainCanvas.shopScreen.hotkeys[slot].index = target;
                                 } else if (MainCanvas.shopScreen.hotkeys[slot].index == target) {
                                    MainCanvas.shopScreen.hotkeys[slot].index = source;
                                 }
                              }
                           }

                           // The target is saved first so the swap needs no scratch item; hotkeys
                           // pointing at either cell are swapped in the loop above.
                           int savedId = MainCanvas.shopScreen.items[target].id;
                           int[] savedValues = GameRenderer.copyIntArray(MainCanvas.shopScreen.items[target].values, 2);

                           for(int field = 0; field < 4; ++field) {
                              savedData[field] = MainCanvas.shopScreen.items[target].data[field];
                           }

                           MainCanvas.shopScreen.items[target].id = MainCanvas.shopScreen.items[source].id;
                           MainCanvas.shopScreen.items[target].values = GameRenderer.copyIntArray(MainCanvas.shopScreen.items[source].values, 2);

                           for(int field = 0; field < 4; ++field) {
                              MainCanvas.shopScreen.items[target].data[field] = MainCanvas.shopScreen.items[source].data[field];
                           }

                           MainCanvas.shopScreen.items[source].id = savedId;
                           MainCanvas.shopScreen.items[source].values = GameRenderer.copyIntArray(savedValues, 2);

                           for(int field = 0; field < 4; ++field) {
                              MainCanvas.shopScreen.items[source].data[field] = savedData[field];
                           }
                        } else {
                           // same item: stack up to 200
                           int sourceCount = MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.items[source].data, 3);
                           int total;
                           // Stacks cap at 200. Example: 150 + 80 = 230 leaves 200 in the target
                           // and 30 in the source. A total of 200 or less empties the source,
                           // unassigning its hotkeys.
                           if ((total = MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.items[target].data, 3) + sourceCount) > 200) {
                              int rest = total - 200;
                              MainCanvas.shopScreen.items[source].data[3] = (short)rest;
                              MainCanvas.shopScreen.items[target].data[3] = 200;
                           } else {
                              MainCanvas.shopScreen.items[target].data[3] = (short)total;
                              this.clearSlot(source);
                           }
                        }
                     }

                     this.dragMode = 0;
                     this.dragFrom = -1;
                     GameRenderer.releaseKey(4);
                  }
                  break;
               case -4:
               case 54:
                  // From column 3 the cursor enters the grid at (cursor / 4) * 2 - 2, clamped to
                  // 0. Example: cell 11 goes to slot 2 and cell 3 to slot 0.
                  if (3 == this.cursor % 4) {
                     this.gridMode = true;
                     this.cursor = (this.cursor / 4 << 1) - 2;
                     if (this.cursor < 0) {
                        this.cursor = 0;
                     }
                  } else {
                     ++this.cursor;
                  }

                  GameRenderer.releaseKey(4);
                  break;
               case -3:
               case 52:
                  // From column 0 it enters at (cursor / 4) * 2 - 1, with -1 replaced by 1.
                  // Example: cell 12 goes to slot 5 and cell 0 to slot 1.
                  if (this.cursor % 4 == 0) {
                     this.gridMode = true;
                     this.cursor = (this.cursor / 4 << 1) - 1;
                     if (this.cursor < 0) {
                        this.cursor = 1;
                     }
                  } else {
                     --this.cursor;
                  }

                  GameRenderer.releaseKey(4);
                  break;
               case -2:
               case 56:
                  // Down moves within the four rows, then pages by four; past itemPage 24 it wraps
                  // to page 0 and keeps the column. Example: itemPage 24, cursor 13 becomes
                  // itemPage 0, cursor 1.
                  if (this.cursor < 12) {
                     this.cursor += 4;
                  } else {
                     this.itemPage += 4;
                     if (this.itemPage > 24) {
                        this.itemPage = 0;
                        this.cursor %= 4;
                     }
                  }

                  GameRenderer.releaseKey(4);
                  break;
               case -1:
               case 50:
                  // Up mirrors down. Example: itemPage 0, cursor 2 becomes itemPage 24, cursor 14.
                  if (this.cursor >= 4) {
                     this.cursor -= 4;
                  } else {
                     this.itemPage -= 4;
                     if (this.itemPage < 0) {
                        this.itemPage = 24;
                        this.cursor += 12;
                     }
                  }

                  GameRenderer.releaseKey(4);
                  break;
               case 35:
                  // Key 35 uses the item; the failure message appears only when consumeItem
                  // refuses it.
                  if (this.dragMode == 0 && MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.items[this.itemPage + this.cursor].data, 0) != 0 && !this.consumeItem(this.itemPage + this.cursor)) {
                     MainCanvas.battleScreen.message = "不能使用的物品.";
                     MainCanvas.battleScreen.messageActive = 1;
                     MainCanvas.battleScreen.messageTick = 0;
                     MainCanvas.battleScreen.messageDuration = 26;
                     GameRenderer.releaseKey(4);
                  }
                  break;
               case 48:
                  if (this.dragMode == 0 && MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.items[this.itemPage + this.cursor].data, 0) != 0) {
                     // Items with values[0] at or below 0 cannot be dropped; others open the
                     // prompt with "yes" preselected.
                     if (MainCanvas.shopScreen.items[this.itemPage + this.cursor].values[0] <= 0) {
                        MainCanvas.battleScreen.message = "不能丢掉的物品.";
                        MainCanvas.battleScreen.messageActive = 1;
                        MainCanvas.battleScreen.messageTick = 0;
                        MainCanvas.battleScreen.messageDuration = 26;
                        GameRenderer.releaseKey(4);
                     } else {
                        this.confirmDrop = true;
                        this.confirmIndex = 0;
                     }
                  }
               }
            }

            return true;
         }
      }
   }

   /**
    * Uses one unit of item `index` and returns false, changing nothing, when values[1] is 0 or
    * less.
    */
   final boolean consumeItem(int index) {
      if (MainCanvas.shopScreen.items[index].values[1] <= 0) {
         return false;
      } else {
         int itemId;
         // Item ids 1–4 restore HP and MP from recoveryAmounts[id - 1], clamped to the maxima.
         // Example: HP 40 of 100 with +80 ends at 100.
         if ((itemId = MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.items[index].data, 1)) > 0 && itemId <= 4) {
            // a negative amount restores fully
            if (Catalog.recoveryAmounts[itemId - 1][0] < 0) {
               MainCanvas.shopScreen.heroStats[0].hp = MainCanvas.shopScreen.heroStats[0].maxHp;
            } else {
               MainCanvas.shopScreen.heroStats[0].hp += Catalog.recoveryAmounts[itemId - 1][0];
               MainCanvas.shopScreen.heroStats[0].hp = GameRenderer.min(MainCanvas.shopScreen.heroStats[0].hp, MainCanvas.shopScreen.heroStats[0].maxHp);
            }

            if (Catalog.recoveryAmounts[itemId - 1][1] < 0) {
               MainCanvas.shopScreen.heroStats[0].mp = MainCanvas.shopScreen.heroStats[0].maxMp;
            } else {
               MainCanvas.shopScreen.heroStats[0].mp += Catalog.recoveryAmounts[itemId - 1][1];
               MainCanvas.shopScreen.heroStats[0].mp = GameRenderer.min(MainCanvas.shopScreen.heroStats[0].mp, MainCanvas.shopScreen.heroStats[0].maxMp);
            }
         }

         int remaining;
         // The count in field 3 drops by one; the last unit clears the cell and its hotkeys.
         if ((remaining = MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.items[index].data, 3) - 1) > 0) {
            MainCanvas.shopScreen.items[index].data[3] = (short)remaining;
         } else {
            this.clearSlot(index);
         }

         if (StageController.isUsableItem(itemId)) {
            StageController.useAbilityOnTarget(1, itemId, -1);
         }

         return true;
      }
   }

   /**
    * Empties an item cell. Hotkeys of kind 1 on it are unassigned first, because they refer to
    * cells by index. The fresh four-field data array is all zeros, so field 0 reads as empty.
    */
   final void clearSlot(int index) {
      for(int slot = 0; slot < 6; ++slot) {
         if (1 == MainCanvas.shopScreen.hotkeys[slot].kind && index == MainCanvas.shopScreen.hotkeys[slot].index) {
            clearAssign(slot);
         }
      }

      MainCanvas.shopScreen.items[index].id = 0;
      MainCanvas.shopScreen.items[index].values = GameRenderer.newFilledIntArray(0, 8);
      MainCanvas.shopScreen.items[index].data = new short[4];
   }

   /**
    * Training key handler. Messages take the key first. Every key is swallowed while the upgrade
    * animation runs. When the detail window is up, -7 or 42 closes it. Otherwise keys drive the
    * grid or the skill list.
    */
   final boolean handleTrainingKey(int key) {
      if (MainCanvas.battleScreen.messageActive != 0) {
         MainCanvas.battleScreen.dismissMessage(key);
         return true;
      } else if (this.enhancing) {
         return true;
      } else {
         if (this.detailOpen) {
            if (-7 == key) {
               if (this.dragMode != 0) {
                  this.dragMode = 0;
                  this.dragFrom = -1;
                  return true;
               } else {
                  return false;
               }
            } else if (42 == key) {
               // Key 42 opens the detail window only for a list row holding a skill.
               if (!this.gridMode && this.itemPage + this.cursor < MainCanvas.shopScreen.skillCount) {
                  this.detailOpen = false;
               } else {
                  GameRenderer.releaseKey(4);
               }

               return true;
            } else {
               if (this.gridMode) {
                  this.navigateGrid(key);
               } else {
                  switch(key) {
                  case -5:
                  case 53:
                     switch(this.dragMode) {
                     case 0:
                        if (this.itemPage + this.cursor < MainCanvas.shopScreen.skillCount) {
                           if (MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.skills[this.itemPage + this.cursor].data, 0) != 0 && !isEquipped(2, this.itemPage + this.cursor)) {
                              if (MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.skills[this.itemPage + this.cursor].data, 3) > 0) {
                                 // Skills at indices 2 and 3 cannot be carried to a hotkey; a
                                 // message says so. Unlearned skills (level 0) get a message too.
                                 if (2 != this.itemPage + this.cursor && 3 != this.itemPage + this.cursor) {
                                    this.dragMode = 3;
                                    this.dragFrom = this.itemPage + this.cursor;
                                    GameRenderer.releaseKey(4);
                                 } else {
                                    MainCanvas.battleScreen.message = "不装备及时使用！";
                                    MainCanvas.battleScreen.messageActive = 1;
                                    MainCanvas.battleScreen.messageTick = 0;
                                    MainCanvas.battleScreen.messageDuration = 26;
                                    GameRenderer.releaseKey(4);
                                 }
                              } else {
                                 MainCanvas.battleScreen.message = "修练后可以使用！";
                                 MainCanvas.battleScreen.messageActive = 1;
                                 MainCanvas.battleScreen.messageTick = 0;
                                 MainCanvas.battleScreen.messageDuration = 26;
                                 GameRenderer.releaseKey(4);
                              }
                           } else {
                              GameRenderer.releaseKey(4);
                           }
                        } else {
                           GameRenderer.releaseKey(4);
                        }
                        break;
                     case 1:
                     case 3:
                        // A carried hotkey slot confirmed on the list is unassigned; a carried
                        // skill is dropped without change.
                        if (1 == this.dragMode) {
                           clearAssign(this.dragFrom);
                        }

                        this.dragMode = 0;
                        this.dragFrom = -1;
                     default:
                        break;
                     }
                     break;
                  case -4:
                  case 54:
                     this.gridMode = true;
                     // Row r enters the grid at slot 2r - 2 (at least 0) going right, or 2r - 1
                     // (at least 1) going left. Example: row 3 gives slot 4 or 5.
                     this.cursor = GameRenderer.max(0, (this.cursor << 1) - 2);
                     GameRenderer.releaseKey(4);
                     break;
                  case -3:
                  case 52:
                     this.gridMode = true;
                     this.cursor = GameRenderer.max(1, (this.cursor << 1) - 1);
                     GameRenderer.releaseKey(4);
                     break;
                  case -2:
                  case 56:
                     // Down scrolls one row at the bottom and wraps from itemPage 8 to the top; up
                     // wraps from the top to itemPage 8, row 3. Together this covers entries 0–11.
                     if (this.cursor >= 3) {
                        if (this.itemPage >= 8) {
                           this.itemPage = 0;
                           this.cursor = 0;
                        } else {
                           ++this.itemPage;
                        }
                     } else {
                        ++this.cursor;
                     }

                     GameRenderer.releaseKey(4);
                     break;
                  case -1:
                  case 50:
                     if (this.cursor <= 0) {
                        if (this.itemPage <= 0) {
                           this.itemPage = 8;
                           this.cursor = 3;
                        } else {
                           --this.itemPage;
                        }
                     } else {
                        --this.cursor;
                     }

                     GameRenderer.releaseKey(4);
                     break;
                  case 35:
                     if (this.itemPage + this.cursor < MainCanvas.shopScreen.skillCount) {
                        if (this.dragMode == 0 && MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.skills[this.itemPage + this.cursor].data, 0) != 0) {
                           int index = this.itemPage + this.cursor;
                           int level = MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.skills[index].data, 3);
                           int skillId = MainCanvas.assets.unsignedShortAt(MainCanvas.shopScreen.skills[index].data, 1);
                           int cost = MainCanvas.assets.unsignedShortAt(Catalog.skillUpgradeCosts[skillId], level);
                           // The message chosen here matches the failed condition below: the level
                           // cap is checked first, then the jade. The else branch therefore always
                           // has a message.
                           if (level >= MainCanvas.assets.unsignedShortAt(Catalog.skillInfo[skillId], 1)) {
                              MainCanvas.battleScreen.message = "最高等级";
                           } else if (MainCanvas.shopScreen.player.jade < cost) {
                              MainCanvas.battleScreen.message = "青玉不足";
                           }

                           // Jade is not spent here; draw() pays it when the animation ends.
                           if (level < MainCanvas.assets.unsignedShortAt(Catalog.skillInfo[skillId], 1) && MainCanvas.shopScreen.player.jade >= cost) {
                              this.enhancing = true;
                              this.enhanceFrame = 0;
                           } else {
                              MainCanvas.battleScreen.messageActive = 1;
                              MainCanvas.battleScreen.messageTick = 0;
                              MainCanvas.battleScreen.messageDuration = 26;
                              GameRenderer.releaseKey(4);
                           }
                        }
                     } else {
                        GameRenderer.releaseKey(4);
                     }
                  }
               }
            }
         } else if (-7 == key || 42 == key) {
            this.detailOpen = true;
         }

         return true;
      }
   }

   /**
    * Marks a hotkey slot empty: kind 0 is skipped by all drawing and handlers, and index -1 falls
    * outside the 0–39 range that drawSlotItem draws.
    */
   static void clearAssign(int slot) {
      MainCanvas.shopScreen.hotkeys[slot].kind = 0;
      MainCanvas.shopScreen.hotkeys[slot].index = -1;
   }

   /**
    * Gold is capped at 99999999 after adding.
    */
   static void addGold(int amount) {
      MainCanvas.shopScreen.player.gold += amount;
      MainCanvas.shopScreen.player.gold = GameRenderer.min(MainCanvas.shopScreen.player.gold, 99999999);
   }

   /**
    * Gold is floored at 0 after subtracting, so overspending empties it.
    */
   static void spendGold(int amount) {
      MainCanvas.shopScreen.player.gold -= amount;
      MainCanvas.shopScreen.player.gold = GameRenderer.max(MainCanvas.shopScreen.player.gold, 0);
   }

   /**
    * Quest key handler. In the list, -7 returns false. Confirm, down and up do nothing when there
    * are no quests. In the detail view, -7 goes back to the list. Key 42 opens quest help in
    * either view.
    */
   final boolean handleListKey(int key) {
      if (this.listOpen) {
         switch(key) {
         case -7:
            return false;
         case -5:
         case 53:
            if (MainCanvas.shopScreen.questCount == 0) {
               return true;
            }

            this.listOpen = false;
            GameRenderer.releaseKey(4);
            break;
         case -2:
         case 56:
            if (MainCanvas.shopScreen.questCount == 0) {
               return true;
            }

            // Down at the last row or the last quest scrolls when more than four quests exist,
            // wrapping to the top past questCount - 4; otherwise it wraps the cursor to 0.
            // Example: 6 quests, offset 2, cursor 3 gives offset 0, cursor 0.
            if (this.cursor >= 3 || this.cursor >= MainCanvas.shopScreen.questCount - 1) {
               if (MainCanvas.shopScreen.questCount > 4) {
                  ++this.listOffset;
                  if (this.listOffset > MainCanvas.shopScreen.questCount - 4) {
                     this.listOffset = 0;
                     this.cursor = 0;
                  }
               } else {
                  this.cursor = 0;
               }
            } else {
               ++this.cursor;
            }

            GameRenderer.releaseKey(4);
            break;
         case -1:
         case 50:
            if (MainCanvas.shopScreen.questCount == 0) {
               return true;
            }

            // Up at the top scrolls back, wrapping to the last page with cursor 3, or with four
            // quests or fewer jumps to the last quest.
            if (this.cursor > 0) {
               --this.cursor;
            } else if (MainCanvas.shopScreen.questCount > 4) {
               --this.listOffset;
               if (this.listOffset < 0) {
                  this.listOffset = MainCanvas.shopScreen.questCount - 4;
                  this.cursor = 3;
               }
            } else {
               this.cursor = MainCanvas.shopScreen.questCount - 1;
            }

            GameRenderer.releaseKey(4);
            break;
         case 42:
            MainCanvas.assets.wrapText(this.helpTexts[4], (short)1, 6, false);
            this.helpOpen = true;
         }
      } else if (-7 == key) {
         this.listOpen = true;
      } else if (42 == key) {
         MainCanvas.assets.wrapText(this.helpTexts[4], (short)1, 6, false);
         this.helpOpen = true;
      }

      return true;
   }

   /**
    * System menu key handler. A message takes the key first, then the confirm dialog, then the
    * current page. Subpages 1–3 return to page 5 when their handler returns false.
    */
   final boolean handleMenuKey(int key) {
      if (MainCanvas.battleScreen.messageActive != 0) {
         MainCanvas.battleScreen.dismissMessage(key);
         return true;
      } else if (MainCanvas.battleScreen.confirmState != 0) {
         // When the dialog handler returns true, the entry under the cursor acts: 4 calls
         // setState(1, 6, true), and 0 saves if introScreen allows and reports the result either
         // way.
         if (MainCanvas.battleScreen.handleConfirmKey(key)) {
            if (4 == this.cursor) {
               MainCanvas.setState(1, 6, true);
            }

            if (this.cursor == 0) {
               if (MainCanvas.introScreen.canSave) {
                  MainCanvas.introScreen.saveGame(0);
                  MainCanvas.battleScreen.message = "保存结束！！";
               } else {
                  MainCanvas.battleScreen.message = "现在不能保存。";
               }

               MainCanvas.battleScreen.messageActive = 1;
               MainCanvas.battleScreen.messageTick = 0;
               MainCanvas.battleScreen.messageDuration = 26;
               GameRenderer.releaseKey(4);
            }
         }

         return true;
      } else {
         switch(this.menuPage) {
         case 1:
            if (!MainCanvas.introScreen.handleHelpKey(key)) {
               this.menuPage = 5;
            }
            break;
         case 2:
            if (!MainCanvas.introScreen.handleSettingsKey(key)) {
               this.menuPage = 5;
            }
            break;
         case 3:
            if (!MainCanvas.introScreen.handleAboutKey(key)) {
               this.menuPage = 5;
            }
            break;
         case 5:
            switch(key) {
            case -7:
               return false;
            case -5:
            case 53:
               // Entries 1–3 open the page with the same number. Entries 0 and 4 open a confirm
               // dialog instead. Help and settings reset their page state first.
               if (this.cursor != 0 && 4 != this.cursor) {
                  this.menuPage = this.cursor;
               }

               switch(this.cursor) {
               case 0:
                  MainCanvas.battleScreen.confirmText = "保存会覆盖之前的游戏，要保存吗？";
                  MainCanvas.battleScreen.confirmState = 1;
                  MainCanvas.battleScreen.confirmChoice = 0;
                  break;
               case 1:
                  MainCanvas.introScreen.helpPage = 0;
                  MainCanvas.assets.wrapText(MainCanvas.introScreen.helpTexts[0], (short)1, 6, false);
                  break;
               case 2:
                  MainCanvas.introScreen.settingsCursor = 0;
                  break;
               case 4:
                  MainCanvas.battleScreen.confirmText = "回主菜单吗？";
                  MainCanvas.battleScreen.confirmState = 1;
                  MainCanvas.battleScreen.confirmChoice = 0;
               }

               GameRenderer.releaseKey(4);
               break;
            case -2:
            case 56:
               // Cursor wraps over five entries. Example: up from 0 gives (0 + 4) % 5 = 4.
               this.cursor = (this.cursor + 1) % 5;
               GameRenderer.releaseKey(4);
               break;
            case -1:
            case 50:
               this.cursor = (this.cursor + 4) % 5;
               GameRenderer.releaseKey(4);
               break;
            case 42:
               MainCanvas.assets.wrapText(this.helpTexts[5], (short)1, 6, false);
               this.helpOpen = true;
            }
         }

         return true;
      }
   }
}

/**
 * Runs the title menu and its sub-screens (help, settings, about, exit prompts and a no-save
 * notice), and writes and restores the game save. handleKey and drawScreen both switch on
 * MainCanvas.currentScene, so one scene number picks both the key handling and the drawing. The
 * help, settings and about handlers return false to send control back to menu scene 6. saveGame
 * writes one fixed-layout record and then the 28-position header through writeHeader.
 * updateLoading reads slot 0 back field by field in the same order, and all these methods share
 * the saveOffset cursor while copying state to and from MainCanvas statics and EventData.
 */
final class MainMenuScreen {
  /**
   * Two save slots whose exists, level and time fields make up the header that writeHeader and
   * readHeader exchange.
   */
  SaveSlot[] slots = new SaveSlot[2];
  
  /**
   * Set by readHeader from the header's first field; writeHeader stores it back as 1 or 0.
   */
  boolean hasSave;
  
  /**
   * Frame counter for the focus animation: drawScreen advances it 0–59 in scene 6, and moving the
   * selection resets it to 0.
   */
  int timer;
  
  /**
   * Index into mainMenuItems, kept in 0–6 by the modulo arithmetic in handleKey.
   */
  int selected;
  
  /**
   * Highlighted settings row; handleSettingsKey alternates it between 0 and 1, and drawSettings
   * highlights the matching row.
   */
  int mode;
  
  int unusedCount;
  
  boolean unusedFlag;
  
  boolean unusedState;
  
  /**
   * Current help section in 0–5, used to pick both helpSectionTitles and helpTexts.
   */
  int helpIndex;
  
  private String saveFileName;
  
  /**
   * Read/write cursor shared by writeHeader, readHeader, saveGame and updateLoading. Each resets
   * it to 0 before use, and saveGame calls writeHeader only after its own last use, so the two
   * never overlap.
   */
  int saveOffset;
  
  private String displayText = "";
  
  /**
   * Option labels (sound, speed, vibration); drawSettings draws only the first two.
   */
  private String[] optionNames = new String[] { "声音", "速度", "震动" };
  
  private String soundNote = "在特殊的手机上会出现声音迟延问题。";
  
  /**
   * Six section titles, one per entry of helpTexts, picked by helpIndex.
   */
  private String[] helpSectionTitles = new String[] { "<操作方法>", "<信息栏>", "<养成>", "<使用装备>", 
      "<关于任务>", "<要塞>" };
  
  /**
   * Six help pages, wrapped into the painter's layout by handleHelpKey whenever helpIndex changes.
   */
  String[] helpTexts = new String[] { "移动：方向键2，4，6，8键。攻击：确认键5键，返回：右软键。跳过剧情：右软键。快捷键：1379*#键快速使用道具或武功，特殊武功可以直接使用。", 
      "弹出信息栏：游戏中按右软键时弹出信息栏。信息栏帮助：在各信息栏按*键可以查看详细内容。", 
      "赤玉，青玉：升级时获得,可以提高能力值和武功。武功可以装备到快捷栏使用。", 
      "装备：装备通过装备栏使用。耐久度：所有装备都有耐久度。耐久度低时该装备会闪动提示，可以用维修宝器或让村里的铁匠修理装备.", 
      "主线任务：根据故事情节出现的任务。支线任务：可以选择完成的任务。", 
      "占领要塞：进入敌人的要塞后，消灭掉所有敌人后变成为我军要塞。" };
  
  /**
   * Eighteen lines shown nine at a time by drawAbout: indices 0–8 on the first page, 9–17 on the
   * second.
   */
  private String[] aboutTexts = new String[] { "游戏名称：", "天子玄奇(正版)", "版权提供：", 
      "示例网络工作室", "(示例城)分部", "国内授权：", "示例授权方", "示例咨询机构", "客服电话：", 
      "000-000-0000", "邮箱：", "support@mail.example", "中国大陆地区由", "示例发行商", 
      "(EXAMPLE)发行", "", "", "" };
  
  /**
   * Seven labels (start, continue, instructions, more games, settings, about, exit); their order
   * must match the cases handleKey chooses on confirm.
   */
  private String[] mainMenuItems = new String[] { 
      "开始游戏", "继续游戏", "游戏说明", "更多游戏", 
      "游戏设定", "游戏关于", "退出游戏" };
  
  /**
   * True while the first about page is shown; handleAboutKey flips it.
   */
  private boolean aboutPage = true;
  
  /**
   * Frames spent in updateLoading; only the scene 40 branch resets it, and only after restoring.
   */
  private int loadTicks;
  
  /**
   * Builds both slots at once, so readHeader and saveGame can assign slot fields directly.
   */
  public MainMenuScreen() {
    for (int i = 0; i < 2; i++)
      this.slots[i] = new SaveSlot(this); 
  }
  
  // Header layout: save flag, then three ints per slot.
  final void writeHeader() {
    // The header is always rebuilt from offset 0: a 4-byte save flag, then exists, level and time
    // for each slot.
    this.saveOffset = 0;
    char[] buffer = new char[28];
    // A save counts as present when this field is 1; readHeader accepts any positive value.
    int offset = (this.hasSave == true) ? 1 : 0;
    GameRenderer.writeIntLE(offset, buffer, this.saveOffset);
    this.saveOffset += 4;
    for (int i = 0; i < 2; i++) {
      GameRenderer.writeIntLE(this.slots[i].exists, buffer, this.saveOffset);
      this.saveOffset += 4;
      GameRenderer.writeIntLE(this.slots[i].level, buffer, this.saveOffset);
      this.saveOffset += 4;
      GameRenderer.writeIntLE(this.slots[i].time, buffer, this.saveOffset);
      this.saveOffset += 4;
    } 
    // 28 = 4 flag positions + 2 slots × 3 fields × 4 positions, which is both the buffer size and
    // the length passed to saveRecord.
    GameRenderer.saveRecord(buffer, "save_header.dat", 28);
  }
  
  /**
   * Mirrors writeHeader's layout. When the record cannot be loaded it returns early and leaves
   * hasSave and the slots unchanged.
   */
  final void readHeader() {
    byte[] bytes = GameRenderer.loadRecord("save_header.dat");
    if (bytes == null)
      return; 
    bytes = GameRenderer.loadRecord("save_header.dat");
    if (bytes == null)
      return; 
    this.saveOffset = 0;
    int offset = GameRenderer.readIntLE(0, bytes, this.saveOffset);
    // Zero or a negative flag leaves hasSave false.
    if (offset > 0) {
      this.hasSave = true;
    } else {
      this.hasSave = false;
    } 
    this.saveOffset += 4;
    for (int i = 0; i < 2; i++) {
      // Slot fields come from offsets 4, 8 and 12 for slot 0 and 16, 20 and 24 for slot 1, in
      // writeHeader's order.
      this.slots[i].exists = GameRenderer.readIntLE(this.slots[i].exists, bytes, this.saveOffset);
      this.saveOffset += 4;
      this.slots[i].level = GameRenderer.readIntLE(this.slots[i].level, bytes, this.saveOffset);
      this.saveOffset += 4;
      this.slots[i].time = GameRenderer.readIntLE(this.slots[i].time, bytes, this.saveOffset);
      this.saveOffset += 4;
    } 
  }
  
  // Fixed-size save record; the layout must match the reader in updateLoading.
  final boolean saveGame(int slot) {
    // The offsets below end at 3304 (3 + 93 + 40 + 24 + 6 × 420 + 320 + 4 + 96 + 48 + 7 + 4 + 60 +
    // 11 + 20 + 8 + 5 + 4 + 9 + 28). The remaining positions up to 3417 keep the array's default
    // value.
    char[] buffer = new char[3417];
    this.saveOffset = 0;
    // The first three positions hold the story level plus one and the first cell's coordinates
    // divided by 20 (for example 250 → 12). On load these three go into playScreen.statusFlags
    // instead.
    GameRenderer.setByteAt(buffer, this.saveOffset, MainCanvas.story.progress.level + 1);
    GameRenderer.setByteAt(buffer, this.saveOffset + 1, MainCanvas.player.cells[0].pos[0] / 20);
    GameRenderer.setByteAt(buffer, this.saveOffset + 2, MainCanvas.player.cells[0].pos[1] / 20);
    this.saveOffset += 3;
    // The profile block is written at fixed offsets 3 to 95 without moving the cursor. saveOffset
    // advances by 93 only after the whole block, so every write here adds its own offset.
    GameRenderer.writeIntLE(MainCanvas.player.profile.id, buffer, this.saveOffset);
    // Three 4-byte stats at +4, +8 and +12, which is why exp starts at +16.
    for (int i = 0; i < 3; i++)
      GameRenderer.writeIntLE(MainCanvas.player.profile.stats[i], buffer, this.saveOffset + 4 + i * 4); 
    GameRenderer.writeIntLE(MainCanvas.player.profile.exp, buffer, this.saveOffset + 16);
    GameRenderer.writeIntLE(MainCanvas.player.profile.hp, buffer, this.saveOffset + 20);
    GameRenderer.writeIntLE(MainCanvas.player.profile.mp, buffer, this.saveOffset + 24);
    for (int i = 0; i < 4; i++)
      GameRenderer.writeIntLE(MainCanvas.player.profile.skills[i], buffer, this.saveOffset + 28 + i * 4); 
    // Single-position fields such as these codes are stored with a (char) cast, while ids and
    // counters take four positions through writeIntLE. The reader mirrors this with bytes[...]
    // versus readIntLE.
    for (int i = 0; i < 3; i++)
      buffer[this.saveOffset + 44 + i] = (char)MainCanvas.player.profile.equipCodes[i]; 
    GameRenderer.writeIntLE(MainCanvas.player.profile.x, buffer, this.saveOffset + 47);
    GameRenderer.writeIntLE(MainCanvas.player.profile.y, buffer, this.saveOffset + 51);
    GameRenderer.writeIntLE(MainCanvas.player.profile.timer, buffer, this.saveOffset + 55);
    GameRenderer.writeIntLE(MainCanvas.player.profile.flags, buffer, this.saveOffset + 59);
    for (int i = 0; i < 6; i++)
      buffer[this.saveOffset + 63 + i] = (char)MainCanvas.player.profile.keys[i]; 
    for (int i = 0; i < 6; i++)
      GameRenderer.writeIntLE(MainCanvas.player.profile.counters[i], buffer, this.saveOffset + 69 + i * 4); 
    // 69 + 6 × 4 = 93, the end of the counters, so the stats block starts at offset 96.
    this.saveOffset += 93;
    // Ten 4-byte stats from the first stats entry, 40 positions in all, at offsets 96–135.
    GameRenderer.writeIntLE(MainCanvas.player.stats[0].hp, buffer, this.saveOffset);
    GameRenderer.writeIntLE(MainCanvas.player.stats[0].mp, buffer, this.saveOffset + 4);
    GameRenderer.writeIntLE(MainCanvas.player.stats[0].attack, buffer, this.saveOffset + 8);
    GameRenderer.writeIntLE(MainCanvas.player.stats[0].defense, buffer, this.saveOffset + 12);
    GameRenderer.writeIntLE(MainCanvas.player.stats[0].speed, buffer, this.saveOffset + 16);
    GameRenderer.writeIntLE(MainCanvas.player.stats[0].luck, buffer, this.saveOffset + 20);
    GameRenderer.writeIntLE(MainCanvas.player.stats[0].magic, buffer, this.saveOffset + 24);
    GameRenderer.writeIntLE(MainCanvas.player.stats[0].vitality, buffer, this.saveOffset + 28);
    GameRenderer.writeIntLE(MainCanvas.player.stats[0].agility, buffer, this.saveOffset + 32);
    GameRenderer.writeIntLE(MainCanvas.player.stats[0].charm, buffer, this.saveOffset + 36);
    // The six equipment slots follow at 136, taking 24 positions.
    this.saveOffset += 40;
    for (int i = 0; i < 6; i++)
      GameRenderer.writeIntLE(MainCanvas.player.equipSlots[i], buffer, this.saveOffset + i * 4); 
    this.saveOffset += 24;
    // Six item lists of 20 entries start at 160. Each entry is a 4-byte id plus 17 single data
    // positions, 21 in all, so each list takes 420 and the six end at 2680.
    for (int i = 0; i < 20; i++) {
      GameRenderer.writeIntLE(MainCanvas.player.itemsA[i].id, buffer, this.saveOffset);
      for (int j = 0; j < 17; j++)
        buffer[this.saveOffset + 4 + j] = (char)MainCanvas.player.itemsA[i].data[j]; 
      this.saveOffset += 21;
    } 
    for (int i = 0; i < 20; i++) {
      GameRenderer.writeIntLE(MainCanvas.player.itemsB[i].id, buffer, this.saveOffset);
      for (int j = 0; j < 17; j++)
        buffer[this.saveOffset + 4 + j] = (char)MainCanvas.player.itemsB[i].data[j]; 
      this.saveOffset += 21;
    } 
    for (int i = 0; i < 20; i++) {
      GameRenderer.writeIntLE(MainCanvas.player.itemsC[i].id, buffer, this.saveOffset);
      for (int j = 0; j < 17; j++)
        buffer[this.saveOffset + 4 + j] = (char)MainCanvas.player.itemsC[i].data[j]; 
      this.saveOffset += 21;
    } 
    for (int i = 0; i < 20; i++) {
      GameRenderer.writeIntLE(MainCanvas.player.itemsD[i].id, buffer, this.saveOffset);
      for (int j = 0; j < 17; j++)
        buffer[this.saveOffset + 4 + j] = (char)MainCanvas.player.itemsD[i].data[j]; 
      this.saveOffset += 21;
    } 
    for (int i = 0; i < 20; i++) {
      GameRenderer.writeIntLE(MainCanvas.player.itemsE[i].id, buffer, this.saveOffset);
      for (int j = 0; j < 17; j++)
        buffer[this.saveOffset + 4 + j] = (char)MainCanvas.player.itemsE[i].data[j]; 
      this.saveOffset += 21;
    } 
    for (int i = 0; i < 20; i++) {
      GameRenderer.writeIntLE(MainCanvas.player.itemsF[i].id, buffer, this.saveOffset);
      for (int j = 0; j < 17; j++)
        buffer[this.saveOffset + 4 + j] = (char)MainCanvas.player.itemsF[i].data[j]; 
      this.saveOffset += 21;
    } 
    // Forty skill records of 8 positions each (4-byte id plus 4 params) fill 2680–2999. Their
    // values arrays are not stored and are rebuilt on load.
    for (int i = 0; i < 40; i++) {
      GameRenderer.writeIntLE(MainCanvas.player.skillRecords[i].id, buffer, this.saveOffset);
      for (int j = 0; j < 4; j++)
        buffer[this.saveOffset + 4 + j] = (char)MainCanvas.player.skillRecords[i].params[j]; 
      this.saveOffset += 8;
    } 
    // Gold at 3000, then 12 spell records of 8 positions each at 3004–3099.
    GameRenderer.writeIntLE(MainCanvas.player.gold, buffer, this.saveOffset);
    this.saveOffset += 4;
    for (int i = 0; i < 12; i++) {
      GameRenderer.writeIntLE(MainCanvas.player.spellRecords[i].id, buffer, this.saveOffset);
      for (int j = 0; j < 4; j++)
        buffer[this.saveOffset + 4 + j] = (char)MainCanvas.player.spellRecords[i].params[j]; 
      this.saveOffset += 8;
    } 
    for (int i = 0; i < 6; i++) {
      GameRenderer.writeIntLE(MainCanvas.player.pairs[i].first, buffer, this.saveOffset);
      GameRenderer.writeIntLE(MainCanvas.player.pairs[i].second, buffer, this.saveOffset + 4);
      this.saveOffset += 8;
    } 
    // After six id pairs (3100–3147) come 7 token codes at 3148, the score at 3155 and 20
    // three-position name records at 3159–3218.
    for (int i = 0; i < 7; i++)
      buffer[this.saveOffset + i] = (char)MainCanvas.player.tokens.codes[i]; 
    this.saveOffset += 7;
    GameRenderer.writeIntLE(MainCanvas.player.score, buffer, this.saveOffset);
    this.saveOffset += 4;
    for (int i = 0; i < 20; i++) {
      for (int j = 0; j < 3; j++)
        buffer[this.saveOffset + j] = (char)MainCanvas.player.nameRecords[i].code[j]; 
      this.saveOffset += 3;
    } 
    // EventData arrays are written back to back at 3219, 3230, 3250 and 3258; updateLoading reads
    // them at the same offsets.
    for (int i = 0; i < 11; i++)
      buffer[this.saveOffset + i] = (char)EventData.titleBytes[i]; 
    this.saveOffset += 11;
    for (int i = 0; i < 20; i++)
      buffer[this.saveOffset + i] = (char)EventData.bodyBytes[i]; 
    this.saveOffset += 20;
    for (int i = 0; i < 8; i++)
      buffer[this.saveOffset + i] = (char)EventData.choiceBytes[i]; 
    this.saveOffset += 8;
    for (int i = 0; i < 5; i++)
      buffer[this.saveOffset + i] = (char)EventData.footerBytes[i]; 
    this.saveOffset += 5;
    // Play time at 3263, nine story flags at 3267 and the 28-position name buffer at 3276, ending
    // at 3304.
    GameRenderer.writeIntLE(MainCanvas.story.playTime, buffer, this.saveOffset);
    this.saveOffset += 4;
    for (int i = 0; i < 9; i++)
      buffer[this.saveOffset + i] = (char)MainCanvas.story.flags[i]; 
    this.saveOffset += 9;
    for (int i = 0; i < 28; i++)
      buffer[this.saveOffset + i] = (char)MainCanvas.story.nameBuffer[i]; 
    this.saveOffset += 28;
    // Each slot gets its own record name built from "save" and the slot number; the menu's
    // continue check and updateLoading look up slot 0.
    this.saveFileName = GameRenderer.concatInt("save", slot);
    GameRenderer.saveRecord(buffer, this.saveFileName, 3417);
    // The slot's header copy is marked present, gets stats[0].hp as its level and 0 as time.
    // writeHeader then rewrites the whole header, and the method returns true on every path.
    this.slots[slot].exists = 1;
    this.slots[slot].level = MainCanvas.player.stats[0].hp;
    this.slots[slot].time = 0;
    writeHeader();
    return true;
  }
  
  /**
   * Draws the background, the title sprite and seven labels centred on painter.lineCount. The
   * labels are stacked 29 px apart from 90 px above painter.wrapFlag, so item 6 sits at wrapFlag +
   * 84.
   */
  private void drawMenuItems() {
    MainCanvas.painter.drawSpriteOffset(MainCanvas.painter.imageBank[12][0], 0, 0, 20, MainCanvas.painter.getTable(12, 0));
    MainCanvas.painter.drawSpriteOffset(MainCanvas.painter.imageBank[10][0], MainCanvas.painter.lineCount + 15, 10, 17, MainCanvas.painter.getTable(10, 0));
    for (int i = 0; i < 7; i++) {
      int color;
      // Item 3 is drawn in 65280 (0x00FF00), all others in 16777215 (0xFFFFFF).
      if (i == 3)
        color = 65280; 
      else
        color = 16777215; 
      int baseX = MainCanvas.painter.lineCount;
      int baseY = MainCanvas.painter.wrapFlag - 90 + i * 29;
      String label = this.mainMenuItems[i];
      int isSelected = (this.selected == i) ? 1 : 0;
      int textColor = color;
      int focus = isSelected;
      String text = label;
      int itemY = baseY;
      int itemX = baseX;
      MainMenuScreen self = this;
      // The focused item gets a filled block from itemX - 68 to itemX + 68. During the first 9 of
      // every 60 timer frames, a sprite also slides right 11 px per frame, from itemX - 46 to
      // itemX + 42. The continue skips the unfocused drawing.
      if (focus != 0) {
        MainCanvas.setPenRgb(6, 87, 92);
        MainCanvas.painter.fillRgbBlock(itemX - 68, itemY - 12, itemX + 68, itemY + 11, Integer.MIN_VALUE, 415580);
        if (self.timer < 9)
          MainCanvas.painter.drawSpriteOffset(MainCanvas.painter.imageBank[10][3], itemX - 46 + self.timer * 11, itemY, 3, MainCanvas.painter.getTable(10, 3)); 
        MainCanvas.painter.drawSpriteOffset(MainCanvas.painter.imageBank[10][2], itemX, itemY, 3, MainCanvas.painter.getTable(10, 2));
        MainCanvas.painter.drawColoredText(itemX, itemY - 10, text, 17, textColor);
        // When item 3 is focused, its label is drawn a second time over the first in 16711680
        // (0xFF0000).
        if (self.selected == 3)
          MainCanvas.painter.drawColoredText(itemX, itemY - 10, "更多游戏", 17, 16711680); 
        continue;
      } 
      // Unfocused items get the plain frame sprite 1 instead of the focus sprite 2.
      if (focus == 0) {
        MainCanvas.painter.drawSpriteOffset(MainCanvas.painter.imageBank[10][1], itemX, itemY, 3, MainCanvas.painter.getTable(10, 1));
        MainCanvas.painter.drawColoredText(itemX, itemY - 10, text, 17, textColor);
      } 
    } 
  }
  
  /**
   * Returns false only for key -7, after saving settings and pressing painter key 0 when scene 9
   * is current; handleKey takes that false as the signal to return to the menu. Every other key
   * returns true and keeps the screen open.
   */
  final boolean handleSettingsKey(int key) {
    switch (key) {
      case -7:
        if (MainCanvas.currentScene == 9)
          MainCanvas.painter.pressKey(0); 
        MainCanvas.saveSettings();
        return false;
      case 56:
      case -2:
        // Both vertical key pairs do the same thing: with % 2 the row alternates between 0 and 1,
        // matching the two rows drawSettings shows.
        this.mode = (this.mode + 1) % 2;
        GameRenderer.releaseKey(4);
        return true;
      case 50:
      case -1:
        this.mode = (this.mode + 1) % 2;
        GameRenderer.releaseKey(4);
        return true;
      case 54:
      case 53:
      case 52:
      case -3:
      case -4:
      case -5:
        // Row 0 adjusts through cycleStage and row 1 through cycleSpeed. Keys -3 and 52 step by
        // -1; the other four keys in this group, including 53 and -5, step by +1.
        switch (this.mode) {
          case 0:
            if (-3 == key || 52 == key) {
              MainCanvas.cycleStage(-1);
              break;
            } 
            MainCanvas.cycleStage(1);
            break;
          case 1:
            if (-3 == key || 52 == key) {
              MainCanvas.cycleSpeed(-1);
              break;
            } 
            MainCanvas.cycleSpeed(1);
            break;
          case 2:
            MainCanvas.toggleVibrate();
            break;
        } 
        GameRenderer.releaseKey(4);
        return true;
    } 
    return true;
  }
  
  /**
   * Draws two option rows 20 px apart. The row equal to mode gets a filled, outlined bar one pixel
   * higher than the plain grey bar of the other row, and arrow sprites sit at +78 and, mirrored,
   * at +120.
   */
  final void drawSettings() {
    MainCanvas.dialogPainter.drawDialog(MainCanvas.dialogFrame.dialogX, MainCanvas.dialogFrame.dialogY, 175, 208, "游戏设定", true, 2);
    for (int i = 0; i < 2; i++) {
      if (i == this.mode) {
        MainCanvas.setPenColorAlt(0);
        MainCanvas.painter.fillRectAt(MainCanvas.dialogFrame.dialogX + 3, MainCanvas.dialogFrame.dialogY + 21 + i * 20, MainCanvas.dialogFrame.dialogX + 171, 20);
        MainCanvas.setPenRgb(251, 176, 29);
        MainCanvas.painter.drawRectAt(MainCanvas.dialogFrame.dialogX + 3, MainCanvas.dialogFrame.dialogY + 21 + i * 20, MainCanvas.dialogFrame.dialogX + 171, 20);
      } else {
        MainCanvas.setPenRgb(55, 53, 55);
        MainCanvas.painter.fillRectAt(MainCanvas.dialogFrame.dialogX + 3, MainCanvas.dialogFrame.dialogY + 22 + i * 20, MainCanvas.dialogFrame.dialogX + 171, 20);
      } 
      HudRenderer.drawShadowedText(this.optionNames[i], MainCanvas.dialogFrame.dialogX + 25, MainCanvas.dialogFrame.dialogY + 23 + i * 20, 20);
      MainCanvas.painter.drawSpriteOffset(MainCanvas.painter.imageBank[10][131], MainCanvas.dialogFrame.dialogX + 78, MainCanvas.dialogFrame.dialogY + 26 + i * 20, 20, MainCanvas.painter.getTable(10, 131));
      MainCanvas.painter.drawImageFlipped(MainCanvas.painter.imageBank[10][131], MainCanvas.dialogFrame.dialogX + 120, MainCanvas.dialogFrame.dialogY + 26 + i * 20, 20, 1, MainCanvas.painter.getTable(10, 131));
    } 
    MainCanvas.setPenColor(16777215);
    // Row 0 shows settings[0] as a number, or "关" (off) when it is 0. Row 1 shows settings[2] + 1,
    // so a stored 0 reads as 1.
    this.displayText = GameRenderer.concatInt("", MainCanvas.settings[0]);
    HudRenderer.drawShadowedText((MainCanvas.settings[0] == 0) ? "关" : this.displayText, MainCanvas.dialogFrame.dialogX + 99, MainCanvas.dialogFrame.dialogY + 24, 17);
    this.displayText = GameRenderer.concatInt("", MainCanvas.settings[2] + 1);
    HudRenderer.drawShadowedText(this.displayText, MainCanvas.dialogFrame.dialogX + 99, MainCanvas.dialogFrame.dialogY + 24 + 20, 17);
    // The sound note is re-wrapped on every draw with the same arguments the help pages use, then
    // drawn 90 px below the dialog top.
    MainCanvas.painter.wrapText(this.soundNote, (short)1, 6, false);
    MainCanvas.setPenColor(16777215);
    MainCanvas.painter.drawWrappedLines(MainCanvas.dialogFrame.dialogX + 5, MainCanvas.dialogFrame.dialogY + 90, 0, 20);
  }
  
  /**
   * Draws the current section title, the scroll bar (only when the layout holds lines), the
   * wrapped lines, two arrow sprites and a page label built from helpIndex + 1 and 6. It does no
   * wrapping itself and draws whatever handleHelpKey last put into the painter's layout.
   */
  final void drawHelp() {
    MainCanvas.dialogPainter.drawDialog(0, 0, 175, 208, this.helpSectionTitles[this.helpIndex], false, 1);
    if (MainCanvas.painter.textLayout.lineTotal > 0)
      drawScrollBar(MainCanvas.painter.lineCount - 98, MainCanvas.painter.wrapFlag - 100, 175, 140); 
    MainCanvas.setPenColor(16777215);
    MainCanvas.painter.drawWrappedLines(MainCanvas.painter.lineCount - 89 + 8, MainCanvas.painter.wrapFlag - 89 + 25, 0, 20);
    MainCanvas.painter.drawSpriteOffset(MainCanvas.painter.imageBank[10][131], MainCanvas.painter.lineCount + 79 - 32, 10, 20, MainCanvas.painter.getTable(10, 131));
    MainCanvas.painter.drawImageFlipped(MainCanvas.painter.imageBank[10][131], MainCanvas.painter.lineCount + 79 + 2, 10, 20, 1, MainCanvas.painter.getTable(10, 131));
    this.displayText = GameRenderer.formatWithInts("/", this.helpIndex + 1, 6);
    MainCanvas.painter.drawTextAligned(MainCanvas.painter.lineCount + 79 - 16, 5, this.displayText, 17);
  }
  
  /**
   * Draws a 3 px track at x + width + 4 and a thumb sprite whose position follows the painter's
   * scrollPos.
   */
  static void drawScrollBar(int x, int y, int width, int height) {
    int offset = 0;
    MainCanvas.setPenColorAlt(0);
    MainCanvas.painter.fillRectAt(x + width + 4, y + 18, 3, height - 5);
    // Pages are lineTotal / 6 rounded up, so 14 lines give 2 + 1 = 3 pages and 12 lines give 2.
    int pages = MainCanvas.painter.textLayout.lineTotal / 6 + ((MainCanvas.painter.textLayout.lineTotal % 6 == 0) ? 0 : 1);
    // The guard avoids dividing by zero when there are no lines. The thumb moves 128 / pages px
    // per six lines: with 3 pages that is 42, so scrollPos 12 puts it 84 px down.
    if (pages != 0)
      offset = MainCanvas.painter.textLayout.scrollPos / 6 * (128 / pages); 
    MainCanvas.painter.drawSpriteOffset(MainCanvas.painter.imageBank[10][252], x + width + 2, y + 25 + offset, 20, MainCanvas.painter.getTable(10, 252));
  }
  
  /**
   * Vertical keys scroll the wrapped text six lines at a time, horizontal keys change the section,
   * and -7 alone returns false to leave the help screen.
   */
  final boolean handleHelpKey(int key) {
    switch (key) {
      case 56:
      case -2:
        // Scrolls down only when there is text and scrollPos is still below lineTotal; up scrolls
        // only while scrollPos is above 0.
        if (MainCanvas.painter.textLayout.lineTotal > 0 && MainCanvas.painter.textLayout.scrollPos < MainCanvas.painter.textLayout.lineTotal) {
          MainCanvas.painter.scrollBy(6);
          GameRenderer.releaseKey(4);
        } 
        return true;
      case 50:
      case -1:
        if (MainCanvas.painter.textLayout.scrollPos > 0) {
          MainCanvas.painter.scrollBy(-6);
          GameRenderer.releaseKey(4);
        } 
        return true;
      case 54:
      case -4:
        // Sections wrap around (5 → 0 here, 0 → 5 below). The new text is wrapped at once, so
        // drawHelp and the scroll bar use its line count.
        this.helpIndex++;
        if (this.helpIndex >= 6)
          this.helpIndex = 0; 
        MainCanvas.painter.wrapText(this.helpTexts[this.helpIndex], (short)1, 6, false);
        GameRenderer.releaseKey(4);
        return true;
      case 52:
      case -3:
        this.helpIndex--;
        if (this.helpIndex < 0)
          this.helpIndex = 5; 
        MainCanvas.painter.wrapText(this.helpTexts[this.helpIndex], (short)1, 6, false);
        GameRenderer.releaseKey(4);
        return true;
      case -7:
        return false;
    } 
    return true;
  }
  
  /**
   * Shows nine of the 18 about lines, 18 px apart. The scroll marker sits at y 35 on the first
   * page and at 163 on the second.
   */
  final void drawAbout() {
    MainCanvas.dialogPainter.drawDialog(MainCanvas.dialogFrame.dialogX, MainCanvas.dialogFrame.dialogY, 175, 208, "游戏关于", true, 1);
    MainCanvas.setPenColorAlt(0);
    MainCanvas.painter.fillRectAt(169, 28, 3, 139);
    int offset;
    if (this.aboutPage) {
      offset = 0;
    } else {
      offset = 128;
    } 
    MainCanvas.painter.drawSpriteOffset(MainCanvas.painter.imageBank[10][252], 167, offset + 35, 20, MainCanvas.painter.getTable(10, 252));
    MainCanvas.setPenColor(16777215);
    for (int i = 0; i < 9; i++) {
      if (this.aboutPage) {
        MainCanvas.painter.drawTextAligned(MainCanvas.dialogFrame.dialogX + 78, MainCanvas.dialogFrame.dialogY + 22 + i * 18, this.aboutTexts[i], 17);
        continue;
      } 
      MainCanvas.painter.drawTextAligned(MainCanvas.dialogFrame.dialogX + 78, MainCanvas.dialogFrame.dialogY + 22 + i * 18, this.aboutTexts[i + 9], 17);
    } 
  }
  
  /**
   * With two pages, either vertical key simply flips aboutPage, so up and down behave alike. Only
   * -7 returns false to go back to the menu.
   */
  final boolean handleAboutKey(int key) {
    switch (key) {
      case 56:
      case -2:
        if (this.aboutPage) {
          this.aboutPage = false;
          return true;
        } 
        this.aboutPage = true;
        return true;
      case 50:
      case -1:
        if (this.aboutPage) {
          this.aboutPage = false;
          return true;
        } 
        this.aboutPage = true;
        return true;
      case -7:
        return false;
    } 
    return true;
  }
  
  /**
   * Routes each key by the current scene. Scenes 8, 9 and 10 report leaving through a false
   * return, after which the menu, scene 6, is set again.
   */
  final void handleKey(int key) {
    switch (MainCanvas.currentScene) {
      // Scene 11 is the exit prompt: -7 moves on to scene 37, where -7 then calls destroyApp; -5
      // or -6 go back to the menu.
      case 11:
        if (-7 == key) {
          MainCanvas.setScene(37, true);
          return;
        } 
        if (-5 == key || -6 == key)
          MainCanvas.setScene(6, false); 
        return;
      case 8:
        if (!handleHelpKey(key))
          MainCanvas.setScene(6, false); 
        return;
      // The no-save notice closes only on -5 or 53; other keys are ignored.
      case 7:
        if (-5 == key || 53 == key) {
          MainCanvas.setScene(6, false);
          return;
        } 
        return;
      case 9:
        if (!handleSettingsKey(key))
          MainCanvas.setScene(6, false); 
        return;
      case 10:
        if (!handleAboutKey(key))
          MainCanvas.setScene(6, false); 
        return;
      case 6:
        switch (key) {
          case -2:
          case 56:
            // Moving resets timer, so the focus animation restarts on the newly selected item.
            this.selected = (this.selected + 1) % 7;
            this.timer = 0;
            GameRenderer.releaseKey(4);
            return;
          case -1:
          case 50:
            // Adding 7 before subtracting keeps the result non-negative: 0 gives (0 + 6) % 7 = 6,
            // wrapping to the last item.
            this.selected = (this.selected + 7 - 1) % 7;
            this.timer = 0;
            GameRenderer.releaseKey(4);
            return;
          case -5:
          case 53:
            // Cases follow the order of mainMenuItems.
            switch (this.selected) {
              case 0:
                IntroScreen.clearSlots();
                MainCanvas.setState(4, 39, false);
                return;
              case 1:
                // Continue enters the loading state with 40, the scene number updateLoading's
                // restore branch checks, but only if a "save0" record exists. Otherwise scene 7
                // shows the no-save notice.
                if (GameRenderer.loadRecord("save0") != null) {
                  IntroScreen.clearSlots();
                  MainCanvas.setState(4, 40, false);
                  return;
                } 
                MainCanvas.setScene(7, true);
                return;
              case 2:
                MainCanvas.setScene(8, true);
                return;
              case 3:
                MainCanvas.setScene(38, true);
                return;
              case 4:
                GameRenderer.clearKeyState();
                MainCanvas.setScene(9, true);
                return;
              case 5:
                MainCanvas.setScene(10, true);
                return;
              case 6:
                MainCanvas.setScene(11, true);
                return;
            } 
            return;
        } 
        return;
      // Scene 37: -7 ends the MIDlet through destroyApp(true); -5 or -6 only clear exitRequested
      // and change no scene here.
      case 37:
        if (-7 == key)
          MainCanvas.midlet.destroyApp(true); 
        if (-5 == key || -6 == key)
          MainCanvas.exitRequested = false; 
        return;
      // Scene 38 returns to the menu on -7; -5 or -6 clear exitRequested.
      case 38:
        if (-7 == key)
          MainCanvas.setScene(6, true); 
        if (-5 == key || -6 == key)
          MainCanvas.exitRequested = false; 
        return;
    } 
  }
  
  /**
   * Draws the menu on every call, then the current scene's content on top. Overlays such as 7 and
   * 9 therefore appear over the menu, while 11, 37 and 38 paint over it with their own black
   * fills.
   */
  final void drawScreen() {
    drawMenuItems();
    switch (MainCanvas.currentScene) {
      case 11:
        // Images are loaded into imageBank only while their entry is null, then reused on later
        // frames.
        if (MainCanvas.painter.imageBank[13][11] == null)
          MainCanvas.painter.imageBank[13][11] = MainCanvas.loadImage("/img/ImgLogo[11].png"); 
        if (MainCanvas.painter.imageBank[13][12] == null)
          MainCanvas.painter.imageBank[13][12] = MainCanvas.loadImage("/img/ImgLogo[12].png"); 
        MainCanvas.painter.fillBlack();
        MainCanvas.setPenColorAlt(16777215);
        MainCanvas.painter.drawTextAligned(88, 104, "要退出游戏么？", 17);
        MainCanvas.painter.drawImageAt(MainCanvas.painter.imageBank[13][11], 0, MainCanvas.painter.pageIndex - 22, 0);
        MainCanvas.painter.drawImageAt(MainCanvas.painter.imageBank[13][12], MainCanvas.painter.scratchCounter - 49, MainCanvas.painter.pageIndex - 22, 0);
        return;
      case 8:
        drawHelp();
        return;
      case 7:
        MainCanvas.setPenColorAlt(16777215);
        MainCanvas.fillRectangle(63, 89, 50, 30);
        MainCanvas.setPenColorAlt(0);
        MainCanvas.painter.drawRectAt(63, 89, 50, 30);
        MainCanvas.painter.drawTextAligned(88, 93, "无存档", 17);
        return;
      case 9:
        drawSettings();
        return;
      case 10:
        drawAbout();
        return;
      case 6:
        // The intro background and logo are drawn and loaded once, until sceneReady is set; after
        // that each frame redraws only the menu.
        if (!MainCanvas.sceneReady) {
          if (MainCanvas.painter.imageBank[12][0] == null)
            MainCanvas.painter.imageBank[12][0] = MainCanvas.loadImage("/img/ImgIntro[0].png"); 
          MainCanvas.painter.drawSpriteOffset(MainCanvas.painter.imageBank[12][0], 0, 0, 20, MainCanvas.painter.getTable(12, 0));
          if (MainCanvas.painter.imageBank[10][0] == null)
            MainCanvas.painter.imageBank[10][0] = MainCanvas.loadImage("/img/ImgUI[0].png"); 
          MainCanvas.painter.drawSpriteOffset(MainCanvas.painter.imageBank[10][0], MainCanvas.painter.lineCount, 50, 3, MainCanvas.painter.getTable(10, 0));
          MainCanvas.sceneReady = true;
        } 
        drawMenuItems();
        // timer runs 0–59 and wraps; drawMenuItems uses it only while it is below 9.
        this.timer++;
        if (this.timer >= 60)
          this.timer = 0; 
        return;
      // Scene 37 fills the area with black, centres logo 13 using scratchCounter / 2 and
      // (pageIndex - 89) / 2, and puts logos 15 and 14 in the lower corners.
      case 37:
        if (MainCanvas.painter.imageBank[13][13] == null)
          MainCanvas.painter.imageBank[13][13] = MainCanvas.loadImage("/img/ImgLogo[13].png"); 
        if (MainCanvas.painter.imageBank[13][14] == null)
          MainCanvas.painter.imageBank[13][14] = MainCanvas.loadImage("/img/ImgLogo[14].png"); 
        if (MainCanvas.painter.imageBank[13][15] == null)
          MainCanvas.painter.imageBank[13][15] = MainCanvas.loadImage("/img/ImgLogo[15].png"); 
        MainCanvas.setPenColorAlt(0);
        MainCanvas.fillRectangle(0, 0, MainCanvas.painter.scratchCounter, MainCanvas.painter.pageIndex);
        MainCanvas.painter.drawImageAt(MainCanvas.painter.imageBank[13][13], MainCanvas.painter.scratchCounter / 2, (MainCanvas.painter.pageIndex - 89) / 2, 17);
        MainCanvas.painter.drawImageAt(MainCanvas.painter.imageBank[13][15], 0, MainCanvas.painter.pageIndex - 22, 0);
        MainCanvas.painter.drawImageAt(MainCanvas.painter.imageBank[13][14], MainCanvas.painter.scratchCounter - 49, MainCanvas.painter.pageIndex - 22, 0);
        return;
      // Same layout as scene 37, but with logos 12 and 11 in the lower corners.
      case 38:
        if (MainCanvas.painter.imageBank[13][13] == null)
          MainCanvas.painter.imageBank[13][13] = MainCanvas.loadImage("/img/ImgLogo[13].png"); 
        if (MainCanvas.painter.imageBank[13][11] == null)
          MainCanvas.painter.imageBank[13][11] = MainCanvas.loadImage("/img/ImgLogo[11].png"); 
        if (MainCanvas.painter.imageBank[13][12] == null)
          MainCanvas.painter.imageBank[13][12] = MainCanvas.loadImage("/img/ImgLogo[12].png"); 
        MainCanvas.setPenColorAlt(0);
        MainCanvas.fillRectangle(0, 0, MainCanvas.painter.scratchCounter, MainCanvas.painter.pageIndex);
        MainCanvas.painter.drawImageAt(MainCanvas.painter.imageBank[13][13], MainCanvas.painter.scratchCounter / 2, (MainCanvas.painter.pageIndex - 89) / 2, 17);
        MainCanvas.painter.drawImageAt(MainCanvas.painter.imageBank[13][12], 0, MainCanvas.painter.pageIndex - 22, 0);
        MainCanvas.painter.drawImageAt(MainCanvas.painter.imageBank[13][11], MainCanvas.painter.scratchCounter - 49, MainCanvas.painter.pageIndex - 22, 0);
        return;
    } 
  }
  
  /**
   * Runs once per frame while loading: paints a black 176 × 208 screen with the loading text, then
   * either starts a new game (scene 39) or restores slot 0 (scene 40).
   */
  final void updateLoading() {
    this.loadTicks++;
    MainCanvas.setPenRgb(0, 0, 0);
    MainCanvas.painter.fillRectAt(0, 0, 176, 208);
    MainCanvas.setPenRgb(255, 255, 255);
    MainCanvas.painter.drawTextAligned(88, 104, "加载中…", 17);
    switch (MainCanvas.currentScene) {
      // A new game switches state at once and reads no save data.
      case 39:
        MainCanvas.setState(2, 12, true);
        return;
      case 40:
        // The save is read once the counter reaches 10, so the loading screen shows for up to
        // ten frames first.
        if (this.loadTicks >= 10) {
          // setState is called first; everything restored below is in place before
          // playScreen.setActive, reset and refresh run at the end of this branch.
          MainCanvas.setState(2, 14, true);
          this.saveFileName = GameRenderer.concatInt("save", 0);
          byte[] bytes;
          // If the record is missing, every restore step is skipped, and the play screen is still
          // activated with whatever player data is already in memory.
          if (GameRenderer.loadRecord(this.saveFileName) != null
              && (bytes = GameRenderer.loadRecord(this.saveFileName)) != null) {
            this.saveOffset = 0;
            // The three leading positions that saveGame filled with level and coordinates pass
            // through toUnsigned into statusFlags[0..2].
            for (int j = 0; j < 3; j++) {
              MainCanvas.playScreen.statusFlags[j] = 0;
              MainCanvas.playScreen.statusFlags[j] = MainCanvas.painter.toUnsigned(bytes[j], j);
            } 
            // statusFlags[3] is always set to 1 after a successful read.
            MainCanvas.playScreen.statusFlags[3] = 1;
            this.saveOffset += 3;
            // From here each field is set to 0 and then read from the same offset saveGame wrote
            // it to. The profile block again uses fixed offsets before saveOffset moves by 93.
            MainCanvas.player.profile.id = 0;
            MainCanvas.player.profile.id = GameRenderer.readIntLE(MainCanvas.player.profile.id, bytes, this.saveOffset);
            for (int i = 0; i < 3; i++) {
              MainCanvas.player.profile.stats[i] = 0;
              MainCanvas.player.profile.stats[i] = GameRenderer.readIntLE(MainCanvas.player.profile.stats[i], bytes, this.saveOffset + 4 + i * 4);
            } 
            MainCanvas.player.profile.exp = 0;
            MainCanvas.player.profile.exp = GameRenderer.readIntLE(MainCanvas.player.profile.exp, bytes, this.saveOffset + 16);
            MainCanvas.player.profile.hp = 0;
            MainCanvas.player.profile.hp = GameRenderer.readIntLE(MainCanvas.player.profile.hp, bytes, this.saveOffset + 20);
            MainCanvas.player.profile.mp = 0;
            MainCanvas.player.profile.mp = GameRenderer.readIntLE(MainCanvas.player.profile.mp, bytes, this.saveOffset + 24);
            for (int i = 0; i < 4; i++) {
              MainCanvas.player.profile.skills[i] = 0;
              MainCanvas.player.profile.skills[i] = GameRenderer.readIntLE(MainCanvas.player.profile.skills[i], bytes, this.saveOffset + 28 + i * 4);
            } 
            // Single-position fields are copied as raw signed bytes, unlike the first three, which
            // go through toUnsigned.
            for (int i = 0; i < 3; i++) {
              MainCanvas.player.profile.equipCodes[i] = 0;
              MainCanvas.player.profile.equipCodes[i] = bytes[this.saveOffset + 44 + i];
            } 
            MainCanvas.player.profile.x = 0;
            MainCanvas.player.profile.x = GameRenderer.readIntLE(MainCanvas.player.profile.x, bytes, this.saveOffset + 47);
            MainCanvas.player.profile.y = 0;
            MainCanvas.player.profile.y = GameRenderer.readIntLE(MainCanvas.player.profile.y, bytes, this.saveOffset + 51);
            MainCanvas.player.profile.timer = 0;
            MainCanvas.player.profile.timer = GameRenderer.readIntLE(MainCanvas.player.profile.timer, bytes, this.saveOffset + 55);
            MainCanvas.player.profile.flags = 0;
            MainCanvas.player.profile.flags = GameRenderer.readIntLE(MainCanvas.player.profile.flags, bytes, this.saveOffset + 59);
            for (int i = 0; i < 6; i++) {
              MainCanvas.player.profile.keys[i] = 0;
              MainCanvas.player.profile.keys[i] = bytes[this.saveOffset + 63 + i];
            } 
            for (int i = 0; i < 6; i++) {
              MainCanvas.player.profile.counters[i] = 0;
              MainCanvas.player.profile.counters[i] = GameRenderer.readIntLE(MainCanvas.player.profile.counters[i], bytes, this.saveOffset + 69 + i * 4);
            } 
            // saveOffset now reaches 96, the start of the ten stats, as in saveGame.
            this.saveOffset += 93;
            MainCanvas.player.stats[0].hp = 0;
            MainCanvas.player.stats[0].hp = GameRenderer.readIntLE(MainCanvas.player.stats[0].hp, bytes, this.saveOffset);
            MainCanvas.player.stats[0].mp = 0;
            MainCanvas.player.stats[0].mp = GameRenderer.readIntLE(MainCanvas.player.stats[0].mp, bytes, this.saveOffset + 4);
            MainCanvas.player.stats[0].attack = 0;
            MainCanvas.player.stats[0].attack = GameRenderer.readIntLE(MainCanvas.player.stats[0].attack, bytes, this.saveOffset + 8);
            MainCanvas.player.stats[0].defense = 0;
            MainCanvas.player.stats[0].defense = GameRenderer.readIntLE(MainCanvas.player.stats[0].defense, bytes, this.saveOffset + 12);
            MainCanvas.player.stats[0].speed = 0;
            MainCanvas.player.stats[0].speed = GameRenderer.readIntLE(MainCanvas.player.stats[0].speed, bytes, this.saveOffset + 16);
            MainCanvas.player.stats[0].luck = 0;
            MainCanvas.player.stats[0].luck = GameRenderer.readIntLE(MainCanvas.player.stats[0].luck, bytes, this.saveOffset + 20);
            MainCanvas.player.stats[0].magic = 0;
            MainCanvas.player.stats[0].magic = GameRenderer.readIntLE(MainCanvas.player.stats[0].magic, bytes, this.saveOffset + 24);
            MainCanvas.player.stats[0].vitality = 0;
            MainCanvas.player.stats[0].vitality = GameRenderer.readIntLE(MainCanvas.player.stats[0].vitality, bytes, this.saveOffset + 28);
            MainCanvas.player.stats[0].agility = 0;
            MainCanvas.player.stats[0].agility = GameRenderer.readIntLE(MainCanvas.player.stats[0].agility, bytes, this.saveOffset + 32);
            MainCanvas.player.stats[0].charm = 0;
            MainCanvas.player.stats[0].charm = GameRenderer.readIntLE(MainCanvas.player.stats[0].charm, bytes, this.saveOffset + 36);
            this.saveOffset += 40;
            for (int i = 0; i < 6; i++) {
              MainCanvas.player.equipSlots[i] = 0;
              MainCanvas.player.equipSlots[i] = GameRenderer.readIntLE(MainCanvas.player.equipSlots[i], bytes, this.saveOffset + i * 4);
            } 
            this.saveOffset += 24;
            // Item lists are read in the same A–F order at 21 positions per entry. Changing the
            // order on either side would shift every later field.
            for (int i = 0; i < 20; i++) {
              MainCanvas.player.itemsA[i].id = 0;
              MainCanvas.player.itemsA[i].id = GameRenderer.readIntLE(MainCanvas.player.itemsA[i].id, bytes, this.saveOffset);
              for (int j = 0; j < 17; j++) {
                MainCanvas.player.itemsA[i].data[j] = 0;
                MainCanvas.player.itemsA[i].data[j] = bytes[this.saveOffset + 4 + j];
              } 
              this.saveOffset += 21;
            } 
            for (int i = 0; i < 20; i++) {
              MainCanvas.player.itemsB[i].id = 0;
              MainCanvas.player.itemsB[i].id = GameRenderer.readIntLE(MainCanvas.player.itemsB[i].id, bytes, this.saveOffset);
              for (int j = 0; j < 17; j++) {
                MainCanvas.player.itemsB[i].data[j] = 0;
                MainCanvas.player.itemsB[i].data[j] = bytes[this.saveOffset + 4 + j];
              } 
              this.saveOffset += 21;
            } 
            for (int i = 0; i < 20; i++) {
              MainCanvas.player.itemsC[i].id = 0;
              MainCanvas.player.itemsC[i].id = GameRenderer.readIntLE(MainCanvas.player.itemsC[i].id, bytes, this.saveOffset);
              for (int j = 0; j < 17; j++) {
                MainCanvas.player.itemsC[i].data[j] = 0;
                MainCanvas.player.itemsC[i].data[j] = bytes[this.saveOffset + 4 + j];
              } 
              this.saveOffset += 21;
            } 
            for (int i = 0; i < 20; i++) {
              MainCanvas.player.itemsD[i].id = 0;
              MainCanvas.player.itemsD[i].id = GameRenderer.readIntLE(MainCanvas.player.itemsD[i].id, bytes, this.saveOffset);
              for (int j = 0; j < 17; j++) {
                MainCanvas.player.itemsD[i].data[j] = 0;
                MainCanvas.player.itemsD[i].data[j] = bytes[this.saveOffset + 4 + j];
              } 
              this.saveOffset += 21;
            } 
            for (int i = 0; i < 20; i++) {
              MainCanvas.player.itemsE[i].id = 0;
              MainCanvas.player.itemsE[i].id = GameRenderer.readIntLE(MainCanvas.player.itemsE[i].id, bytes, this.saveOffset);
              for (int j = 0; j < 17; j++) {
                MainCanvas.player.itemsE[i].data[j] = 0;
                MainCanvas.player.itemsE[i].data[j] = bytes[this.saveOffset + 4 + j];
              } 
              this.saveOffset += 21;
            } 
            for (int i = 0; i < 20; i++) {
              MainCanvas.player.itemsF[i].id = 0;
              MainCanvas.player.itemsF[i].id = GameRenderer.readIntLE(MainCanvas.player.itemsF[i].id, bytes, this.saveOffset);
              for (int j = 0; j < 17; j++) {
                MainCanvas.player.itemsF[i].data[j] = 0;
                MainCanvas.player.itemsF[i].data[j] = bytes[this.saveOffset + 4 + j];
              } 
              this.saveOffset += 21;
            } 
            // Skill records are read from 2680 at 8 positions each; their values arrays are
            // derived here, not read.
            for (int i = 0; i < 40; i++) {
              MainCanvas.player.skillRecords[i].id = 0;
              MainCanvas.player.skillRecords[i].id = GameRenderer.readIntLE(MainCanvas.player.skillRecords[i].id, bytes, this.saveOffset);
              for (int j = 0; j < 4; j++) {
                MainCanvas.player.skillRecords[i].params[j] = 0;
                MainCanvas.player.skillRecords[i].params[j] = bytes[this.saveOffset + 4 + j];
              } 
              // When params[1] is above 0, values[0] and values[1] are taken from characters 1 and
              // 2 of Catalog.itemNames at that index.
              int id = MainCanvas.painter.unsignedCharAt(MainCanvas.player.skillRecords[i].params, 1);
              if (id > 0) {
                MainCanvas.player.skillRecords[i].values[0] = 0;
                MainCanvas.player.skillRecords[i].values[0] = MainCanvas.painter.unsignedCharAt(Catalog.itemNames[id], 1);
                MainCanvas.player.skillRecords[i].values[1] = 0;
                MainCanvas.player.skillRecords[i].values[1] = MainCanvas.painter.unsignedCharAt(Catalog.itemNames[id], 2);
              } 
              this.saveOffset += 8;
            } 
            MainCanvas.player.gold = 0;
            MainCanvas.player.gold = GameRenderer.readIntLE(MainCanvas.player.gold, bytes, this.saveOffset);
            this.saveOffset += 4;
            for (int i = 0; i < 12; i++) {
              MainCanvas.player.spellRecords[i].id = 0;
              MainCanvas.player.spellRecords[i].id = GameRenderer.readIntLE(MainCanvas.player.spellRecords[i].id, bytes, this.saveOffset);
              for (int j = 0; j < 4; j++) {
                MainCanvas.player.spellRecords[i].params[j] = 0;
                MainCanvas.player.spellRecords[i].params[j] = bytes[this.saveOffset + 4 + j];
              } 
              // Each spell record's values array is replaced with the one newFilledIntArray(0, 8)
              // returns before the optional lookup below.
              MainCanvas.player.spellRecords[i].values = GameRenderer.newFilledIntArray(0, 8);
              int id = MainCanvas.painter.unsignedCharAt(MainCanvas.player.spellRecords[i].params, 1);
              if (id > 0) {
                // values[1] is looked up only when the id is above 0 and params[3] is at least 1.
                // It uses character params[3] - 1 of Catalog.skillNames[id], so params[3] = 1
                // reads character 0.
                int j = MainCanvas.painter.unsignedCharAt(MainCanvas.player.spellRecords[i].params, 3) - 1;
                if (j >= 0) {
                  MainCanvas.player.spellRecords[i].values[1] = 0;
                  MainCanvas.player.spellRecords[i].values[1] = MainCanvas.painter.unsignedCharAt(Catalog.skillNames[id], j);
                } 
              } 
              this.saveOffset += 8;
            } 
            // Pairs, tokens, score and name records follow in saveGame's order, at 3100, 3148,
            // 3155 and 3159.
            for (int i = 0; i < 6; i++) {
              MainCanvas.player.pairs[i].first = 0;
              MainCanvas.player.pairs[i].first = GameRenderer.readIntLE(MainCanvas.player.pairs[i].first, bytes, this.saveOffset);
              MainCanvas.player.pairs[i].second = 0;
              MainCanvas.player.pairs[i].second = GameRenderer.readIntLE(MainCanvas.player.pairs[i].second, bytes, this.saveOffset + 4);
              this.saveOffset += 8;
            } 
            for (int i = 0; i < 7; i++) {
              MainCanvas.player.tokens.codes[i] = 0;
              MainCanvas.player.tokens.codes[i] = bytes[this.saveOffset + i];
            } 
            this.saveOffset += 7;
            MainCanvas.player.score = 0;
            MainCanvas.player.score = GameRenderer.readIntLE(MainCanvas.player.score, bytes, this.saveOffset);
            this.saveOffset += 4;
            for (int i = 0; i < 20; i++) {
              for (int j = 0; j < 3; j++) {
                MainCanvas.player.nameRecords[i].code[j] = 0;
                MainCanvas.player.nameRecords[i].code[j] = bytes[this.saveOffset + j];
              } 
              this.saveOffset += 3;
            } 
            // The event arrays are restored at 3219, 3230, 3250 and 3258.
            for (int i = 0; i < 11; i++) {
              EventData.titleBytes[i] = 0;
              EventData.titleBytes[i] = bytes[this.saveOffset + i];
            } 
            this.saveOffset += 11;
            for (int i = 0; i < 20; i++) {
              EventData.bodyBytes[i] = 0;
              EventData.bodyBytes[i] = bytes[this.saveOffset + i];
            } 
            this.saveOffset += 20;
            for (int i = 0; i < 8; i++) {
              EventData.choiceBytes[i] = 0;
              EventData.choiceBytes[i] = bytes[this.saveOffset + i];
            } 
            this.saveOffset += 8;
            for (int i = 0; i < 5; i++) {
              EventData.footerBytes[i] = 0;
              EventData.footerBytes[i] = bytes[this.saveOffset + i];
            } 
            this.saveOffset += 5;
            // Play time, story flags and the name buffer close the record, ending at 3304 as in
            // saveGame.
            MainCanvas.story.playTime = 0;
            MainCanvas.story.playTime = GameRenderer.readIntLE(MainCanvas.story.playTime, bytes, this.saveOffset);
            this.saveOffset += 4;
            for (int i = 0; i < 9; i++) {
              MainCanvas.story.flags[i] = 0;
              MainCanvas.story.flags[i] = bytes[this.saveOffset + i];
            } 
            this.saveOffset += 9;
            for (int i = 0; i < 28; i++) {
              MainCanvas.story.nameBuffer[i] = 0;
              MainCanvas.story.nameBuffer[i] = bytes[this.saveOffset + i];
            } 
            this.saveOffset += 28;
          } 
          // Runs whether or not the record was found.
          MainCanvas.playScreen.setActive(true);
          MainCanvas.playScreen.reset();
          MainCanvas.playScreen.refresh();
          // Resetting the counter makes the next restore wait ten frames again.
          this.loadTicks = 0;
          return;
        } 
        return;
    } 
  }
}

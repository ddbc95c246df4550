/*
 * Runs scripted events over the game screens. loadEvent splits Event_Script.dat into command
 * streams of 16-bit values, keeps the one for the requested event, and copies that event's
 * dialogue lines out of the text the constructor loaded. Each update call counts ticks in
 * state.speed and tests whether the command in state.target has finished. While state.dirty is
 * set, it then runs commands from state.position until one clears dirty to wait. draw paints the
 * overlay of the waiting command, and onKey lets key presses end it or speed it up.
 */
import javax.microedition.lcdui.Font;

final class EventScript {
    /**
     * Interpreter state. target is the current opcode (-1 for none), history holds its arguments,
     * position is the read offset in currentScript, speed counts ticks since the command started,
     * and dirty says whether the next command should run.
     */
    ScrollState state;
    /**
     * Command stream of the loaded event, read with unsignedShortAt at state.position. It stays
     * null until loadEvent runs.
     */
    private short[] currentScript;
    /**
     * Every string split from the Talk_String text; loadEvent slices it into lines.
     */
    private String[] texts;
    /**
     * Dialogue lines of the current event. Commands 21, 37 and 44 pick entries by argument, so
     * their indexes count from the start of the group's slice.
     */
    private String[] lines;
    /**
     * Set by key -7 during dialogue. update then runs past consecutive command 21s until some
     * other command comes.
     */
    private boolean skipping;
    /**
     * Scratch string for the message or label being built by update and drawRewards.
     */
    private String resultText;
    /**
     * Reward row chosen by command 34: a count followed by that many (type, amount, multiplier)
     * triples.
     */
    private short[] actionData;
    // Length of every script command, the opcode included
    private static short[] argCounts = { 5, 1, 2, 3, 3, 1, 2, 1, 3, 1, 3, 2, 2, 2, 2, 1, 1, 4, 2, 2, 2, 4, 5, 3, 5, 4, 5, 3, 3, 4, 4, 3, 3, 2, 3, 3, 3, 3, 2, 2, 1, 1, 2, 2, 2, 3, 2, 2, 1, 4, 3, 2, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1 };
    /**
     * Passages shown by command 42, indexed by its first argument and filled in the static block.
     */
    private static String[] storyText;
    
    /**
     * Loads the shared Talk_String text into GameCore.screen once and then splits it. This must
     * run before loadEvent, which slices texts.
     */
    public EventScript() {
        this.state = new ScrollState(this);
        final Renderer2 renderer = GameCore.screen;
        // This is a reference comparison. A title set here is the same interned literal, so a
        // second construction skips the reload.
        if ("Talk_String" != renderer.title) {
            renderer.title = "Talk_String";
            renderer.text = "";
            // The leading slash is built and then cut off by substring(1), so loadResource
            // receives Talk_String.txt.
            final String s = "/" + "Talk_String" + ".txt";
            try {
                renderer.text = new String(renderer.loadResource(s.substring(1)), "UTF-8");
            }
            catch (Exception ex) {
                // On failure, text keeps the empty value set above and only the path is printed;
                // splitStrings still runs.
                System.out.println("load text Error!==" + s);
            }
        }
        // splitStrings reads the screen's current text, whether it was loaded just now or by an
        // earlier construction.
        this.texts = GameCore.screen.splitStrings();
    }
    
    /**
     * Selects script eventId and dialogue group textGroup, then resets player, actor and battle
     * fields for scripted play. The whole file is read and decoded again on every call.
     */
    final void loadEvent(final int eventId, final int textGroup) {
        final byte[] bytes = GameCore.screen.loadResource("Event_Script.dat");
        // An odd trailing byte is dropped by the integer division.
        final short[] values = new short[bytes.length / 2];
        for (int i = 0; i < bytes.length / 2; ++i) {
            // Value i is the little-endian short at byte offset 2 * i.
            values[i] = Renderer2.readShortLE(bytes, i << 1);
        }
        // Scripts follow one another, separated by -999
        final short[][] scripts = new short[394][589];
        // The sizes are fixed. More than 394 scripts, or more than 589 values in one script, throws
        // ArrayIndexOutOfBoundsException. Unused slots keep Java's default 0.
        int scriptIndex = 0;
        // offset is the write position inside the current script and restarts at 0 after each
        // marker.
        int offset = 0;
        // The bound stops one short of the end, so the final value is never copied. For {10, 20,
        // -999, 30, 40, 7}, script 0 becomes {10, 20}, script 1 becomes {30, 40}, and the 7 is
        // dropped.
        for (int j = 0; j < values.length - 1; ++j) {
            // The marker itself is stepped over, and the value after it is stored at offset 0 of
            // the next script. That value is stored even if it is also -999, so two markers in a
            // row start only one new script.
            if (values[j] == -999) {
                ++j;
                ++scriptIndex;
                offset = 0;
            }
            scripts[scriptIndex][offset] = values[j];
            ++offset;
        }
        // eventId must be below 394.
        this.currentScript = scripts[eventId];
        // Copy the dialogue lines of this event out of the loaded text
        switch (textGroup) {
            // Each group copies a run of texts, and most runs follow one another. Group 1 starts
            // at 18 because group 0 takes 18 entries, and group 2 starts at 21 = 18 + 3.
            case 0: {
                this.lines = new String[18];
                for (int k = 0; k < 18; ++k) {
                    this.lines[k] = this.texts[k];
                }
                break;
            }
            case 1: {
                this.lines = new String[3];
                for (int k = 0; k < 3; ++k) {
                    this.lines[k] = this.texts[k + 18];
                }
                break;
            }
            case 2: {
                this.lines = new String[108];
                for (int k = 0; k < 108; ++k) {
                    this.lines[k] = this.texts[k + 21];
                }
                break;
            }
            case 3: {
                this.lines = new String[16];
                for (int k = 0; k < 16; ++k) {
                    this.lines[k] = this.texts[k + 129];
                }
                break;
            }
            case 4: {
                this.lines = new String[47];
                for (int k = 0; k < 47; ++k) {
                    this.lines[k] = this.texts[k + 145];
                }
                break;
            }
            case 5: {
                this.lines = new String[12];
                for (int k = 0; k < 12; ++k) {
                    this.lines[k] = this.texts[k + 192];
                }
                break;
            }
            case 6: {
                this.lines = new String[31];
                for (int k = 0; k < 31; ++k) {
                    this.lines[k] = this.texts[k + 204];
                }
                break;
            }
            case 7: {
                this.lines = new String[4];
                for (int k = 0; k < 4; ++k) {
                    this.lines[k] = this.texts[k + 235];
                }
                break;
            }
            case 8: {
                this.lines = new String[1];
                for (int k = 0; k <= 0; ++k) {
                    this.lines[k] = this.texts[239];
                }
                break;
            }
            case 9: {
                this.lines = new String[8];
                for (int k = 0; k < 8; ++k) {
                    this.lines[k] = this.texts[k + 240];
                }
                break;
            }
            case 10: {
                this.lines = new String[2];
                for (int k = 0; k < 2; ++k) {
                    this.lines[k] = this.texts[k + 248];
                }
                break;
            }
            case 11: {
                this.lines = new String[3];
                for (int k = 0; k < 3; ++k) {
                    this.lines[k] = this.texts[k + 250];
                }
                break;
            }
            case 12: {
                this.lines = new String[9];
                for (int k = 0; k < 9; ++k) {
                    this.lines[k] = this.texts[k + 253];
                }
                break;
            }
            case 13: {
                this.lines = new String[4];
                for (int k = 0; k < 4; ++k) {
                    // Group 13 reads entries 471 to 474. Group 14 resumes at 262, right after
                    // group 12's run of 253 + 9.
                    this.lines[k] = this.texts[k + 471];
                }
                break;
            }
            case 14: {
                this.lines = new String[3];
                for (int k = 0; k < 3; ++k) {
                    this.lines[k] = this.texts[k + 262];
                }
                break;
            }
            case 15: {
                this.lines = new String[1];
                for (int k = 0; k <= 0; ++k) {
                    this.lines[k] = this.texts[265];
                }
                break;
            }
            case 16: {
                this.lines = new String[2];
                for (int k = 0; k < 2; ++k) {
                    this.lines[k] = this.texts[k + 266];
                }
                break;
            }
            case 17: {
                // Groups 17 and 18 allocate no array. They overwrite only entry 0 of the array
                // left by the previous call and keep its other entries.
                this.lines[0] = "……";
                break;
            }
            case 18: {
                this.lines[0] = "……";
                break;
            }
            case 19: {
                this.lines = new String[7];
                for (int k = 0; k < 7; ++k) {
                    this.lines[k] = this.texts[k + 268];
                }
                break;
            }
            case 20: {
                this.lines = new String[3];
                for (int k = 0; k < 3; ++k) {
                    this.lines[k] = this.texts[k + 275];
                }
                break;
            }
            case 21: {
                this.lines = new String[3];
                for (int k = 0; k < 3; ++k) {
                    this.lines[k] = this.texts[k + 278];
                }
                break;
            }
            case 22: {
                this.lines = new String[2];
                for (int k = 0; k < 2; ++k) {
                    this.lines[k] = this.texts[k + 281];
                }
                break;
            }
            case 23: {
                this.lines = new String[2];
                for (int k = 0; k < 2; ++k) {
                    this.lines[k] = this.texts[k + 283];
                }
                break;
            }
            case 24: {
                this.lines = new String[2];
                for (int k = 0; k < 2; ++k) {
                    this.lines[k] = this.texts[k + 285];
                }
                break;
            }
            case 25: {
                this.lines = new String[2];
                for (int k = 0; k < 2; ++k) {
                    this.lines[k] = this.texts[k + 287];
                }
                break;
            }
            case 26: {
                this.lines = new String[3];
                for (int k = 0; k < 3; ++k) {
                    this.lines[k] = this.texts[k + 289];
                }
                break;
            }
            case 27: {
                this.lines = new String[6];
                for (int k = 0; k < 6; ++k) {
                    this.lines[k] = this.texts[k + 292];
                }
                break;
            }
            case 28: {
                this.lines = new String[4];
                for (int k = 0; k < 4; ++k) {
                    this.lines[k] = this.texts[k + 298];
                }
                break;
            }
            case 29: {
                this.lines = new String[5];
                for (int k = 0; k < 5; ++k) {
                    this.lines[k] = this.texts[k + 302];
                }
                break;
            }
            case 30: {
                this.lines = new String[9];
                for (int k = 0; k < 9; ++k) {
                    this.lines[k] = this.texts[k + 307];
                }
                break;
            }
            case 31: {
                this.lines = new String[3];
                for (int k = 0; k < 3; ++k) {
                    this.lines[k] = this.texts[k + 316];
                }
                break;
            }
            case 32: {
                this.lines = new String[2];
                for (int k = 0; k < 2; ++k) {
                    this.lines[k] = this.texts[k + 319];
                }
                break;
            }
            case 33: {
                this.lines = new String[1];
                for (int k = 0; k <= 0; ++k) {
                    this.lines[k] = this.texts[321];
                }
                break;
            }
            case 34: {
                this.lines = new String[3];
                for (int k = 0; k < 3; ++k) {
                    this.lines[k] = this.texts[k + 322];
                }
                break;
            }
            case 35: {
                this.lines = new String[2];
                for (int k = 0; k < 2; ++k) {
                    this.lines[k] = this.texts[k + 325];
                }
                break;
            }
            case 36: {
                this.lines = new String[2];
                for (int k = 0; k < 2; ++k) {
                    this.lines[k] = this.texts[k + 327];
                }
                break;
            }
            case 37: {
                this.lines = new String[6];
                for (int k = 0; k < 6; ++k) {
                    this.lines[k] = this.texts[k + 329];
                }
                break;
            }
            case 38: {
                this.lines = new String[7];
                for (int k = 0; k < 7; ++k) {
                    this.lines[k] = this.texts[k + 335];
                }
                break;
            }
            case 39: {
                this.lines = new String[4];
                for (int k = 0; k < 4; ++k) {
                    this.lines[k] = this.texts[k + 342];
                }
                break;
            }
            case 40: {
                this.lines = new String[8];
                for (int k = 0; k < 8; ++k) {
                    this.lines[k] = this.texts[k + 346];
                }
                break;
            }
            case 41: {
                this.lines = new String[5];
                for (int k = 0; k < 5; ++k) {
                    this.lines[k] = this.texts[k + 354];
                }
                break;
            }
            case 42: {
                this.lines = new String[7];
                for (int k = 0; k < 7; ++k) {
                    this.lines[k] = this.texts[k + 359];
                }
                break;
            }
            case 43: {
                this.lines = new String[2];
                for (int k = 0; k < 2; ++k) {
                    this.lines[k] = this.texts[k + 366];
                }
                break;
            }
            case 44: {
                this.lines = new String[28];
                for (int k = 0; k < 28; ++k) {
                    this.lines[k] = this.texts[k + 368];
                }
                break;
            }
            case 45: {
                this.lines = new String[1];
                for (int k = 0; k <= 0; ++k) {
                    this.lines[k] = this.texts[396];
                }
                break;
            }
            case 46: {
                this.lines = new String[17];
                for (int k = 0; k < 17; ++k) {
                    this.lines[k] = this.texts[k + 397];
                }
                break;
            }
            case 47: {
                this.lines = new String[5];
                for (int k = 0; k < 5; ++k) {
                    this.lines[k] = this.texts[k + 414];
                }
                break;
            }
            case 48: {
                this.lines = new String[11];
                for (int k = 0; k < 11; ++k) {
                    this.lines[k] = this.texts[k + 419];
                }
                break;
            }
            case 49: {
                this.lines = new String[7];
                for (int k = 0; k < 7; ++k) {
                    this.lines[k] = this.texts[k + 430];
                }
                break;
            }
            case 50: {
                this.lines = new String[1];
                for (int k = 0; k <= 0; ++k) {
                    this.lines[k] = this.texts[437];
                }
                break;
            }
            case 51: {
                this.lines = new String[2];
                for (int k = 0; k < 2; ++k) {
                    this.lines[k] = this.texts[k + 438];
                }
                break;
            }
            case 52: {
                this.lines = new String[1];
                for (int k = 0; k <= 0; ++k) {
                    this.lines[k] = this.texts[440];
                }
                break;
            }
            case 53: {
                this.lines = new String[4];
                for (int k = 0; k < 4; ++k) {
                    this.lines[k] = this.texts[k + 441];
                }
                break;
            }
            case 54: {
                this.lines = new String[2];
                for (int k = 0; k < 2; ++k) {
                    this.lines[k] = this.texts[k + 445];
                }
                break;
            }
            case 55: {
                this.lines = new String[10];
                for (int k = 0; k < 10; ++k) {
                    this.lines[k] = this.texts[k + 447];
                }
                break;
            }
            case 56: {
                this.lines = new String[10];
                for (int k = 0; k < 10; ++k) {
                    this.lines[k] = this.texts[k + 457];
                }
                break;
            }
            case 57: {
                this.lines = new String[2];
                for (int k = 0; k < 2; ++k) {
                    this.lines[k] = this.texts[k + 467];
                }
                break;
            }
            case 58: {
                this.lines = new String[2];
                for (int k = 0; k < 2; ++k) {
                    this.lines[k] = this.texts[k + 469];
                }
                break;
            }
        }
        // A textGroup with no case leaves lines as the previous call set it. setScreen runs only
        // after currentScript and lines are in place.
        GameCore.setScreen(13, true);
        // Without this, a skip left over from the previous event would pass over this event's
        // first lines.
        this.skipping = false;
        GameCore.playerData.clearProjectiles(true);
        // The player's hpDeltas become 12 zeros. Actor 0's hp is set to 8, and its level, gold,
        // exp and both equipment slots are cleared.
        GameCore.playerData.player.hpDeltas = Renderer2.newIntArray(0, 12);
        GameCore.playerData.actors[0].hp = 8;
        GameCore.playerData.actors[0].level = 0;
        GameCore.playerData.actors[0].gold = 0;
        GameCore.playerData.actors[0].exp = 0;
        GameCore.playerData.actors[0].equipment[0] = 0;
        GameCore.playerData.actors[0].equipment[1] = 0;
        GameCore.playerData.phase = 0;
        GameCore.playerData.mode = 1;
        // The battle action step, the pending cancel and input slot 0 are cleared along with the
        // player phase and mode.
        GameCore.battleState.actionStep = 0;
        GameCore.battleState.pendingCancel = false;
        GameCore.playerData.inputState[0] = 0;
        // Actors 2 to 19 with mp >= 0 use mp as a row of GameTables.skillTable, and column 2 of
        // that row is read as a type. Every type except 7 gets state 8.
        for (int k = 2; k < 20; ++k) {
            if (GameCore.playerData.actors[k].mp >= 0 && 7 != GameCore.screen.unsignedShortAt(GameTables.skillTable[GameCore.playerData.actors[k].mp], 2)) {
                GameCore.playerData.setState(k, 8);
            }
            // Types 5 and 6 also get hp 8 and have level, gold and exp cleared.
            if (GameCore.playerData.actors[k].mp >= 0 && (6 == GameCore.screen.unsignedShortAt(GameTables.skillTable[GameCore.playerData.actors[k].mp], 2) || 5 == GameCore.screen.unsignedShortAt(GameTables.skillTable[GameCore.playerData.actors[k].mp], 2))) {
                GameCore.playerData.actors[k].hp = 8;
                GameCore.playerData.actors[k].level = 0;
                GameCore.playerData.actors[k].gold = 0;
                GameCore.playerData.actors[k].exp = 0;
                // counters is replaced by 28 fresh zeros on each match, so several matches end the
                // same as one.
                GameCore.playerData.counters = Renderer2.newIntArray(0, 28);
            }
        }
        // Actor 0's buffs are replaced by 8 zeros after the loop.
        GameCore.playerData.actors[0].buffs = Renderer2.newIntArray(0, 8);
    }
    
    /**
     * Rewinds the script, so the next update runs commands from offset 0 of currentScript.
     */
    final void reset() {
        this.state.dirty = true;
        this.state.position = 0;
        // -1 matches no case, so draw paints no overlay and update skips its wait checks until the
        // first command is read.
        this.state.target = -1;
    }
    
    /**
     * Paints the overlay of the waiting command selected by state.target. It then paints the
     * transition started by command 3 or 4, whose kind, style, frame and duration live in
     * battleState.combat as left, top, right and bottom.
     */
    final void draw() {
        // i carries the fade step into the transition block at the end.
        int i = 0;
        switch (this.state.target) {
            // Dialogue box for command 21. history[0] is the speaker and history[1] the side; the
            // text was laid out when the command ran.
            case 21: {
                final int speaker = this.state.history[0];
                final int side = this.state.history[1];
                GameCore.setPenColor(16777215);
                // Side 1 draws portrait 0 at the right, with its name plate centred at x 279 over
                // a box that starts at x 238.
                if (side == 1) {
                    GameMenu.drawPortrait(0, 204, 0);
                    GameCore.setColor(0);
                    GameCore.screen.fillRectBox(238, 180, 82, 20);
                    GameCore.setColorRgb(255, 255, 255);
                    final Renderer2 renderer = GameCore.screen;
                    final int x = 279;
                    final int y = 180;
                    final String name = GameTables.monsterNames[0];
                    // 17 equals the MIDP anchors HCENTER | TOP (1 | 16), which centre the name on
                    // x.
                    final int anchor = 17;
                    renderer.drawStringWithColor(x, y, name, anchor);
                }
                else if (41 != speaker) {
                    GameCore.setColor(0);
                    GameCore.screen.fillRectBox(0, 180, 100, 20);
                    GameCore.setColorRgb(255, 255, 255);
                    final Renderer2 renderer = GameCore.screen;
                    final int x = 50;
                    final int y = 181;
                    // Speakers below 26 name a monster. Higher speakers index npcNames from 42, so
                    // speaker 45 reads npcNames[3].
                    final String name = (speaker < 26) ? GameTables.monsterNames[speaker] : GameTables.npcNames[speaker - 42];
                    final int anchor = 17;
                    renderer.drawStringWithColor(x, y, name, anchor);
                }
                GameCore.setColor(0);
                // Text box across the bottom of the screen from y 200 to 240, outlined and with
                // dark strips at both side edges.
                GameCore.screen.fillRgbRect(0, 200, 320, 240, -1073741824, 0);
                GameCore.setColorRgb(248, 231, 180);
                GameCore.screen.drawRectOutline(0, 200, 320, 240);
                GameCore.setColorRgb(96, 78, 68);
                GameCore.screen.fillRectBox(1, 201, 8, 239);
                GameCore.screen.fillRectBox(312, 201, 319, 239);
                GameCore.setColorRgb(255, 255, 255);
                // The text laid out by command 21 is drawn from x 12, y 201.
                GameCore.screen.drawTextLines(12, 201, 0, 20);
                break;
            }
            // Quest-taken panel for command 32. history[0] is 0 for the main quest and 1 for a
            // side quest. history[2] is 1 when the side quest was added, and history[3] is 1 while
            // opening and 2 while closing.
            case 32: {
                // A side quest refused because the list was full shows no panel. update ends that
                // command once the message queue empties.
                if (this.state.history[0] != 0 && 1 != this.state.history[2]) {
                    break;
                }
                // From tick 4 the full panel is drawn, but only while opening; once closing
                // reaches tick 4, update moves on.
                if (this.state.speed >= 4) {
                    if (1 == this.state.history[3]) {
                        GameCore.panel.drawDialog(GameCore.screen.textPage - 88, GameCore.screen.textCount - 104, 175, 208, "追加任务", true, 0);
                        if (this.state.history[0] == 0) {
                            GameCore.setPenColor(16290059);
                            // 16290059 is 0xF8910B, the same colour as setColorRgb(248, 145, 11)
                            // used below; 16777215 is white.
                            GameCore.screen.drawStringWithColor(GameCore.screen.textPage, GameCore.screen.textCount - 73 + 5, GameData.chapterTitles[this.state.history[1]], 17);
                            GameCore.setPenColor(16777215);
                            GameCore.screen.drawTextLines(GameCore.screen.textPage, GameCore.screen.textCount - 73 + 25, 0, 17);
                        }
                        else if (1 == this.state.history[0]) {
                            GameCore.setPenColor(16290059);
                            GameCore.screen.drawStringWithColor(GameCore.screen.textPage, GameCore.screen.textCount - 73 + 5, GameData.itemNames[this.state.history[1]], 17);
                            GameCore.setPenColor(16777215);
                            GameCore.screen.drawStringWithColor(GameCore.screen.textPage, GameCore.screen.textCount - 73 + 25, "获得支线任务", 17);
                            GameCore.setColor(0);
                            GameCore.screen.fillRectBox(GameCore.screen.textPage - 88, GameCore.screen.textCount - 73 + 70, 173, 82);
                            GameCore.setColorRgb(173, 138, 115);
                            GameCore.screen.drawRectOutline(GameCore.screen.textPage - 88, GameCore.screen.textCount - 73 + 70, 173, 82);
                            GameCore.setColorRgb(248, 145, 11);
                            // Inside this branch history[0] is 1, so the battleTable row is always
                            // the one drawn.
                            this.drawRewards(GameCore.screen.textPage - 77, GameCore.screen.textCount - 73 + 66, (this.state.history[0] == 0) ? GameData.eventTable[this.state.history[1]] : GameData.battleTable[this.state.history[1]]);
                        }
                    }
                    break;
                }
                // Panel opens or closes over the first four frames
                int boxHeight;
                // Opening gives half-heights 10, 30, 50 and 70 for ticks 0 to 3, which are doubled
                // to 20, 60, 100 and 140. Closing runs from 70 down to 10, the same sizes in
                // reverse.
                if (1 == this.state.history[3]) {
                    boxHeight = 10 + this.state.speed * 20;
                }
                else {
                    boxHeight = 70 - this.state.speed * 20;
                }
                final int margin = 89;
                drawBox(GameCore.screen.textPage - margin, GameCore.screen.textCount - margin, 175, boxHeight << 1);
                break;
            }
            // Quest-finished panel for command 34. Unlike command 32, it is drawn for both quest
            // kinds once open and always lists the rewards that command 34 already granted.
            case 34: {
                if (this.state.speed >= 4) {
                    if (1 == this.state.history[3]) {
                        GameCore.panel.drawDialog(GameCore.screen.textPage - 88, GameCore.screen.textCount - 104, 175, 208, "任务结束", true, 0);
                        if (this.state.history[0] == 0) {
                            GameCore.setPenColor(16290059);
                            GameCore.screen.drawStringWithColor(GameCore.screen.textPage, GameCore.screen.textCount - 73 + 5, GameData.chapterTitles[this.state.history[1]], 17);
                        }
                        else if (1 == this.state.history[0]) {
                            GameCore.setPenColor(16290059);
                            GameCore.screen.drawStringWithColor(GameCore.screen.textPage, GameCore.screen.textCount - 73 + 5, GameData.itemNames[this.state.history[1]], 17);
                        }
                        GameCore.setPenColor(16777215);
                        GameCore.screen.drawStringWithColor(GameCore.screen.textPage, GameCore.screen.textCount - 73 + 25, "获得奖励", 17);
                        GameCore.setColor(0);
                        GameCore.screen.fillRectBox(GameCore.screen.textPage - 87, GameCore.screen.textCount - 73 + 70, 173, 82);
                        GameCore.setColorRgb(173, 138, 115);
                        GameCore.screen.drawRectOutline(GameCore.screen.textPage - 87, GameCore.screen.textCount - 73 + 70, 173, 82);
                        GameCore.setColorRgb(248, 145, 11);
                        // history[0] 0 picks the eventTable row and 1 the battleTable row, the
                        // same choice command 34 used when granting.
                        this.drawRewards(GameCore.screen.textPage - 77, GameCore.screen.textCount - 73 + 66, (this.state.history[0] == 0) ? GameData.eventTable[this.state.history[1]] : GameData.battleTable[this.state.history[1]]);
                    }
                    break;
                }
                int boxHeight;
                if (1 == this.state.history[3]) {
                    boxHeight = 10 + this.state.speed * 20;
                }
                else {
                    boxHeight = 70 - this.state.speed * 20;
                }
                final int margin = 89;
                drawBox(GameCore.screen.textPage - margin, GameCore.screen.textCount - margin, 175, boxHeight << 1);
                break;
            }
            // Story screen for command 42. history[1] is the text's y, which update lowers, and
            // history[3] is the fast flag set by onKey.
            case 42: {
                GameCore.screen.fillBlack();
                // The image is loaded once into cache slot [10][0] and kept for later frames.
                if (GameCore.screen.imageCache[10][0] == null) {
                    GameCore.screen.imageCache[10][0] = GameCore.loadImage("/img/ImgUI[0].png");
                }
                GameCore.screen.drawSprite(GameCore.screen.imageCache[10][0], GameCore.screen.textPage, 0, 17, GameCore.screen.getTable(10, 0));
                GameCore.setPenColor(16777215);
                // Text is clipped to a band 130 pixels tall starting at y 81, so lines scroll out
                // of view at both edges.
                Renderer2.setClipRect(0, 81, 320, 130);
                GameCore.screen.drawTextLines(GameCore.screen.textPage, this.state.history[1], 2, 17);
                GameCore.setColor(0);
                // k = 0 draws the top band at 81..91 and k = 1 the bottom band at 201..211. The
                // next two loops add bands just inside, at 91..99 and 193..201, then 99..107 and
                // 185..193. These shade both edges of the clipped text area, which spans 81 to
                // 211. The fourth argument steps from 0xC0000000 through 0x80000000 to 0x40000000
                // toward the middle.
                for (int k = 0; k < 2; ++k) {
                    GameCore.screen.fillRgbRect(0, 81 + k * 120, 320, 91 + k * 120, -1073741824, 0);
                }
                for (int k = 0; k < 2; ++k) {
                    GameCore.screen.fillRgbRect(0, 91 + k * 102, 320, 99 + k * 102, Integer.MIN_VALUE, 0);
                }
                for (int k = 0; k < 2; ++k) {
                    GameCore.screen.fillRgbRect(0, 99 + k * 86, 320, 107 + k * 86, 1073741824, 0);
                }
                GameCore.setColor(16777215);
                // The clip is narrowed to a 40 by 20 box at the bottom right before the label is
                // drawn there.
                Renderer2.setClipRect(280, 220, 40, 20);
                GameCore.screen.drawStringAt(280, 220, "跳过");
                break;
            }
            // Sprite for command 46, drawn from tick 4 as image 38 + history[0] of cache row 11,
            // at the position copied from actor 2. The image is not loaded here, so that cache
            // slot must already be filled.
            case 46: {
                if (this.state.speed >= 4) {
                    GameScreen.drawImageAt(GameCore.screen.imageCache[11][38 + this.state.history[0]], this.state.history[1], this.state.history[2], 0, GameCore.screen.getTable(11, 38 + this.state.history[0]));
                    break;
                }
                break;
            }
            // Map-name band for command 56, which covers ticks 0 to 7. Ticks 0 and 7 show a
            // 6-pixel band; ticks 1 to 6 show a 20-pixel band with the name of map
            // stats.view.state.
            case 56: {
                GameCore.setColor(0);
                GameCore.setPenColor(16777215);
                final int height = Font.getDefaultFont().getHeight();
                switch (this.state.speed) {
                    case 0:
                    case 7: {
                        GameCore.screen.fillRgbRect(0, GameCore.screen.textCount - 3, 320, GameCore.screen.textCount + 3, Integer.MIN_VALUE, 0);
                        break;
                    }
                    default: {
                        GameCore.screen.fillRgbRect(0, GameCore.screen.textCount - 10, 320, GameCore.screen.textCount + 10, Integer.MIN_VALUE, 0);
                        // 160 and 120 are half of the 320 by 240 screen used throughout this class.
                        // Subtracting half the font height centres the name on the band.
                        GameCore.screen.drawStringWithColor(160, 120 - (height >> 1), GameData.mapNames[GameCore.stats.view.state], 17);
                        break;
                    }
                }
                break;
            }
            // Banner for commands 60 and 61, which differ only in their text. Its 27 ticks match
            // update ending the command at tick 27.
            case 60:
            case 61: {
                GameCore.setColor(0);
                // Half-heights grow through 4, 8, 15 and 25 over ticks 0 to 3, stay at 25 through
                // tick 23, and shrink the same way over ticks 24 to 26.
                switch (this.state.speed) {
                    case 0:
                    case 26: {
                        GameCore.screen.fillRgbRect(0, GameCore.screen.textCount - 4, 320, GameCore.screen.textCount + 4, Integer.MIN_VALUE, 0);
                        break;
                    }
                    case 1:
                    case 25: {
                        GameCore.screen.fillRgbRect(0, GameCore.screen.textCount - 8, 320, GameCore.screen.textCount + 8, Integer.MIN_VALUE, 0);
                        break;
                    }
                    case 2:
                    case 24: {
                        GameCore.screen.fillRgbRect(0, GameCore.screen.textCount - 15, 320, GameCore.screen.textCount + 15, Integer.MIN_VALUE, 0);
                        break;
                    }
                    default: {
                        // The text is drawn at x -41 on tick 4, at x 0 on tick 5, and at textPage,
                        // 15 pixels above textCount, from tick 6 to 20. Ticks 21 and 22 repeat
                        // ticks 5 and 4.
                        if (this.state.speed >= 3 && this.state.speed <= 23) {
                            GameCore.screen.fillRgbRect(0, GameCore.screen.textCount - 25, 320, GameCore.screen.textCount + 25, Integer.MIN_VALUE, 0);
                            // The banner text slides in from the left
                            if (4 == this.state.speed || 22 == this.state.speed) {
                                if (60 == this.state.target) {
                                    GameCore.screen.drawStringColored(-41, GameCore.screen.textCount, "占领据点！", 17, 16777215);
                                }
                                else if (61 == this.state.target) {
                                    GameCore.screen.drawStringColored(-41, GameCore.screen.textCount, "恭喜过关！", 17, 16777215);
                                }
                            }
                            else if (5 == this.state.speed || 21 == this.state.speed) {
                                if (60 == this.state.target) {
                                    GameCore.screen.drawStringColored(0, GameCore.screen.textCount, "占领据点！", 17, 16777215);
                                }
                                else if (61 == this.state.target) {
                                    GameCore.screen.drawStringColored(0, GameCore.screen.textCount, "恭喜过关！", 17, 16777215);
                                }
                            }
                            else if (this.state.speed >= 6 && this.state.speed <= 20) {
                                GameCore.screen.randomInRange(0, 3);
                                i = GameCore.screen.randomInRange(0, 3) - 1;
                                if (60 == this.state.target) {
                                    GameCore.screen.drawStringColored(GameCore.screen.textPage, GameCore.screen.textCount - 15, "占领据点！", 17, 16777215);
                                }
                                else if (61 == this.state.target) {
                                    GameCore.screen.drawStringColored(GameCore.screen.textPage, GameCore.screen.textCount - 15, "恭喜过关！", 17, 16777215);
                                }
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
        // combat.left is the transition kind: 0 for none, 1 from command 3 and 2 from command 4.
        if (GameCore.battleState.combat.left != 0) {
            if (1 == GameCore.battleState.combat.top) {
                // The duration is split into four steps. With duration 8, step is 2, and frame 5
                // gives i = 2 for kind 1 and 3 - 2 = 1 for kind 2, so kind 2 runs the same steps
                // backwards.
                final int step = GameCore.battleState.combat.bottom / 4;
                if (1 == GameCore.battleState.combat.left) {
                    i = GameCore.battleState.combat.right / step;
                }
                else if (2 == GameCore.battleState.combat.left) {
                    i = 3 - GameCore.battleState.combat.right / step;
                }
                GameCore.setColor(0);
                GameCore.screen.fillRgbRect(0, 0, GameCore.screen.cursor, GameCore.screen.textMode, i, 0);
            }
            else if (2 == GameCore.battleState.combat.top) {
                int wipeWidth;
                // The last frame is forced to full width because 320 / duration rounds down. With
                // duration 7 each frame adds 45, so frame 5 gives 270 and frame 6 is set to 320.
                if (GameCore.battleState.combat.right >= GameCore.battleState.combat.bottom - 1) {
                    wipeWidth = 320;
                }
                else {
                    wipeWidth = 320 / GameCore.battleState.combat.bottom * (GameCore.battleState.combat.right + 1);
                }
                if (1 == GameCore.battleState.combat.left) {
                    if (wipeWidth >= 320) {
                        // Kind 1 at full width returns here and skips resetClip.
                        return;
                    }
                }
                Renderer2.resetClip();
            }
        }
    }
    
    /**
     * Each call advances the tick, lets the waiting command finish, and steps the transition. It
     * then runs the script while dirty is set. Commands that wait clear dirty; the wait cases
     * below, onKey or reset set it again.
     */
    final void update() {
        ++this.state.speed;
        // Only a command read from the script has target >= 0, so after reset this block is
        // skipped.
        if (this.state.target >= 0) {
            switch (this.state.target) {
                case 2: {
                    // Command 2 waits history[0] ticks; with 30 it finishes on the 30th call.
                    if (this.state.speed >= this.state.history[0]) {
                        this.state.dirty = true;
                        break;
                    }
                    break;
                }
                case 5: {
                    // Command 5 waits for the transition's last frame, the frame draw forces to
                    // full width. The frame counter is stepped after this check in the same call.
                    if (GameCore.battleState.combat.right >= GameCore.battleState.combat.bottom - 1) {
                        this.state.dirty = true;
                        break;
                    }
                    break;
                }
                case 24: {
                    // Command 24 reaches this wait only when history[3] > 0, and it then waits
                    // that many ticks.
                    if (this.state.speed >= this.state.history[3]) {
                        this.state.dirty = true;
                        break;
                    }
                    break;
                }
                case 7: {
                    // Finishes once the camera offset is the same on two calls in a row; otherwise
                    // the new offset is stored for the next comparison. Command 7 stores the
                    // offset when it runs, so a still camera ends the wait on the first call.
                    if (this.state.history[0] == GameCore.stats.view.offsetPos[0] && this.state.history[1] == GameCore.stats.view.offsetPos[1]) {
                        this.state.dirty = true;
                        break;
                    }
                    this.state.history[0] = GameCore.stats.view.offsetPos[0];
                    this.state.history[1] = GameCore.stats.view.offsetPos[1];
                    break;
                }
                case 30: {
                    // 200 moves the camera instead of a unit
                    if (200 == this.state.history[0]) {
                        // Each tick moves the camera origin by 10 pixels. Cases 1 and 2 change y
                        // by -10 and +10, and cases 3 and 4 change x by -10 and +10. Case 5
                        // changes both axes itself. Cases 6, 7 and 8 change one axis and fall
                        // through into a case that changes the other, so 8 adds 10 to x and then
                        // 10 to y.
                        switch (this.state.history[1]) {
                            case 1: {
                                GameCore.stats.origin[1] -= 10;
                                break;
                            }
                            case 8: {
                                GameCore.stats.origin[0] += 10;
                            }
                            case 2: {
                                GameCore.stats.origin[1] += 10;
                                break;
                            }
                            case 6: {
                                GameCore.stats.origin[1] += 10;
                            }
                            case 3: {
                                GameCore.stats.origin[0] -= 10;
                                break;
                            }
                            case 7: {
                                GameCore.stats.origin[1] -= 10;
                            }
                            case 4: {
                                GameCore.stats.origin[0] += 10;
                                break;
                            }
                            case 5: {
                                GameCore.stats.origin[0] -= 10;
                                GameCore.stats.origin[1] -= 10;
                                break;
                            }
                        }
                    }
                    // The move lasts history[2] ticks, so 6 ticks pan the camera 60 pixels. A unit
                    // move ends with setState(unit, 8).
                    if (this.state.speed >= this.state.history[2]) {
                        if (200 != this.state.history[0]) {
                            GameCore.playerData.setState(this.state.history[0], 8);
                        }
                        this.state.dirty = true;
                        break;
                    }
                    break;
                }
                case 31: {
                    // Command 31 waits until actor history[1] has hp 8.
                    if (8 == GameCore.playerData.actors[this.state.history[1]].hp) {
                        this.state.dirty = true;
                        break;
                    }
                    break;
                }
                case 32: {
                    // A close started by onKey ends after 4 ticks, once the shrinking box has run
                    // through its sizes.
                    if (2 == this.state.history[3] && this.state.speed >= 4) {
                        this.state.dirty = true;
                    }
                    // A refused side quest (history[2] 0) ends once the message pushed by command
                    // 32 has left the queue.
                    if (1 == this.state.history[0] && this.state.history[2] == 0 && GameCore.battleState.messageCount == 0) {
                        this.state.dirty = true;
                        break;
                    }
                    break;
                }
                case 34: {
                    if (2 == this.state.history[3] && this.state.speed >= 4) {
                        this.state.dirty = true;
                        break;
                    }
                    break;
                }
                case 35:
                case 36: {
                    // Commands 35 and 36 wait 26 ticks, the same 26 they pass to pushMessage.
                    if (this.state.speed >= 26) {
                        this.state.dirty = true;
                        break;
                    }
                    break;
                }
                case 37: {
                    // Command 37 waits until the shop panel message is closed, for example by the
                    // confirm key in onKey.
                    if (GameCore.shopPanel.messageActive == 0) {
                        this.state.dirty = true;
                        break;
                    }
                    break;
                }
                case 42: {
                    // Scroll the story text, faster while the key is held
                    this.state.history[1] -= ((1 == this.state.history[3]) ? 3 : 1);
                    if (this.state.history[1] < this.state.history[2]) {
                        // Each one-line scroll adds back 20 pixels, so the text moves without a
                        // jump. At 1 pixel per update a new line comes every 20 updates. The first
                        // scroll happens after y falls from 181 to below 41, which takes 141
                        // updates at that speed.
                        this.state.history[1] += 20;
                        GameCore.screen.scrollText(1);
                        // Addition binds tighter than <<, so the index is (lineCount + 1) * 2. The
                        // story ends once lineCount has passed lineHeight and that entry is 0.
                        if (GameCore.screen.textState.lineCount > GameCore.screen.textState.lineHeight && GameCore.screen.textState.charWidths[GameCore.screen.textState.lineCount + 1 << 1] == 0) {
                            this.state.dirty = true;
                        }
                    }
                    break;
                }
                case 60:
                case 61: {
                    // The banner, drawn for ticks 0 to 26, ends on tick 27.
                    if (this.state.speed >= 27) {
                        this.state.dirty = true;
                        break;
                    }
                    break;
                }
                case 43: {
                    // Learning waits until actor 0 has hp 8. The first such call pushes the
                    // learned-skill message, sets history[1] to 1 and restarts the tick count. The
                    // command ends 13 ticks later.
                    if (8 == GameCore.playerData.actors[0].hp) {
                        if (this.state.history[1] == 0) {
                            this.resultText = Renderer2.concatReversed(GameItemData.skillNames[this.state.history[0]], "学会了");
                            GameCore.battleState.pushMessage(this.resultText, 13);
                            this.state.history[1] = 1;
                            this.state.speed = 0;
                            break;
                        }
                        if (this.state.speed >= 13) {
                            this.state.dirty = true;
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 44: {
                    // Command 44 waits until its message has left the queue.
                    if (GameCore.battleState.messageCount == 0) {
                        this.state.dirty = true;
                        break;
                    }
                    break;
                }
                case 45: {
                    // After history[1] ticks, object history[0] + 1 is removed. This is the same
                    // object that command 45 removes at once when history[1] is 0.
                    if (this.state.speed >= this.state.history[1]) {
                        GameCore.stats.removeObjectId(this.state.history[0] + 1);
                        this.state.dirty = true;
                        break;
                    }
                    break;
                }
                case 46: {
                    if (12 == this.state.speed) {
                        GameScreen.refreshUnits(true);
                    }
                    // From tick 22 the sprite's y in args[2] grows by 10 per update. draw shows it
                    // from tick 4, and GameScreen.refreshUnits runs at tick 12.
                    if (this.state.speed >= 22) {
                        // Ticks 22 to 28 each add 10, so the sprite ends 70 pixels below where it
                        // started.
                        this.state.history[2] += 10;
                    }
                    if (this.state.speed >= 28) {
                        this.state.dirty = true;
                        break;
                    }
                    break;
                }
                case 56: {
                    // Command 56 ends on tick 8, after draw's band has run through ticks 0 to 7.
                    if (this.state.speed >= 8) {
                        this.state.dirty = true;
                        break;
                    }
                    break;
                }
                case 255: {
                    // While the end marker is current, setScreen(14, false) is called again on
                    // every update.
                    GameCore.setScreen(14, false);
                    break;
                }
            }
        }
        // The frame counter runs from 0 to duration - 1. On reaching the duration, kind, style and
        // frame all return to 0, so with duration 8 draw sees frames 0 to 7.
        if (GameCore.battleState.combat.left != 0) {
            ++GameCore.battleState.combat.right;
            if (GameCore.battleState.combat.right >= GameCore.battleState.combat.bottom) {
                GameCore.battleState.combat.left = 0;
                GameCore.battleState.combat.top = 0;
                GameCore.battleState.combat.right = 0;
            }
        }
        // Several non-waiting commands can run in one call; the loop stops at the first one that
        // clears dirty.
        if (this.state.dirty) {
            // Run commands until one of them waits
            do {
                int i = 0;
                // Each command starts with a tick count of 0, which the wait cases above compare
                // against.
                this.state.speed = 0;
                this.state.target = GameCore.screen.unsignedShortAt(this.currentScript, this.state.position);
                int argCount;
                if (255 != this.state.target) {
                    // argCounts includes the opcode, so a length of 5 means 4 arguments. 255 marks
                    // the end and reads no arguments.
                    argCount = GameCore.screen.unsignedShortAt(EventScript.argCounts, this.state.target) - 1;
                }
                else {
                    argCount = 0;
                }
                // history is a fresh array of 20 zeros each time. Arguments from the last command
                // never carry over, and unused slots read 0 as wait state.
                this.state.history = Renderer2.newIntArray(0, 20);
                // Arguments are read as unsigned, so a stored -1 arrives as 65535.
                for (int k = 0; k < argCount; ++k) {
                    this.state.history[k] = GameCore.screen.unsignedShortAt(this.currentScript, this.state.position + k + 1);
                }
                // Opcodes 18, 19, 38, 48, 52 and 73 have no case and only advance position by
                // their length.
                switch (this.state.target) {
                    case 0: {
                        // Command 0 queues a level entry at the ids in history[0] to history[2],
                        // and passes history[3] > 0 to enterLevel.
                        GameCore.battleState.pendingIds[0] = this.state.history[0];
                        GameCore.battleState.pendingIds[1] = this.state.history[1];
                        GameCore.battleState.pendingIds[2] = this.state.history[2];
                        GameCore.battleState.pendingIds[3] = 1;
                        final boolean follow = this.state.history[3] > 0;
                        GameCore.battleState.enterLevel(follow);
                        break;
                    }
                    case 1: {
                        // This moves to the current chest's spawn point, ChestData.spawnPoints
                        // columns 0 to 2, and always follows.
                        GameCore.battleState.pendingIds[0] = GameCore.screen.unsignedShortAt(ChestData.spawnPoints[GameCore.shopPanel.mzaindex], 0);
                        GameCore.battleState.pendingIds[1] = GameCore.screen.unsignedShortAt(ChestData.spawnPoints[GameCore.shopPanel.mzaindex], 1);
                        GameCore.battleState.pendingIds[2] = GameCore.screen.unsignedShortAt(ChestData.spawnPoints[GameCore.shopPanel.mzaindex], 2);
                        GameCore.battleState.pendingIds[3] = 1;
                        GameCore.battleState.enterLevel(true);
                        break;
                    }
                    case 2: {
                        // Command 2 only starts the wait; update ends it after history[0] ticks.
                        this.state.dirty = false;
                        break;
                    }
                    case 255: {
                        // 255 ends the script. position is not advanced, so it stays on the
                        // marker.
                        GameCore.setScreen(14, false);
                        this.state.dirty = false;
                        break;
                    }
                    case 3:
                    case 4: {
                        // Starts a transition with kind 1 for command 3 and 2 for command 4, style
                        // history[0] (1 is the stepped fill and 2 the wipe in draw), frame 0, and
                        // duration history[1].
                        GameCore.battleState.combat.left = ((3 == this.state.target) ? 1 : 2);
                        GameCore.battleState.combat.top = this.state.history[0];
                        GameCore.battleState.combat.right = 0;
                        GameCore.battleState.combat.bottom = this.state.history[1];
                        if (4 == this.state.target) {
                            GameCore.screen.randomInRange(0, 3);
                            break;
                        }
                        break;
                    }
                    case 5: {
                        this.state.dirty = false;
                        break;
                    }
                    case 6: {
                        // Command 6 passes history[0] straight to battleState.moveCommand.
                        GameCore.battleState.moveCommand = this.state.history[0];
                        break;
                    }
                    case 8:
                    case 9: {
                        if (8 == this.state.target) {
                            // Tile coordinates become the tile's pixel centre: tile (3, 4) gives
                            // (70, 90).
                            GameCore.stats.origin[0] = this.state.history[0] * 20 + 10;
                            GameCore.stats.origin[1] = this.state.history[1] * 20 + 10;
                        }
                        else if (9 == this.state.target) {
                            // Command 9 centres on actor 0's attackStats[0] and [1], the pixel
                            // position that command 26 writes, 10 pixels above its y.
                            GameCore.stats.origin[0] = GameCore.playerData.actors[0].attackStats[0];
                            GameCore.stats.origin[1] = GameCore.playerData.actors[0].attackStats[1] - 10;
                        }
                        // Scroll is clamped to 0 through map size * 20 minus the screen width, and
                        // likewise for height with 240. A map 30 tiles wide gives 0 to 280. For a
                        // map smaller than the screen the upper bound is negative, and min returns
                        // it.
                        GameCore.stats.view.offsetPos[0] = Renderer2.min(GameCore.stats.stageWidth * 20 - 320, Renderer2.max(0, GameCore.stats.origin[0] - GameCore.screen.textPage));
                        GameCore.stats.view.offsetPos[1] = Renderer2.min(GameCore.stats.stageHeight * 20 - 240, Renderer2.max(0, GameCore.stats.origin[1] - GameCore.screen.textCount));
                        // moveCommand 200 is the same value that command 30 uses to mean a camera
                        // move.
                        GameCore.battleState.moveCommand = 200;
                        break;
                    }
                    case 7: {
                        // Seeds update's test for a still camera with the current offset.
                        this.state.history[0] = GameCore.stats.view.offsetPos[0];
                        this.state.history[1] = GameCore.stats.view.offsetPos[1];
                        this.state.dirty = false;
                        break;
                    }
                    case 10: {
                        GameCore.stats.toggleSwitchCells(this.state.history[0], this.state.history[1]);
                        break;
                    }
                    case 11: {
                        // 1 restores the map's own music from StageData.counters column 4; any
                        // other value sets 0.
                        GameCore.stats.view.dir = (1 == this.state.history[0]) ? GameCore.screen.unsignedShortAt(StageData.counters[GameCore.stats.view.state], 4) : 0;
                        break;
                    }
                    case 12: {
                        final boolean active = this.state.history[0] > 0;
                        GameCore.playerData.setWeaponLevel(active);
                        break;
                    }
                    case 13: {
                        // Any argument above 0 pauses the view and restarts its tick at 0.
                        GameCore.stats.view.paused = (this.state.history[0] > 0);
                        if (GameCore.stats.view.paused) {
                            GameCore.stats.view.tick = 0;
                            break;
                        }
                        break;
                    }
                    case 14: {
                        GameCore.battleState.blocked = (this.state.history[0] > 0);
                        break;
                    }
                    case 15: {
                        GameScreen.refreshUnits(true);
                        break;
                    }
                    case 16: {
                        // Refills actor 0's hp and mp to their maxima.
                        GameCore.playerData.actorStats[0].hp = GameCore.playerData.actorStats[0].maxHp;
                        GameCore.playerData.actorStats[0].mp = GameCore.playerData.actorStats[0].maxMp;
                        break;
                    }
                    case 17: {
                        // -16777216 is 0xFF000000.
                        GameCore.battleState.setEffect(this.state.history[0], this.state.history[1], this.state.history[2], -16777216, 0, 0, false);
                        break;
                    }
                    case 20: {
                        GameCore.stats.view.dir = this.state.history[0];
                        break;
                    }
                    case 21: {
                        // Speaker 75 picks one of four random lines
                        if (75 == this.state.history[0]) {
                            // history[2] indexes lines, the event's own slice, not the full text
                            // table.
                            GameCore.screen.layoutText(this.lines[this.state.history[2] + GameCore.screen.randomInRange(0, 4)], (short)0, 2, true);
                        }
                        else {
                            GameCore.screen.layoutText(this.lines[this.state.history[2]], (short)0, 2, true);
                        }
                        // The dialogue waits for onKey, which sets dirty when the last page has
                        // been shown or when skipping starts.
                        this.state.dirty = false;
                        break;
                    }
                    case 22: {
                        GameCore.playerData.spawnActor(this.state.history[0], this.state.history[1], this.state.history[2], this.state.history[3]);
                        break;
                    }
                    case 23: {
                        // history[1] copies of history[0] are placed; a count of 0 places none.
                        for (int k = 0; k < this.state.history[1]; ++k) {
                            GameCore.playerData.placeRandomly(this.state.history[0]);
                        }
                        break;
                    }
                    case 24: {
                        GameCore.stats.setCell(this.state.history[1], this.state.history[2], this.state.history[0]);
                        // A non-zero history[3] turns the cell change into a timed wait that
                        // update handles.
                        if (this.state.history[3] > 0) {
                            this.state.dirty = false;
                            break;
                        }
                        break;
                    }
                    case 25: {
                        GameCore.stats.clearCell(this.state.history[0], this.state.history[1], this.state.history[2] > 0);
                        break;
                    }
                    case 26: {
                        if (this.state.history[0] == 0) {
                            // Actor 0 is placed through placePlayer with tile x, tile y and
                            // direction.
                            GameCore.playerData.placePlayer(this.state.history[1], this.state.history[2], this.state.history[3]);
                            break;
                        }
                        // Other actors are placed directly, with x at the tile centre and y on the
                        // tile's last pixel row, so tile (3, 4) gives (70, 99). The hit box is
                        // then updated and the direction set.
                        GameCore.playerData.actors[this.state.history[0]].attackStats[0] = this.state.history[1] * 20 + 10;
                        GameCore.playerData.actors[this.state.history[0]].attackStats[1] = (this.state.history[2] + 1) * 20 - 1;
                        GameCore.playerData.updateHitBox(this.state.history[0]);
                        GameCore.playerData.setDirection(this.state.history[0], this.state.history[3]);
                        break;
                    }
                    case 27: {
                        if (this.state.history[0] == 0) {
                            // For actor 0, the second argument goes to inventory slot 0 instead of
                            // setting a direction.
                            GameCore.playerData.actors[0].inventory[0] = this.state.history[1];
                            break;
                        }
                        GameCore.playerData.setDirection(this.state.history[0], this.state.history[1]);
                        break;
                    }
                    case 28: {
                        GameCore.playerData.setState(this.state.history[0], this.state.history[1]);
                        if (this.state.history[0] == 0 && 8 == this.state.history[1]) {
                            GameCore.playerData.setState(this.state.history[0], this.state.history[1]);
                            break;
                        }
                        break;
                    }
                    case 29: {
                        GameCore.playerData.tryPlace(this.state.history[0], this.state.history[1], this.state.history[2]);
                        break;
                    }
                    case 30: {
                        // A unit starts moving here, while a camera move (200) is stepped each
                        // tick by update instead. Both wait until history[2] ticks have passed.
                        if (200 != this.state.history[0]) {
                            GameCore.playerData.startMove(this.state.history[0], this.state.history[1]);
                        }
                        this.state.dirty = false;
                        break;
                    }
                    case 31: {
                        // Only history[0] 0 sets a state; any other value just waits. Unit 0 also
                        // resets battleState.selIndex.
                        switch (this.state.history[0]) {
                            case 0: {
                                if (this.state.history[1] == 0) {
                                    GameCore.playerData.setState(0, 10);
                                    GameCore.battleState.selIndex = 0;
                                    break;
                                }
                                GameCore.playerData.setState(this.state.history[1], 10);
                                break;
                            }
                        }
                        this.state.dirty = false;
                        break;
                    }
                    case 32: {
                        if (this.state.history[0] == 0) {
                            // For the main quest, progress becomes (id, 0, 0) and the chapter text
                            // is laid out for the panel that draw shows.
                            GameCore.playerData.mainQuest.progress[0] = (short)this.state.history[1];
                            GameCore.playerData.mainQuest.progress[1] = (short)0;
                            GameCore.playerData.mainQuest.progress[2] = (short)0;
                            GameCore.screen.layoutText(GameData.chapterTexts[this.state.history[1]], (short)1, 6, false);
                            GameCore.battleState.queueMenu(4);
                        }
                        else if (1 == this.state.history[0]) {
                            // At most 20 side quests are kept. When the list is full, a message is
                            // pushed and history[2] 0 hides the panel.
                            if (GameCore.playerData.sideQuestCount >= 20) {
                                GameCore.battleState.pushMessage("\u4efb\u52a1\u680f\u5df2\u6ee1\u3002", 26);
                                this.state.history[2] = 0;
                            }
                            else {
                                // The new quest goes into slot sideQuestCount with progress (id,
                                // 0, 0).
                                GameCore.playerData.sideQuests[GameCore.playerData.sideQuestCount].progress[0] = (short)this.state.history[1];
                                GameCore.playerData.sideQuests[GameCore.playerData.sideQuestCount].progress[1] = (short)0;
                                GameCore.playerData.sideQuests[GameCore.playerData.sideQuestCount].progress[2] = (short)0;
                                // GameData.spriteSizes serves as a per-quest status here: 1 when
                                // the quest is taken and 2 when command 34 finishes it.
                                GameData.spriteSizes[this.state.history[1]] = (short)1;
                                // A quest whose npcTable row has 1 in column 0 counts materials of
                                // the kind in column 7 against the goal in column 8.
                                if (1 == GameCore.screen.unsignedShortAt(GameData.npcTable[this.state.history[1]], 0)) {
                                    GameCore.shopPanel.countMaterials(GameCore.screen.unsignedShortAt(GameData.npcTable[this.state.history[1]], 7));
                                    if (GameCore.shopPanel.steelCount > 0) {
                                        // The count is capped at the goal. With goal 5 and 7 held,
                                        // progress becomes (id, 1, 5); with 3 held it becomes (id,
                                        // 0, 3).
                                        final int goal = GameCore.screen.unsignedShortAt(GameData.npcTable[this.state.history[1]], 8);
                                        if (GameCore.shopPanel.steelCount >= goal) {
                                            GameCore.shopPanel.steelCount = goal;
                                            GameCore.playerData.sideQuests[GameCore.playerData.sideQuestCount].progress[1] = (short)1;
                                        }
                                        GameCore.playerData.sideQuests[GameCore.playerData.sideQuestCount].progress[2] = (short)GameCore.shopPanel.steelCount;
                                    }
                                    // Among these quests, 9 and 10 are marked met when the status
                                    // of quest 1 or quest 4, respectively, is already 2.
                                    if (9 == this.state.history[1] && 2 == GameCore.screen.unsignedShortAt(GameData.spriteSizes, 1)) {
                                        GameCore.playerData.sideQuests[GameCore.playerData.sideQuestCount].progress[1] = (short)1;
                                    }
                                    else if (10 == this.state.history[1] && 2 == GameCore.screen.unsignedShortAt(GameData.spriteSizes, 4)) {
                                        GameCore.playerData.sideQuests[GameCore.playerData.sideQuestCount].progress[1] = (short)1;
                                    }
                                }
                                // history[2] 1 tells draw and onKey that the panel belongs to a
                                // quest that was added.
                                this.state.history[2] = 1;
                                ++GameCore.playerData.sideQuestCount;
                                GameCore.battleState.queueMenu(4);
                            }
                        }
                        // history[3] 1 starts draw's opening animation and enables onKey's close.
                        this.state.history[3] = 1;
                        this.state.dirty = false;
                        break;
                    }
                    case 33: {
                        // Command 33 sets the main quest's third progress field directly.
                        GameCore.playerData.mainQuest.progress[2] = (short)this.state.history[0];
                        break;
                    }
                    case 34: {
                        if (this.state.history[0] == 0) {
                            // history[0] 0 takes rewards from eventTable and 1 from battleTable;
                            // any other value keeps the previous actionData.
                            this.actionData = GameData.eventTable[this.state.history[1]];
                        }
                        else if (1 == this.state.history[0]) {
                            this.actionData = GameData.battleTable[this.state.history[1]];
                        }
                        // Rewards are stored as (type, amount, multiplier) triples
                        final int rewardCount = GameCore.screen.unsignedShortAt(this.actionData, 0);
                        // For the row {2, 0, 10, 3, 1, 50, 2}, this grants 30 exp and then 100
                        // gold. Types 2 and 3 pass both values on, unmultiplied, to addMonster and
                        // addItem.
                        for (int k = 0; k < rewardCount; ++k) {
                            switch (GameCore.screen.unsignedShortAt(this.actionData, 1 + k * 3)) {
                                case 0: {
                                    i = GameCore.screen.unsignedShortAt(this.actionData, 1 + k * 3 + 1) * GameCore.screen.unsignedShortAt(this.actionData, 1 + k * 3 + 2);
                                    GameCore.playerData.addExp(i);
                                    break;
                                }
                                case 1: {
                                    i = GameCore.screen.unsignedShortAt(this.actionData, 1 + k * 3 + 1) * GameCore.screen.unsignedShortAt(this.actionData, 1 + k * 3 + 2);
                                    GameMenu.addGold(i);
                                    break;
                                }
                                case 2: {
                                    GameCore.battleState.addMonster(GameCore.screen.unsignedShortAt(this.actionData, 1 + k * 3 + 1), GameCore.screen.unsignedShortAt(this.actionData, 1 + k * 3 + 2));
                                    break;
                                }
                                case 3: {
                                    GameCore.battleState.addItem(GameCore.screen.unsignedShortAt(this.actionData, 1 + k * 3 + 1), GameCore.screen.unsignedShortAt(this.actionData, 1 + k * 3 + 2));
                                    break;
                                }
                            }
                        }
                        // progress[0] -1 leaves no main quest, and command 57 reads it as signed.
                        if (this.state.history[0] == 0) {
                            GameCore.playerData.mainQuest.progress[0] = (short)-1;
                            GameCore.playerData.mainQuest.progress[1] = (short)0;
                            GameCore.playerData.mainQuest.progress[2] = (short)0;
                            GameCore.playerData.mainQuest.progress[3] = (short)0;
                        }
                        else if (1 == this.state.history[0]) {
                            if (1 == GameCore.screen.unsignedShortAt(GameData.npcTable[this.state.history[1]], 0)) {
                                // Material quests spend the goal amount of the counted materials.
                                GameCore.shopPanel.countMaterials(GameCore.screen.unsignedShortAt(GameData.npcTable[this.state.history[1]], 7));
                                GameCore.shopPanel.consumeMaterials(GameCore.screen.unsignedShortAt(GameData.npcTable[this.state.history[1]], 8));
                            }
                            // Only a match sets i to a slot. Without one, i stays at
                            // sideQuestCount and no active quest is removed.
                            i = GameCore.playerData.sideQuestCount;
                            // Finds the finished quest's slot by the id in its progress[0].
                            for (int k = 0; k < GameCore.playerData.sideQuestCount; ++k) {
                                if (this.state.history[1] == GameCore.screen.unsignedShortAt(GameCore.playerData.sideQuests[k].progress, 0)) {
                                    i = k;
                                    break;
                                }
                            }
                            // Close the gap left by the finished quest
                            for (int k = i; k < GameCore.playerData.sideQuestCount - 1; ++k) {
                                // For quests A, B and C with B finished in slot 1, C is copied
                                // into slot 1 and the count drops from 3 to 2. The last old slot
                                // is left as it was, and progress[3] is not copied.
                                GameCore.playerData.sideQuests[k].progress[0] = (short)GameCore.screen.unsignedShortAt(GameCore.playerData.sideQuests[k + 1].progress, 0);
                                GameCore.playerData.sideQuests[k].progress[1] = (short)GameCore.screen.unsignedShortAt(GameCore.playerData.sideQuests[k + 1].progress, 1);
                                GameCore.playerData.sideQuests[k].progress[2] = (short)GameCore.screen.unsignedShortAt(GameCore.playerData.sideQuests[k + 1].progress, 2);
                            }
                            // Status 2 marks the quest finished whether or not it was found in the
                            // list.
                            GameData.spriteSizes[this.state.history[1]] = (short)2;
                            if (i < GameCore.playerData.sideQuestCount) {
                                --GameCore.playerData.sideQuestCount;
                            }
                        }
                        this.state.history[3] = 1;
                        this.state.dirty = false;
                        // Menu 4 is queued after the panel state is set, as commands 32 and 43
                        // also do.
                        GameCore.battleState.queueMenu(4);
                        break;
                    }
                    case 42: {
                        System.out.println("S_Event.cmd_info[0]=" + this.state.history[0]);
                        // With the demo flag set, story 2 switches screens instead of scrolling.
                        if (GameCore.demoFlag && this.state.history[0] == 2) {
                            GameCore.setScreen(3, 23, true);
                            this.state.dirty = false;
                            break;
                        }
                        GameCore.screen.layoutText(EventScript.storyText[this.state.history[0]], (short)1, 8, false);
                        // Scrolling starts at y 181, with the line-step limit at 41 and at normal
                        // speed.
                        this.state.history[1] = 181;
                        this.state.history[2] = 41;
                        this.state.history[3] = 0;
                        this.state.dirty = false;
                        break;
                    }
                    case 44: {
                        // Command 44 pushes an event line as a message and waits until the queue
                        // is empty.
                        GameCore.battleState.pushMessage(this.lines[this.state.history[0]], 13);
                        this.state.dirty = false;
                        break;
                    }
                    case 45: {
                        if (this.state.history[1] == 0) {
                            GameCore.stats.removeObjectId(this.state.history[0] + 1);
                            break;
                        }
                        this.state.dirty = false;
                        break;
                    }
                    case 46: {
                        // The sprite starts at actor 2's position, 10 pixels above its y.
                        this.state.history[1] = GameCore.playerData.actors[2].attackStats[0];
                        this.state.history[2] = GameCore.playerData.actors[2].attackStats[1] - 10;
                        this.state.dirty = false;
                        break;
                    }
                    case 47: {
                        // Any argument above 0 sets menuState.pendingSave.
                        GameCore.menuState.pendingSave = (this.state.history[0] > 0);
                        break;
                    }
                    case 35: 
                    case 36: {
                        switch (this.state.target) {
                            case 35: {
                                // Gold is amount times count, so (50, 3) adds 150.
                                final int gold = this.state.history[0] * this.state.history[1];
                                GameMenu.addGold(gold);
                                this.resultText = Renderer2.appendInt("获得金", gold);
                                break;
                            }
                            case 36: {
                                GameCore.battleState.addItem(this.state.history[0], this.state.history[1]);
                                // Command 36 adds history[1] of consumable history[0].
                                this.resultText = Renderer2.concatReversed(GameItemData.consumableNames[this.state.history[0]], "获得");
                                break;
                            }
                        }
                        // The message runs 26 ticks, the same length update waits.
                        GameCore.battleState.pushMessage(this.resultText, 26);
                        this.state.dirty = false;
                        break;
                    }
                    case 37: {
                        // The message is shown for history[1] frames or until onKey's confirm key
                        // closes it.
                        GameCore.shopPanel.messageText = this.lines[this.state.history[0]];
                        GameCore.shopPanel.messageActive = 1;
                        GameCore.shopPanel.messageFrame = 0;
                        GameCore.shopPanel.messageDuration = this.state.history[1];
                        this.state.dirty = false;
                        break;
                    }
                    case 39: {
                        if (1 == this.state.history[0]) {
                            // Music 1 also stops the queued-sound timer and drops a queued sound
                            // before the music changes.
                            GameCore.battleState.timerActive = 0;
                            GameCore.battleState.pendingKey = -1;
                        }
                        // The argument is passed on unchanged to showDialog, including the value 1
                        // handled above.
                        GameCore.screen.showDialog(this.state.history[0]);
                        break;
                    }
                    case 40: {
                        GameCore.exitRequested = false;
                        // Ends the MIDlet, with exitRequested cleared before notifyDestroyed.
                        GameCore.midlet.notifyDestroyed();
                        break;
                    }
                    case 41: {
                        Renderer2.hideDialog();
                        break;
                    }
                    case 43: {
                        // Adds summon history[0] and puts actor 0 in state 18. update then waits
                        // for actor 0's hp 8 before pushing the learned message; history[1] 0
                        // means that message has not been pushed yet.
                        GameScreen.addSummon(this.state.history[0]);
                        this.state.history[1] = 0;
                        GameCore.playerData.setState(0, 18);
                        GameCore.battleState.updateMaxIndex(100);
                        GameCore.battleState.queueMenu(4);
                        this.state.dirty = false;
                        break;
                    }
                    case 49: {
                        // Both setScreen forms stop the script, which resumes only when something
                        // sets dirty again.
                        GameCore.setScreen(this.state.history[0], this.state.history[1], this.state.history[2] > 0);
                        this.state.dirty = false;
                        break;
                    }
                    case 50: {
                        GameCore.setScreen(this.state.history[0], this.state.history[1] > 0);
                        this.state.dirty = false;
                        break;
                    }
                    case 51: {
                        // Passes the quest id to GameScreen.markQuestDone.
                        GameScreen.markQuestDone(this.state.history[0]);
                        break;
                    }
                    case 53: {
                        // Each command 53 adds one to stats.spawnCount.
                        ++GameCore.stats.spawnCount;
                        break;
                    }
                    case 54: {
                        GameCore.stats.view.looping = (this.state.history[0] > 0);
                        break;
                    }
                    case 55: {
                        GameCore.battleState.enterLevel(true);
                        break;
                    }
                    case 56: {
                        this.state.dirty = false;
                        break;
                    }
                    case 57: {
                        // Switch to another event depending on the main quest progress
                        switch (GameCore.stats.view.state) {
                            case 23: {
                                // progress[0] is read as signed because command 34 stores -1
                                // there.
                                if (4 == Renderer2.shortAt(GameCore.playerData.mainQuest.progress, 0) && GameCore.screen.unsignedShortAt(GameCore.playerData.mainQuest.progress, 2) == 0) {
                                    this.loadEvent(7, 7);
                                    // A continue in a do-while jumps straight to the loop
                                    // condition. advance is still true, so the loop goes on at
                                    // once in the newly loaded script. The skipping check and the
                                    // position step below are both bypassed; loadEvent's setScreen(13, true)
                                    // has already reset state.position to 0.
                                    continue;
                                }
                                break;
                            }
                            case 27: {
                                if (4 == Renderer2.shortAt(GameCore.playerData.mainQuest.progress, 0)) {
                                    if (GameCore.screen.unsignedShortAt(GameCore.playerData.mainQuest.progress, 2) < 2) {
                                        this.loadEvent(9, 9);
                                        continue;
                                    }
                                    if (2 == GameCore.screen.unsignedShortAt(GameCore.playerData.mainQuest.progress, 2)) {
                                        this.loadEvent(10, 10);
                                        continue;
                                    }
                                }
                                break;
                            }
                            case 35: {
                                if (4 == Renderer2.shortAt(GameCore.playerData.mainQuest.progress, 0) && GameCore.screen.unsignedShortAt(GameCore.playerData.mainQuest.progress, 2) < 3) {
                                    this.loadEvent(11, 11);
                                    continue;
                                }
                                break;
                            }
                        }
                        // On other maps, or when no condition holds, the command does nothing and
                        // the script goes on.
                        break;
                    }
                    case 58: {
                        GameCore.battleState.resetCounters();
                        break;
                    }
                    case 59: {
                        ++GameCore.playerData.player.skillPoints;
                        break;
                    }
                    case 60:
                    case 61: {
                        // Queues menu 3 and waits out the 27 ticks of the banner.
                        GameCore.battleState.queueMenu(3);
                        this.state.dirty = false;
                        break;
                    }
                    case 62: {
                        // Reloads the stage of the current map.
                        GameCore.stats.loadStage(GameCore.stats.view.state);
                        break;
                    }
                    case 63: {
                        GameCore.battleState.markDefeat();
                        break;
                    }
                    case 64: {
                        // Adds summons 5, 6, 11, 12 and 2 in that order.
                        GameScreen.addSummon(5);
                        GameScreen.addSummon(6);
                        GameScreen.addSummon(11);
                        GameScreen.addSummon(12);
                        GameScreen.addSummon(2);
                        break;
                    }
                    case 65: {
                        GameScreen.openSkillMenu();
                        this.state.dirty = false;
                        // With dirty false, continue ends the loop without the skipping check or
                        // the position step, so position still points at this command when the
                        // script resumes.
                        continue;
                    }
                    case 66: {
                        GameScreen.openItemMenu();
                        this.state.dirty = false;
                        continue;
                    }
                    case 67: {
                        GameScreen.openForgeMenu();
                        this.state.dirty = false;
                        continue;
                    }
                    case 68: {
                        GameCore.setScreen(18, true);
                        this.state.dirty = false;
                        continue;
                    }
                    case 69: {
                        GameCore.setColorAndFill(0);
                        break;
                    }
                    case 70: {
                        // Command 70 sets battleState.timerActive, which command 39 clears when
                        // its argument is 1.
                        GameCore.battleState.timerActive = this.state.history[0];
                        break;
                    }
                    case 71: {
                        // Command 71 writes history[0] to stats.view.index.
                        GameCore.stats.view.index = this.state.history[0];
                        break;
                    }
                    case 72: {
                        GameScreen.clearStatus();
                        break;
                    }
                }
                // While skipping, dialogue lines are passed over
                if (this.skipping) {
                    // While skipping, each command 21 sets dirty again, so the next command runs
                    // at once. The first other command runs normally and ends skipping. For 21,
                    // 21, 30, both lines are passed and 30 waits as usual.
                    if (21 == this.state.target) {
                        this.state.dirty = true;
                    }
                    else {
                        this.skipping = false;
                    }
                }
                if (255 != this.state.target) {
                    // Steps past the opcode and its arguments; the end marker is never stepped
                    // over.
                    this.state.position += GameCore.screen.unsignedShortAt(EventScript.argCounts, this.state.target);
                }
            } while (this.state.dirty);
        }
    }
    
    /**
     * A one-pixel black frame around a dark grey fill, used for the opening and closing quest
     * panels.
     */
    private static void drawBox(final int x, final int y, final int width, final int height) {
        GameCore.setColor(0);
        GameCore.screen.fillRectSized(x, y, width, height);
        GameCore.setColorRgb(33, 33, 33);
        GameCore.screen.fillRectSized(x + 1, y + 1, width - 2, height - 2);
    }
    
    /**
     * Draws one row per reward triple, 18 pixels apart from y + 5. Each row has a label at x + 46
     * and, for types 0, 1 and 3, a value right-aligned at x + 151.
     */
    final void drawRewards(final int x, int y, final short[] rewards) {
        for (int count = GameCore.screen.unsignedShortAt(rewards, 0), j = 0; j < count; ++j) {
            switch (GameCore.screen.unsignedShortAt(rewards, 1 + j * 3)) {
                case 0: {
                    GameCore.screen.drawStringAt(x + 46, y + 5 + j * 18, "经验值");
                    // The amount shown is amount times multiplier, the same exp that command 34
                    // grants.
                    this.resultText = Renderer2.appendInt("", GameCore.screen.unsignedShortAt(rewards, 1 + j * 3 + 1) * GameCore.screen.unsignedShortAt(rewards, 1 + j * 3 + 2));
                    // 24 equals the MIDP anchors RIGHT | TOP (8 | 16).
                    GameCore.screen.drawStringWithColor(x + 151, y + 5 + j * 18, this.resultText, 24);
                    break;
                }
                case 1: {
                    GameCore.screen.drawStringAt(x + 46, y + 5 + j * 18, "金");
                    this.resultText = Renderer2.appendInt("+ ", GameCore.screen.unsignedShortAt(rewards, 1 + j * 3 + 1) * GameCore.screen.unsignedShortAt(rewards, 1 + j * 3 + 2));
                    GameCore.screen.drawStringWithColor(x + 151, y + 5 + j * 18, this.resultText, 24);
                    break;
                }
                case 2: {
                    // An equipment name takes two lookups: column 2 of
                    // equipmentMaterials[id][second value] picks the entry of equipmentNames[id].
                    this.resultText = GameItemData.equipmentNames[GameCore.screen.unsignedShortAt(rewards, 1 + j * 3 + 1)][GameCore.screen.unsignedShortAt(GameItemData.equipmentMaterials[GameCore.screen.unsignedShortAt(rewards, 1 + j * 3 + 1)][GameCore.screen.unsignedShortAt(rewards, 1 + j * 3 + 2)], 2)];
                    GameCore.screen.drawStringAt(x + 46, y + 5 + j * 18, this.resultText);
                    break;
                }
                case 3: {
                    GameCore.screen.drawStringAt(x + 46, y + 5 + j * 18, GameItemData.consumableNames[GameCore.screen.unsignedShortAt(rewards, 1 + j * 3 + 1)]);
                    // Type 3 shows the count unmultiplied, as addItem receives it.
                    this.resultText = new StringBuffer(String.valueOf(GameCore.screen.unsignedShortAt(rewards, 1 + j * 3 + 2))).toString();
                    GameCore.screen.drawStringWithColor(x + 151, y + 5 + j * 18, this.resultText, 24);
                    break;
                }
            }
        }
    }
    
    /**
     * Handles keys for the waiting command; keys arriving for other targets are ignored.
     */
    final void onKey(final int key) {
        switch (this.state.target) {
            case 32: {
                // Closing needs the same condition draw uses to show the panel, the panel fully
                // open at tick 4, and key -5 or 103. It then sets history[3] to 2 and restarts the
                // tick for the closing animation.
                if ((this.state.history[0] == 0 || 1 == this.state.history[2]) && 1 == this.state.history[3] && this.state.speed >= 4 && (-5 == key || 103 == key)) {
                    this.state.history[3] = 2;
                    this.state.speed = 0;
                    return;
                }
                break;
            }
            case 34: {
                // Same close rule as command 32, without the side-quest check.
                if (1 == this.state.history[3] && this.state.speed >= 4 && (-5 == key || 103 == key)) {
                    this.state.history[3] = 2;
                    this.state.speed = 0;
                    return;
                }
                break;
            }
            case 37: {
                // 103 is the program's fire key, as in its other screens. It is accepted together
                // with -5 wherever a confirm key is checked.
                if (-5 == key || 103 == key) {
                    // Clears the message at once and lets update read the next command.
                    GameCore.shopPanel.messageActive = 0;
                    GameCore.shopPanel.messageFrame = 0;
                    GameCore.shopPanel.messageDuration = 0;
                    this.state.dirty = true;
                    return;
                }
                break;
            }
            case 42: {
                // Key -5 sets fast scrolling and -6 returns to normal speed; -7 ends the story
                // without waiting for the last line.
                switch (key) {
                    case -5: {
                        this.state.history[3] = 1;
                        break;
                    }
                    case -6: {
                        this.state.history[3] = 0;
                        break;
                    }
                    case -7: {
                        this.state.dirty = true;
                        break;
                    }
                }
                break;
            }
            case 21: {
                if (-5 == key || 103 == key) {
                    // Show the next line, or the next page once the page is shown
                    boolean scrolled = false;
                    final Renderer2 renderer = GameCore.screen;
                    if (renderer.textState.startX < renderer.textState.lineCount + renderer.textState.length && (renderer.textState.startX == 0 || renderer.textState.charWidths[renderer.textState.startX << 1] != 0)) {
                        do {
                            ++renderer.textState.startX;
                        } while (renderer.textState.startX < renderer.textState.lineCount + renderer.textState.length && (renderer.textState.startX == 0 || renderer.textState.charWidths[renderer.textState.startX << 1] != 0));
                        renderer.textState.startY = renderer.textState.charWidths[renderer.textState.startX << 1];
                        scrolled = true;
                    }
                    else {
                        // Otherwise the text is scrolled by a page of length lines. A changed
                        // lineCount means a new page, and startX restarts at its first line.
                        final int firstLine = renderer.textState.lineCount;
                        renderer.scrollText(renderer.textState.length);
                        if (firstLine != renderer.textState.lineCount) {
                            renderer.textState.startX = renderer.textState.lineCount;
                            renderer.textState.startY = renderer.textState.charWidths[renderer.textState.startX << 1];
                            scrolled = true;
                        }
                    }
                    // With no step and no new page, the dialogue is done and the script goes on.
                    if (!scrolled) {
                        this.state.dirty = true;
                        return;
                    }
                    break;
                }
                else {
                    // Key -7 starts skipping: this line ends, and update passes over any command
                    // 21s that follow.
                    if (-7 == key) {
                        this.skipping = true;
                        this.state.dirty = true;
                        return;
                    }
                    break;
                }
            }
        }
    }
    
    static {
        // Command 42 indexes these passages by its first argument. Seven entries exist, so a
        // larger index throws ArrayIndexOutOfBoundsException.
        EventScript.storyText = new String[] { "称雄大陆的五岳帝国终究走向了没落，一切荣耀仿佛已落幕。五岳帝国已飘摇欲坠。在这五岳国光荣与历史即将崩塌的边缘，一个12岁的孩子站了出来，怀揣着伟大理想，迈向了血腥的战场，他就是后人敬仰的五岳第19代君王，耀天！", "日渐衰落的五岳帝国已然不是那曾经不可一世的庞然大物。曾经被五岳国征服并统治的大燕国后裔，建立了‘后燕’。满怀亡国之恨、流亡之苦的大燕后裔，已让五岳人恍惚间感到后燕大军的铁蹄兵临城下时的颤抖和恐惧。", "", "", "", "", "" };
    }
}

/*
 * Drives one map screen of a stage-based game. loadStage records the current stage id, builds the
 * exit sprites from stagePlan or fixed values, spawns that stage's monsters through
 * Game.instance.monsterManager and, for stages 1, 6 and 12, installs an NPC in
 * Game.instance.messageBox. loadStageImage separately empties the shared image cache and picks the
 * background for a stage id, while drawStageImage, drawArrows and drawNpc paint the screen.
 * isValidSelection filters taps against per-stage rectangles and, on the NPC stages, updates the
 * hover state read by drawNpc and the public button flags. shuffleStagePlan must run before
 * loadStage for its changes to reach the sprites.
 */
import javax.microedition.lcdui.Image;

public final class StageScreen {
  /**
   * Loaded lazily by drawArrows and dropped by loadStageImage, so after the image cache is cleared
   * the next arrow draw fetches it again.
   */
  Image arrowImage;
  /**
   * Animation frame 0, 1 or 2; drawArrows shifts the arrow image left by arrowFrame * 24 so a
   * 24-pixel clip window shows one frame of the strip, then advances it.
   */
  private int arrowFrame;
  public int screenWidth;
  public int screenHeight;
  /**
   * Exit sprites of the current stage, replaced on every loadStage call with a known stage id; its
   * length equals stageCount, which is 1, 2 or 4.
   */
  public Sprite[] stageObjects;
  /**
   * These three flags are set by isValidSelection when a tap hits the button area of stage 1, 6 or
   * 12 respectively while that stage's done flag is false; this class never clears them.
   */
  public boolean button1Pressed = false;
  public boolean button2Pressed = false;
  public boolean button3Pressed = false;
  /**
   * Number of sprites in stageObjects; drawArrows loops up to this count.
   */
  int stageCount;
  private Image stageImage;
  private int animTick = 0;
  /**
   * One row per stage id 0 to 18, with four columns matching the four exit slots built in
   * loadStage. Each value becomes the ninth init argument of that slot's sprite for stages 2 to 5,
   * 7 to 11 and 13 to 17. Rows 0 to 6 start at 2, rows 7 to 12 at 7 and rows 13 to 18 at 13;
   * shuffleStagePlan writes i + 1 into one column of each row i from 1 to 18.
   */
  private int[][] stagePlan = {
    {2, 2, 2, 2},
    {2, 2, 2, 2},
    {2, 2, 2, 2},
    {2, 2, 2, 2},
    {2, 2, 2, 2},
    {2, 2, 2, 2},
    {2, 2, 2, 2},
    {7, 7, 7, 7},
    {7, 7, 7, 7},
    {7, 7, 7, 7},
    {7, 7, 7, 7},
    {7, 7, 7, 7},
    {7, 7, 7, 7},
    {13, 13, 13, 13},
    {13, 13, 13, 13},
    {13, 13, 13, 13},
    {13, 13, 13, 13},
    {13, 13, 13, 13},
    {13, 13, 13, 13}
  };
  /**
   * Indexed by stageId in drawNpc; only indices 1, 6 and 12 hold text, matching the stages for
   * which setupNpc creates an NPC.
   */
  private String[] stageTitles = {
    "", "\u767d\u7709\u8f69\u8f95", "", "", "", "", "\u98de\u864e\u5c06\u519b", "", "", "", "", "",
    "\u9646\u83ab", ""
  };
  /**
   * True when the latest tap checked on stage 1, 6 or 12 fell inside the NPC image enlarged by 20
   * pixels to the left, right and below; drawNpc shows the stage title only then.
   */
  public boolean pointerOver = false;
  /**
   * Current stage, written only by loadStage. Before the first call it is 0, which takes the
   * general branches: isValidSelection accepts the whole 176 by 180 area and drawArrows draws all
   * four arrows.
   */
  int stageId = 0;

  /**
   * Screen size is copied once here, so a later change to Game.screenWidth or Game.screenHeight is
   * not seen through these fields.
   */
  public StageScreen() {
    screenWidth = Game.screenWidth;
    screenHeight = Game.screenHeight;
  }

  /**
   * The parameter shadows the stageId field and the field is not updated here, so this does not
   * depend on loadStage having run. The old background and arrow references are dropped, the
   * shared cache cleared and a collection requested before loading, so the old bitmaps can be
   * freed before the new one is allocated. Stages 1, 6 and 12 also reset their done flag, which
   * re-enables their button in isValidSelection.
   */
  public final void loadStageImage(int stageId) {
    stageImage = null;
    this.arrowImage = null;
    // Clearing the cache here means every image fetched later through Game, including the arrow
    // strip, is loaded again.
    Game.instance.imageCache.clear();
    System.gc();
    if (stageImage == null) {
      // Mapping: 1 to s5, 2 to 5 to s1, 6 to s6, 7 to 11 to s2, 12 to s7, 13 to 17 to s3, 18 to
      // s8; any other id leaves stageImage null.
      if (stageId == 1) {
        Game.instance.stage1Done = false;
        stageImage = Game.loadImage("s5");
      } else if (stageId == 6) {
        Game.instance.stage6Done = false;
        stageImage = Game.loadImage("s6");
      } else if (stageId == 2 || stageId == 3 || stageId == 4 || stageId == 5) {
        stageImage = Game.loadImage("s1");
      } else if (stageId == 7
          || stageId == 8
          || stageId == 9
          || stageId == 10
          || stageId == 11) {
        stageImage = Game.loadImage("s2");
      } else if (stageId == 12) {
        Game.instance.stage12Done = false;
        stageImage = Game.loadImage("s7");
      } else if (stageId == 13
          || stageId == 14
          || stageId == 15
          || stageId == 16
          || stageId == 17) {
        stageImage = Game.loadImage("s3");
      } else if (stageId == 18) {
        stageImage = Game.loadImage("s8");
      }
    }
  }

  /**
   * Paints the background chosen by loadStageImage at the screen origin.
   */
  public final void drawStageImage() {
    Game.drawImage(stageImage, 0, 0, 20);
  }

  /**
   * Returns false to reject a tap and true to accept it, in two phases. First a per-stage
   * rectangle check rejects taps off the playable area; then, only for stages 1, 6 and 12, taps
   * inside the NPC image are rejected, pointerOver is recomputed, and a tap on the stage's button
   * sets its flag and requests a repaint. Every comparison in the second phase is strict.
   */
  public final boolean isValidSelection(int tapx, int tapy) {
    // Stage 1 accepts x 10 to 162 and y 40 to 175; the separate y < 40 test acts as the real lower
    // bound.
    if (stageId == 1) {
      if (tapx < 10 || tapx > 162 || tapy < 5 || tapy > 175) return false;
      else if (tapy < 40) return false;
    } else if (stageId == 12) {
      // Stage 12: outside x 13 to 162, y 5 to 160, only the strip x 65 to 111, y 161 to 179
      // passes. Example: a tap at (80, 170) fails the first box by y but lies in the strip, so it
      // continues to the button check below.
      if (tapx < 13 || tapx > 162 || tapy < 5 || tapy > 160) {
        if (!(tapx > 64 && tapx < 112 && tapy > 160 && tapy < 180)) return false;
      }
    } else if (stageId >= 2 && stageId <= 5) {
      // Stages 2 to 5: taps outside x 15 to 161 are still accepted on the side strips x 1 to 15 or
      // x 161 to 175 with y 61 to 125. Example: (5, 100) returns true here at once and skips the
      // rest of the method.
      if (tapx < 15 || tapx > 161 || tapy < 0 || tapy > 180) {
        if (tapx > 0 && tapx < 16 && tapy > 60 && tapy < 126) return true;
        else if (tapx > 160 && tapx < 176 && tapy > 60 && tapy < 126) return true;
        else return false;
      }
    } else if (stageId >= 13 && stageId <= 18) {
      // Stages 13 to 18 accept x 15 to 161 and y 0 to 175.
      if (tapx < 15 || tapx > 161 || tapy < 0 || tapy > 175) return false;
    } else {
      // Every other id, including 0 and 6 to 11, uses the full area x 0 to 176, y 0 to 180, the
      // same box gameOver tests.
      if (tapx < 0 || tapx > 176 || tapy < 0 || tapy > 180) return false;
    }

    // Hover box: the NPC image rectangle extended 20 pixels left, right and below but not above.
    // With the stage 1 NPC at (44, 55) and an image W by H, pointerOver turns true for x 25 to 63
    // + W and y 56 to 74 + H.
    if (stageId == 1) {
      if (tapx > Game.instance.messageBox.x - 20
          && tapx
              < Game.instance.messageBox.x + Game.instance.messageBox.font.getWidth() + 20
          && tapy > Game.instance.messageBox.y
          && tapy
              < Game.instance.messageBox.y + Game.instance.messageBox.font.getHeight() + 20)
        pointerOver = true;
      else pointerOver = false;
      // A tap inside the NPC image itself is rejected even though pointerOver was just set true;
      // otherwise a tap at x 68 to 105, y 151 to 179 presses button 1 while stage1Done is false.
      // Outside the image the tap is accepted either way.
      if (tapx > Game.instance.messageBox.x
          && tapx
              < Game.instance.messageBox.x + Game.instance.messageBox.font.getWidth()
          && tapy > Game.instance.messageBox.y
          && tapy < Game.instance.messageBox.y + Game.instance.messageBox.font.getHeight())
        return false;
      else if (!Game.instance.stage1Done
          && tapx > 67
          && tapx < 106
          && tapy > 150
          && tapy < 180) {
        button1Pressed = true;
        // Flags Game.instance for a redraw after the button state changes.
        Game.instance.needRepaint = true;
      }
    }
    // Stage 6 first rejects x 129 to 159, y 130 to 157 before the hover test, so such a tap leaves
    // pointerOver unchanged. Button 2 covers x 149 to 173, y 66 to 107.
    if (stageId == 6) {
      if (tapx > 128 && tapx < 160 && tapy > 129 && tapy < 158) return false;
      else if (tapx > Game.instance.messageBox.x - 20
          && tapx
              < Game.instance.messageBox.x + Game.instance.messageBox.font.getWidth() + 20
          && tapy > Game.instance.messageBox.y
          && tapy
              < Game.instance.messageBox.y + Game.instance.messageBox.font.getHeight() + 20)
        pointerOver = true;
      else pointerOver = false;
      if (tapx > Game.instance.messageBox.x
          && tapx
              < Game.instance.messageBox.x + Game.instance.messageBox.font.getWidth()
          && tapy > Game.instance.messageBox.y
          && tapy < Game.instance.messageBox.y + Game.instance.messageBox.font.getHeight())
        return false;
      else if (!Game.instance.stage6Done
          && tapx > 148
          && tapx < 174
          && tapy > 65
          && tapy < 108) {
        button2Pressed = true;
        Game.instance.needRepaint = true;
      }
    }
    // Stage 12 button 3 covers x 65 to 110, y 156 to 179, which reaches into the bottom strip the
    // first phase lets through.
    if (stageId == 12) {
      if (tapx > Game.instance.messageBox.x - 20
          && tapx
              < Game.instance.messageBox.x + Game.instance.messageBox.font.getWidth() + 20
          && tapy > Game.instance.messageBox.y
          && tapy
              < Game.instance.messageBox.y + Game.instance.messageBox.font.getHeight() + 20)
        pointerOver = true;
      else pointerOver = false;
      if (tapx > Game.instance.messageBox.x
          && tapx
              < Game.instance.messageBox.x + Game.instance.messageBox.font.getWidth()
          && tapy > Game.instance.messageBox.y
          && tapy < Game.instance.messageBox.y + Game.instance.messageBox.font.getHeight())
        return false;
      else if (!Game.instance.stage12Done
          && tapx > 64
          && tapx < 111
          && tapy > 155
          && tapy < 180) {
        button3Pressed = true;
        Game.instance.needRepaint = true;
      }
    }
    // Reached by every tap that survived the checks above, whether or not a button flag was set.
    return true;
  }

  /** Returns true when the point lies outside the 176x180 play area. */
  public static boolean gameOver(int x, int y) {
    // Bounds are inclusive: (176, 180) counts as inside and gives false, while (177, 0) or (0, -1)
    // gives true.
    if (x >= 0 && x <= 176 && y >= 0 && y <= 180) return false;

    return true;
  }

  /**
   * Draws up to four animated arrows, each through a 24-pixel-wide clip window: one on the top row
   * at rightX - 12 (not on stage 1), two at bottomY - 7 on the left and right edges (not on stages
   * 1, 12 and 18), and one at screenHeight - 37 (not on stages 6 and 18). The clip is left at the
   * last window, so the caller has to reset it before unrelated drawing.
   */
  public final void drawArrows() {
    if (arrowImage == null) arrowImage = Game.loadImage("arrowhead");
    animTick++;
    animTick %= 3;
    for (int i = 0; i < stageCount; i++) {
      arrowImage.getWidth();
      arrowImage.getHeight();
    }
    if (stageId != 1) {
      // Example: with arrowFrame 2 the image is drawn at rightX - 60, so the clip starting at
      // rightX - 12 shows image columns 48 to 71.
      Game.graphics.setClip(Game.rightX - 12, 0, 24, 13);
      Game.drawImage(arrowImage, Game.rightX - 12 - arrowFrame * 24, 0, 0);
    }
    if (stageId != 12 && stageId != 18 && stageId != 1) {
      if (stageId != 6) {
        // Left-edge arrow at x 0, drawn on every stage that reaches this block except 6.
        Game.graphics.setClip(0, Game.bottomY - 7, 24, 14);
        Game.drawImage(arrowImage, 0 - arrowFrame * 24, Game.bottomY - 7, 0);
      }
      if (stageId == 6) {
        // Stage 6 draws only the right-edge arrow, raised 13 pixels from bottomY - 7 to bottomY -
        // 20.
        Game.graphics.setClip(Game.screenWidth - 24, Game.bottomY - 20, 24, 13);
        Game.drawImage(
            arrowImage,
            Game.screenWidth - 24 - arrowFrame * 24,
            Game.bottomY - 20,
            0);
      } else {
        Game.graphics.setClip(Game.screenWidth - 24, Game.bottomY - 7, 24, 13);
        Game.drawImage(
            arrowImage,
            Game.screenWidth - 24 - arrowFrame * 24,
            Game.bottomY - 7,
            0);
      }
    }
    if (stageId != 18 && stageId != 6) {
      if (stageId == 1) {
        // Stage 1 moves this lower arrow 7 pixels left of where the other stages draw it.
        Game.graphics.setClip(Game.rightX - 12 - 7, Game.screenHeight - 13 - 24, 24, 13);
        Game.drawImage(
            arrowImage,
            Game.rightX - 12 - 7 - arrowFrame * 24,
            Game.screenHeight - 13 - 24,
            0);
      } else {
        // General position for the lower arrow: the same x as the top arrow and 37 pixels above
        // the screen bottom.
        Game.graphics.setClip(Game.rightX - 12, Game.screenHeight - 13 - 24, 24, 13);
        Game.drawImage(
            arrowImage,
            Game.rightX - 12 - arrowFrame * 24,
            Game.screenHeight - 13 - 24,
            0);
      }
    }
    // Cycles 0, 1, 2, 0, one step per call, so the animation speed follows how often drawArrows is
    // called.
    if (arrowFrame < 2) {
      arrowFrame++;
    } else {
      arrowFrame = 0;
    }
  }

  /**
   * Rows 1 to 18 each get the value i + 1 in the column chosen by GraphicsUtil.randomInt(4); row 0
   * is untouched. Earlier writes are never cleared, so repeated calls can leave i + 1 in more than
   * one column of a row. Example: if row 5 gets column 2, stagePlan[5][2] becomes 6 and
   * loadStage(5) then clears the lock of stageObjects[2].
   */
  public final void shuffleStagePlan() {
    for (int i = 1; i < 19; i++) {
      int location = GraphicsUtil.randomInt(4);
      stagePlan[i][location] = i + 1;
    }
  }

  /**
   * Stages 1, 6 and 12 each get a new MessageBox with their own image (npc0, npc1, npc2) and
   * position (44, 55), (30, 70) and (123, 79); any other stage keeps whatever box Game.instance
   * already holds.
   */
  private static void setupNpc(int stage) {
    switch (stage) {
      case 1:
        Game.instance.messageBox = new MessageBox();
        Game.instance.messageBox.font = Game.loadImage("npc0");
        Game.instance.messageBox.x = 44;
        Game.instance.messageBox.y = 55;
        break;

      case 6:
        Game.instance.messageBox = new MessageBox();
        Game.instance.messageBox.font = Game.loadImage("npc1");
        Game.instance.messageBox.x = 30;
        Game.instance.messageBox.y = 70;
        break;

      case 12:
        Game.instance.messageBox = new MessageBox();
        Game.instance.messageBox.font = Game.loadImage("npc2");
        Game.instance.messageBox.x = 123;
        Game.instance.messageBox.y = 79;
        break;

      default:
        break;
    }
  }

  /**
   * Reads the box installed by setupNpc; the title is looked up by the current stageId and drawn
   * only while pointerOver is true.
   */
  public final void drawNpc() {
    Game.drawImage(
        Game.instance.messageBox.font,
        Game.instance.messageBox.x,
        Game.instance.messageBox.y,
        20);
    if (pointerOver) Game.instance.messageBox.drawLabel(stageTitles[this.stageId], Game.graphics);
  }

  /**
   * Each four-exit stage builds the same slots: 0 at (88, 0), 1 at (88, 172), 2 at (8,
   * screenHeight / 2) and 3 at (screenWidth - 8, screenHeight / 2), taking the ninth init argument
   * from this stage's stagePlan row. Stages 1, 6, 12 and 18 use fixed values and fewer sprites.
   * Monsters are spawned after the sprites and the NPC last. An unknown id updates stageId but
   * leaves the previous sprites and stageCount in place.
   */
  public final void loadStage(int stageId) {
    this.stageId = stageId;
    switch (stageId) {
      case 1:
        // Stage 1 has a single sprite at (81, 172) with the fixed value 2.
        stageCount = 1;
        stageObjects = new Sprite[this.stageCount];
        stageObjects[0] = new Sprite();
        stageObjects[0].init(1, 81, 172, 32, 20, 1, "stageMap1", 1, 2, "118", 0);
        addStageTiles(stageId);
        setupNpc(stageId);
        break;

      case 2:
        stageCount = 4;
        stageObjects = new Sprite[this.stageCount];
        stageObjects[0] = new Sprite();
        // Across stages 2 to 5, 7 to 11 and 13 to 17 only the plan value and the tenth string
        // argument differ; positions and all other arguments repeat exactly.
        stageObjects[0].init(
            0, 88, 0, 32, 20, 0, "stageMap1", 1, stagePlan[stageId][0], "119", 1);
        stageObjects[1] = new Sprite();
        stageObjects[1].init(
            1, 88, 172, 32, 20, 1, "stageMap1", 1, stagePlan[stageId][1], "120", 0);
        stageObjects[2] = new Sprite();
        stageObjects[2].init(
            2,
            8,
            Game.screenHeight / 2,
            32,
            20,
            2,
            "stageMap1",
            1,
            stagePlan[stageId][2],
            "120",
            3);
        stageObjects[3] = new Sprite();
        stageObjects[3].init(
            3,
            Game.screenWidth - 8,
            Game.screenHeight / 2,
            32,
            20,
            3,
            "stageMap1",
            1,
            stagePlan[stageId][3],
            "120",
            2);
        addStageTiles(stageId);
        break;

      case 3:
        stageCount = 4;
        stageObjects = new Sprite[this.stageCount];
        stageObjects[0] = new Sprite();
        stageObjects[0].init(
            0, 88, 0, 32, 20, 0, "stageMap1", 1, stagePlan[stageId][0], "121", 1);
        stageObjects[1] = new Sprite();
        stageObjects[1].init(
            1, 88, 172, 32, 20, 1, "stageMap1", 1, stagePlan[stageId][1], "120", 0);
        stageObjects[2] = new Sprite();
        stageObjects[2].init(
            2,
            8,
            Game.screenHeight / 2,
            32,
            20,
            2,
            "stageMap1",
            1,
            stagePlan[stageId][2],
            "120",
            3);
        stageObjects[3] = new Sprite();
        stageObjects[3].init(
            3,
            Game.screenWidth - 8,
            Game.screenHeight / 2,
            32,
            20,
            3,
            "stageMap1",
            1,
            stagePlan[stageId][3],
            "120",
            2);
        addStageTiles(stageId);
        break;

      case 4:
        stageCount = 4;
        stageObjects = new Sprite[this.stageCount];
        stageObjects[0] = new Sprite();
        stageObjects[0].init(
            0, 88, 0, 32, 20, 0, "stageMap1", 1, stagePlan[stageId][0], "123", 1);
        stageObjects[1] = new Sprite();
        stageObjects[1].init(
            1, 88, 172, 32, 20, 1, "stageMap1", 1, stagePlan[stageId][1], "124", 0);
        stageObjects[2] = new Sprite();
        stageObjects[2].init(
            2,
            8,
            Game.screenHeight / 2,
            32,
            20,
            2,
            "stageMap1",
            1,
            stagePlan[stageId][2],
            "120",
            3);
        stageObjects[3] = new Sprite();
        stageObjects[3].init(
            3,
            Game.screenWidth - 8,
            Game.screenHeight / 2,
            32,
            20,
            3,
            "stageMap1",
            1,
            stagePlan[stageId][3],
            "120",
            2);
        addStageTiles(stageId);
        break;

      case 5:
        stageCount = 4;
        stageObjects = new Sprite[this.stageCount];
        stageObjects[0] = new Sprite();
        stageObjects[0].init(
            0, 88, 0, 32, 20, 0, "stageMap1", 1, stagePlan[stageId][0], "125", 1);
        stageObjects[1] = new Sprite();
        stageObjects[1].init(
            1, 88, 172, 32, 20, 1, "stageMap1", 1, stagePlan[stageId][1], "126", 0);
        stageObjects[2] = new Sprite();
        stageObjects[2].init(
            2,
            8,
            Game.screenHeight / 2,
            32,
            20,
            2,
            "stageMap1",
            1,
            stagePlan[stageId][2],
            "120",
            3);
        stageObjects[3] = new Sprite();
        stageObjects[3].init(
            3,
            Game.screenWidth - 8,
            Game.screenHeight / 2,
            32,
            20,
            3,
            "stageMap1",
            1,
            stagePlan[stageId][3],
            "120",
            2);
        // Unlocks any slot whose plan value is 6; since row 5 starts as all 2, a match exists only
        // after shuffleStagePlan has written 6 into it.
        for (int i = 0; i < 4; i++) if (stagePlan[stageId][i] == 6) stageObjects[i].locked = 0;

        addStageTiles(stageId);
        break;

      case 6:
        // Stage 6 uses the fixed values 5 and 7 instead of its stagePlan row, with the second
        // sprite on the right edge and last argument 0.
        stageCount = 2;
        stageObjects = new Sprite[this.stageCount];
        stageObjects[0] = new Sprite();
        stageObjects[0].init(0, 88, 0, 32, 20, 0, "stageMap1", 1, 5, "127", 1);
        stageObjects[1] = new Sprite();
        stageObjects[1].init(
            1,
            Game.screenWidth - 8,
            Game.screenHeight / 2,
            32,
            20,
            3,
            "stageMap1",
            1,
            7,
            "128",
            0);
        addStageTiles(stageId);
        setupNpc(stageId);
        break;

      case 7:
        stageCount = 4;
        stageObjects = new Sprite[this.stageCount];
        stageObjects[0] = new Sprite();
        stageObjects[0].init(
            0, 88, 0, 32, 20, 0, "stageMap1", 1, stagePlan[stageId][0], "127", 1);
        stageObjects[1] = new Sprite();
        stageObjects[1].init(
            1, 88, 172, 32, 20, 1, "stageMap1", 1, stagePlan[stageId][1], "128", 0);
        stageObjects[2] = new Sprite();
        stageObjects[2].init(
            2,
            8,
            Game.screenHeight / 2,
            32,
            20,
            2,
            "stageMap1",
            1,
            stagePlan[stageId][2],
            "120",
            3);
        stageObjects[3] = new Sprite();
        stageObjects[3].init(
            3,
            Game.screenWidth - 8,
            Game.screenHeight / 2,
            32,
            20,
            3,
            "stageMap1",
            1,
            stagePlan[stageId][3],
            "120",
            2);
        addStageTiles(stageId);
        break;

      case 8:
        stageCount = 4;
        stageObjects = new Sprite[this.stageCount];
        stageObjects[0] = new Sprite();
        stageObjects[0].init(
            0, 88, 0, 32, 20, 0, "stageMap1", 1, stagePlan[stageId][0], "127", 1);
        stageObjects[1] = new Sprite();
        stageObjects[1].init(
            1, 88, 172, 32, 20, 1, "stageMap1", 1, stagePlan[stageId][1], "128", 0);
        stageObjects[2] = new Sprite();
        stageObjects[2].init(
            2,
            8,
            Game.screenHeight / 2,
            32,
            20,
            2,
            "stageMap1",
            1,
            stagePlan[stageId][2],
            "120",
            3);
        stageObjects[3] = new Sprite();
        stageObjects[3].init(
            3,
            Game.screenWidth - 8,
            Game.screenHeight / 2,
            32,
            20,
            3,
            "stageMap1",
            1,
            stagePlan[stageId][3],
            "120",
            2);
        addStageTiles(stageId);
        break;

      case 9:
        stageCount = 4;
        stageObjects = new Sprite[this.stageCount];
        stageObjects[0] = new Sprite();
        stageObjects[0].init(
            0, 88, 0, 32, 20, 0, "stageMap1", 1, stagePlan[stageId][0], "127", 1);
        stageObjects[1] = new Sprite();
        stageObjects[1].init(
            1, 88, 172, 32, 20, 1, "stageMap1", 1, stagePlan[stageId][1], "128", 0);

        stageObjects[2] = new Sprite();
        stageObjects[2].init(
            2,
            8,
            Game.screenHeight / 2,
            32,
            20,
            2,
            "stageMap1",
            1,
            stagePlan[stageId][2],
            "120",
            3);
        stageObjects[3] = new Sprite();
        stageObjects[3].init(
            3,
            Game.screenWidth - 8,
            Game.screenHeight / 2,
            32,
            20,
            3,
            "stageMap1",
            1,
            stagePlan[stageId][3],
            "120",
            2);
        addStageTiles(stageId);
        break;

      case 10:
        stageCount = 4;

        stageObjects = new Sprite[this.stageCount];
        stageObjects[0] = new Sprite();
        stageObjects[0].init(
            0, 88, 0, 32, 20, 0, "stageMap1", 1, stagePlan[stageId][0], "119", 1);
        stageObjects[1] = new Sprite();
        stageObjects[1].init(
            1, 88, 172, 32, 20, 1, "stageMap1", 1, stagePlan[stageId][1], "120", 0);
        stageObjects[2] = new Sprite();
        stageObjects[2].init(
            2,
            8,
            Game.screenHeight / 2,
            32,
            20,
            2,
            "stageMap1",
            1,
            stagePlan[stageId][2],
            "120",
            3);
        stageObjects[3] = new Sprite();
        stageObjects[3].init(
            3,
            Game.screenWidth - 8,
            Game.screenHeight / 2,
            32,
            20,
            3,
            "stageMap1",
            1,
            stagePlan[stageId][3],
            "120",
            2);
        addStageTiles(stageId);
        break;

      case 11:
        stageCount = 4;
        stageObjects = new Sprite[this.stageCount];
        stageObjects[0] = new Sprite();
        stageObjects[0].init(
            0, 88, 0, 32, 20, 0, "stageMap1", 1, stagePlan[stageId][0], "121", 1);
        stageObjects[1] = new Sprite();
        stageObjects[1].init(
            1, 88, 172, 32, 20, 1, "stageMap1", 1, stagePlan[stageId][1], "120", 0);
        stageObjects[2] = new Sprite();
        stageObjects[2].init(
            2,
            8,
            Game.screenHeight / 2,
            32,
            20,
            2,
            "stageMap1",
            1,
            stagePlan[stageId][2],
            "120",
            3);
        stageObjects[3] = new Sprite();
        stageObjects[3].init(
            3,
            Game.screenWidth - 8,
            Game.screenHeight / 2,
            32,
            20,
            3,
            "stageMap1",
            1,
            stagePlan[stageId][3],
            "120",
            2);
        // Same unlock rule as stage 5, for the value 12, which only shuffleStagePlan can put in
        // row 11 since it starts as all 7.
        for (int i = 0; i < 4; i++) if (stagePlan[stageId][i] == 12) stageObjects[i].locked = 0;

        addStageTiles(stageId);
        break;

      case 12:
        // Stage 12 has top and bottom sprites with the fixed values 11 and 13.
        stageCount = 2;
        stageObjects = new Sprite[stageCount];
        stageObjects[0] = new Sprite();
        stageObjects[0].init(0, 88, 0, 32, 20, 0, "stageMap1", 1, 11, "123", 1);
        stageObjects[1] = new Sprite();
        stageObjects[1].init(1, 88, 172, 32, 20, 1, "stageMap1", 1, 13, "124", 0);
        addStageTiles(stageId);
        setupNpc(stageId);
        break;

      case 13:
        stageCount = 4;
        stageObjects = new Sprite[this.stageCount];
        stageObjects[0] = new Sprite();
        stageObjects[0].init(
            0, 88, 0, 32, 20, 0, "stageMap1", 1, stagePlan[stageId][0], "125", 1);
        stageObjects[1] = new Sprite();
        stageObjects[1].init(
            1, 88, 172, 32, 20, 1, "stageMap1", 1, stagePlan[stageId][1], "126", 0);

        stageObjects[2] = new Sprite();
        stageObjects[2].init(
            2,
            8,
            Game.screenHeight / 2,
            32,
            20,
            2,
            "stageMap1",
            1,
            stagePlan[stageId][2],
            "120",
            3);
        stageObjects[3] = new Sprite();
        stageObjects[3].init(
            3,
            Game.screenWidth - 8,
            Game.screenHeight / 2,
            32,
            20,
            3,
            "stageMap1",
            1,
            stagePlan[stageId][3],
            "120",
            2);
        addStageTiles(stageId);
        break;

      case 14:
        stageCount = 4;
        stageObjects = new Sprite[this.stageCount];
        stageObjects[0] = new Sprite();
        stageObjects[0].init(
            0, 88, 0, 32, 20, 0, "stageMap1", 1, stagePlan[stageId][0], "127", 1);
        stageObjects[1] = new Sprite();
        stageObjects[1].init(
            1, 88, 172, 32, 20, 1, "stageMap1", 1, stagePlan[stageId][1], "128", 0);

        stageObjects[2] = new Sprite();
        stageObjects[2].init(
            2,
            8,
            Game.screenHeight / 2,
            32,
            20,
            2,
            "stageMap1",
            1,
            stagePlan[stageId][2],
            "120",
            3);
        stageObjects[3] = new Sprite();
        stageObjects[3].init(
            3,
            Game.screenWidth - 8,
            Game.screenHeight / 2,
            32,
            20,
            3,
            "stageMap1",
            1,
            stagePlan[stageId][3],
            "120",
            2);
        addStageTiles(stageId);
        break;

      case 15:
        stageCount = 4;
        stageObjects = new Sprite[this.stageCount];
        stageObjects[0] = new Sprite();
        stageObjects[0].init(
            0, 88, 0, 32, 20, 0, "stageMap1", 1, stagePlan[stageId][0], "127", 1);
        stageObjects[1] = new Sprite();
        stageObjects[1].init(
            1, 88, 172, 32, 20, 1, "stageMap1", 1, stagePlan[stageId][1], "128", 0);

        stageObjects[2] = new Sprite();
        stageObjects[2].init(
            2,
            8,
            Game.screenHeight / 2,
            32,
            20,
            2,
            "stageMap1",
            1,
            stagePlan[stageId][2],
            "120",
            3);
        stageObjects[3] = new Sprite();
        stageObjects[3].init(
            3,
            Game.screenWidth - 8,
            Game.screenHeight / 2,
            32,
            20,
            3,
            "stageMap1",
            1,
            stagePlan[stageId][3],
            "120",
            2);
        addStageTiles(stageId);
        break;

      case 16:
        stageCount = 4;
        stageObjects = new Sprite[this.stageCount];
        stageObjects[0] = new Sprite();
        stageObjects[0].init(
            0, 88, 0, 32, 20, 0, "stageMap1", 1, stagePlan[stageId][0], "127", 1);
        stageObjects[1] = new Sprite();
        stageObjects[1].init(
            1, 88, 172, 32, 20, 1, "stageMap1", 1, stagePlan[stageId][1], "128", 0);

        stageObjects[2] = new Sprite();
        stageObjects[2].init(
            2,
            8,
            Game.screenHeight / 2,
            32,
            20,
            2,
            "stageMap1",
            1,
            stagePlan[stageId][2],
            "120",
            3);
        stageObjects[3] = new Sprite();
        stageObjects[3].init(
            3,
            Game.screenWidth - 8,
            Game.screenHeight / 2,
            32,
            20,
            3,
            "stageMap1",
            1,
            stagePlan[stageId][3],
            "120",
            2);
        addStageTiles(stageId);
        break;

      case 17:
        stageCount = 4;
        stageObjects = new Sprite[this.stageCount];
        stageObjects[0] = new Sprite();
        stageObjects[0].init(
            0, 88, 0, 32, 20, 0, "stageMap1", 1, stagePlan[stageId][0], "127", 1);
        stageObjects[1] = new Sprite();
        stageObjects[1].init(
            1, 88, 172, 32, 20, 1, "stageMap1", 1, stagePlan[stageId][1], "128", 0);

        stageObjects[2] = new Sprite();
        stageObjects[2].init(
            2,
            8,
            Game.screenHeight / 2,
            32,
            20,
            2,
            "stageMap1",
            1,
            stagePlan[stageId][2],
            "120",
            3);
        stageObjects[3] = new Sprite();
        stageObjects[3].init(
            3,
            Game.screenWidth - 8,
            Game.screenHeight / 2,
            32,
            20,
            3,
            "stageMap1",
            1,
            stagePlan[stageId][3],
            "120",
            2);
        // Unlock rule for the value 18 in row 17, which starts as all 13.
        for (int i = 0; i < 4; i++) if (stagePlan[stageId][i] == 18) stageObjects[i].locked = 0;

        addStageTiles(stageId);
        break;

      case 18:
        // Stage 18 has one top sprite with the fixed value 17.
        stageCount = 1;
        stageObjects = new Sprite[this.stageCount];
        stageObjects[0] = new Sprite();
        stageObjects[0].init(0, 88, 0, 32, 20, 0, "stageMap1", 1, 17, "129", 1);

        addStageTiles(stageId);
        break;

      default:
        break;
    }
  }

  // Each spawn row holds type, id, x, y, direction; the sixth value is not read.
  private static void addStageTiles(int stageId) {
    // Most stages spawn three monsters on the diagonal (48, 48), (80, 80), (112, 112), all with
    // direction 2; the type is 0 or 1 depending on the stage and the id is the stage number.
    // Stages 1, 6 and 12 spawn nothing, stage 18 spawns a single monster, and ids outside 1 to 18
    // fall to the default case.
    switch (stageId) {
      case 2:
        {
          int[][] spawnList =
              new int[][] {{1, 2, 48, 48, 2, 1}, {1, 2, 80, 80, 2, 1}, {1, 2, 112, 112, 2, 1}};
          for (int i = 0; i < spawnList.length; i++) {
            int type = spawnList[i][0];
            int id = spawnList[i][1];
            int xx = spawnList[i][2];
            int yy = spawnList[i][3];
            int dir = spawnList[i][4];
            Game.instance.monsterManager.spawn(type, id, xx, yy, dir);
          }
          break;
        }

      case 3:
        {
          int[][] spawnList2 =
              new int[][] {{0, 3, 48, 48, 2, 1}, {0, 3, 80, 80, 2, 1}, {0, 3, 112, 112, 2, 1}};
          for (int[] raw : spawnList2) {
            int type = raw[0];
            int id = raw[1];
            int xx = raw[2];
            int yy = raw[3];
            int dir = raw[4];
            Game.instance.monsterManager.spawn(type, id, xx, yy, dir);
          }
          break;
        }

      case 4:
        {
          int[][] spawnList3 =
              new int[][] {{1, 4, 48, 48, 2, 1}, {1, 4, 80, 80, 2, 1}, {1, 4, 112, 112, 2, 1}};
          for (int[] raw : spawnList3) {
            int type = raw[0];
            int id = raw[1];
            int xx = raw[2];
            int yy = raw[3];
            int dir = raw[4];
            Game.instance.monsterManager.spawn(type, id, xx, yy, dir);
          }
          break;
        }

      case 5:
        {
          int[][] spawnList2 =
              new int[][] {{0, 5, 48, 48, 2, 1}, {0, 5, 80, 80, 2, 1}, {0, 5, 112, 112, 2, 1}};
          for (int[] raw : spawnList2) {
            int type = raw[0];
            int id = raw[1];
            int xx = raw[2];
            int yy = raw[3];
            int dir = raw[4];
            Game.instance.monsterManager.spawn(type, id, xx, yy, dir);
          }
          break;
        }
      case 6:
        break;
      case 7:
        {
          int[][] spawnList2 =
              new int[][] {{0, 7, 48, 48, 2, 1}, {0, 7, 80, 80, 2, 1}, {0, 7, 112, 112, 2, 1}};
          for (int[] raw : spawnList2) {
            int type = raw[0];
            int id = raw[1];
            int xx = raw[2];
            int yy = raw[3];
            int dir = raw[4];
            Game.instance.monsterManager.spawn(type, id, xx, yy, dir);
          }
          break;
        }

      case 8:
        {
          int[][] spawnList3 =
              new int[][] {{1, 8, 48, 48, 2, 1}, {1, 8, 80, 80, 2, 1}, {1, 8, 112, 112, 2, 1}};
          for (int[] raw : spawnList3) {
            int type = raw[0];
            int id = raw[1];
            int xx = raw[2];
            int yy = raw[3];
            int dir = raw[4];
            Game.instance.monsterManager.spawn(type, id, xx, yy, dir);
          }
          break;
        }

      case 9:
        {
          int[][] spawnList2 =
              new int[][] {{0, 9, 48, 48, 2, 1}, {0, 9, 80, 80, 2, 1}, {0, 9, 112, 112, 2, 1}};
          for (int[] raw : spawnList2) {
            int type = raw[0];
            int id = raw[1];
            int xx = raw[2];
            int yy = raw[3];
            int dir = raw[4];
            Game.instance.monsterManager.spawn(type, id, xx, yy, dir);
          }
          break;
        }

      case 10:
        {
          // Stage 10 passes id 6 rather than its own number in all three rows.
          int[][] spawnList3 =
              new int[][] {{1, 6, 48, 48, 2, 1}, {1, 6, 80, 80, 2, 1}, {1, 6, 112, 112, 2, 1}};
          for (int[] raw : spawnList3) {
            int type = raw[0];
            int id = raw[1];
            int xx = raw[2];
            int yy = raw[3];
            int dir = raw[4];
            Game.instance.monsterManager.spawn(type, id, xx, yy, dir);
          }
          break;
        }

      case 11:
        {
          int[][] spawnList2 =
              new int[][] {
                {0, 11, 48, 48, 2, 1}, {0, 11, 80, 80, 2, 1}, {0, 11, 112, 112, 2, 1}
              };
          for (int[] raw : spawnList2) {
            int type = raw[0];
            int id = raw[1];
            int xx = raw[2];
            int yy = raw[3];
            int dir = raw[4];
            Game.instance.monsterManager.spawn(type, id, xx, yy, dir);
          }
          break;
        }
      case 12:
        break;
      case 13:
        {
          int[][] spawnList2 =
              new int[][] {
                {0, 13, 48, 48, 2, 1}, {0, 13, 80, 80, 2, 1}, {0, 13, 112, 112, 2, 1}
              };
          for (int[] raw : spawnList2) {
            int type = raw[0];
            int id = raw[1];
            int xx = raw[2];
            int yy = raw[3];
            int dir = raw[4];
            Game.instance.monsterManager.spawn(type, id, xx, yy, dir);
          }
          break;
        }
      case 14:
        {
          int[][] spawnList3 =
              new int[][] {
                {1, 14, 48, 48, 2, 1}, {1, 14, 80, 80, 2, 1}, {1, 14, 112, 112, 2, 1}
              };
          for (int[] raw : spawnList3) {
            int type = raw[0];
            int id = raw[1];
            int xx = raw[2];
            int yy = raw[3];
            int dir = raw[4];
            Game.instance.monsterManager.spawn(type, id, xx, yy, dir);
          }
          break;
        }
      case 15:
        {
          int[][] spawnList2 =
              new int[][] {
                {0, 15, 48, 48, 2, 1}, {0, 15, 80, 80, 2, 1}, {0, 15, 112, 112, 2, 1}
              };
          for (int[] raw : spawnList2) {
            int type = raw[0];
            int id = raw[1];
            int xx = raw[2];
            int yy = raw[3];
            int dir = raw[4];
            Game.instance.monsterManager.spawn(type, id, xx, yy, dir);
          }
          break;
        }
      case 16:
        {
          int[][] spawnList3 =
              new int[][] {
                {1, 16, 48, 48, 2, 1}, {1, 16, 80, 80, 2, 1}, {1, 16, 112, 112, 2, 1}
              };
          for (int[] raw : spawnList3) {
            int type = raw[0];
            int id = raw[1];
            int xx = raw[2];
            int yy = raw[3];
            int dir = raw[4];
            Game.instance.monsterManager.spawn(type, id, xx, yy, dir);
          }
          break;
        }
      case 17:
        {
          int[][] spawnList3 =
              new int[][] {
                {1, 17, 48, 48, 2, 1}, {1, 17, 80, 80, 2, 1}, {1, 17, 112, 112, 2, 1}
              };
          for (int[] raw : spawnList3) {
            int type = raw[0];
            int id = raw[1];
            int xx = raw[2];
            int yy = raw[3];
            int dir = raw[4];
            Game.instance.monsterManager.spawn(type, id, xx, yy, dir);
          }
          break;
        }
      case 18:
        // Stage 18's single spawn uses type 7 and id 40 at (120, 70) with direction 2.
        Game.instance.monsterManager.spawn(7, 40, 120, 70, 2);
        break;

      default:
        break;
    }
  }

}

/*
 * Draws numbers, digit strings, shadowed text, translucent panels, framed boxes and blinking
 * corner marks through GameCanvas.gfx. Images are addressed by group and index in gfx.images, with
 * matching frame data from gfx.frameOf, and a few are loaded on first use. The digit-string
 * helpers walk the text from its last character to its first, so the x passed in is where the
 * rightmost glyph goes.
 */
import javax.microedition.lcdui.Image;

final class TextRenderer {
   int posX;
   int posY;
   private String text;
   /**
    * Width and height pairs read by measureText along axis 0 or 1.
    */
   private short[][] glyphSizes;

   public TextRenderer() {
      this.glyphSizes = new short[][]{{10, 9}, {8, 8}, {12, 11}, {10, 10}, {8, 11}};
   }

   /**
    * Draws up to three digits from images 26 to 35 of group 10, 5 px apart. Once a hundreds digit
    * is drawn the tens digit always follows, so 105 draws 1, 0 and 5; 47 draws 4 and 7; 7 draws
    * only the units, shifted 3 px right.
    */
   static void drawNumber(int value, int x, int y) {
      if (value / 100 > 0) {
         GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][26 + value / 100], x, y, 20, GameCanvas.gfx.frameOf(10, 26 + value / 100));
         x += 5;
         value %= 100;
         GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][26 + value / 10], x, y, 20, GameCanvas.gfx.frameOf(10, 26 + value / 10));
         x += 5;
      } else if (value / 10 > 0) {
         GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][26 + value / 10], x, y, 20, GameCanvas.gfx.frameOf(10, 26 + value / 10));
         x += 5;
      } else {
         x += 3;
      }

      GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][26 + value % 10], x, y, 20, GameCanvas.gfx.frameOf(10, 26 + value % 10));
   }

   static void drawShadowText(String text, int x, int y, int anchor) {
      // The colour 0 copy one pixel lower goes first, so the 16777215 pass lands on top of it.
      GameCanvas.setDrawColor(0);
      GameUtil.drawString(text, x, y + 1, anchor);
      GameCanvas.setDrawColor(16777215);
      GameUtil.drawString(text, x, y, anchor);
   }

   /**
    * Keeps the string GameUtil.wrapText returns for id in text, then draws it right to left.
    */
   final void drawLabel(int id, int x, int y) {
      this.text = GameUtil.wrapText("", id);
      drawGlyphs(this.text, x, y);
   }

   static void drawGlyphs(String text, int x, int y) {
      int len = text.length() - 1;
      int ch = GameUtil.charAt(text, len);

      for(int i = len; i >= 0; --i) {
         // Spaces draw nothing but still move x.
         if (ch != 32) {
            if (47 == ch) {
               GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][46], x, y + 1, 20, GameCanvas.gfx.frameOf(10, 46));
            } else {
               // Characters '0' to '9' map to images 36 to 45 of group 10; '/' uses image 46, one
               // pixel lower.
               GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][36 + (ch - 48)], x, y, 20, GameCanvas.gfx.frameOf(10, 36 + (ch - 48)));
            }
         }

         if (i > 0) {
            ch = GameUtil.charAt(text, i - 1);
         }

         // The step depends on the next glyph to the left: 4 px before '1' or '/', 5 otherwise, so
         // for "12" the 2 sits at x and the 1 at x - 4.
         if (49 != ch && 47 != ch) {
            x -= 5;
         } else {
            x -= 4;
         }
      }

   }

   /**
    * Always draws with row 1 and framed drawing, whatever tileY and framed hold.
    */
   final void drawSpacedText(int id, int x, int y, int tileY, boolean framed) {
      this.text = GameUtil.wrapText("", id);
      drawEffectText(this.text, x, y, 1, true);
   }

   static void drawEffectText(String text, int x, int y, int row, boolean framed) {
      int len = text.length() - 1;
      int ch = GameUtil.charAt(text, len);

      for(int i = len; i >= 0; --i) {
         if (ch != 32) {
            // row picks a block of ten images in group 8: row 1 with '7' gives index 17, loaded
            // from its own file on first use.
            int index = row * 10 + (ch - 48);
            if (GameCanvas.gfx.images[8][index] == null) {
               GameCanvas.gfx.images[8][index] = GameCanvas.loadImage("/ImgEtcEffect/ImgEtcEffect[" + index + "].png");
            }

            if (framed) {
               GameplayScreen.drawFramed(GameCanvas.gfx.images[8][index], x, y, 0, GameCanvas.gfx.frameOf(8, index));
            } else {
               GameCanvas.gfx.drawImage(GameCanvas.gfx.images[8][index], x, y, 20, GameCanvas.gfx.frameOf(8, index));
            }
         }

         if (i > 0) {
            ch = GameUtil.charAt(text, i - 1);
         }

         // Steps 11 px before a '1' and 13 px before any other character.
         if (49 == ch) {
            x -= 11;
         } else {
            x -= 13;
         }
      }

   }

   static void drawPanel(int left, int top, int width, int height, int style) {
      GameCanvas.setColor(0);
      // This call takes the far corner, left + width and top + height, while drawRect below takes
      // width and height.
      GameCanvas.gfx.fillTranslucentRect(left, top, width + left, height + top,   -1073741824, 0);
      if (style != 2) {
         GameCanvas.setRgbColor(244, 217, 194);
         GameCanvas.gfx.drawRect(left, top, width, height);
      }

      if (GameCanvas.gfx.images[10][137] == null) {
         GameCanvas.gfx.images[10][137] = GameCanvas.loadImage("/ImgUI/ImgUI[137].png");
      }

      GameCanvas.gfx.drawImageFlipped(GameCanvas.gfx.images[10][137], left + width - 2, top + 2, 20, 1, GameCanvas.gfx.frameOf(10, 137));
      // Style 0 shows only the mirrored image at the right; styles other than 0 add the plain one
      // at the left.
      if (style != 0) {
         GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][137], left + 2, top + 2, 20, GameCanvas.gfx.frameOf(10, 137));
      }

   }

   /**
    * Builds a box 142 px wide whatever width and height hold: four layered fills, corner image 12
    * plain and mirrored, and the sprite drawn with slotFrames at gfx.originX. The bottom images
    * sit at y = 2 * startY + 138, so startY 50 puts them at 238.
    */
   static void drawItemFrame(int startX, int startY, int width, int height, int itemType, Image sprite, boolean highlighted, int layout, short[] slotFrames) {
      GameCanvas.setColor(0);
      GameCanvas.gfx.fillBox(startX, startY, 142, 142);
      GameCanvas.setRgbColor(33, 33, 33);
      GameCanvas.gfx.fillBox(startX + 1, startY + 1, 140, 122);
      GameCanvas.setRgbColor(96, 78, 68);
      GameCanvas.gfx.fillBar(startX + 2, startY + 2, startX + 138 + 2, 20);
      GameCanvas.setRgbColor(170, 137, 118);
      GameCanvas.gfx.fillRect(startX + 1, startY + 1, 140, 139);
      GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][12], startX + 2, startY + 2, 20, GameCanvas.gfx.frameOf(10, 12));
      GameCanvas.gfx.drawImageFlipped(GameCanvas.gfx.images[10][12], startX + 142 - 12, startY + 2, 20, 1, GameCanvas.gfx.frameOf(10, 12));
      GameCanvas.gfx.drawImage(sprite, GameCanvas.gfx.originX, startY + 4, 20, slotFrames);
      // Layout 1 draws image 144, 0 draws image 143, 2 and 3 draw both, and 3 also draws image 266
      // while GameCanvas.intro.hintHidden is false; other values add nothing.
      switch(layout) {
      case 1:
         GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][144], startX + 71 + 80, startY + (startY + 142) - 4, 33, GameCanvas.gfx.frameOf(10, 144));
         return;
      case 0:
         GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][143], 120, startY + (startY + 142) - 4, 33, GameCanvas.gfx.frameOf(10, 143));
         return;
      case 2:
      case 3:
         if (3 == layout && !GameCanvas.intro.hintHidden) {
            GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][266], 70, startY + (startY + 142) - 4, 40, GameCanvas.gfx.frameOf(10, 266));
         }

         GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][143], 120, startY + (startY + 142) - 4, 33, GameCanvas.gfx.frameOf(10, 143));
         GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][144], startX + 142 - 5 + 35, startY + (startY + 142) - 4, 40, GameCanvas.gfx.frameOf(10, 144));
      default:
      }
   }

   /**
    * Same layering and bottom images as drawItemFrame, but height sizes the box and the bottom row
    * sits at 2 * startY + height - 4; the corner images appear only when partial is true, and text
    * is drawn shadowed at gfx.originX.
    */
   final void drawMessageBox(int startX, int startY, int width, int height, String text, boolean partial, int kind) {
      GameCanvas.setColor(0);
      GameCanvas.gfx.fillBox(startX, startY, 142, height);
      GameCanvas.setRgbColor(33, 33, 33);
      GameCanvas.gfx.fillBox(startX + 1, startY + 1, 140, height - 20);
      GameCanvas.setRgbColor(96, 78, 68);
      GameCanvas.gfx.fillBar(startX + 2, startY + 2, startX + 138 + 2, 20);
      GameCanvas.setRgbColor(170, 137, 118);
      GameCanvas.gfx.fillRect(startX + 1, startY + 1, 140, height - 3);
      if (partial) {
         GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][12], startX + 2, startY + 2, 20, GameCanvas.gfx.frameOf(10, 12));
         GameCanvas.gfx.drawImageFlipped(GameCanvas.gfx.images[10][12], startX + 142 - 12, startY + 2, 20, 1, GameCanvas.gfx.frameOf(10, 12));
      }

      drawShadowText(text, GameCanvas.gfx.originX, startY + 4, 17);
      switch(kind) {
      case 1:
         GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][144], startX + 71 + 80, startY + (height + startY) - 4, 33, GameCanvas.gfx.frameOf(10, 144));
         return;
      case 0:
         GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][143], 120, startY + (height + startY) - 4, 33, GameCanvas.gfx.frameOf(10, 143));
         return;
      case 2:
      case 3:
         if (3 == kind && !GameCanvas.intro.hintHidden) {
            GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][266], 70, startY + (height + startY) - 4, 40, GameCanvas.gfx.frameOf(10, 266));
         }

         GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][143], 120, startY + (height + startY) - 4, 33, GameCanvas.gfx.frameOf(10, 143));
         GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][144], startX + 142 - 5 + 35, startY + (height + startY) - 4, 40, GameCanvas.gfx.frameOf(10, 144));
      default:
      }
   }

   final void drawCornerMarks(int centerX, int centerY, int textLength) {
      // textLength selects a glyphSizes row, so only 0 to 4 are valid.
      int halfWidth = GameCanvas.gfx.measureText(this.glyphSizes[textLength], 0);
      int halfHeight = GameCanvas.gfx.measureText(this.glyphSizes[textLength], 1);
      // Toggles every 5 ticks: animTick 0 to 4 gives 0 and 5 to 9 gives 1, so the four marks pulse
      // one pixel outward.
      int offset = GameCanvas.animTick / 5 % 2;
      GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][57], centerX - halfWidth - offset, centerY - halfHeight - offset, 20, GameCanvas.gfx.frameOf(10, 57));
      GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][58], centerX + halfWidth + offset, centerY - halfHeight - offset, 20, GameCanvas.gfx.frameOf(10, 58));
      GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][59], centerX - halfWidth - offset, centerY + halfHeight + offset, 20, GameCanvas.gfx.frameOf(10, 59));
      GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][60], centerX + halfWidth + offset, centerY + halfHeight + offset, 20, GameCanvas.gfx.frameOf(10, 60));
   }
}

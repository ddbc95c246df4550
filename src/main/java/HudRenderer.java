/**
 * Draws HUD pieces from images in MainCanvas.assets: numbers from the digit images at
 * imageBank[10][36..45], effect digits cached in imageBank[8], translucent panels, dialog frames
 * and pulsing corner brackets. The digit-string methods walk their strings from the last character
 * leftwards, so Xpos is where the rightmost glyph goes. Most methods are static. Besides the
 * unused cursor fields, the instance state is text, the last number formatted by drawLabel or
 * drawEffectValue, and offsets, read by drawCorners.
 */
final class HudRenderer
{

    /**
     * Draws left to right in 5-pixel steps. For example, 205 puts 2 at Xpos, 0 at Xpos+5 and 5 at
     * Xpos+10. A two-digit value starts at Xpos, and a single digit is shifted 3 pixels right.
     */
    static void drawNumber(int i, int Xpos, int Ypos)
    {
        if(i / 100 > 0)
        {
            MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][36 + i / 100], Xpos, Ypos, 20, MainCanvas.assets.getTable(10, 36 + i / 100));
            Xpos += 5;
            i %= 100;
            MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][36 + i / 10], Xpos, Ypos, 20, MainCanvas.assets.getTable(10, 36 + i / 10));
            Xpos += 5;
        } else
        if(i / 10 > 0)
        {
            MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][36 + i / 10], Xpos, Ypos, 20, MainCanvas.assets.getTable(10, 36 + i / 10));
            Xpos += 5;
        } else
        {
            Xpos += 3;
        }
        MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][36 + i % 10], Xpos, Ypos, 20, MainCanvas.assets.getTable(10, 36 + i % 10));
    }

    /**
     * The black copy is drawn one pixel lower first, so the white copy drawn after it covers all
     * but a drop shadow.
     */
    static void drawShadowedText(String s, int Xpos, int Ypos, int i1)
    {
        MainCanvas.setPenColor(0);
        GameRenderer.drawText(s, Xpos, Ypos + 1, i1);
        MainCanvas.setPenColor(0xffffff);
        GameRenderer.drawText(s, Xpos, Ypos, i1);
    }

    final void drawLabel(int i, int Xpos, int Ypos)
    {
        text = GameRenderer.concatInt("", i);
        drawScoreText(text, Xpos, Ypos);
    }

    /**
     * Spaces draw nothing but still move left. '/' (47) uses imageBank[10][46], one pixel lower,
     * and any other character maps to 36 + (c - 48), so only digits have images. The step before
     * the next character is 4 pixels when that character is '1' or '/', otherwise 5. For "10", 0
     * goes at Xpos and 1 at Xpos-4.
     */
    static void drawScoreText(String s, int Xpos, int Ypos)
    {
        String s1 = s;
        int i = s1.length() - 1;
        int j = GameRenderer.charAtClamped(s1, i);
        for(int k = i; k >= 0; k--)
        {
            if(j != 32)
            {
                if(47 == j)
                    MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][46], Xpos, Ypos + 1, 20, MainCanvas.assets.getTable(10, 46));
                else
                    MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][36 + (j - 48)], Xpos, Ypos, 20, MainCanvas.assets.getTable(10, 36 + (j - 48)));
            }
            if(k > 0) j = GameRenderer.charAtClamped(s1, k - 1);
            if(49 == j || 47 == j)
                Xpos -= 4;
            else
                Xpos -= 5;
        }

    }

    final void drawEffectValue(int i, int Xpos, int Ypos, int i1, boolean flag)
    {
        text = GameRenderer.concatInt("", i);
        // 固定使用第1组特效数字，并通过 StageController 绘制
        drawEffectDigits(text, Xpos, Ypos, 1, true);
    }

    /**
     * Walks right to left like drawScoreText, but i1 chooses a block of ten effect images: index
     * i1*10 + digit, so set 1, digit 7 is image 17. Each image is loaded from ImgEtcEffect on
     * first use and kept in imageBank[8]. The step is 11 pixels before a '1' and 13 otherwise.
     * When mirror is true, drawing goes through StageController.drawTileAt.
     */
    static void drawEffectDigits(String s, int Xpos, int Ypos, int i1, boolean mirror)
    {
        String s1 = s;
        int i = s1.length() - 1;
        int j = GameRenderer.charAtClamped(s1, i);
        for(int k = i; k >= 0; k--)
        {
            if(j != 32)
            {
                int l = i1 * 10 + (j - 48);
                if(MainCanvas.assets.imageBank[8][l] == null)
                    MainCanvas.assets.imageBank[8][l] = MainCanvas.loadImage("/img/ImgEtcEffect[" + l + "].png");
                if(mirror)
                    StageController.drawTileAt(MainCanvas.assets.imageBank[8][l], Xpos, Ypos, 0, MainCanvas.assets.getTable(8, l));
                else
                    MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[8][l], Xpos, Ypos, 20, MainCanvas.assets.getTable(8, l));
            }
            if(k > 0) j = GameRenderer.charAtClamped(s1, k - 1);
            if(49 == j)
                Xpos -= 11;
            else
                Xpos -= 13;
        }

    }

    /**
     * flags 0 gives an outline and only the flipped top-right corner image. flags 1 gives an
     * outline and both corners. flags 2 gives both corners but no outline. The corner image is
     * loaded on first use.
     */
    static void drawPanel(int i, int j, int k, int l, int flags)
    {
        MainCanvas.setPenColorAlt(0);
        MainCanvas.assets.fillRgbBlock(i, j, k + i, l + j, 0xc0000000, 0);
        if(flags != 2)
        {
            MainCanvas.setPenRgb(244, 217, 194);
            MainCanvas.assets.drawRectAt(i, j, k, l);
        }
        if(MainCanvas.assets.imageBank[10][137] == null) MainCanvas.assets.imageBank[10][137] = MainCanvas.loadImage("/img/ImgUI[137].png");
        MainCanvas.assets.drawImageFlipped(MainCanvas.assets.imageBank[10][137], i + k - 2, j + 2, 20, 1, MainCanvas.assets.getTable(10, 137));
        if(flags != 0) MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][137], i + 2, j + 2, 20, MainCanvas.assets.getTable(10, 137));
    }

    final void drawDialog(int i, int j, int k, int l, String s, boolean flag, int i1)
    {
        MainCanvas.setPenColorAlt(0);
        MainCanvas.assets.fillRectSized(i, j, 175, 208);
        MainCanvas.setPenRgb(33, 33, 33);
        MainCanvas.assets.fillRectSized(i + 1, j + 1, 173, 188);
        MainCanvas.setPenRgb(96, 78, 68);
        MainCanvas.assets.fillRectAt(i + 2, j + 2, i + 171 + 2, 20);
        MainCanvas.setPenRgb(170, 137, 118);
        GameRenderer gamerenderer = MainCanvas.assets;
        int j1 = 205;
        int k1 = 173;
        int l1 = j + 1;
        int i2 = i + 1;
        gamerenderer.drawRectAt(i2, l1, i2 + k1, l1 + j1);
        // flag adds image 12 to both top corners, mirrored on the right.
        if(flag)
        {
            MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][12], i + 2, j + 2, 20, MainCanvas.assets.getTable(10, 12));
            MainCanvas.assets.drawImageFlipped(MainCanvas.assets.imageBank[10][12], (i + 175) - 12, j + 2, 20, 1, MainCanvas.assets.getTable(10, 12));
        }
        drawShadowedText(s, MainCanvas.assets.lineCount, j + 4, 17);
        // Button labels sit at y j + (j + 208) - 20, which is 188 when j is 0. Case 3 adds image
        // 266 and falls through to case 2, so it shows both labels too.
        switch(i1)
        {
        case 0: // '\0'
            MainCanvas.assets.drawColoredText(88, j + (j + 208) - 20, "\u786E\u5B9A", 17, 0xffffff);
            return;

        case 1: // '\001'
            MainCanvas.assets.drawColoredText((i + 175) - 20, j + (j + 208) - 20, "\u8FD4\u56DE", 17, 0xffffff);
            return;

        case 3: // '\003'
            MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][266], 38, j + (j + 208) - 4, 40, MainCanvas.assets.getTable(10, 266));
            // fall through

        case 2: // '\002'
            MainCanvas.assets.drawColoredText(88, j + (j + 208) - 20, "\u786E\u5B9A", 17, 0xffffff);
            MainCanvas.assets.drawColoredText((i + 175) - 20, j + (j + 208) - 20, "\u8FD4\u56DE", 17, 0xffffff);
            break;
        }
    }

    /**
     * dx and dy come from the offsets row for state, so state must be 0 to 4. frame is 0 for ticks
     * 0-4 and 1 for ticks 5-9, which moves all four brackets one pixel outward on alternate
     * five-tick spans. The top corners use image 57 and the bottom ones image 59, with the
     * right-hand pair flipped.
     */
    final void drawCorners(int centerX, int centerY, int state)
    {
        int dx = MainCanvas.assets.unsignedShortAt(offsets[state], 0);
        int dy = MainCanvas.assets.unsignedShortAt(offsets[state], 1);
        int frame = MainCanvas.tick / 5 % 2;
        MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][57], centerX - dx - frame, centerY - dy - frame, 20, MainCanvas.assets.getTable(10, 57));
        MainCanvas.assets.drawImageFlipped(MainCanvas.assets.imageBank[10][57], centerX + dx + frame, centerY - dy - frame, 20, 1, MainCanvas.assets.getTable(10, 57));
        MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][59], centerX - dx - frame, centerY + dy + frame, 20, MainCanvas.assets.getTable(10, 59));
        MainCanvas.assets.drawImageFlipped(MainCanvas.assets.imageBank[10][59], centerX + dx + frame, centerY + dy + frame, 20, 1, MainCanvas.assets.getTable(10, 59));
    }

    public HudRenderer()
    {
    }
	
    private String text;

    int cursorX;
    int cursorY;
    /**
     * One half-span pair per drawCorners state.
     */
    private short[][] offsets = {
        {
            10, 9
        }, {
            8, 8
        }, {
            12, 11
        }, {
            10, 10
        }, {
            8, 11
        }
    };
}

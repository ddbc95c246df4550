/**
 * Draws UI pieces through GameCore.screen: digit strings from images 36 to 46 of image group 10,
 * digit icons loaded on demand into imageCache[8], shadowed text via Renderer2, panels, fixed-size
 * dialog frames and blinking corner markers. Number strings are laid out right to left from the
 * position of their last glyph, and the spacing is chosen per glyph. The instance methods that
 * draw numbers first format the value into currentText, then hand it to a static drawer.
 */
final class Renderer {
    int cursorX;
    int cursorY;

    /**
     * Last number formatted by drawNamedText or drawTextWithIcons; it is overwritten on each call
     * and read only within that call.
     */
    private String currentText;
    /**
     * Five {x, y} offsets, one per marker style chosen by drawSelectionMarkers' xpos; the corner
     * sprites are placed at x ± the first value and y ± the second, so style 2 uses 12 and 11.
     */
    private short[][] markerOffsets = new short[][] { {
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

    public Renderer() {
        // 빈 생성자
    }

    /**
     * 숫자를 그림
     */
    static void drawNumber(int value, int x, int y) {
        // Draws up to three digits left to right from x, each digit d as image 36 + d of group 10,
        // stepping 5 pixels. For 305 it draws 3 (image 39) at x, 0 (image 36) at x + 5, even
        // though that digit is zero, then 5 (image 41) at x + 10. For 75 it draws 7 at x and 5 at
        // x + 5.
        int index;

        if (value / 100 > 0) {
            index = value / 100;
            GameCore.screen.drawSprite(GameCore.screen.imageCache[10][36 + index], x, y, 20,
                                                GameCore.screen.getTable(10, 36 + index));
            x += 5;

            // Drops the hundreds so the tens and ones steps below see only 0 to 99.
            value %= 100;

            index = value / 10;
            GameCore.screen.drawSprite(GameCore.screen.imageCache[10][36 + index], x, y, 20,
                                                GameCore.screen.getTable(10, 36 + index));
            x += 5;
        } else if (value / 10 > 0) {
            index = value / 10;

            GameCore.screen.drawSprite(GameCore.screen.imageCache[10][36 + index], x, y, 20,
                                                GameCore.screen.getTable(10, 36 + index));
            x += 5;
        } else {
            // A single digit has no leading glyph, so it gets a 3-pixel nudge instead: 7 lands at
            // x + 3.
            x += 3;
        }

        // The ones digit is always drawn, so value 0 shows one image 36 at x + 3.
        index = value % 10;

        GameCore.screen.drawSprite(GameCore.screen.imageCache[10][36 + index], x, y, 20,
                                            GameCore.screen.getTable(10, 36 + index));
    }

    /**
     * 문자열을 검은 색으로 먼저 한 픽셀 아래쪽으로 그림
     */
    static void drawShadowText(String text, int x, int y, int anchor) {
        // 문자열 아래쪽에 검은 그림자를 그림
        GameCore.setColor(0x000000);
        Renderer2.drawText(text, x, y + 1, anchor);
        // 원래 위치에 흰색 문자열을 그림
        GameCore.setColor(0xFFFFFF);
        Renderer2.drawText(text, x, y, anchor);
    }

    /**
     * value를 오른쪽 정렬 숫자로 그림
     */
    final void drawNamedText(int value, int x, int y) {
        // Formats value as decimal text through Renderer2.appendInt, then draws it so the last
        // digit sits at x, y.
        currentText = Renderer2.appendInt("", value);
        drawRightAlignedText(currentText, x, y);
    }

    // x, y: 마지막 글자의 위치, 오른쪽에서 왼쪽으로 그림
    static void drawRightAlignedText(String text, int x, int y) {
        // Walks from the last character leftward. For "12/30" it draws 0 at x, 3 at x - 5, the
        // slash at x - 9 one pixel lower, 2 at x - 14 and 1 at x - 18. With empty text cIndex
        // starts at -1, so the loop body never runs.
        int u0, cIndex = text.length() - 1;

        u0 = Renderer2.charOrLast(text, cIndex);
        while (cIndex >= 0) {
            // A space draws nothing, but the x step below still applies, so it leaves a gap.
            if (u0 == ' ') {
                // 공백은 그리지 않음
            } else if ('/' == u0) {
                // The slash uses image 46, just after the ten digit images 36 to 45, and is drawn
                // one pixel lower than the digits.
                GameCore.screen.drawSprite(GameCore.screen.imageCache[10][46], x, y + 1, 20,
                                                    GameCore.screen.getTable(10, 46));
            } else {
                // Any other character is indexed as a digit: image 36 + (c - '0').
                GameCore.screen.drawSprite(GameCore.screen.imageCache[10][36 + u0 - '0'], x, y,
                                                    20, GameCore.screen.getTable(10, 36 + u0 - '0'));
            }

            --cIndex;
            // Reads only while cIndex >= 0; on the final pass u0 keeps the character just drawn.
            if (cIndex >= 0) {
                u0 = Renderer2.charOrLast(text, cIndex);
            }
            // The step is chosen by the glyph about to be drawn: 4 pixels before a '1' (code 49)
            // or a slash, 5 otherwise.
            if (49 == u0 || '/' == u0) {
                x -= 4;
            } else {
                x -= 5;
            }
        }
    }

    /**
     * value를 오른쪽 정렬 숫자로 그림
     */
    final void drawTextWithIcons(int value, int x, int y, int width, boolean withIcons) {
        // Formats value and draws it with drawIconString in group 1 on the anchored path, so digit
        // d uses image 10 + d of imageCache[8].
        currentText = Renderer2.appendInt("", value);
        drawIconString(currentText, x, y, 1, true);
    }

    // x, y: 마지막 글자의 위치, 오른쪽에서 왼쪽으로 그림
    // group: 이미지 번호 묶음 (group * 10 + 숫자)
    static void drawIconString(String text, int x, int y, int group, boolean withAnchor) {
        // Works right to left like drawRightAlignedText, but steps 13 pixels, or 11 before a '1'.
        // For group 1 and "27" it draws image 17 at x and image 12 at x - 13.
        int u0, cIndex = text.length() - 1;

        u0 = Renderer2.charOrLast(text, cIndex);
        while (cIndex >= 0) {
            if (u0 == ' ') {
                // 공백은 그리지 않음
            } else {
                // Group 2 with '5' gives index 25; every non-space character is treated as a
                // digit.
                int index = group * 10 + (u0 - '0');
                // The image is loaded from its /img/ImgEtcEffect[index].png path on first use, and
                // later calls reuse the cached entry.
                if (GameCore.screen.imageCache[8][index] == null) {
                    GameCore.screen.imageCache[8][index] = GameCore.loadImage(
                                        (new StringBuffer()).append("/img/ImgEtcEffect[").append(index).append("].png").toString());
                }
                // withAnchor picks GameScreen.drawImageAt with 0; otherwise drawSprite is used
                // with 20, like the other drawers here.
                if (withAnchor) {
                    GameScreen.drawImageAt(GameCore.screen.imageCache[8][index], x, y, 0,
                                            GameCore.screen.getTable(8, index));
                } else {
                    GameCore.screen.drawSprite(GameCore.screen.imageCache[8][index], x, y, 20,
                                                        GameCore.screen.getTable(8, index));
                }
            }

            --cIndex;
            if (cIndex >= 0) {
                u0 = Renderer2.charOrLast(text, cIndex);
            }
            // 49 is '1'; as in drawRightAlignedText, the step depends on the next glyph to the
            // left.
            if (49 == u0) {
                x -= 11;
            } else {
                x -= 13;
            }
        }
    }

    /**
     * 패널 그리기
     */
    static void drawPanel(int x, int y, int width, int height, int flag) {
        // 반투명 배경
        GameCore.setColor(0x000000);
        // Gets x + width and y + height as its third and fourth arguments, whereas drawRectOutline
        // below gets width and height themselves.
        GameCore.screen.fillRgbRect(x, y, x + width, y + height, 0xC0000000, 0);

        // 테두리
        if (flag != 2) {
            // Flag 2 skips this outline, and flag 0 skips the top-left corner below. Any other
            // value draws the outline and both corners.
            GameCore.setColorRgb(0xF4, 0xD9, 0xC2);
            GameCore.screen.drawRectOutline(x, y, width, height);
        }

        // 장식 모서리 그리기
        if (GameCore.screen.imageCache[10][137] == null) {
            // Loaded here because the mirrored corner drawn next uses this image on every call.
            GameCore.screen.imageCache[10][137] = GameCore.loadImage("/img/ImgUI[137].png");
        }
        // 오른쪽 상단 코너
        GameCore.screen.drawImageFlipped(GameCore.screen.imageCache[10][137], x + width - 2, y + 2,
                                             20, 1, GameCore.screen.getTable(10, 137));

        // Only the mirrored top-right corner is drawn on every call; flag 0 panels show it alone.
        if (flag != 0) {
            // 상단 모서리 왼쪽
            GameCore.screen.drawSprite(GameCore.screen.imageCache[10][137], x + 2, y + 2, 20,
                                                GameCore.screen.getTable(10, 137));
        }
    }

    /**
     * 대화상자 그리기
     */
    final void drawDialog(int row0, int state, int x, int width, String tile, boolean isSelected, int state0) {
        // windows 프레임을 그림
        row0 -= 10;
        // The caller's x and width are replaced by 142 and 182 before any drawing, so only row0
        // (already shifted by -10), state, tile, isSelected and state0 affect the output.
        x = 142;
        width = 182;

        // 검은 바깥 영역
        GameCore.setColor(0x000000);
        GameCore.screen.fillRectSized(row0, state, x, width);

        // 어두운 회색 안쪽 영역
        GameCore.setColorRgb(0x21, 0x21, 0x21);
        // Inset by 1, with x - 2 = 140 and width - 20 = 162 as the last two arguments.
        GameCore.screen.fillRectSized(row0 + 1, state + 1, x - 2, width - 20);

        // 제목 막대
        GameCore.setColorRgb(0x60, 0x4E, 0x44);
        // Gets row0 + 140 (row0 plus x - 2) as its third argument and 20 as its last.
        GameCore.screen.fillRectBox(row0 + 2, state + 2, row0 + (x - 2), 20);

        // 테두리
        GameCore.setColorRgb(0xAA, 0x89, 0x76);
        // With the fixed sizes, the outline runs from (row0 + 1, state + 1) to (row0 + 141, state
        // + 180).
        GameCore.screen.drawRectOutline(row0 + 1, state + 1, row0 + 1 + (x - 2), state + 1 + (width - 3));

        // 장식 그리기
        if (isSelected) {
            // Image 12 is drawn plain at the left and mirrored at row0 + 130 (x - 12); it is not
            // loaded here, so its cache entry must already be filled.
            GameCore.screen.drawSprite(GameCore.screen.imageCache[10][12], row0 + 2, state + 2,
                                                20, GameCore.screen.getTable(10, 12));
            GameCore.screen.drawImageFlipped(GameCore.screen.imageCache[10][12], row0 + x - 12,
                                                 state + 2, 20, 1, GameCore.screen.getTable(10, 12));
        }

        // 창 상단에 제목을 그림
        drawShadowText(tile, GameCore.screen.textPage, state + 4, 17);

        // state0 chooses the buttons: 0 draws the first label at x 160, 1 draws the second at row0
        // + 187, and 2 draws both. 3 draws both plus image 266 at x 110, and any other value draws
        // none. Their y is state + (width + state) - 20, so state counts twice: with state 20 it
        // is 20 + 182 + 20 - 20 = 202.
        switch (state0) {
            case 0: {
                // 확인 텍스트 그리기
                GameCore.screen.drawStringColored(160, state + (width + state) - 20, "\u786e\u5b9a", 17,
                                                  0xFFFFFF);
                break;
            }

            case 1: {
                // 돌아가기 텍스트 그리기
                GameCore.screen.drawStringColored(row0 + x - 5 + 50, state + (state + width) - 20, "\u8fd4\u56de", 17,
                                                  0xFFFFFF);
                break;
            }

            case 2: {
                GameCore.screen.drawStringColored(160, state + (width + state) - 20, "\u786e\u5b9a", 17,
                                                  0xFFFFFF);
                GameCore.screen.drawStringColored(row0 + x - 5 + 50, state + (state + width) - 20, "\u8fd4\u56de", 17,
                                                  0xFFFFFF);
                break;
            }

                
            // The icon's y ends in - 4 where the labels' ends in - 20, putting it 16 pixels lower.
            case 3: {
                // 아이콘 그리기
                GameCore.screen.drawSprite(GameCore.screen.imageCache[10][266], 110, state + (state + width) - 4,
                                                    40, GameCore.screen.getTable(10, 266));
                // 확인 텍스트 그리기
                GameCore.screen.drawStringColored(160, state + (width + state) - 20, "\u786e\u5b9a", 17,
                                                  0xFFFFFF);
                // 돌아가기 텍스트 그리기
                GameCore.screen.drawStringColored(row0 + x - 5 + 50, state + (state + width) - 20, "\u8fd4\u56de", 17,
                                                  0xFFFFFF);
                break;
            }
        }
    }

    /**
     * 선택 표시를 네 모서리에 그림
     */
    final void drawSelectionMarkers(int x, int y, int xpos) {
        // xpos selects a markerOffsets row and must be 0 to 4, or the array access throws; xpos 2
        // gives 12 and 11.
        int xSize = GameCore.screen.unsignedShortAt(markerOffsets[xpos], 0);
        // The time value below alternates 0 and 1 every 5 frames (frame 7 gives 1, frame 12 gives
        // 0), pushing each corner 1 pixel outward on odd phases. Image 57 serves the top corners
        // and 59 the bottom ones, with the right-hand pair mirrored.
        int ySize = GameCore.screen.unsignedShortAt(markerOffsets[xpos], 1);

        // 5프레임마다 바뀌는 깜빡임 오프셋
        int time = (GameCore.animFrame / 5) % 2;

        // 좌측/상단
        GameCore.screen.drawSprite(GameCore.screen.imageCache[10][57], x - xSize - time,
                                            y - ySize - time, 20, GameCore.screen.getTable(10, 57));

        // 상단 /오른쪽 - 반전 동작
        GameCore.screen.drawImageFlipped(GameCore.screen.imageCache[10][57], x + xSize + time,
                                             y - ySize - time, 20, 1,
                                             GameCore.screen.getTable(10, 57));

        // 하단/왼쪽
        GameCore.screen.drawSprite(GameCore.screen.imageCache[10][59], x - xSize - time,
                                            y + ySize + time, 20, GameCore.screen.getTable(10, 59));

        // 하단/오른쪽 - 반전 동작
        GameCore.screen.drawImageFlipped(GameCore.screen.imageCache[10][59], x + xSize + time,
                                             y + ySize + time, 20, 1,
                                             GameCore.screen.getTable(10, 59));
    }
}

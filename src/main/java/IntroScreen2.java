/**
 * Draws one frame of a scripted intro per call to updateIntro, choosing the step from the shared
 * GameCanvas.screenId and advancing it itself. Each step counts ticks in frameCounter and, at its
 * limit, increments screenId, zeroes the counter and often queues the next entry of messages
 * through gfx.showMessage. slideX carries a position from one step into the next, so the steps
 * only line up when run in id order. The two private helpers hold the steps that share a backdrop
 * at x -80 and a fade edge at 240.
 */
final class IntroScreen2 {
    int frameCounter;
    private int slideTicks;
    /**
     * Reused per step: scroll x in step 24, fade edge in step 25, and slide-in x of image 13 from
     * step 29 on.
     */
    private int slideX;
    private String[] messages;

    public IntroScreen2() {
        // Queued in order by the steps, with the index taken from screenId or the slide phase
        // number.
        this.messages = new String[]{"我是五岳国君王耀天！", "我奉上天旨意率领五岳大军", "在这块土地上建立强大的帝国！", "一个谁也无法撼动的强大帝国！", "一个谁也无法撼动的强大帝国！", "哇哇！", "耀天陛下万岁！", "五岳国万岁！", "五岳大军万岁！", "征服世界的脚步，已经开始。"};
    }

    // Intro sequence runs on screen ids 23..36, each step advancing after a frame count.
    final void updateIntro() {
        GameCanvas.gfx.update();
        if (GameCanvas.screenId < 34) {
            GameUtil.setClip(0, 0, 240, 320);
        }

        switch (GameCanvas.screenId) {
            case 23:
                GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][0], GameCanvas.gfx.originX, GameCanvas.gfx.originY, 3, GameCanvas.gfx.frameOf(10, 0));
                ++this.frameCounter;
                // After 16 ticks; slideX starts at 0 for the scroll in step 24.
                if (this.frameCounter >= 16) {
                    GameCanvas.screenId++;
                    this.frameCounter = 0;
                    this.slideX = 0;
                }
                break;
            case 24:
                if (GameCanvas.gfx.images[12][12] == null) {
                    GameCanvas.gfx.images[12][12] = GameCanvas.loadImage("/ImgIntro/ImgIntro[12].png");
                }

                GameCanvas.gfx.drawImage(GameCanvas.gfx.images[12][12], slideX, 10, 20, GameCanvas.gfx.frameOf(12, 12));
                // 16 ticks at 5 px each end with slideX at -80, the x the backdrop keeps in every
                // later step.
                this.slideX -= 5;
                ++this.frameCounter;
                if (this.frameCounter >= 16) {
                    GameCanvas.screenId++;
                    this.frameCounter = 0;
                    this.slideX = 350;
                }
                break;
            case 25:
                if (GameCanvas.gfx.images[12][12] == null) {
                    GameCanvas.gfx.images[12][12] = GameCanvas.loadImage("/ImgIntro/ImgIntro[12].png");
                }

                GameCanvas.gfx.drawImage(GameCanvas.gfx.images[12][12], -80, 10, 20, GameCanvas.gfx.frameOf(12, 12));
                MapState.fade(slideX, 120, 1);
                // 11 ticks at 10 px each, starting from 350, leave slideX at 240, matching the
                // fixed fade edge in both helpers; the last edge drawn is 250.
                this.slideX -= 10;
                ++this.frameCounter;
                if (this.frameCounter >= 11) {
                    GameCanvas.screenId++;
                    this.frameCounter = 0;
                    // Queues messages[0]; drawTextPhase then queues indices 1 to 3.
                    GameCanvas.gfx.showMessage(messages[0], (short)0, 2, true);
                }
                break;
            case 26:
            case 27:
                this.drawTextPhase(10);
                break;
            case 28:
                this.drawTextPhase(20);
                break;
            case 29:
            case 30:
            case 31:
            case 32:
                // Offsets 0 and 2 (steps 29 and 31) wait 5 ticks, offsets 1 and 3 (steps 30 and
                // 32) wait 20; step 33 reuses offset 3 with a limit of 16.
                int repeat = ((GameCanvas.screenId - 29) % 2 == 0) ? 5 : 20;
                drawSlidePhase(GameCanvas.screenId - 29, repeat);
                break;
            case 33:
                this.drawSlidePhase(3, 16);
                break;
            case 34:
            case 35:
                GameCanvas.gfx.drawSprite(12, GameCanvas.gfx.originY - 9, 0, 20);
                // Counts only ticks when gfx reports no animation, so the 16-tick wait runs after
                // any animation has ended.
                if (!GameCanvas.gfx.isAnimating()) {
                    ++this.frameCounter;
                }

                if (this.frameCounter >= 16) {
                    GameCanvas.screenId++;
                    this.frameCounter = 0;
                    // The fade is set once, on the move from 35 to 36.
                    if (36 == GameCanvas.screenId) {
                        GameCanvas.gfx.setFade(0);
                    }
                }
                break;
            case 36:
                // Step 36 never advances screenId here, so it is redrawn on every call.
                if (GameCanvas.gfx.images[12][37] == null) {
                    GameCanvas.gfx.images[12][37] = GameCanvas.loadImage("/ImgIntro/ImgIntro[37].png");
                }

                GameCanvas.gfx.drawImage(GameCanvas.gfx.images[12][37], GameCanvas.gfx.originX - 30, GameCanvas.gfx.originY - 35, 20, GameCanvas.gfx.frameOf(12, 37));
        }

        GameUtil.flush();
    }

    /**
     * Shared by steps 26 to 28: draws the scrolled backdrop and full fade, then waits i idle
     * ticks. The message index is screenId - 26 after the increment, so step 26 queues
     * messages[1], 27 queues [2] and 28 queues [3].
     */
    private void drawTextPhase(int i) {
        GameCanvas.gfx.drawImage(GameCanvas.gfx.images[12][12], -80, 10, 20, GameCanvas.gfx.frameOf(12, 12));
        MapState.fade(240, 120, 1);
        GameCanvas.gfx.drawSprite(12, GameCanvas.gfx.originY - 9, 0, 20);
        if (!GameCanvas.gfx.isAnimating()) {
            ++this.frameCounter;
        }

        if (this.frameCounter >= i) {
            GameCanvas.screenId++;
            this.frameCounter = 0;
            GameCanvas.gfx.showMessage(messages[GameCanvas.screenId - 26], (short)0, 2, true);
            // Only step 28 passes 20, so only the move into the slide steps places image 13 at -80
            // to slide in.
            if (20 == i) {
                this.slideX = -80;
                this.slideTicks = 0;
            }
        }
    }

    /**
     * i is the phase 0 to 3 and i2 its idle-tick limit. Image 13 moves right 5 px per tick from
     * -80 and stays at 0 after 16 moves. Odd phases also draw messages[i + 2] (phase 1 gives [3],
     * phase 3 gives [5]) and draw the sprite 18 px lower.
     */
    private void drawSlidePhase(int i, int i2) {
        GameCanvas.gfx.drawImage(GameCanvas.gfx.images[12][12], -80, 10, 20, GameCanvas.gfx.frameOf(12, 12));
        MapState.fade(240, 120, 1);
        if (GameCanvas.gfx.images[12][13] == null) {
            GameCanvas.gfx.images[12][13] = GameCanvas.loadImage("/ImgIntro/ImgIntro[13].png");
        }

        if (this.slideX < 0) {
            GameCanvas.gfx.drawImage(GameCanvas.gfx.images[12][13], this.slideX, 207, 20, GameCanvas.gfx.frameOf(12, 13));
            this.slideX += 5;
            ++this.slideTicks;
        } else {
            GameCanvas.gfx.drawImage(GameCanvas.gfx.images[12][13], 0, 207, 20, GameCanvas.gfx.frameOf(12, 13));
        }

        if (i % 2 == 0) {
            GameCanvas.gfx.drawSprite(12, GameCanvas.gfx.originY - 9, 0, 20);
        } else {
            GameCanvas.gfx.drawText(12, GameCanvas.gfx.originY - 9, this.messages[i + 2]);
            GameCanvas.gfx.drawSprite(12, GameCanvas.gfx.originY + 9, 0, 20);
        }

        if (!GameCanvas.gfx.isAnimating()) {
            ++this.frameCounter;
        }

        if (this.frameCounter >= i2) {
            GameCanvas.screenId++;
            this.frameCounter = 0;
            // Phases 0, 1 and 2 queue messages[4], [5] and [6]; phase 3 queues nothing unless i2
            // is 16.
            if (i < 3) {
                GameCanvas.gfx.showMessage(this.messages[i + 4], (short)0, 2, true);
            }

            // Only step 33 passes 16: it closes the open message and queues messages[7] with 6 in
            // place of 2.
            if (16 == i2) {
                GameUtil.closeMessage();
                GameCanvas.gfx.showMessage(this.messages[7], (short)0, 6, true);
            }
        }

    }
}

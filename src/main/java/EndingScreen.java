/**
 * Draws the ending sequence one frame per drawEnding call, choosing what to draw from the shared
 * MainCanvas.scene value. In scene 23 it wraps the message and scrolls it up through a clipped
 * band, advancing offset once per call. After 280 frames it switches the scene to 36. Scene 36
 * clears key state and moves the canvas to another state. offset is the only progress kept between
 * calls, and the constructor starts it at zero.
 */
final class EndingScreen
{

    final void drawEnding()
    {
        MainCanvas.assets.fillBlack();
        // Scenes from 34 upward skip this full-screen clip.
        if(MainCanvas.scene < 34)
            GameRenderer.setClipRect(0, 0, 176, 208);
        switch(MainCanvas.scene)
        {
        default:
            break;

        case 23: // '\027'
            MainCanvas.assets.textLayout.text = message;
            MainCanvas.assets.wrapText(message, (short)1, 8, false);
            if(MainCanvas.assets.imageBank[10][0] == null)
                MainCanvas.assets.imageBank[10][0] = MainCanvas.loadImage("/img/ImgUI[0].png");
            MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][0], MainCanvas.assets.lineCount, 0, 17, MainCanvas.assets.getTable(10, 0));
            MainCanvas.setPenColor(0xffffff);
            // The text band starts at y 65. Lines start at y 168 and rise one pixel per frame, so
            // at offset 103 the first line reaches the band top.
            GameRenderer.setClipRect(0, 65, 176, 130);
            MainCanvas.assets.drawWrappedLines(MainCanvas.assets.lineCount, 168 - offset, 2, 17);
            MainCanvas.setPenColorAlt(0);
            // Each loop draws a pair of strips: i=0 at the top and i=1 mirrored at the bottom,
            // with high bytes 0xc0, 0x80 and 0x40. The top strips span rows 65-75, 75-83 and
            // 83-91, the bottom ones 185-195, 177-185 and 169-177. This makes the text fade at
            // both edges.
            for(int i = 0; i < 2; i++)
                MainCanvas.assets.fillRgbBlock(0, 65 + i * 120, 176, 75 + i * 120, 0xc0000000, 0);

            for(int i = 0; i < 2; i++)
                MainCanvas.assets.fillRgbBlock(0, 75 + i * 102, 176, 83 + i * 102, 0x80000000, 0);

            for(int i = 0; i < 2; i++)
                MainCanvas.assets.fillRgbBlock(0, 83 + i * 86, 176, 91 + i * 86, 0x40000000, 0);

            offset++;
            // Resetting offset lets a later ending start scrolling from zero.
            if(offset == 280)
            {
                MainCanvas.scene = 36;
                offset = 0;
            }
            break;

        case 36: // '$'
            // Keys are cleared before the state change so input recorded during the ending is not
            // seen by the next state.
            GameRenderer.clearKeyState();
            MainCanvas.setState(1, 6, true);
            break;
        }
        // Undoes whichever clip was set above.
        GameRenderer.resetClip();
    }

    int offset;
    private String message = "\u6211\u662f\u4e94\u5cb3\u56fd\u541b\u738b\u8000\u5929\uFF01\u6211\u5949\u4E0A\u5929\u65E8\u610F\u7387\u9886\u4E94\u5cb3\u5927\u519b\u5728\u8FD9\u5757\u571F\u5730\u4E0A\u5EFA\u7ACB\u5F3A\u5927\u7684\u5E1D\u56FD\uFF01\u4E00\u4E2A\u65E0\u6CD5\u64BC\u52A8\u7684\u5F3A\u5927\u5E1D\u56FD\uFF01\u5F81\u670D\u4E16\u754C\u7684\u811A\u6B65\u5DF2\u7ECF\u5F00\u59CB\u3002"; 

    EndingScreen()
    {
        offset = 0;
    }
}

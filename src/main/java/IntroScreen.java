/**
 * Draws the title screen: the intro background, a logo, and a blinking prompt image, each loaded
 * into imageBank on first use. drawIntro sets MainCanvas.sceneReady on each call. clearSlots
 * releases all the image slots drawIntro touches, including the sixteen imageBank[13] entries it
 * also clears every frame. This class only reads blinkTick.
 */
final class IntroScreen
{

    static void clearSlots()
    {
        for(int i = 0; i < 16; i++)
            MainCanvas.assets.imageBank[13][i] = null;
        MainCanvas.assets.imageBank[12][0] = null;
        MainCanvas.assets.imageBank[10][244] = null;
        MainCanvas.assets.imageBank[10][0] = null;
    }

    final void drawIntro()
    {
        for(int i = 0; i < 16; i++)
            MainCanvas.assets.imageBank[13][i] = null;
        MainCanvas.assets.fillBlack();
        if(MainCanvas.assets.imageBank[12][0] == null)
            MainCanvas.assets.imageBank[12][0] = MainCanvas.loadImage("/img/ImgIntro[0].png");
        MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[12][0], 0, 0, 20, MainCanvas.assets.getTable(12, 0));
        if(MainCanvas.assets.imageBank[10][0] == null)
            MainCanvas.assets.imageBank[10][0] = MainCanvas.loadImage("/img/ImgUI[0].png");
        MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][0], MainCanvas.assets.lineCount, 5, 17, MainCanvas.assets.getTable(10, 0));
        MainCanvas.sceneReady = true;
        // The prompt is loaded even on frames when it is hidden. With blinkTick rising by one per
        // frame, it shows on ticks 5-9, 15-19 and so on.
        if(MainCanvas.assets.imageBank[10][244] == null)
            MainCanvas.assets.imageBank[10][244] = MainCanvas.loadImage("/img/ImgUI[244].png");
        // 提示图标闪烁显示
        if(blinkTick / 5 % 2 > 0)
            MainCanvas.assets.drawSpriteOffset(MainCanvas.assets.imageBank[10][244], MainCanvas.assets.lineCount, MainCanvas.assets.screenHeight - 30, 17, MainCanvas.assets.getTable(10, 244));
    }

    public IntroScreen()
    {
        ready = false;
        selected = 0;
        // The char casts yield plain 1 and 2.
        mode = ((char) (1));
        limit = ((char) (2));
    }

    boolean ready;
    int selected;
    int mode;
    int limit;
    int blinkTick;
}

/*
 * Runs the game's single screen: a MIDP canvas that owns every screen subsystem, drives a
 * fixed-rate loop thread and draws whichever screen is current. Two static fields, screenState
 * (the group of screens) and screenId (the screen within the group), select the branch that
 * keyPressed, paint and enterScreen each take. setScreen and setSubScreen change those fields,
 * clear needRedraw and optionally run enterScreen to load images or reset per-screen state. The
 * run thread sets the frame pace from settings[2], advances the shared animation counters and
 * requests repaints. Settings are stored as three ints in a record store, and fixed-point sine and
 * cosine tables serve lookups by degree.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas and Runnable in one object: the constructor starts a thread on this instance, so run()
 * paces frames while the platform calls paint and the key handlers on its own thread. Nearly all
 * state is static, so other classes read and change it through GameCanvas directly.
 */
public final class GameCanvas extends Canvas
    implements Runnable
{
	static boolean fullScreen = false;
	static boolean audioMuted = false;
	static boolean gameOver = false;
    static boolean debugMode = false;
    static boolean smoothScroll = true;
    /**
     * Owning MIDlet; when exitRequested becomes false, run() makes a platform request and calls
     * destroyApp through it.
     */
    static JinKwang midlet;
    /**
     * Graphics from the most recent paint call. It is null until the first paint, so the static
     * drawing helpers below must only run during or after painting.
     */
    static Graphics graphics = null;
    /**
     * Set on the Graphics at the start of every paint; Font.getFont(0, 0, 8) asks for the system
     * face, plain style and small size.
     */
    private Font font = null;
    /**
     * Target length of one loop cycle in milliseconds; run() recomputes it each pass from
     * settings[2], from 120 ms at step 0 down to 80 ms at step 4.
     */
    private int frameDelay = 100;
    /**
     * End time of the previous loop pass; it starts at 0, so the first elapsed-time reading is the
     * raw clock value.
     */
    private long frameStartTime = 0L;
    private int frameElapsed = 0;
    /**
     * Set through setRunning; keyPressed only tests it in an empty statement, and the run loop
     * does not consult it.
     */
    private static boolean running;
    /**
     * Persisted options: [0] sound level 0..5 (0 means off), [1] vibration 0 or 1, [2] frame-rate
     * step 0..4. saveSettings and the constructor store them at byte offsets 0, 8 and 4
     * respectively.
     */
    static int[] settings = new int[3];
    /**
     * Screen group: 0 menu and splash, 1 intro screens, 2 gameplay, 3 second intro, 4 loading.
     * keyPressed, paint and enterScreen all branch on it.
     */
    private static int screenState;
    /**
     * Screen within the current group; ids are unique across groups (for example 1..5 menu, 6..11
     * and 37..38 intro, 12..22 gameplay, 39..40 loading).
     */
    static int screenId;
    /**
     * Cleared by every setScreen and setSubScreen call; screens that paint a static backdrop draw
     * it only while this is false and then set it, so the backdrop is painted once per entry.
     */
    static boolean needRedraw;
    static boolean ready;
    /**
     * Sound player; hideNotify stops it, and keyPressed replays its current sound when the game
     * resumes.
     */
    static SoundManager ticker;
    /**
     * Shared drawing helper that holds the image slots, screen size and centre, camera and scroll
     * state used by every screen.
     */
    static GameUtil gfx;
    static MenuState menu;
    static IntroScreen intro;
    static GameplayScreen gameplay;
    private static IntroScreen2 introScreen2; 
    static TextRenderer frameDrawer;
    static SelectionPanel panel;
    static BattleState battle;
    static MapState mapState;
    static PageController pageController;
    static WorldMap worldMap;
    private static boolean pendingSave = false;
    private static boolean pendingLoad = false;
    /**
     * True after hideNotify; while set, paint shows only the resume prompt and keyPressed ignores
     * every key except -5.
     */
    private boolean suspended = false;
    /**
     * Frame counter advanced once per loop pass and wrapped at 5040. Since 5040 is a multiple of
     * 4, the animTick % 4 and % 2 cycles used by the world map keep their rhythm across the wrap.
     */
    static int animTick = 0;
    /**
     * Alternates 0 and 1 each loop pass.
     */
    static int blinkPhase = 0;
    /**
     * Cycles 0..5, one step per loop pass.
     */
    static int flashPhase = 0;
    /**
     * Exit trigger checked by run(): true is the resting state, and setting it to false makes the
     * next pass make a platform request, destroy the MIDlet, restore true and leave the loop.
     */
    static boolean exitRequested = true;
    /**
     * Record store name used both to load settings in the constructor and to write them in
     * saveSettings.
     */
    private static String recordStoreName = "OpData";
    /**
     * Filled by the static initialiser; index 0..359 is the angle in whole degrees, and the values
     * peak at 999 instead of 1000.
     */
    private static int[] sinTable; 
    private static int[] cosTable;

    /**
     * Builds every subsystem, loads the stored settings, sizes the image slot arrays, lays out
     * fixed panel positions, enters the first splash screen and starts the loop thread. The thread
     * must start last, because run() and paint read everything set up here.
     */
    public GameCanvas(JinKwang app)
    {
        byte[] data2 = null;
        midlet = app;
        // The subsystems are created first because the later steps (GameUtil image slots,
        // intro.init, setScreen's enterScreen) reach into them through the static fields.
        ticker = new SoundManager(this);
        gfx = new GameUtil();
        menu = new MenuState();
        intro = new IntroScreen();
        gameplay = new GameplayScreen();
        introScreen2 = new IntroScreen2();
        frameDrawer = new TextRenderer();
        panel = new SelectionPanel();
        battle = new BattleState();
        mapState = new MapState();
        pageController = new PageController();
        worldMap = new WorldMap();
        boolean v = true; 
        running = true;
        ready = false;
        // Defaults before any stored record: sound level 5, which applySoundLevel turns into
        // volume 100. cycleFrameRate(0) leaves step 0 in place, and the step is then set to 4, the
        // fastest pace.
        settings[0] = 5;
        applySoundLevel();
        cycleFrameRate(0);
        settings[2] = 4;
        // A stored record overrides the defaults. Each value is read as an int from a fixed byte
        // offset: sound at 0, frame rate at 4, vibration at 8, the same layout saveSettings
        // writes.
        if(GameUtil.readRecord(recordStoreName) != null)
        {
            data2 = GameUtil.readRecord(recordStoreName);
            if(data2 != null)
            {
                settings[0] = 0;
                settings[0] = GameUtil.readInt(settings[0], data2, 0);
                settings[2] = 0;
                settings[2] = GameUtil.readInt(settings[2], data2, 4);
                settings[1] = 0;
                settings[1] = GameUtil.readInt(settings[1], data2, 8);
            }
        }
        // 初始化gfx.images
        GameUtil util = gfx;
        // Sizes each image group's slot array; entries start null and are filled lazily through
        // loadImage. Indexes used in this file must stay below these sizes, for example images[12]
        // holds 39 intro frames, matching enterScreen's loop of 39, and images[10] needs 268 slots
        // for UI index 251 and others.
        util.images[12] = new Image[39];
        util.images[15] = new Image[1];
        util.images[13] = new Image[16];
        util.images[11] = new Image[141];
        util.images[10] = new Image[268];
        util.images[9] = new Image[13]; 
        util.images[8] = new Image[148];
        util.images[7] = new Image[141];
        util.images[6] = new Image[227];
        util.images[5] = new Image[34];
        util.images[4] = new Image[60];
        util.images[3] = new Image[78];
        util.images[2] = new Image[206];
        util.images[1] = new Image[1];
        util.images[0] = new Image[240];
        // Fixed 240x320 layout; the centre is (120, 160).
        util.screenWidth = 240;
        util.screenHeight = 320;
        util.centerX = util.screenWidth / 2;
        util.centerY = util.screenHeight / 2; 
        // Centres a 176x202 frame on the screen: posX = (240 - 176) / 2 = 32 and posY = (320 -
        // 202) / 2 = 59. The selection panel copies these values as both its position and its
        // anchor.
        frameDrawer.posX = (util.screenWidth - 176) / 2;
        frameDrawer.posY = (util.screenHeight - 202) / 2;
        panel.posX = frameDrawer.posX;
        panel.posY = frameDrawer.posY;
        panel.anchorX = frameDrawer.posX;
        panel.anchorY = frameDrawer.posY;
        // Collects the individual FrameIds groups into their indexed arrays, six entries per
        // group, so code can pick a group by number.
        FrameIds.groupA[0] = FrameIds.groupA0;
        FrameIds.groupA[1] = FrameIds.groupA1;
        FrameIds.groupA[2] = FrameIds.groupA2;
        FrameIds.groupA[3] = FrameIds.groupA3;
        FrameIds.groupA[4] = FrameIds.groupA4;
        FrameIds.groupA[5] = FrameIds.groupA5;
        FrameIds.groupC[0] = FrameIds.groupC0;
        FrameIds.groupC[1] = FrameIds.groupC1;
        FrameIds.groupC[2] = FrameIds.groupC2;
        FrameIds.groupC[3] = FrameIds.groupC3;
        FrameIds.groupC[4] = FrameIds.groupC4;
        FrameIds.groupC[5] = FrameIds.groupC5;
        FrameIds.groupB[0] = FrameIds.groupB0;
        FrameIds.groupB[1] = FrameIds.groupB1;
        FrameIds.groupB[2] = FrameIds.groupB2;
        FrameIds.groupB[3] = FrameIds.groupB3;
        FrameIds.groupB[4] = FrameIds.groupB4;
        FrameIds.groupB[5] = FrameIds.groupB5;

        // Resets the gameplay cursor and scroll state before the intro data loads, so the first
        // screens start from a neutral state.
        gameplay.cursor.index = 0;
        gfx.scrollState.active = false;
        intro.pending = true;
        // intro.pending was set just above, so the menu's screen 2 later runs intro.load once and
        // then clears the flag.
        intro.init();
        GameplayScreen.init();
        // Starts on menu screen 1 (the splash) and runs enterScreen, which loads the 39 intro
        // images and UI image 244 and zeroes the menu timer.
        setScreen(0, 1, true);
        setFullScreenMode(true);
        font = Font.getFont(0, 0, 8);
        (new Thread(this)).start();
    }

    /**
     * Only stores the flag; the loop in run() does not read it.
     */
    static void setRunning(boolean v)
    {
        running = v;
    }

    /**
     * Routes one key press by screen group. While suspended, key -5 is the only input, and it
     * resumes the game. Otherwise menu screens react here directly, and intro and gameplay screens
     * get the raw key code.
     */
    protected final void keyPressed(int key)
    {
        // After hideNotify every key but -5 is dropped. On -5 the current sound replays only when
        // its index is 10 or less and the screen is neither 20 nor 15, and then the pause lifts.
        if(suspended)
        {
            if(key == -5)
            {
                if(ticker.currentSound <= 10 && screenId != 20 && screenId != 15)
                    gfx.playSound(ticker.currentSound);
                suspended = false;
            }
        } else
        {
            int key2 = key;
            switch(screenState)
            {
            default:
                break;

            case 0: // '\0'
                MenuState menuState = menu;
                MenuState menuState2 = menuState;
                switch(screenId)
                {
                case 1: // '\001'
                    // On the splash, before a choice is made, key -6 starts with sound level 5 and
                    // key -7 starts with sound 0. Setting started lets the menu timer begin
                    // counting in paint. settings[0] is written directly here, without
                    // applySoundLevel.
                    if(!menuState2.started)
                    {
                        if(key2 == -6)
                        {
                            menuState2.started = true;
                            settings[0] = 5;
                        } else
                        if(key2 == -7)
                        {
                            menuState2.started = true;
                            settings[0] = 0;
                        }
                    }
                    break;

                // Any key on screen 4 skips the opening animation and jumps straight to screen 5.
                case 4: // '\004'
                    setSubScreen(5, true);
                    break;

                // On screen 5 only key -5 leaves the menu, moving to the intro group at screen 6.
                case 5: // '\005'
                    if(-5 == key2)
                        setScreen(1, 6, true);
                    break;
                }
                break;

            // Intro screens interpret the key themselves.
            case 1: // '\001'
                intro.confirm(key2);
                break;

            // Gameplay screens receive the raw key code.
            case 2: // '\002'
                gameplay.handleKey(key2);
                break;

            // In group 3, only screen 36 reacts: GameUtil state is reset and play returns to intro
            // screen 6. Keys on other screens in this group are ignored.
            case 3: // '\003'
                if(36 == screenId)
                {
                    GameUtil.reset();
                    setScreen(1, 6, true);
                }
                break;
            }
            if(!running);
        }
    }

    /**
     * Key releases matter only in gameplay, where any release reaches handleKey as key code -6
     * whichever key was let go.
     */
    protected final void keyReleased(int key)
    {
        if(2 == screenState)
            gameplay.handleKey(-6);
    }

    protected final void pointerPressed(int x, int y)
    {
    }

    protected final void pointerReleased(int x, int y)
    {
    }

    protected final void showNotify()
    {
    }

    /**
     * Called when the canvas leaves the display: playback stops and suspended makes paint show the
     * resume prompt until key -5 arrives.
     */
    protected final void hideNotify()
    {
        ticker.stopPlayback();
        suspended = true;
    }

    /**
     * Frame loop: picks the delay, advances the shared counters, requests a repaint and then
     * sleeps off whatever remains of the frame budget. It also serves as the exit path when
     * exitRequested is cleared. Any exception ends the loop after its stack trace prints.
     */
    public final void run()
    {
        try {
            while(true) {
                // Frame-rate step to delay: 0 gives 120 ms, 1 gives 110, 2 gives 100, 3 gives 90,
                // and 4 or any other value gives 80. The default step 4 therefore runs about 12.5
                // passes per second.
                if(settings[2] == 0)
                    frameDelay = 120;
				else
				if(settings[2] == 1)
					frameDelay = 110;
				else
				if(settings[2] == 2)
					frameDelay = 100;
				else
				if(settings[2] == 3)
					frameDelay = 90;
				else
					frameDelay = 80;
				// The counters advance once per loop pass rather than once per paint, so
				// animations keyed to them follow the chosen frame rate.
				animTick++;
				blinkPhase++;
				flashPhase++;
				// The wraps keep animTick in 0..5039, blinkPhase in 0..1 and flashPhase in 0..5.
				if(animTick >= 5040)
					animTick = 0;
				if(blinkPhase >= 2)
					blinkPhase = 0;
				if(flashPhase >= 6)
					flashPhase = 0;
				// repaint only queues a paint, so the elapsed time below measures this pass's work
				// since the last pass ended, not the drawing itself.
				repaint();
				// A negative difference, possible when the int cast of a large value wraps as on
				// the first pass with frameStartTime 0, counts as a full frame. In that case the
				// loop sleeps only 3 ms.
				frameElapsed = (int)(System.currentTimeMillis() - frameStartTime);
				if(frameElapsed < 0)
					frameElapsed = frameDelay;
				// Sleeps the rest of the budget, for example 80 - 30 = 50 ms when the pass took 30
				// ms at step 4. An overrun still sleeps 3 ms so other threads get time.
				if(frameElapsed < frameDelay && frameElapsed >= 0)
					Thread.sleep(frameDelay - frameElapsed);
				else
					Thread.sleep(3L);
				// Exit path: the platform request is attempted and any failure ignored, then the
				// MIDlet is destroyed. The flag is restored to true before the loop ends.
				if(!exitRequested)
				{
					try
					{
						midlet.platformRequest("http://portal.example/go/game");
					}
					catch(Exception ex)
					{
					}
					midlet.destroyApp(true);
					exitRequested = true;
					break;
				}
				// Advances the sound timer by the nominal delay, not the measured time, so sound
				// timing counts frames.
				ticker.playStartTick += frameDelay;
				// Marks the end of this pass; the next pass measures its elapsed time from here.
				frameStartTime = System.currentTimeMillis();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
        return;
    }

    /**
     * Draws the current screen, and for several screens also advances its logic (timers, state
     * changes, loading). While suspended it draws only the resume prompt. Exceptions are printed
     * and the frame is dropped, so one failing draw does not stop later paints.
     */
    public final void paint(Graphics g)
    {
    	try {	
    		// Exposes this paint's Graphics to the static helpers such as setColor and fillRect
    		// that the screens below use.
    		graphics = g;
			g.setFont(font);
			if(!suspended)
		    {
				switch(screenState) {
					case 0:
		            {
				        MenuState menuState = menu;
				        switch(screenId) {
				        case 0:
				            if(menuState.timer >= 20);
				            break;
	
				        // Splash: the menu timer stays at 0 until a key sets started. At 0 it
				        // draws the title and two bottom images on black. From 1 to 39 it draws
				        // images 13[0..2], from 40 to 79 it cycles animated frames, and from 80 to
				        // 119 it draws images 13[3], 13[0] and 13[4]. At 120 it moves on to screen
				        // 2.
				        case 1:
				            if(menuState.timer >= 120)
				                setSubScreen(2, true);
				            else
				            {
				                MenuState menuState2 = menuState;
				                int centerX2 = gfx.centerX;
				                int centerY2 = gfx.centerY;
				                // The title image is loaded on first use; if loading fails the
				                // slot stays null and the next paint tries again.
				                if(gfx.images[10][0] == null)
				                {
				                    gfx.images[10][0] = loadImage("/ImgUI/ImgUI[0].png");
				                }
				                if(menuState2.timer == 0)
				                {
				                    setColor(0);
				                    fillRect(0, 0, gfx.screenWidth, gfx.screenHeight);
				                    gfx.drawImage(gfx.images[10][0], (gfx.screenWidth - gfx.images[10][0].getWidth()) / 2, (gfx.screenHeight - gfx.images[10][0].getHeight()) / 2 - 30, 0);
				                    gfx.drawImage(gfx.images[13][10], (gfx.screenWidth - gfx.images[13][10].getWidth()) / 2, gfx.screenHeight - gfx.images[13][9].getHeight() - gfx.images[13][10].getHeight(), 0);
				                    gfx.drawImage(gfx.images[13][9], (gfx.screenWidth - gfx.images[13][9].getWidth()) / 2, gfx.screenHeight - gfx.images[13][9].getHeight(), 0);
				                } else
				                {
				                    // When the timer reaches 11, GameUtil.setMode(39) runs once as
				                    // the splash progresses.
				                    if(menuState2.timer == 11)
				                    {
				                        GameUtil.setMode(39);
				                    }
				                    gfx.drawImage(gfx.images[13][8], centerX2, centerY2, 3);
				                    // Inside this else the timer is 1..119, since 0 went to the
				                    // branch above and 120 switched screens. The black fill in the
				                    // innermost branch is therefore not reached from here.
				                    if(menuState2.timer == 0 || menuState2.timer >= 40)
				                    {
				                        if(menuState2.timer == 0 || menuState2.timer >= 80)
				                        {
				                            if(menuState2.timer == 0 || menuState2.timer >= 120)
				                            {
				                                setColor(0);
				                                fillRect(0, 0, gfx.screenWidth, gfx.screenHeight);
				                            } else
				                            {
				                                gfx.drawImage(gfx.images[13][3], (centerX2 - gfx.images[13][3].getWidth()) - 3, centerY2 + 12, 3);
				                                gfx.drawImage(gfx.images[13][0], centerX2 + 2, centerY2 + 12, 3);
				                                gfx.drawImage(gfx.images[13][4], centerX2 + gfx.images[13][4].getWidth() + 7, centerY2 + 12, 3);
				                            }
				                        } else
				                        {
				                            // Each of the three slots shows image 13[5 + frame],
				                            // and its frame counter cycles 0, 1, 2, so the images
				                            // go 5, 6, 7 and repeat once per paint.
				                            gfx.drawImage(gfx.images[13][menuState2.frame1 + 5], (centerX2 - gfx.images[13][5].getWidth()) - 2, centerY2 + 12, 3);
				                            gfx.drawImage(gfx.images[13][menuState2.frame2 + 5], centerX2 + 2, centerY2 + 12, 3);
				                            gfx.drawImage(gfx.images[13][menuState2.frame3 + 5], centerX2 + gfx.images[13][5].getWidth() + 6, centerY2 + 12, 3);
				                            menuState2.frame1 = (menuState2.frame1 + 1) % 3;
				                            if(menuState2.frame1 == 0)
				                            {
				                                menuState2.frame1 = 0;
				                            }
				                            menuState2.frame2 = (menuState2.frame2 + 1) % 3;
				                            if(menuState2.frame2 == 0)
				                            {
				                                menuState2.frame2 = 0;
				                            }
				                            menuState2.frame3 = (menuState2.frame3 + 1) % 3;
				                            if(menuState2.frame3 == 0)
				                            {
				                                menuState2.frame3 = 0;
				                            }
				                        }
				                    } else
				                    {
				                        // Timer 1..39: three fixed images in a row below the
				                        // centre, 12 px under the centre line.
				                        gfx.drawImage(gfx.images[13][0], (centerX2 - gfx.images[13][0].getWidth()) - 2, centerY2 + 12, 3);
				                        gfx.drawImage(gfx.images[13][1], centerX2 + 2, centerY2 + 12, 3);
				                        gfx.drawImage(gfx.images[13][2], centerX2 + gfx.images[13][2].getWidth() + 6, centerY2 + 12, 3);
				                    }
				                }
				            }
				            break;
	
				        // Screen 2 moves straight to screen 4. The first time through it also
				        // loads the intro data and clears intro.pending, so the load runs only
				        // once per run.
				        case 2: // '\002'
				            if(menuState.timer >= 0)
				            {
				                if(intro.pending)
				                {
				                    intro.pending = false;
				                    intro.load();
				                    setSubScreen(4, true);
				                } else
				                {
				                    setSubScreen(4, true);
				                }
				            } else
				            {
				                GameUtil gfx = GameCanvas.gfx;
				                graphics.setColor(0xffffff);
				                gfx.fillArea(0, 0, 240, 320);
				                gfx.drawImage(gfx.images[13][10], gfx.centerX, gfx.centerY, 20, gfx.frameOf(13, 10));
				            }
				            break;
	
				        // Screen 3 waits 60 menu ticks before the opening animation.
				        case 3: // '\003'
				            if(menuState.timer >= 60)
				                setSubScreen(4, true);
				            break;
	
				        // Opening animation: it runs until the timer reaches
				        // battle.frameTimes[833], then screen 5 takes over. A key press on screen
				        // 4 can skip ahead sooner.
				        case 4: // '\004'
				            if(menuState.timer >= battle.frameTimes[833])
				                setSubScreen(5, true);
				            else
				            {
				                MenuState menuState3 = menuState;
				                gfx.clearScreen();
				                // Before tick 116 the screen is filled instead of showing the
				                // backdrop; from 116 on the intro background image shows.
				                if(menuState3.timer < 116)
				                    GameUtil.fillScreen(0, 0, 240, gfx.screenHeight);
				                if(menuState3.timer >= 116)
				                    gfx.drawImage(gfx.images[12][0], 0, 0, 20, gfx.frameOf(12, 0));
				                battle.drawAnim(3, menuState3.timer, 120, 160, 831, false, true, false);
				                // A 13-frame overlay loops during ticks 15..57 and 83..95; for
				                // example tick 30 gives frame (30 - 15) % 13 = 2, and tick 28
				                // wraps back to frame 0.
				                if(menuState3.timer >= 15 && menuState3.timer <= 57)
				                    battle.drawAnim(3, (menuState3.timer - 15) % 13, 120, 160, 840, false, true, false);
				                else
				                if(menuState3.timer >= 83 && menuState3.timer <= 95)
				                    battle.drawAnim(3, (menuState3.timer - 83) % 13, 120, 160, 840, false, true, false);
				                GameUtil.beginFrame();
				                gfx.drawImage(gfx.images[12][7], gfx.centerX, gfx.screenHeight - 20, 20, gfx.frameOf(12, 7));
				                gfx.drawImage(gfx.images[12][8], gfx.centerX + 35, gfx.screenHeight - 19, 20, gfx.frameOf(12, 8));
				            }
				            break;
	
				        // Title screen: it redraws the backdrop and the last frame of the opening
				        // animation, so the picture holds where the animation ended.
				        case 5: // '\005'
				            MenuState menuState4 = menuState;
				            gfx.clearScreen();
				            gfx.drawImage(gfx.images[12][0], 0, 0, 20, gfx.frameOf(12, 0));
				            battle.drawAnim(3, battle.frameTimes[833] - 1, 120, 160, 831, false, true, false);
				            gfx.drawImage(gfx.images[12][38], gfx.centerX + 15, gfx.screenHeight - 75, 20, gfx.frameOf(12, 38));
				            needRedraw = true;
				            // The prompt blinks with a 10-tick cycle: timer / 5 % 2 is 1 for ticks
				            // 5..9, 15..19 and so on, and 0 for the others.
				            if(menuState4.timer / 5 % 2 > 0)
				            {
				                gfx.drawImage(gfx.images[10][244], gfx.centerX + 5, gfx.screenHeight - 50, 17, gfx.frameOf(10, 244));
				            }
				            break;
				        }
				        // The menu timer only advances once the splash choice set started, so
				        // every menu screen's timing waits for that key.
				        if(menuState.started)
				            menuState.timer++;
				        break;
				    }

				    // Intro group: update runs before drawing on every intro screen.
				    case 1:
				        IntroScreen introScreen = intro;
				        introScreen.update();
				        switch(screenId) {
				        default:
				            break;

				        // The background and the title image are drawn once per entry while
				        // needRedraw is false. The later paints leave them on screen and redraw
				        // only what update draws.
				        case 6: // '\006'
				            if(!needRedraw)
				            {
				                if(gfx.images[12][0] == null)
				                    gfx.images[12][0] = loadImage("/ImgIntro/ImgIntro[0].png");
				                gfx.drawImage(gfx.images[12][0], 0, 0, 20, gfx.frameOf(12, 0));
				                if(gfx.images[10][0] == null)
				                    gfx.images[10][0] = loadImage("/ImgUI/ImgUI[0].png");
				                gfx.drawImage(gfx.images[10][0], gfx.centerX, 50, 3, gfx.frameOf(10, 0));
				                needRedraw = true;
				            }
				            // Screen 6 calls update a second time on top of the call before the
				            // switch, and then advances tick through 0..59.
				            introScreen.update();
				            introScreen.tick++;
				            if(introScreen.tick >= 60)
				                introScreen.tick = 0;
				            break;

				        // A framed notice box, 80x30 at (80, 145), with centred text above the
				        // screen's middle.
				        case 7: // '\007'
				            setColor(0xffffff);
				            fillRect(80, 145, 80, 30);
				            setColor(0);
				            gfx.drawRect(80, 145, 80, 30);
				            gfx.drawString(120, 149, "无存档", 17);
				            break;

				        case 8: // '\b'
				            introScreen.drawTitle();
				            break;

				        case 9: // '\t'
				            introScreen.drawLogo();
				            break;

				        case 10: // '\n'
				            introScreen.drawFinal();
				            break;

				        // Exit prompt with two option images loaded on demand: image 13[11] at the
				        // bottom-left and 13[12] at the bottom-right, placed for a 49 px wide
				        // right image.
				        case 11: // '\013'
				            if(gfx.images[13][11] == null)
				                gfx.images[13][11] = loadImage("/ImgLogo/ImgLogo[11].png");
				            if(gfx.images[13][12] == null)
				                gfx.images[13][12] = loadImage("/ImgLogo/ImgLogo[12].png");
				            gfx.clearScreen();
				            setColor(0xffffff);
				            gfx.drawString(120, 160, "要退出游戏么？", 17);
				            gfx.drawImage(gfx.images[13][11], 0, gfx.screenHeight - 22, 0);
				            gfx.drawImage(gfx.images[13][12], gfx.screenWidth - 49, gfx.screenHeight - 22, 0);
				            break;

				        // Screens 37 and 38 share the centred image 13[13], with its top at (320 -
				        // 89) / 2 = 115. Screen 37 puts 13[15] bottom-left and 13[14]
				        // bottom-right. Screen 38 uses 13[12] and 13[11] in those corners, the
				        // swapped order from screen 11.
				        case 37: // '%'
				            if(gfx.images[13][13] == null)
				                gfx.images[13][13] = loadImage("/ImgLogo/ImgLogo[13].png");
				            if(gfx.images[13][14] == null)
				                gfx.images[13][14] = loadImage("/ImgLogo/ImgLogo[14].png");
				            if(gfx.images[13][15] == null)
				                gfx.images[13][15] = loadImage("/ImgLogo/ImgLogo[15].png");
				            setColor(0);
				            fillRect(0, 0, gfx.screenWidth, gfx.screenHeight);
				            gfx.drawImage(gfx.images[13][13], gfx.screenWidth / 2, (gfx.screenHeight - 89) / 2, 17);
				            gfx.drawImage(gfx.images[13][15], 0, gfx.screenHeight - 22, 0);
				            gfx.drawImage(gfx.images[13][14], gfx.screenWidth - 49, gfx.screenHeight - 22, 0);
				            break;

				        case 38: // '&'
				            if(gfx.images[13][13] == null)
				                gfx.images[13][13] = loadImage("/ImgLogo/ImgLogo[13].png");
				            if(gfx.images[13][11] == null)
				                gfx.images[13][11] = loadImage("/ImgLogo/ImgLogo[11].png");
				            if(gfx.images[13][12] == null)
				                gfx.images[13][12] = loadImage("/ImgLogo/ImgLogo[12].png");
				            setColor(0);
				            fillRect(0, 0, gfx.screenWidth, gfx.screenHeight);
				            gfx.drawImage(gfx.images[13][13], gfx.screenWidth / 2, (gfx.screenHeight - 89) / 2, 17);
				            gfx.drawImage(gfx.images[13][12], 0, gfx.screenHeight - 22, 0);
				            gfx.drawImage(gfx.images[13][11], gfx.screenWidth - 49, gfx.screenHeight - 22, 0);
				            break;
				        }
				        break;

				    // Gameplay group; each screen id draws and, in some cases, finishes or changes
				    // state.
				    case 2: // '\002'
				        GameplayScreen play = gameplay;
				        switch(screenId)
				        {
				        default:
				            break;

				        // New game: resets the lead unit's stats, the hero record, the item lists,
				        // the party, the rewards, the spells and the world map. It then enters
				        // gameplay and starts the page controller at (0, 0). Loading screen 39
				        // reaches this screen with enter, and enterScreen does nothing for id 12,
				        // so all the setup happens here on paint.
				        case 12: // '\f'
				        {
				        	GameplayScreen gp = play;
				            gfx.clearScreen();
				            MapState v = mapState;
				            BattleState battle = GameCanvas.battle;
				            // Starting stats of unit 0: level 1, 100/100 HP, 40/40 MP, attack and
				            // defense 5, speed and luck 1.
				            battle.units[0].level = 1;
				            battle.units[0].hp = 100;
				            battle.units[0].maxHp = 100;
				            battle.units[0].mp = 40;
				            battle.units[0].maxMp = 40;
				            battle.units[0].attack = 5;
				            battle.units[0].defense = 5;
				            battle.units[0].speed = 1;
				            battle.units[0].luck = 1;
				            battle.units[0].portrait = 21;
				            battle.hero.chapter = 0;
				            battle.hero.position[0] = 0;
				            battle.hero.position[1] = 0;
				            battle.hero.position[2] = 66;
				            battle.hero.experience = 0;
				            battle.hero.kills = 0;
				            // The hero's array fields are replaced with new arrays from the
				            // GameUtil helpers. equipped starts from packValue(-1, 24), and the
				            // loop below then sets its first four entries to 0.
				            battle.hero.eventFlags = GameUtil.packValue(0, 16);
				            battle.hero.partyFlags = GameUtil.randomUpTo(3);
				            battle.hero.turns = 0;
				            battle.hero.steps = 0;
				            battle.hero.battles = 0;
				            battle.hero.gold = 0;
				            battle.hero.score = 0;
				            battle.hero.slotLevels = GameUtil.randomUpTo(6);
				            battle.hero.equipped = GameUtil.packValue(-1, 24);
				            battle.slotCounts = GameUtil.packValue(0, 24);
				            int i;
				            // Each of the six item lists gets 20 empty entries with new data
				            // arrays from GameUtil.randomUpTo(17).
				            for(i = 0; i < 20; i++)
				            {
				                battle.itemsA[i].count = 0;
				                battle.itemsA[i].data = GameUtil.randomUpTo(17);
				                battle.itemsB[i].count = 0;
				                battle.itemsB[i].data = GameUtil.randomUpTo(17);
				                battle.itemsC[i].count = 0;
				                battle.itemsC[i].data = GameUtil.randomUpTo(17);
				                battle.itemsD[i].count = 0;
				                battle.itemsD[i].data = GameUtil.randomUpTo(17);
				                battle.itemsE[i].count = 0;
				                battle.itemsE[i].data = GameUtil.randomUpTo(17);
				                battle.itemsF[i].count = 0;
				                battle.itemsF[i].data = GameUtil.randomUpTo(17);
				            }

				            // Six party members are set up, and then 40 units are placed on the
				            // map.
				            for(i = 0; i < 6; i++)
				            {
				                MapState.initMember(i);
				            }

				            for(i = 0; i < 40; i++)
				            {
				                v.placeUnit(i);
				            }

				            gp.setPlayer(29, 2);
				            for(i = 0; i < 12; i++)
				            {
				                // Twelve reward entries are cleared, each with new data and flag
				                // arrays.
				                battle.rewards[i].count = 0;
				                battle.rewards[i].data = GameUtil.packValue(0, 8);
				                battle.rewards[i].flags = GameUtil.randomUpTo(4);
				            }

				            battle.pageA = 0;
				            // The first four slots start at level 1 and equip entry 0, in both the
				            // gameplay slots and the hero's slotLevels.
				            for(i = 0; i < 4; i++)
				            {
				                gp.setSlot(i, 1);
				                GameUtil.setField(battle.hero.slotLevels, i, 1);
				                battle.hero.equipped[i] = 0;
				            }

				            // The first entry of lists A to D is shown on the map state.
				            v.show(battle.itemsA[0].data, true);
				            v.show(battle.itemsB[0].data, true);
				            v.show(battle.itemsC[0].data, true);
				            v.show(battle.itemsD[0].data, true);
				            // Field 0 of the cursor values is set to -1. enterScreen for the world
				            // map (screen 21) tests that field for >= 0, so a new game opens the
				            // map without a quest target.
				            battle.cursor.values = GameUtil.randomUpTo(7);
				            GameUtil.setField(battle.cursor.values, 0, -1);
				            battle.pageB = 0;
				            // Every spell starts with field 0 at -1 and fields 1 and 2 at 0.
				            for(i = 0; i < 20; i++)
				            {
				                battle.spells[i].values = GameUtil.randomUpTo(3);
				                GameUtil.setField(battle.spells[i].values, 0, -1);
				                GameUtil.setField(battle.spells[i].values, 1, 0);
				                GameUtil.setField(battle.spells[i].values, 2, 0);
				            }

				            // The world map starts with no moves and fresh mask and visited
				            // arrays. The mask's 9 fields decide which links screen 21 draws.
				            worldMap.moveCount = 0;
				            worldMap.mask = GameUtil.randomUpTo(9);
				            worldMap.visited = GameUtil.randomUpTo(103);
				            gp.counters[0] = 0;
				            gp.counters[1] = 0;
				            gp.counters[2] = 0;
				            gp.counters[3] = 1;
				            // The counters are set first, then the screen is unpaused, then
				            // gameplay is entered, and last the page controller starts.
				            gp.setPaused(false);
				            gp.enter();
				            pageController.start(0, 0);
				            break;
				        }

				        // Page screen: the HUD is skipped while the page controller's mode is 42.
				        // The order prepare, HUD, controller update, controller render, finish
				        // puts the page on top of the HUD.
				        case 13: // '\r'
				            play.prepare();
				            if(pageController.state.mode != 42)
				                play.drawHud();
				            pageController.update();
				            pageController.render();
				            play.finish();
				            break;

				        // Plain gameplay frame with HUD only.
				        case 14: // '\016'
				            play.prepare();
				            play.drawHud();
				            play.finish();
				            break;

				        // Once the panel stops being busy, the screen changes to 14 without enter,
				        // so play.enter is not called, and play.reset runs.
				        case 15: // '\017'
				            if(!panel.isBusy())
				            {
				                setSubScreen(14, false);
				                play.reset();
				            }
				            break;

				        // The panel updates itself, and its drawing for this screen happens inside
				        // that update.
				        case 16: // '\020'
				            panel.update();
				            break;

				        // Panel screen drawn every paint. Mode 0 is a two-choice dialog, mode 1 a
				        // list from the panel's own rows, and mode 2 a list from battle inventory
				        // or bag. A pending action is flushed after the drawing.
				        case 17: // '\021'
				        {
				        	SelectionPanel r = panel;
				            if(!needRedraw)
				            {
				                needRedraw = true;
				            }
				            switch(r.mode)
				            {
				            default:
				                break;

				            // Two icons side by side, and the selection frame moves 63 px between
				            // them. For example selIndex 1 puts the 40x22 frame at x = 120 - 70 +
				            // 20 + 63 = 133.
				            case 0: // '\0'
				                frameDrawer.drawMessageBox(r.anchorX, r.anchorY, 142, 142, r.title, true, 2);
				                gfx.drawImage(gfx.images[10][150], gfx.centerX - 70 + 40, gfx.centerY - 50 + 43, 17, gfx.frameOf(10, 150));
				                gfx.drawImage(gfx.images[10][151], gfx.centerX - 70 + 103, gfx.centerY - 50 + 43, 17, gfx.frameOf(10, 151));
				                setRgbColor(251, 176, 29);
				                int offset;
				                if(r.selIndex == 0)
				                    offset = 0;
				                else
				                    offset = 63;
				                gfx.drawRect(gfx.centerX - 70 + 20 + offset, gfx.centerY - 50 + 38, 40, 22);
				                break;

				            // Top row: one icon per entry of the current tab, 19 px apart from
				            // anchorX + 59 (91 with the default anchor 32).
				            case 1: // '\001'
				                frameDrawer.drawMessageBox(r.anchorX, r.anchorY, 142, 142, r.title, true, 2);
				                gfx.drawImage(r.background, r.anchorX, r.anchorY);
				                gfx.drawImage(gfx.images[10][150], r.anchorX + 6, r.anchorY + 23, 20, gfx.frameOf(10, 150));
				                r.refresh();
				                for(int i = 0; i < r.counts[r.tab]; i++)
				                {
				                    int x = r.anchorX + 59 + i * 19;
				                    int y = r.anchorY + 30;
				                    gfx.drawImage(gfx.images[10][136], x, y, 20, gfx.frameOf(10, 136));
				                    // The test is true for tab 2 and up, and for tab 1 from entry
				                    // 2 on. Those entries get the generic image 10[21], 6 px
				                    // lower. Tab 0 and the first two tab-1 entries get their own
				                    // icon 10[81 + i]; on tab 1 the index is shifted by counts[0].
				                    if(r.tab != 0 && (1 != r.tab || i >= 2))
				                        gfx.drawImage(gfx.images[10][21], x, y + 6, 20, gfx.frameOf(10, 21));
				                    else
				                        gfx.drawImage(gfx.images[10][i + 81 + (1 != r.tab ? 0 : r.counts[0])], x, y, 20, gfx.frameOf(10, i + 81 + (1 != r.tab ? 0 : r.counts[0])));
				                    // While confirmed is true the corner marks sit on the top row
				                    // at selIndex; otherwise they sit on the bottom row at
				                    // subIndex.
				                    if(r.confirmed && r.selIndex == i)
				                        frameDrawer.drawCornerMarks(x, y, 3);
				                }

				                // Bottom row: six slots starting at scrollPos. A slot gets an icon
				                // only while scrollPos % 21 + i is below the limit for the
				                // selected entry, and each icon index is read from a packed field
				                // of its row.
				                for(int i = 0; i < 6; i++)
				                {
				                    int x = r.anchorX + 59 + i * 19;
				                    int y = r.anchorY + 49;
				                    gfx.drawImage(gfx.images[10][136], x, y, 20, gfx.frameOf(10, 136));
				                    if(r.scrollPos % 21 + i < r.limits[r.selIndex])
				                        if(r.tab != 0 && (1 != r.tab || r.selIndex >= 2))
				                            gfx.drawImage(gfx.images[11][gfx.fieldOf(r.rowsA[r.scrollPos + i].details, 2)], x, y, 20, gfx.frameOf(11, gfx.fieldOf(r.rowsA[r.scrollPos + i].details, 2)));
				                        else
				                            gfx.drawImage(gfx.images[11][mapState.iconBase[gfx.fieldOf(r.rowsB[r.scrollPos + i].info, 3)] + gfx.fieldOf(r.rowsB[r.scrollPos + i].info, 5)], x, y, 20, gfx.frameOf(11, mapState.iconBase[gfx.fieldOf(r.rowsB[r.scrollPos + i].info, 3)] + gfx.fieldOf(r.rowsB[r.scrollPos + i].info, 5)));
				                    if(!r.confirmed && r.subIndex == i)
				                        frameDrawer.drawCornerMarks(x, y, 3);
				                }

				                gfx.drawImage(gfx.images[10][162], r.anchorX + 54, r.anchorY + 63, 20, gfx.frameOf(10, 162));
				                gfx.drawImage(gfx.images[10][133], r.anchorX + 145, r.anchorY + 62, 20, gfx.frameOf(10, 133));
				                // Amount and cost details of the highlighted bottom slot show only
				                // while focus is on the bottom row and that slot holds an entry.
				                if(!r.confirmed && r.scrollPos % 21 + r.subIndex < r.limits[r.selIndex])
				                    if(r.tab != 0 && (1 != r.tab || r.selIndex >= 2))
				                    {
				                        frameDrawer.drawText(r.rowsA[r.scrollPos + r.subIndex].amount, r.anchorX + 136, r.anchorY + 64);
				                        mapState.drawCost(r.anchorX + 6, r.anchorY + 79, r.rowsA[r.scrollPos + r.subIndex].details);
				                    } else
				                    {
				                        frameDrawer.drawText(r.rowsB[r.scrollPos + r.subIndex].amount, r.anchorX + 136, r.anchorY + 64);
				                        mapState.drawCost(r.anchorX + 6, r.anchorY + 79, r.rowsB[r.scrollPos + r.subIndex].info, true);
				                    }
				                // The gold line sits at the panel's bottom, 173 px below the
				                // anchor.
				                gfx.drawImage(gfx.images[10][165], r.anchorX + 9, r.anchorY + 171, 20, gfx.frameOf(10, 165));
				                frameDrawer.drawText(battle.hero.gold, r.anchorX + 136, r.anchorY + 173);
				                gfx.drawImage(gfx.images[10][133], r.anchorX + 145, r.anchorY + 169, 20, gfx.frameOf(10, 133));
				                // A pending detail animation draws over the list.
				                if(r.pendingAnim != 0)
				                    r.drawDetail();
				                break;

				            // Same layout as mode 1, but the bottom row lists battle inventory
				            // through the panel's index array (bounded by visibleCount) or the bag
				            // (bounded by the slot count of the selected entry).
				            case 2: // '\002'
				                frameDrawer.drawMessageBox(r.anchorX, r.anchorY, 142, 142, r.title, true, 2);
				                gfx.drawImage(r.background, r.anchorX, r.anchorY);
				                gfx.drawImage(gfx.images[10][151], r.anchorX + 6, r.anchorY + 23, 20, gfx.frameOf(10, 151));
				                r.refresh();
				                for(int i = 0; i < r.counts[r.tab]; i++)
				                {
				                    int x = r.anchorX + 59 + i * 19;
				                    int y = r.anchorY + 30;
				                    gfx.drawImage(gfx.images[10][136], x, y, 20, gfx.frameOf(10, 136));
				                    if(r.tab != 0 && (1 != r.tab || i >= 2))
				                        gfx.drawImage(gfx.images[10][21], x, y + 6, 20, gfx.frameOf(10, 21));
				                    else
				                        gfx.drawImage(gfx.images[10][i + 81 + (1 != r.tab ? 0 : r.counts[0])], x, y, 20, gfx.frameOf(10, i + 81 + (1 != r.tab ? 0 : r.counts[0])));
				                    if(r.confirmed && r.selIndex == i)
				                        frameDrawer.drawCornerMarks(x, y, 3);
				                }

				                for(int i = 0; i < 6; i++)
				                {
				                    int x = r.anchorX + 59 + i * 19;
				                    int y = r.anchorY + 49;
				                    gfx.drawImage(gfx.images[10][136], x, y, 20, gfx.frameOf(10, 136));
				                    if(r.tab != 0 && (1 != r.tab || r.selIndex >= 2))
				                    {
				                        if(r.scrollPos + i < r.visibleCount)
				                            gfx.drawImage(gfx.images[11][gfx.fieldOf(battle.inventory[GameUtil.getField(r.indices, r.scrollPos + i)].details, 2)], x, y, 20, gfx.frameOf(11, gfx.fieldOf(battle.inventory[GameUtil.getField(r.indices, r.scrollPos + i)].details, 2)));
				                    } else
				                    if(r.scrollPos + i < battle.slotCounts[r.selIndex + (1 != r.tab ? 0 : r.counts[0])])
				                    {
				                        gfx.drawImage(gfx.images[11][mapState.iconBase[gfx.fieldOf(battle.bag[r.scrollPos + i].info, 3)] + gfx.fieldOf(battle.bag[r.scrollPos + i].info, 5)], x, y, 20, gfx.frameOf(11, mapState.iconBase[gfx.fieldOf(battle.bag[r.scrollPos + i].info, 3)] + gfx.fieldOf(battle.bag[r.scrollPos + i].info, 5)));
				                        // The bag item equipped in this slot gets an overlay mark.
				                        if(r.scrollPos + i == battle.hero.equipped[r.selIndex + (1 != r.tab ? 0 : r.counts[0])])
				                            gfx.drawImage(gfx.images[10][173], x, y, 20, gfx.frameOf(10, 173));
				                    }
				                    if(!r.confirmed && r.subIndex == i)
				                        frameDrawer.drawCornerMarks(x, y, 3);
				                }

				                gfx.drawImage(gfx.images[10][162], r.anchorX + 54, r.anchorY + 63, 20, gfx.frameOf(10, 162));
				                gfx.drawImage(gfx.images[10][133], r.anchorX + 145, r.anchorY + 62, 20, gfx.frameOf(10, 133));
				                if(!r.confirmed)
				                    if(r.tab != 0 && (1 != r.tab || r.selIndex >= 2))
				                    {
				                        if(r.scrollPos + r.subIndex < r.visibleCount)
				                        {
				                            frameDrawer.drawText(battle.inventory[GameUtil.getField(r.indices, r.scrollPos + r.subIndex)].amount, r.anchorX + 136, r.anchorY + 64);
				                            mapState.drawCost(r.anchorX + 6, r.anchorY + 79, battle.inventory[GameUtil.getField(r.indices, r.scrollPos + r.subIndex)].details);
				                        }
				                    } else
				                    if(r.scrollPos + r.subIndex < battle.slotCounts[r.selIndex + (1 != r.tab ? 0 : r.counts[0])])
				                    {
				                        frameDrawer.drawText(battle.bag[r.scrollPos + r.subIndex].amount, r.anchorX + 136, r.anchorY + 64);
				                        mapState.drawCost(r.anchorX + 6, r.anchorY + 79, battle.bag[r.scrollPos + r.subIndex].info, true);
				                    }

				                gfx.drawImage(gfx.images[10][165], r.anchorX + 9, r.anchorY + 171, 20, gfx.frameOf(10, 165));
				                frameDrawer.drawText(battle.hero.gold, r.anchorX + 136, r.anchorY + 173);
				                gfx.drawImage(gfx.images[10][133], r.anchorX + 145, r.anchorY + 169, 20, gfx.frameOf(10, 133));
				                if(r.pendingAnim != 0)
				                    r.drawDetail();
				                break;
				            }
				            // A pending action is flushed after the frame is drawn, so the current
				            // frame still shows the state before the action.
				            if(r.pendingAction != 0)
				                r.flushAction();
				            break;
				        }

				        case 18: // '\022'
				            panel.drawPlain();
				            break;

				        // Eight-line choice list titled 航海. Rows are 19 px apart from posY + 25
				        // (84 with posY 59), and the highlight frame is 80x19. For example index 2
				        // puts the frame's top at 59 + 23 + 38 = 120.
				        case 19: // '\023'
				        {
				        	SelectionPanel r = panel;
				            if(!needRedraw)
				            {
				                needRedraw = true;
				            }
				            frameDrawer.drawMessageBox(r.posX, r.posY, 142, 152, "航海", true, 2);
				            setDrawColor(0xffffff);
				            setDrawColor(0xffffff);
				            for(int i = 0; i < 8; i++)
				            {
				                gfx.drawString(gfx.centerX, (frameDrawer.posY + 25) + i * 19, MapData.names[i], 17);
				            }

				            setRgbColor(251, 176, 29);
				            gfx.drawRect(gfx.centerX - 40, (frameDrawer.posY + 23) + r.index * 19, 80, 19);
				            if(r.pendingAction != 0)
				                r.flushAction();
				            break;
				        }

				        // The menu draws first, then the map over it.
				        case 20: // '\024'
				            play.drawMenu();
				            mapState.drawMap();
				            break;

				        // World map: a black fill, then the region image for the current node and
				        // the animated markers. The switch below adds edge images that depend on
				        // the node.
				        case 21: // '\025'
				        {
				        	WorldMap v1 = worldMap;
				            setColor(0);
				            gfx.fillArea(0, 0, 240, 320);
				            if(!needRedraw)
				            {
				                needRedraw = true;
				            }
				            frameDrawer.drawMessageBox(frameDrawer.posX, frameDrawer.posY, 142, 142, "地图", true, 1);
				            gfx.drawImage(gfx.images[10][231 + v1.node], gfx.centerX - 77, gfx.centerY - 69, 20, gfx.frameOf(10, 231 + v1.node));
				            // The quest marker shows only on its own region, cycling images
				            // 246..249 with animTick.
				            if(v1.node == v1.targetNode)
				                gfx.drawImage(gfx.images[10][246 + animTick % 4], gfx.centerX - 75 + v1.pos[0], gfx.centerY - 67 + v1.pos[1], 20, gfx.frameOf(10, 246 + animTick % 4));
				            // Each of the 9 links is drawn when its mask field is 1 and its node
				            // entry's field 0 matches the shown region. The node's fields 1 and 2
				            // give its x and y offsets, and the marker blinks between images 250
				            // and 251.
				            for(int i = 0; i < 9; i++)
				            {
				                if(1 != gfx.fieldOf(v1.mask, i))
				                    continue;
				                int linkIndex = gfx.fieldOf(MapData.links, i);
				                if(v1.node != gfx.fieldOf(MapData.nodes[linkIndex], 0))
				                    continue;
				                gfx.drawImage(gfx.images[10][250 + animTick % 2], gfx.centerX - 73 + gfx.fieldOf(MapData.nodes[linkIndex], 1), gfx.centerY - 67 + gfx.fieldOf(MapData.nodes[linkIndex], 2), 20, gfx.frameOf(10, 250 + animTick % 2));
				            }

				            // Marker for the cursor's node, bobbing 1 px every 2 ticks through
				            // (animTick >> 1) % 2.
				            if(v1.node == v1.targetX)
				                gfx.drawImage(gfx.images[10][235], (gfx.centerX - 76) + v1.targetPos[0], (gfx.centerY - 70) + v1.targetPos[1] + (animTick >> 1) % 2, 20, gfx.frameOf(10, 235));
				            // Node 0 has no break, so it draws image 236 on the left and also the
				            // case-3 image at the bottom. Node 1 draws 236 on the right and
				            // returns from paint. Node 2 draws nothing here. Any other node
				            // returns at once.
				            switch(v1.node)
				            {
				            case 0: // '\0'
				                gfx.drawImage(gfx.images[10][236], gfx.centerX - 72, gfx.centerY, 20, gfx.frameOf(10, 236));
				            case 3: // '\003'
				                gfx.drawImage(gfx.images[10][237], gfx.centerX, gfx.centerY + 63, 20, 2, gfx.frameOf(10, 237));
				                break;

				            case 1: // '\001'
				                gfx.drawImage(gfx.images[10][236], gfx.centerX + 69, gfx.centerY, 20, 1, gfx.frameOf(10, 236));
				                return;

				            case 2: // '\002'
				                break;

				            default:
				                return;
				            }
				            // Reached only for nodes 0, 2 and 3; nodes 0 and 2 also get image 237
				            // at the top.
				            if(3 != v1.node)
				                gfx.drawImage(gfx.images[10][237], gfx.centerX, gfx.centerY - 65, 20, gfx.frameOf(10, 237));
				            break;
				        }

				        // Defeat screen titled 阵亡: three options 23 px apart, a frame over the
				        // chosen one, and its sprite. An optional hint and a confirm dialog draw
				        // over it, and a pending panel action is flushed last.
				        case 22: // '\026'
				        {
				        	GameplayScreen gp = play;
				            setDrawColor(0xffffff);
				            frameDrawer.drawMessageBox(frameDrawer.posX, frameDrawer.posY, 142, 142, "阵亡", true, 0);
				            setRgbColor(248, 231, 180);
				            gfx.drawRect(frameDrawer.posX + 1, frameDrawer.posY + 108, 172, 71);
				            for(int i = 0; i < 3; i++)
				            {
				                gfx.drawString(gfx.centerX, (frameDrawer.posY + 30) + i * 23, gp.labels[i], 17);
				            }

				            setRgbColor(251, 176, 29);
				            gfx.drawRect(gfx.centerX - 45, (frameDrawer.posY + 30) + panel.index * 23, 90, 20);
				            gfx.drawSprite(gp.sprites[panel.index], (short)1, 9, false);
				            gfx.drawMark(frameDrawer.posX + 15, frameDrawer.posY + 116, 0, 20);
				            if(panel.hintFlag != 0)
				                panel.drawHint();
				            if(gp.dirty)
				                intro.drawConfirm();
				            if(panel.pendingAction != 0)
				                panel.flushAction();
				            break;
				        }
				        }
				        break;

				    // The second intro advances and draws itself.
				    case 3: // '\003'
				    	IntroScreen2 intro2 = introScreen2; 
				        intro2.updateIntro();
				        break;

				    // Loading screen: stage rises once per paint while the loading text shows.
				    // Screen 39 moves on at once to the new-game screen 12.
				    case 4: // '\004'
				        IntroScreen loadScreen = intro;
				        IntroScreen loader = loadScreen;
				        loadScreen.stage++;
				        setRgbColor(0, 0, 0);
				        gfx.clipRect(0, 0, 240, 320);
				        setRgbColor(255, 255, 255);
				        gfx.drawString(120, 160, "加载中…", 17);
				        switch(screenId)
				        {
				        case 39: // '\''
				            setScreen(2, 12, true);
				            break;

				        // Screen 40 waits until stage reaches 10, which takes ten paints. It then
				        // enters screen 14, pauses gameplay, updates and resets it, and clears
				        // stage.
				        case 40: // '('
				            if(loader.stage == 10)
				            {
				                setScreen(2, 14, true);
				                loader.setStage(0);
				                gameplay.setPaused(true);
				                gameplay.update();
				                gameplay.reset();
				                loader.stage = 0;
				            }
				            break;
				        }
				        break;
				    }
		        } else
		        {
		            // Pause display: a black screen with a prompt to press confirm to continue,
		            // matching keyPressed's -5 resume.
		            applyRgbColor(0, 0, 0);
		            GameUtil.fillScreen(0, 0, 240, 320);
		            fillRect(0, 0, 240, 320);
		            applyRgbColor(255, 255, 255);
		            gfx.drawString(120, 149, "按确认键继续游戏", 17);
		        }
		    }catch(Exception e) {
		    	e.printStackTrace();
		    }
        return;
    }

    /**
     * Writes the three settings as 12 characters in the order sound, frame rate, vibration. The
     * offsets 0, 4 and 8 are the ones the constructor reads from.
     */
    static void saveSettings()
    {
        char[] data = new char[12];
        GameUtil.writeInt(settings[0], data, 0);
        GameUtil.writeInt(settings[2], data, 4);
        GameUtil.writeInt(settings[1], data, 8);
        GameUtil.writeChars(data, recordStoreName, 12);
    }

    /**
     * Changes both group and screen. needRedraw is cleared so the new screen redraws its backdrop.
     * With enter false, enterScreen's loading and resets are skipped.
     */
    static void setScreen(int state, int id, boolean enter)
    {
        screenState = state;
        screenId = id;
        needRedraw = false;
        if(enter)
            enterScreen();
    }

    /**
     * Changes the screen within the current group; otherwise the same as setScreen.
     */
    static void setSubScreen(int id, boolean enter)
    {
        screenId = id;
        needRedraw = false;
        if(enter)
            enterScreen();
    }

    // Level 0 leaves the volume untouched; other levels map to steps of 20.
    private static void applySoundLevel()
    {
        if(settings[0] == 0)
            return;
        // For example level 3 gives volume 60 and level 5 gives 100.
        ticker.volume = settings[0] * 20;
    }

    /**
     * Steps the sound level by index and wraps it within 0..5: 5 + 1 becomes 0 and 0 - 1 becomes
     * 5. The new level is applied at once.
     */
    static void cycleSoundLevel(int index)
    {
        settings[0] += index;
        if(settings[0] < 0)
            settings[0] = 5;
        else
        if(settings[0] > 5)
            settings[0] = 0;
        applySoundLevel();
    }

    /**
     * Flips vibration between 0 and 1. Turning it on gives a 100 ms vibration as feedback.
     */
    static void toggleVibration()
    {
        settings[1] = settings[1] == 0 ? 1 : 0;
        if(settings[1] != 0)
        {
            int duration = 100;
            Display.getDisplay(JinKwang.getInstance()).vibrate(duration);
        }
    }

    /**
     * Steps the frame-rate setting and wraps it within 0..4; the run loop reads the new value on
     * its next pass.
     */
    static void cycleFrameRate(int index)
    {
        settings[2] += index;
        if(settings[2] < 0)
            settings[2] = 4;
        else
        if(settings[2] > 4)
            settings[2] = 0;
    }
    
	/**
	 * Draws with the Graphics from the last paint, so graphics must already be set.
	 */
	public static void fillRect(int i, int j, int k, int l)
    {
        graphics.fillRect(i, j, k, l);
    }

    static void setDrawColor(int color)
    {
        graphics.setColor(color);
    }

    public static void setColor(int color)
    {
        graphics.setColor(color);
    }

    private static void applyRgbColor(int r, int g, int b)
    {
        graphics.setColor(r, g, b);
    }

    public static void setRgbColor(int r, int g, int b)
    {
        graphics.setColor(r, g, b);
    }

    /**
     * Fills the fixed 240x320 area, not gfx.screenWidth by gfx.screenHeight.
     */
    public static void fillScreenWith(int color)
    {
        graphics.setColor(color);
        fillRect(0, 0, 240, 320);
    }

    public static void fillScreenRgb(int r, int g, int b)
    {
        applyRgbColor(r, g, b);
        fillRect(0, 0, 240, 320);
    }

    /**
     * Any failure, such as a missing resource, gives null. Callers check their slot for null
     * before calling, so a failed load is tried again on the next entry or paint.
     */
    public static Image loadImage(String path)
    {
        Image image;
        try
        {
            image = Image.createImage(path);
        }
        catch(Exception ex)
        {
            image = null;
        }
        return image;
    }

    /**
     * Returns sine times 1000 for whole degrees. Java's % keeps the sign, so -30 % 360 is -30 and
     * the result is -sinTable[30] = -500. 390 becomes 30 and gives 500.
     */
    static int sinDeg(int angle)
    {
        int val;
        if((angle %= 360) < 0)
            val = -1 * sinTable[Math.abs(angle)];
        else
            val = sinTable[Math.abs(angle)];
        return val;
    }

    /**
     * Cosine is even, so the absolute value of angle % 360 is enough; for example -60 and 60 both
     * read cosTable[60] = 499.
     */
    static int cosDeg(int angle)
    {
        int val = angle % 360;
        val = cosTable[Math.abs(val)];
        return val;
    }

    /**
     * Entry actions for the current screen, run only when setScreen or setSubScreen is called with
     * enter set. They load images, zero timers and prepare panel or map state before the first
     * paint of that screen.
     */
    private static void enterScreen()
    {
        switch(screenState)
        {
        default:
            break;

        case 0: // '\0'
        {
            MenuState menuState = menu;
            GameUtil gfx = GameCanvas.gfx;
            // Every menu entry loads any missing intro frames 0..38, one slot per frame of
            // images[12].
            for(int i = 0; i < 39; i++)
            {
                if(gfx.images[12][i] == null)
                    gfx.images[12][i] = loadImage((new StringBuffer("/ImgIntro/ImgIntro[")).append(i).append("].png").toString());
            }

            gfx.flush();
            if(gfx.images[10][244] == null)
                gfx.images[10][244] = loadImage("/ImgUI/ImgUI[244].png");
            // The menu timer restarts at every menu screen change, and screen 4 also starts sound
            // 0.
            menuState.timer = 0;
            switch(screenId)
            {
            case 3: // '\003'
            default:
                break;

            case 4: // '\004'
                gfx.playSound(0);
                break;
            }
            break;
        }

        case 1: // '\001'
            intro.enter();
            break;

        // The second intro restarts its frame count each time it is entered.
        case 3: // '\003'
            IntroScreen2 intro2 = introScreen2;
            intro2.frameCounter = 0; 
            break;

        case 2: // '\002'
        {
            GameplayScreen play = gameplay;
            switch(screenId)
            {
            case 12: // '\f'
            default:
                break;

            // Each gameplay screen opens its own subsystem: the page controller, gameplay, or one
            // of the panel's opening modes.
            case 13: // '\r'
                pageController.enter();
                break;

            case 14: // '\016'
                play.enter();
                break;

            case 15: // '\017'
                panel.open();
                break;

            case 16: // '\020'
                panel.setTab(20);
                break;

            case 17: // '\021'
                panel.openFirst();
                break;

            case 18: // '\022'
                panel.openSecond();
                break;

            case 19: // '\023'
                panel.openThird();
                break;

            // Map screen: GameUtil state and the map's movement fields are reset, every panel is
            // reset, and the camera returns to (0, 0).
            case 20: // '\024'
            	MapState map = mapState;
            	GameUtil.reset();
                needRedraw = false;
                map.phase = 0;
                map.active = true;
                map.step = 0;
                map.pathIndex = 0;
                map.moving = false;
                map.target = 0;
                map.visible = true;
                map.locked = true;
                map.dir = 0;
                map.speed = 5;
                SelectionPanel.resetAll();
                map.done = false;
                gfx.camX = 0;
                gfx.camY = 0;
                gfx.scrollState.active = false;
                break;

            // The cursor's node entry supplies the region (field 0) and position (fields 1 and 2)
            // for the bobbing marker. The quest target comes from cursor values field 0 when that
            // field is 0 or more.
            case 21: // '\025'
            	WorldMap v1 = worldMap;
                v1.targetX = gfx.fieldOf(MapData.nodes[v1.cursor.index], 0);
                v1.targetPos[0] = gfx.fieldOf(MapData.nodes[v1.cursor.index], 1);
                v1.targetPos[1] = gfx.fieldOf(MapData.nodes[v1.cursor.index], 2);
                int flag;
                if((flag = GameUtil.getField(battle.cursor.values, 0)) >= 0)
                {
                    int nodeIndex = gfx.fieldOf(SpriteIndex.indices, flag);
                    // Quest 14 with field 2 still 0 uses node entry 67 instead of its usual
                    // lookup.
                    if(14 == flag && gfx.fieldOf(battle.cursor.values, 2) == 0)
                        nodeIndex = 67;
                    v1.targetNode = gfx.fieldOf(MapData.nodes[nodeIndex], 0);
                    v1.pos[0] = gfx.fieldOf(MapData.nodes[nodeIndex], 1);
                    v1.pos[1] = gfx.fieldOf(MapData.nodes[nodeIndex], 2);
                }
                // The map opens on the region of the cursor's node.
                v1.node = v1.targetX;
                GameUtil.reset();
                GameUtil.setMode(14);
                break;

            // Defeat screen starts on option 0, clears the dirty flag and draws the first option's
            // sprite.
            case 22: // '\026'
                GameUtil.reset();
                panel.index = 0;
                play.dirty = false;
                gfx.drawSprite(play.sprites[panel.index], (short)1, 9, false);
                break;
            }
            break;
        }
        }
    }
    
    // Sine and cosine per whole degree, scaled by 1000
    static
    {
        // Entries 0 and 180 are never set, so they keep Java's default 0. Negative angles are
        // handled by sinDeg rather than stored.
        sinTable = new int[360];
        sinTable[1] = 17;
        sinTable[2] = 34;
        sinTable[3] = 52;
        sinTable[4] = 69;
        sinTable[5] = 87;
        sinTable[6] = 104;
        sinTable[7] = 121;
        sinTable[8] = 139;
        sinTable[9] = 156;
        sinTable[10] = 173;
        sinTable[11] = 190;
        sinTable[12] = 207;
        sinTable[13] = 224;
        sinTable[14] = 241;
        sinTable[15] = 258;
        sinTable[16] = 275;
        sinTable[17] = 292;
        sinTable[18] = 309;
        sinTable[19] = 325;
        sinTable[20] = 342;
        sinTable[21] = 358;
        sinTable[22] = 374;
        sinTable[23] = 390;
        sinTable[24] = 406;
        sinTable[25] = 422;
        sinTable[26] = 438;
        sinTable[27] = 453;
        sinTable[28] = 469;
        sinTable[29] = 484;
        sinTable[30] = 500;
        sinTable[31] = 515;
        sinTable[32] = 529;
        sinTable[33] = 544;
        sinTable[34] = 559;
        sinTable[35] = 573;
        sinTable[36] = 587;
        sinTable[37] = 601;
        sinTable[38] = 615;
        sinTable[39] = 629;
        sinTable[40] = 642;
        sinTable[41] = 656;
        sinTable[42] = 669;
        sinTable[43] = 681;
        sinTable[44] = 694;
        sinTable[45] = 707;
        sinTable[46] = 719;
        sinTable[47] = 731;
        sinTable[48] = 743;
        sinTable[49] = 754;
        sinTable[50] = 766;
        sinTable[51] = 777;
        sinTable[52] = 788;
        sinTable[53] = 798;
        sinTable[54] = 809;
        sinTable[55] = 819;
        sinTable[56] = 829;
        sinTable[57] = 838;
        sinTable[58] = 848;
        sinTable[59] = 857;
        sinTable[60] = 866;
        sinTable[61] = 874;
        sinTable[62] = 882;
        sinTable[63] = 891;
        sinTable[64] = 898;
        sinTable[65] = 906;
        sinTable[66] = 913;
        sinTable[67] = 920;
        sinTable[68] = 927;
        sinTable[69] = 933;
        sinTable[70] = 939;
        sinTable[71] = 945;
        sinTable[72] = 951;
        sinTable[73] = 956;
        sinTable[74] = 961;
        sinTable[75] = 965;
        sinTable[76] = 970;
        sinTable[77] = 974;
        sinTable[78] = 978;
        sinTable[79] = 981;
        sinTable[80] = 984;
        sinTable[81] = 987;
        sinTable[82] = 990;
        sinTable[83] = 992;
        sinTable[84] = 994;
        sinTable[85] = 996;
        sinTable[86] = 997;
        sinTable[87] = 998;
        sinTable[88] = 999;
        sinTable[89] = 999;
        sinTable[90] = 999;
        sinTable[91] = 999;
        sinTable[92] = 999;
        sinTable[93] = 998;
        sinTable[94] = 997;
        sinTable[95] = 996;
        sinTable[96] = 994;
        sinTable[97] = 992;
        sinTable[98] = 990;
        sinTable[99] = 987;
        sinTable[100] = 984;
        sinTable[101] = 981;
        sinTable[102] = 978;
        sinTable[103] = 974;
        sinTable[104] = 970;
        sinTable[105] = 965;
        sinTable[106] = 961;
        sinTable[107] = 956;
        sinTable[108] = 951;
        sinTable[109] = 945;
        sinTable[110] = 939;
        sinTable[111] = 933;
        sinTable[112] = 927;
        sinTable[113] = 920;
        sinTable[114] = 913;
        sinTable[115] = 906;
        sinTable[116] = 898;
        sinTable[117] = 891;
        sinTable[118] = 882;
        sinTable[119] = 874;
        sinTable[120] = 866;
        sinTable[121] = 857;
        sinTable[122] = 848;
        sinTable[123] = 838;
        sinTable[124] = 829;
        sinTable[125] = 819;
        sinTable[126] = 809;
        sinTable[127] = 798;
        sinTable[128] = 788;
        sinTable[129] = 777;
        sinTable[130] = 766;
        sinTable[131] = 754;
        sinTable[132] = 743;
        sinTable[133] = 731;
        sinTable[134] = 719;
        sinTable[135] = 707;
        sinTable[136] = 694;
        sinTable[137] = 681;
        sinTable[138] = 669;
        sinTable[139] = 656;
        sinTable[140] = 642;
        sinTable[141] = 629;
        sinTable[142] = 615;
        sinTable[143] = 601;
        sinTable[144] = 587;
        sinTable[145] = 573;
        sinTable[146] = 559;
        sinTable[147] = 544;
        sinTable[148] = 529;
        sinTable[149] = 515;
        sinTable[150] = 499;
        sinTable[151] = 484;
        sinTable[152] = 469;
        sinTable[153] = 453;
        sinTable[154] = 438;
        sinTable[155] = 422;
        sinTable[156] = 406;
        sinTable[157] = 390;
        sinTable[158] = 374;
        sinTable[159] = 358;
        sinTable[160] = 342;
        sinTable[161] = 325;
        sinTable[162] = 309;
        sinTable[163] = 292;
        sinTable[164] = 275;
        sinTable[165] = 258;
        sinTable[166] = 241;
        sinTable[167] = 224;
        sinTable[168] = 207;
        sinTable[169] = 190;
        sinTable[170] = 173;
        sinTable[171] = 156;
        sinTable[172] = 139;
        sinTable[173] = 121;
        sinTable[174] = 104;
        sinTable[175] = 87;
        sinTable[176] = 69;
        sinTable[177] = 52;
        sinTable[178] = 34;
        sinTable[179] = 17;
        sinTable[181] = -17;
        sinTable[182] = -34;
        sinTable[183] = -52;
        sinTable[184] = -69;
        sinTable[185] = -87;
        sinTable[186] = -104;
        sinTable[187] = -121;
        sinTable[188] = -139;
        sinTable[189] = -156;
        sinTable[190] = -173;
        sinTable[191] = -190;
        sinTable[192] = -207;
        sinTable[193] = -224;
        sinTable[194] = -241;
        sinTable[195] = -258;
        sinTable[196] = -275;
        sinTable[197] = -292;
        sinTable[198] = -309;
        sinTable[199] = -325;
        sinTable[200] = -342;
        sinTable[201] = -358;
        sinTable[202] = -374;
        sinTable[203] = -390;
        sinTable[204] = -406;
        sinTable[205] = -422;
        sinTable[206] = -438;
        sinTable[207] = -453;
        sinTable[208] = -469;
        sinTable[209] = -484;
        sinTable[210] = -500;
        sinTable[211] = -515;
        sinTable[212] = -529;
        sinTable[213] = -544;
        sinTable[214] = -559;
        sinTable[215] = -573;
        sinTable[216] = -587;
        sinTable[217] = -601;
        sinTable[218] = -615;
        sinTable[219] = -629;
        sinTable[220] = -642;
        sinTable[221] = -656;
        sinTable[222] = -669;
        sinTable[223] = -681;
        sinTable[224] = -694;
        sinTable[225] = -707;
        sinTable[226] = -719;
        sinTable[227] = -731;
        sinTable[228] = -743;
        sinTable[229] = -754;
        sinTable[230] = -766;
        sinTable[231] = -777;
        sinTable[232] = -788;
        sinTable[233] = -798;
        sinTable[234] = -809;
        sinTable[235] = -819;
        sinTable[236] = -829;
        sinTable[237] = -838;
        sinTable[238] = -848;
        sinTable[239] = -857;
        sinTable[240] = -866;
        sinTable[241] = -874;
        sinTable[242] = -882;
        sinTable[243] = -891;
        sinTable[244] = -898;
        sinTable[245] = -906;
        sinTable[246] = -913;
        sinTable[247] = -920;
        sinTable[248] = -927;
        sinTable[249] = -933;
        sinTable[250] = -939;
        sinTable[251] = -945;
        sinTable[252] = -951;
        sinTable[253] = -956;
        sinTable[254] = -961;
        sinTable[255] = -965;
        sinTable[256] = -970;
        sinTable[257] = -974;
        sinTable[258] = -978;
        sinTable[259] = -981;
        sinTable[260] = -984;
        sinTable[261] = -987;
        sinTable[262] = -990;
        sinTable[263] = -992;
        sinTable[264] = -994;
        sinTable[265] = -996;
        sinTable[266] = -997;
        sinTable[267] = -998;
        sinTable[268] = -999;
        sinTable[269] = -999;
        sinTable[270] = -999;
        sinTable[271] = -999;
        sinTable[272] = -999;
        sinTable[273] = -998;
        sinTable[274] = -997;
        sinTable[275] = -996;
        sinTable[276] = -994;
        sinTable[277] = -992;
        sinTable[278] = -990;
        sinTable[279] = -987;
        sinTable[280] = -984;
        sinTable[281] = -981;
        sinTable[282] = -978;
        sinTable[283] = -974;
        sinTable[284] = -970;
        sinTable[285] = -965;
        sinTable[286] = -961;
        sinTable[287] = -956;
        sinTable[288] = -951;
        sinTable[289] = -945;
        sinTable[290] = -939;
        sinTable[291] = -933;
        sinTable[292] = -927;
        sinTable[293] = -920;
        sinTable[294] = -913;
        sinTable[295] = -906;
        sinTable[296] = -898;
        sinTable[297] = -891;
        sinTable[298] = -882;
        sinTable[299] = -874;
        sinTable[300] = -866;
        sinTable[301] = -857;
        sinTable[302] = -848;
        sinTable[303] = -838;
        sinTable[304] = -829;
        sinTable[305] = -819;
        sinTable[306] = -809;
        sinTable[307] = -798;
        sinTable[308] = -788;
        sinTable[309] = -777;
        sinTable[310] = -766;
        sinTable[311] = -754;
        sinTable[312] = -743;
        sinTable[313] = -731;
        sinTable[314] = -719;
        sinTable[315] = -707;
        sinTable[316] = -694;
        sinTable[317] = -681;
        sinTable[318] = -669;
        sinTable[319] = -656;
        sinTable[320] = -642;
        sinTable[321] = -629;
        sinTable[322] = -615;
        sinTable[323] = -601;
        sinTable[324] = -587;
        sinTable[325] = -573;
        sinTable[326] = -559;
        sinTable[327] = -544;
        sinTable[328] = -529;
        sinTable[329] = -515;
        sinTable[330] = -499;
        sinTable[331] = -484;
        sinTable[332] = -469;
        sinTable[333] = -453;
        sinTable[334] = -438;
        sinTable[335] = -422;
        sinTable[336] = -406;
        sinTable[337] = -390;
        sinTable[338] = -374;
        sinTable[339] = -358;
        sinTable[340] = -342;
        sinTable[341] = -325;
        sinTable[342] = -309;
        sinTable[343] = -292;
        sinTable[344] = -275;
        sinTable[345] = -258;
        sinTable[346] = -241;
        sinTable[347] = -224;
        sinTable[348] = -207;
        sinTable[349] = -190;
        sinTable[350] = -173;
        sinTable[351] = -156;
        sinTable[352] = -139;
        sinTable[353] = -121;
        sinTable[354] = -104;
        sinTable[355] = -87;
        sinTable[356] = -69;
        sinTable[357] = -52;
        sinTable[358] = -34;
        sinTable[359] = -17;
        
        // Entries 90 and 270 stay at the default 0. cosTable[d] holds the same values as
        // sinTable[(d + 90) % 360].
        cosTable = new int[360];
        cosTable[0] = 999;
        cosTable[1] = 999;
        cosTable[2] = 999;
        cosTable[3] = 998;
        cosTable[4] = 997;
        cosTable[5] = 996;
        cosTable[6] = 994;
        cosTable[7] = 992;
        cosTable[8] = 990;
        cosTable[9] = 987;
        cosTable[10] = 984;
        cosTable[11] = 981;
        cosTable[12] = 978;
        cosTable[13] = 974;
        cosTable[14] = 970;
        cosTable[15] = 965;
        cosTable[16] = 961;
        cosTable[17] = 956;
        cosTable[18] = 951;
        cosTable[19] = 945;
        cosTable[20] = 939;
        cosTable[21] = 933;
        cosTable[22] = 927;
        cosTable[23] = 920;
        cosTable[24] = 913;
        cosTable[25] = 906;
        cosTable[26] = 898;
        cosTable[27] = 891;
        cosTable[28] = 882;
        cosTable[29] = 874;
        cosTable[30] = 866;
        cosTable[31] = 857;
        cosTable[32] = 848;
        cosTable[33] = 838;
        cosTable[34] = 829;
        cosTable[35] = 819;
        cosTable[36] = 809;
        cosTable[37] = 798;
        cosTable[38] = 788;
        cosTable[39] = 777;
        cosTable[40] = 766;
        cosTable[41] = 754;
        cosTable[42] = 743;
        cosTable[43] = 731;
        cosTable[44] = 719;
        cosTable[45] = 707;
        cosTable[46] = 694;
        cosTable[47] = 681;
        cosTable[48] = 669;
        cosTable[49] = 656;
        cosTable[50] = 642;
        cosTable[51] = 629;
        cosTable[52] = 615;
        cosTable[53] = 601;
        cosTable[54] = 587;
        cosTable[55] = 573;
        cosTable[56] = 559;
        cosTable[57] = 544;
        cosTable[58] = 529;
        cosTable[59] = 515;
        cosTable[60] = 499;
        cosTable[61] = 484;
        cosTable[62] = 469;
        cosTable[63] = 453;
        cosTable[64] = 438;
        cosTable[65] = 422;
        cosTable[66] = 406;
        cosTable[67] = 390;
        cosTable[68] = 374;
        cosTable[69] = 358;
        cosTable[70] = 342;
        cosTable[71] = 325;
        cosTable[72] = 309;
        cosTable[73] = 292;
        cosTable[74] = 275;
        cosTable[75] = 258;
        cosTable[76] = 241;
        cosTable[77] = 224;
        cosTable[78] = 207;
        cosTable[79] = 190;
        cosTable[80] = 173;
        cosTable[81] = 156;
        cosTable[82] = 139;
        cosTable[83] = 121;
        cosTable[84] = 104;
        cosTable[85] = 87;
        cosTable[86] = 69;
        cosTable[87] = 52;
        cosTable[88] = 34;
        cosTable[89] = 17;
        cosTable[91] = -17;
        cosTable[92] = -34;
        cosTable[93] = -52;
        cosTable[94] = -69;
        cosTable[95] = -87;
        cosTable[96] = -104;
        cosTable[97] = -121;
        cosTable[98] = -139;
        cosTable[99] = -156;
        cosTable[100] = -173;
        cosTable[101] = -190;
        cosTable[102] = -207;
        cosTable[103] = -224;
        cosTable[104] = -241;
        cosTable[105] = -258;
        cosTable[106] = -275;
        cosTable[107] = -292;
        cosTable[108] = -309;
        cosTable[109] = -325;
        cosTable[110] = -342;
        cosTable[111] = -358;
        cosTable[112] = -374;
        cosTable[113] = -390;
        cosTable[114] = -406;
        cosTable[115] = -422;
        cosTable[116] = -438;
        cosTable[117] = -453;
        cosTable[118] = -469;
        cosTable[119] = -484;
        cosTable[120] = -500;
        cosTable[121] = -515;
        cosTable[122] = -529;
        cosTable[123] = -544;
        cosTable[124] = -559;
        cosTable[125] = -573;
        cosTable[126] = -587;
        cosTable[127] = -601;
        cosTable[128] = -615;
        cosTable[129] = -629;
        cosTable[130] = -642;
        cosTable[131] = -656;
        cosTable[132] = -669;
        cosTable[133] = -681;
        cosTable[134] = -694;
        cosTable[135] = -707;
        cosTable[136] = -719;
        cosTable[137] = -731;
        cosTable[138] = -743;
        cosTable[139] = -754;
        cosTable[140] = -766;
        cosTable[141] = -777;
        cosTable[142] = -788;
        cosTable[143] = -798;
        cosTable[144] = -809;
        cosTable[145] = -819;
        cosTable[146] = -829;
        cosTable[147] = -838;
        cosTable[148] = -848;
        cosTable[149] = -857;
        cosTable[150] = -866;
        cosTable[151] = -874;
        cosTable[152] = -882;
        cosTable[153] = -891;
        cosTable[154] = -898;
        cosTable[155] = -906;
        cosTable[156] = -913;
        cosTable[157] = -920;
        cosTable[158] = -927;
        cosTable[159] = -933;
        cosTable[160] = -939;
        cosTable[161] = -945;
        cosTable[162] = -951;
        cosTable[163] = -956;
        cosTable[164] = -961;
        cosTable[165] = -965;
        cosTable[166] = -970;
        cosTable[167] = -974;
        cosTable[168] = -978;
        cosTable[169] = -981;
        cosTable[170] = -984;
        cosTable[171] = -987;
        cosTable[172] = -990;
        cosTable[173] = -992;
        cosTable[174] = -994;
        cosTable[175] = -996;
        cosTable[176] = -997;
        cosTable[177] = -998;
        cosTable[178] = -999;
        cosTable[179] = -999;
        cosTable[180] = -999;
        cosTable[181] = -999;
        cosTable[182] = -999;
        cosTable[183] = -998;
        cosTable[184] = -997;
        cosTable[185] = -996;
        cosTable[186] = -994;
        cosTable[187] = -992;
        cosTable[188] = -990;
        cosTable[189] = -987;
        cosTable[190] = -984;
        cosTable[191] = -981;
        cosTable[192] = -978;
        cosTable[193] = -974;
        cosTable[194] = -970;
        cosTable[195] = -965;
        cosTable[196] = -961;
        cosTable[197] = -956;
        cosTable[198] = -951;
        cosTable[199] = -945;
        cosTable[200] = -939;
        cosTable[201] = -933;
        cosTable[202] = -927;
        cosTable[203] = -920;
        cosTable[204] = -913;
        cosTable[205] = -906;
        cosTable[206] = -898;
        cosTable[207] = -891;
        cosTable[208] = -882;
        cosTable[209] = -874;
        cosTable[210] = -866;
        cosTable[211] = -857;
        cosTable[212] = -848;
        cosTable[213] = -838;
        cosTable[214] = -829;
        cosTable[215] = -819;
        cosTable[216] = -809;
        cosTable[217] = -798;
        cosTable[218] = -788;
        cosTable[219] = -777;
        cosTable[220] = -766;
        cosTable[221] = -754;
        cosTable[222] = -743;
        cosTable[223] = -731;
        cosTable[224] = -719;
        cosTable[225] = -707;
        cosTable[226] = -694;
        cosTable[227] = -681;
        cosTable[228] = -669;
        cosTable[229] = -656;
        cosTable[230] = -642;
        cosTable[231] = -629;
        cosTable[232] = -615;
        cosTable[233] = -601;
        cosTable[234] = -587;
        cosTable[235] = -573;
        cosTable[236] = -559;
        cosTable[237] = -544;
        cosTable[238] = -529;
        cosTable[239] = -515;
        cosTable[240] = -499;
        cosTable[241] = -484;
        cosTable[242] = -469;
        cosTable[243] = -453;
        cosTable[244] = -438;
        cosTable[245] = -422;
        cosTable[246] = -406;
        cosTable[247] = -390;
        cosTable[248] = -374;
        cosTable[249] = -358;
        cosTable[250] = -342;
        cosTable[251] = -325;
        cosTable[252] = -309;
        cosTable[253] = -292;
        cosTable[254] = -275;
        cosTable[255] = -258;
        cosTable[256] = -241;
        cosTable[257] = -224;
        cosTable[258] = -207;
        cosTable[259] = -190;
        cosTable[260] = -173;
        cosTable[261] = -156;
        cosTable[262] = -139;
        cosTable[263] = -121;
        cosTable[264] = -104;
        cosTable[265] = -87;
        cosTable[266] = -69;
        cosTable[267] = -52;
        cosTable[268] = -34;
        cosTable[269] = -17;
        cosTable[271] = 17;
        cosTable[272] = 34;
        cosTable[273] = 52;
        cosTable[274] = 69;
        cosTable[275] = 87;
        cosTable[276] = 104;
        cosTable[277] = 121;
        cosTable[278] = 139;
        cosTable[279] = 156;
        cosTable[280] = 173;
        cosTable[281] = 190;
        cosTable[282] = 207;
        cosTable[283] = 224;
        cosTable[284] = 241;
        cosTable[285] = 258;
        cosTable[286] = 275;
        cosTable[287] = 292;
        cosTable[288] = 309;
        cosTable[289] = 325;
        cosTable[290] = 342;
        cosTable[291] = 358;
        cosTable[292] = 374;
        cosTable[293] = 390;
        cosTable[294] = 406;
        cosTable[295] = 422;
        cosTable[296] = 438;
        cosTable[297] = 453;
        cosTable[298] = 469;
        cosTable[299] = 484;
        cosTable[300] = 500;
        cosTable[301] = 515;
        cosTable[302] = 529;
        cosTable[303] = 544;
        cosTable[304] = 559;
        cosTable[305] = 573;
        cosTable[306] = 587;
        cosTable[307] = 601;
        cosTable[308] = 615;
        cosTable[309] = 629;
        cosTable[310] = 642;
        cosTable[311] = 656;
        cosTable[312] = 669;
        cosTable[313] = 681;
        cosTable[314] = 694;
        cosTable[315] = 707;
        cosTable[316] = 719;
        cosTable[317] = 731;
        cosTable[318] = 743;
        cosTable[319] = 754;
        cosTable[320] = 766;
        cosTable[321] = 777;
        cosTable[322] = 788;
        cosTable[323] = 798;
        cosTable[324] = 809;
        cosTable[325] = 819;
        cosTable[326] = 829;
        cosTable[327] = 838;
        cosTable[328] = 848;
        cosTable[329] = 857;
        cosTable[330] = 866;
        cosTable[331] = 874;
        cosTable[332] = 882;
        cosTable[333] = 891;
        cosTable[334] = 898;
        cosTable[335] = 906;
        cosTable[336] = 913;
        cosTable[337] = 920;
        cosTable[338] = 927;
        cosTable[339] = 933;
        cosTable[340] = 939;
        cosTable[341] = 945;
        cosTable[342] = 951;
        cosTable[343] = 956;
        cosTable[344] = 961;
        cosTable[345] = 965;
        cosTable[346] = 970;
        cosTable[347] = 974;
        cosTable[348] = 978;
        cosTable[349] = 981;
        cosTable[350] = 984;
        cosTable[351] = 987;
        cosTable[352] = 990;
        cosTable[353] = 992;
        cosTable[354] = 994;
        cosTable[355] = 996;
        cosTable[356] = 997;
        cosTable[357] = 998;
        cosTable[358] = 999;
        cosTable[359] = 999;
    }
    
}

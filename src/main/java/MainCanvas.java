/*
 * Runs a full-screen MIDlet game from one canvas that owns every screen object, drives the frame
 * loop on its own thread and routes keys and painting through a two-level state: gameState picks
 * the screen family and eSceneID the scene within it. The constructor builds the screens, applies
 * default settings, overlays saved settings read through GameRenderer.loadRecord, sizes the image
 * banks and enters the first title scene before starting the thread. Each loop pass advances
 * shared frame counters, requests a repaint and sleeps to hold the chosen frame delay. paint both
 * draws and advances the current scene, often switching scenes itself through setState or
 * setScene. A switch clears sceneReady and, when forced, runs enterScene to load images and reset
 * that scene's fields; static helpers expose the current Graphics, the settings and fixed-point
 * sine and cosine lookups to other classes.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all state sits in static fields so other classes can reach the screens, settings and
 * Graphics without holding a reference. Each new instance overwrites these statics in its
 * constructor.
 */
public class MainCanvas extends FullCanvas implements Runnable {

    /**
     * Set by the constructor. run uses it to shut the application down once exitRequested turns
     * false.
     */
    static JinKwang midlet;
    /**
     * Holds the Graphics passed to the most recent paint call. The static drawing helpers below
     * draw through it, so they only reach the screen while paint is running.
     */
    static Graphics g;
    /**
     * Re-fetched from g through DirectUtils at the start of every paint, so it always wraps the
     * current frame's Graphics.
     */
    static DirectGraphics dg;
    /**
     * Created once in the constructor with face 0, style 0 and size 8 (system face, plain, small
     * in MIDP Font constants). It is set on g again at every paint.
     */
    private Font f;

    /**
     * Milliseconds per frame. run recomputes it from settings[2] at the top of every pass, so the
     * initial 100 only lasts until the first pass.
     */
    private int frameDelay = 100;


    /**
     * Only written here, through setRunning and the constructor.
     */
    private static boolean bRun;
    /**
     * settings[0] is a level from 0 to 5 that drives the sound volume, settings[1] is the
     * vibration flag (0 or 1) and settings[2] is a speed step from 0 to 4 that selects frameDelay.
     * saveSettings and the constructor store them in the order 0, 2, 1.
     */
    static int[] settings = new int[3];

    /**
     * Selects which screen object gets keys and paint: 0 uses titleScreen, 1 uses
     * introScreen.drawScreen, 2 uses gameScreen and its helpers, 3 uses cutsceneScreen and 4 uses
     * introScreen.updateLoading.
     */
    private static int gameState;

    /**
     * Scene number within the current gameState. The numbers are unique across states: 1 to 5 are
     * handled under state 0, 6 to 11 under state 1 and 12 to 22 under state 2.
     */
    static int eSceneID;
    static boolean initialized;

    /**
     * The SoundManager. hideNotify stops it, run adds each frame's delay to its playTime,
     * applyStageOffset sets its volume and keyPressed reads its current value when resuming.
     */
    static SoundManager menuScreen;
    /**
     * Shared renderer: it holds imageBank, the screen size in scratchCounter and pageIndex, and
     * the screen centre in lineCount and wrapFlag.
     */
    static GameRenderer assets;
    static IntroScreen titleScreen;
    /**
     * Despite its name this is the MainMenuScreen. It handles keys and drawing for state 1 and the
     * loading work of state 4.
     */
    static MainMenuScreen introScreen;
    static StageController gameScreen;
    private static EndingScreen cutsceneScreen;
    static HudRenderer camera;
    /**
     * The TradePanel. Scenes 15, 17, 18 and 22 of state 2 use it.
     */
    static TradePanel battleScreen;
    static BattleScene shopScreen;
    /**
     * The MenuPanel. Scene 20 draws it and resets its fields on entry, and scene 11 resets its
     * cursor.
     */
    static MenuPanel creditsScreen;
    /**
     * The EventScript. Scene 12 loads event 0 into it and scene 13 draws and updates it every
     * frame.
     */
    static EventScript mapScreen;
    static StageMap menuItems;

    static boolean needsSave = false;
    static boolean dirtyFlag = false;
    static boolean loadedFlag = false;

    private static boolean showDebug = false;
    private static boolean showFps = false;
    static boolean trialMode = false;

    static boolean soundEnabled = true;
    static boolean vibrateEnabled = true;

    /**
     * Set by hideNotify when the canvas is hidden. While true, paint shows only the pause screen
     * and keyPressed waits for key code -5.
     */
    private boolean paused = false;

    /**
     * Frame counter that run advances once per loop pass. It wraps to 0 at 5040, which divides
     * evenly by every number from 1 to 10, so tick % n for any such n keeps its cycle across the
     * wrap.
     */
    static int tick = 0;
    /**
     * Alternates 0, 1, 0, 1 on successive frames.
     */
    static int phase2 = 0;
    /**
     * Cycles 0 to 5, advancing once per frame.
     */
    static int phase6 = 0;

    /**
     * Time at which the previous loop pass ended. run measures the current pass against it to
     * decide how long to sleep.
     */
    private long lastFrameTime = 0;
    private int frameElapsed = 0;
    /**
     * While true the loop keeps running. When other code sets it false, the next pass issues a
     * platform request, destroys the MIDlet and ends the thread.
     */
    static boolean exitRequested = true;

    /**
     * Record name under which saveSettings writes the three settings and from which the
     * constructor reads them back.
     */
    private static String recordName = "OpData";

    /**
     * Cleared by every setState and setScene call, and by enterScene for scenes 6 and 20.
     */
    static boolean sceneReady;

    /**
     * Order matters here. The screen objects must exist before applyStageOffset touches
     * menuScreen.volume and before enterScene runs. The settings must be initialised before the
     * saved record can overwrite them. The thread starts last, so the first paint sees a fully
     * built state.
     */
    public MainCanvas(JinKwang appMidlet) {
        midlet = appMidlet;
        menuScreen = new SoundManager(this);
        assets = new GameRenderer();
        titleScreen = new IntroScreen();
        introScreen = new MainMenuScreen();
        gameScreen = new StageController();
        cutsceneScreen = new EndingScreen();
        camera = new HudRenderer();
        battleScreen = new TradePanel();
        shopScreen = new BattleScene();
        creditsScreen = new MenuPanel();
        mapScreen = new EventScript();
        menuItems = new StageMap();

        // With settings[0] = 5, applyStageOffset sets the volume to 5 × 20 = 100. cycleSpeed(0)
        // only range-checks the current value, and settings[2] is then forced to 4, which run maps
        // to an 80 ms frame delay.
        bRun = true;
        initialized = false;
        settings[0] = 5;
        applyStageOffset();
        cycleSpeed(0);
        settings[2] = 4;

        byte[] rmsData;
        // The record is read only if present. Its three four-byte slots at offsets 0, 4 and 8 fill
        // settings[0], settings[2] and settings[1] in that order, matching the layout that
        // saveSettings writes. Each slot is zeroed before readIntLE is called with it.
        if (GameRenderer.loadRecord(recordName) != null) {
            rmsData = GameRenderer.loadRecord(recordName);
            if (rmsData != null) {
                settings[0] = 0;
                settings[0] = GameRenderer.readIntLE(settings[0], rmsData, 0);
                settings[2] = 0;
                settings[2] = GameRenderer.readIntLE(settings[2], rmsData, 4);
                settings[1] = 0;
                settings[1] = GameRenderer.readIntLE(settings[1], rmsData, 8);
            }
        }

        // Sizes the image slots in each bank. The draw and enter code later fills them lazily by
        // index, so an index used there must stay below the size given here: bank 13 holds 16 logo
        // frames and bank 10 holds 268 UI images.
        assets.imageBank[12] = new Image[1];
        assets.imageBank[13] = new Image[16];
        assets.imageBank[11] = new Image[141];
        assets.imageBank[10] = new Image[268];
        assets.imageBank[9] = new Image[1];
        assets.imageBank[8] = new Image[148];
        assets.imageBank[7] = new Image[6];
        assets.imageBank[6] = new Image[227];
        assets.imageBank[5] = new Image[23];
        assets.imageBank[4] = new Image[60];
        assets.imageBank[3] = new Image[78];
        assets.imageBank[2] = new Image[206];
        assets.imageBank[0] = new Image[240];

        // Screen width 176 and height 208, the same values the fill helpers use. Halving them
        // gives the centre point (88, 104) in lineCount and wrapFlag, where the title scene draws
        // its centred logo frames.
        assets.scratchCounter = 176;
        assets.pageIndex = 208;
        assets.lineCount = assets.scratchCounter / 2;
        assets.wrapFlag = assets.pageIndex / 2;
        camera.cursorX = 0;
        camera.cursorY = 0;
        battleScreen.panelX = 0;
        battleScreen.panelY = 0;
        battleScreen.windowX = 0;
        battleScreen.windowY = 0;
        // Points the six slots of each Catalog group at its item arrays before any screen code
        // indexes the groups.
        Catalog.groupA[0] = Catalog.itemA0;
        Catalog.groupA[1] = Catalog.itemA1;
        Catalog.groupA[2] = Catalog.itemA2;
        Catalog.groupA[3] = Catalog.itemA3;
        Catalog.groupA[4] = Catalog.itemA4;
        Catalog.groupA[5] = Catalog.itemA5;
        Catalog.groupC[0] = Catalog.itemC0;
        Catalog.groupC[1] = Catalog.itemC1;
        Catalog.groupC[2] = Catalog.itemC2;
        Catalog.groupC[3] = Catalog.itemC3;
        Catalog.groupC[4] = Catalog.itemC4;
        Catalog.groupC[5] = Catalog.itemC5;
        Catalog.groupB[0] = Catalog.itemB0;
        Catalog.groupB[1] = Catalog.itemB1;
        Catalog.groupB[2] = Catalog.itemB2;
        Catalog.groupB[3] = Catalog.itemB3;
        Catalog.groupB[4] = Catalog.itemB4;
        Catalog.groupB[5] = Catalog.itemB5;
        gameScreen.textEffect.frame = 0;
        assets.scrollState.active = false;
        // Sets hasSave before readHeader runs. Scene 2 of the title sequence later checks this
        // flag, clears it and calls writeHeader once.
        introScreen.hasSave = true;
        introScreen.readHeader();
        // Starts at state 0, scene 1 with force set, so enterScene resets titleScreen.blinkTick to
        // 0 before the first frame.
        setState(0, 1, true);

        // Full-screen mode lets paint use the whole 176 × 208 area that the drawing code
        // hard-codes.
        setFullScreenMode(true);
        f = Font.getFont(0, 0, 8);

        // Starts the frame loop on a separate thread. From here on, run and the event thread both
        // touch the static state.
        new Thread(this).start();
    }

    /**
     * Only writes bRun. The frame loop in run never reads it.
     */
    static void setRunning(boolean value) {
        bRun = value;
    }

    /**
     * Key input while the canvas is paused only watches for -5. That key resumes play and, when
     * menuScreen.current is 10 or less, first passes that value to assets.pressKey. Otherwise the
     * key goes to whichever screen owns gameState.
     */
    protected void keyPressed(int keyCode) {
        if (paused) {
            if (keyCode == -5) {
                if (menuScreen.current <= 10) {
                    assets.pressKey(menuScreen.current);
                }
                paused = false;
            }
        } else {
            switch (gameState) {
                case 0: {
                    IntroScreen intro = titleScreen;
                    switch (eSceneID) {
                        case 1: {
                            // Until the player answers, the first title scene takes -6 or -7 to
                            // set settings[0] to 5 or 0. Setting ready lets paint start advancing
                            // blinkTick, which drives the logo animation.
                            if (!intro.ready) {
                                if (keyCode == -6) {
                                    intro.ready = true;
                                    settings[0] = 5;
                                } else if (keyCode == -7) {
                                    intro.ready = true;
                                    settings[0] = 0;
                                }
                            }
                            break;
                        }
                        case 4: {
                            // Any key in scene 4 moves on to scene 5. paint also does this on its
                            // own at the next frame.
                            setScene(5, true);
                            break;
                        }
                        case 5: {
                            // In scene 5 only key -5 leaves the title sequence. It enters state 1,
                            // scene 6, and enterScene then loads the UI images that scene needs.
                            if (-5 == keyCode) {
                                setState(1, 6, true);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 1: {
                    introScreen.handleKey(keyCode);
                    break;
                }
                case 2: {
                    gameScreen.onKeyPressed(keyCode);
                    break;
                }
            }
        }

        if (!bRun) {
            return;
        }
    }

    /**
     * Only state 2 reacts to a release. There, whichever key was released, key code -6 is
     * forwarded through gameScreen.onKeyPressed.
     */
    protected void keyReleased(int keyCode) {
        switch (gameState) {
            case 0: {
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                gameScreen.onKeyPressed(-6);
                break;
            }
        }
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    protected void showNotify() {
    }

    /**
     * Stops the sound and sets paused. The next paint draws the pause screen, and play resumes
     * only when key -5 arrives in keyPressed.
     */
    protected void hideNotify() {
        menuScreen.stop2();
        paused = true;
    }

    /**
     * Frame loop that runs until exitRequested turns false or any exception escapes. The try
     * encloses the whole loop, so an exception prints its trace and ends the thread for good.
     */
    public void run() {
        try {
            while (true) {
                // Maps the speed step to a frame delay: 0 gives 120 ms, 1 gives 110, 2 gives 100,
                // 3 gives 90, and 4 or any other value gives 80. The mapping is re-read every
                // pass, so a cycleSpeed change applies on the next frame.
                if (settings[2] == 0) {
                    frameDelay = 120;
                } else if (settings[2] == 1) {
                    frameDelay = 110;
                } else if (settings[2] == 2) {
                    frameDelay = 100;
                } else if (settings[2] == 3) {
                    frameDelay = 90;
                } else {
                    frameDelay = 80;
                }

                tick++;
                phase2++;
                phase6++;
                if (tick >= 5040) {
                    tick = 0;
                }
                if (phase2 >= 2) {
                    phase2 = 0;
                }
                if (phase6 >= 6) {
                    phase6 = 0;
                }

                // repaint only queues a paint request, so the game logic inside paint runs on the
                // event thread, not on this one.
                repaint();
                // Elapsed time covers the span since the previous pass ended. On the first pass
                // lastFrameTime is 0, so the long difference is truncated to an arbitrary int. A
                // negative result, from that truncation or a clock step back, is treated as a full
                // frame, which gives the short 3 ms sleep.
                frameElapsed = (int) (System.currentTimeMillis() - lastFrameTime);
                if (frameElapsed < 0) {
                    frameElapsed = frameDelay;
                }
                // Sleeps away the rest of the frame. For example, with frameDelay 100 and 30 ms
                // elapsed it sleeps 70 ms. At 100 ms or more elapsed it still sleeps 3 ms, so the
                // thread always yields at least briefly.
                if (frameElapsed < frameDelay && frameElapsed >= 0) {
                    Thread.sleep(frameDelay - frameElapsed);
                } else {
                    Thread.sleep(3L);
                }

                // Shutdown path: the platform request is attempted and any failure ignored, then
                // the MIDlet is destroyed. exitRequested is set back to true before returning,
                // which stops this thread.
                if (!exitRequested) {
                    try {
                        ((MIDlet) midlet).platformRequest("http://portal.example/go/more");
                    } catch (Exception ignored) {
                    }
                    midlet.destroyApp(true);
                    exitRequested = true;
                    return;
                }

                // playTime grows by the nominal frame delay, not by the measured time, so slow
                // frames still count as one full frame.
                menuScreen.playTime += (long) frameDelay;
                lastFrameTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints the frame and also drives scene logic: several cases advance counters or call
     * setScene and setState from here. All exceptions are caught and printed, so a failing frame
     * leaves the loop painting the next one.
     */
    public void paint(Graphics graphics) {
        try {
            g = graphics;
            g.setFont(f);
            dg = DirectUtils.getDirectGraphics(g);

            // While paused only a "press OK to continue" screen is shown
            if (paused) {
                // Pause screen: black over the full 176 × 208 area, then white text centred
                // horizontally at x = 88, near mid-height. Returning early keeps the scene logic
                // frozen while paused.
                setPenRgbRaw(0, 0, 0);
                GameRenderer.setClipRect(0, 0, 176, 208);
                fillRectangle(0, 0, 176, 208);
                setPenRgbRaw(255, 255, 255);
                assets.drawTextAligned(88, 93, "\u6309\u786e\u8ba4\u952e\u7ee7\u7eed\u6e38\u620f", 17);
                return;
            }

            switch (gameState) {
                case 0: {
                    IntroScreen intro = titleScreen;
                    switch (eSceneID) {
                        case 1: {
                            // The logo sequence lasts 120 ticks of blinkTick. Before it starts
                            // (blinkTick 0) a static splash is shown. From tick 1 to 119 the frame
                            // image sits at the centre, with three overlays chosen by tick range.
                            if (intro.blinkTick >= 120) {
                                setScene(2, true);
                            } else {
                                IntroScreen rw = intro;
                                int origX = assets.lineCount;
                                int origY = assets.wrapFlag;
                                int i;
                                // Images are loaded lazily and only if the slot is still null.
                                // loadImage returns null on failure, so a missing file is retried
                                // on each frame.
                                if (assets.imageBank[10][0] == null) {
                                    assets.imageBank[10][0] = loadImage("/img/ImgUI[0].png");
                                }
                                GameRenderer res = assets;
                                for (i = 0; i < 16; ++i) {
                                    if (res.imageBank[13][i] == null) {
                                        res.imageBank[13][i] = loadImage("/img/ImgLogo[" + i + "].png");
                                    }
                                }

                                // blinkTick stays at 0 until the player answers the first prompt.
                                // Meanwhile ImgUI[0] is centred horizontally and raised 30 px
                                // above the vertical centre, and logo 9 sits on the bottom edge
                                // with logo 10 stacked directly above it. For a 100 px wide image
                                // the x works out to (176 − 100) / 2 = 38.
                                if (rw.blinkTick == 0) {
                                    g.setColor(0);
                                    fillRectangle(0, 0, assets.scratchCounter, assets.pageIndex);
                                    assets.drawImageAt(assets.imageBank[10][0],
                                            (assets.scratchCounter - assets.imageBank[10][0].getWidth()) / 2,
                                            (assets.pageIndex - assets.imageBank[10][0].getHeight()) / 2 - 30, 0);

                                    assets.drawImageAt(assets.imageBank[13][10],
                                            (assets.scratchCounter - assets.imageBank[13][10].getWidth()) / 2,
                                            assets.pageIndex - assets.imageBank[13][9].getHeight()
                                            - assets.imageBank[13][10].getHeight(), 0);
                                    assets.drawImageAt(assets.imageBank[13][9],
                                            (assets.scratchCounter - assets.imageBank[13][9].getWidth()) / 2,
                                            assets.pageIndex - assets.imageBank[13][9].getHeight(), 0);
                                } else {
                                    // Releases key slot 5 once, on the frame where blinkTick
                                    // reaches 11.
                                    if (rw.blinkTick == 11) {
                                        GameRenderer.releaseKey(5);
                                    }
                                    assets.drawImageAt(assets.imageBank[13][8], origX, origY, 3);
                                    // Ticks 1 to 39 show logos 0, 1 and 2 side by side around the
                                    // centre. The left image ends 5 px left of centre, the middle
                                    // one starts 1 px left of it, and the right one starts its own
                                    // width plus 3 px to the right.
                                    if (rw.blinkTick != 0 && rw.blinkTick < 40) {
                                        assets.drawImageAt(assets.imageBank[13][0],
                                                origX - assets.imageBank[13][0].getWidth() - 5,
                                                origY, 3);
                                        assets.drawImageAt(assets.imageBank[13][1],
                                                origX - 1, origY, 3);
                                        assets.drawImageAt(assets.imageBank[13][2],
                                                origX + assets.imageBank[13][2].getWidth() + 3,
                                                origY, 3);
                                    } else if (rw.blinkTick != 0 && rw.blinkTick < 80) {
                                        // Ticks 40 to 79 show logo frames 5 to 7, chosen by
                                        // selected, mode and limit. Each of these steps by one
                                        // modulo 3 every painted frame, so each slot flickers
                                        // through images 5, 6 and 7 in turn.
                                        assets.drawImageAt(assets.imageBank[13][rw.selected + 5],
                                                origX - assets.imageBank[13][5].getWidth() - 5,
                                                origY, 3);
                                        assets.drawImageAt(assets.imageBank[13][rw.mode + 5],
                                                origX - 1, origY, 3);
                                        assets.drawImageAt(assets.imageBank[13][rw.limit + 5],
                                                origX + assets.imageBank[13][5].getWidth() + 3, origY, 3);
                                        rw.selected = (rw.selected + 1) % 3;
                                        if (rw.selected == 0) {
                                            rw.selected = 0;
                                        }
                                        rw.mode = (rw.mode + 1) % 3;
                                        if (rw.mode == 0) {
                                            rw.mode = 0;
                                        }
                                        rw.limit = (rw.limit + 1) % 3;
                                        if (rw.limit == 0) {
                                            rw.limit = 0;
                                        }
                                    } else if (rw.blinkTick != 0 && rw.blinkTick < 120) {
                                        // Ticks 80 to 119 show logo 3, logo 0 and logo 4 in the
                                        // same three positions.
                                        assets.drawImageAt(assets.imageBank[13][3],
                                                origX - assets.imageBank[13][3].getWidth() - 5,
                                                origY, 3);
                                        assets.drawImageAt(assets.imageBank[13][0],
                                                origX - 1, origY, 3);
                                        assets.drawImageAt(assets.imageBank[13][4],
                                                origX + assets.imageBank[13][3].getWidth() + 3,
                                                origY, 3);
                                    } else {
                                        g.setColor(0);
                                        fillRectangle(0, 0, assets.scratchCounter, assets.pageIndex);
                                    }
                                }
                            }
                            break;
                        }
                        case 2: {
                            // With hasSave set, the flag is cleared and writeHeader is called
                            // before moving to scene 4. Because the flag is cleared first, the
                            // header is written only once.
                            if (intro.blinkTick >= 0) {
                                if (introScreen.hasSave) {
                                    introScreen.hasSave = false;
                                    introScreen.writeHeader();
                                    setScene(4, true);
                                } else {
                                    setScene(4, true);
                                }
                            } else {
                                assets.fillWhite();
                                assets.drawSpriteOffset(assets.imageBank[13][10], assets.lineCount, assets.wrapFlag, 20,
                                        assets.getTable(13, 10));
                            }
                            break;
                        }
                        case 3: {
                            // Moves to scene 4 after 60 ticks of blinkTick. The counter only
                            // advances once ready is set.
                            if (intro.blinkTick >= 60) {
                                setScene(4, true);
                            }
                            break;
                        }
                        case 4: {
                            setScene(5, true);
                            break;
                        }
                        case 5: {
                            IntroScreen rw = intro;
                            rw.drawIntro();
                            break;
                        }
                    }

                    // Counting happens after the scene switch above. enterScene has already reset
                    // blinkTick to 0, so a new scene reaches 1 on the same frame it is entered;
                    // for example, scene 1 at tick 120 switches to scene 2 and ends this frame at
                    // 1.
                    if (intro.ready) {
                        intro.blinkTick++;
                    }
                    break;
                }
                case 1: {
                    introScreen.drawScreen();
                    break;
                }
                case 2: {
                    StageController stage = gameScreen;
                    switch (eSceneID) {
                        // Runs on every frame while scene 12 is current. It clears to black,
                        // starts a new game and loads event 0 into mapScreen.
                        case 12: {
                            assets.fillBlack();
                            stage.startNewGame();
                            mapScreen.loadEvent(0, 0);
                            break;
                        }
                        case 13: {
                            // While the event script's state code is 42, stage updates are
                            // skipped. The script is still drawn and updated, and the idle update
                            // still runs.
                            if (mapScreen.state.code != 42) {
                                stage.updateGame();
                            }
                            mapScreen.draw();
                            mapScreen.update();
                            stage.updateIdle();
                            break;
                        }
                        case 14: {
                            stage.updateGame();
                            stage.updateIdle();
                            break;
                        }
                        case 15: {
                            // When the battle panel's update returns false, play returns to scene
                            // 14. force is false, so enterScene does not run and resetStage is not
                            // called; resetBattleState is called instead.
                            if (!battleScreen.update()) {
                                setScene(14, false);
                                stage.resetBattleState();
                            }
                            break;
                        }
                        case 17: {
                            battleScreen.drawShop();
                            break;
                        }
                        case 18: {
                            battleScreen.drawCraft();
                            break;
                        }
                        case 20: {
                            stage.drawHud();
                            creditsScreen.draw();
                            break;
                        }
                        case 22: {
                            stage.drawDefeatMenu();
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    cutsceneScreen.drawEnding();
                    break;
                }
                case 4: {
                    introScreen.updateLoading();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Packs the three settings into a 12-element char buffer as four-slot integers at offsets 0, 4
     * and 8, in the order settings[0], settings[2], settings[1]. That order must match the reads
     * in the constructor.
     */
    static void saveSettings() {
        char[] buf = new char[12];
        GameRenderer.writeIntLE(settings[0], buf, 0);
        GameRenderer.writeIntLE(settings[2], buf, 4);
        GameRenderer.writeIntLE(settings[1], buf, 8);
        GameRenderer.saveRecord(buf, recordName, 12);
    }

    /**
     * Changes the screen family and scene together and clears sceneReady. force decides whether
     * enterScene's per-scene setup runs now; with force false the scene changes without any of
     * that reset.
     */
    static void setState(int state, int scene, boolean force) {
        gameState = state;
        eSceneID = scene;
        sceneReady = false;
        if (force) {
            enterScene();
        }
    }

    /**
     * Same as setState but keeps gameState. With force false only the scene number changes, which
     * scene 15 relies on to return to scene 14 without resetting the stage.
     */
    static void setScene(int scene, boolean force) {
        eSceneID = scene;
        sceneReady = false;
        if (force) {
            enterScene();
            return;
        }
    }

    /**
     * Sets the sound volume to 20 times the level, so level 3 gives 60 and level 5 gives 100.
     * Level 0 returns early and leaves the volume as it was.
     */
    private static void applyStageOffset() {
        if (MainCanvas.settings[0] == 0) {
            return;
        }
        SoundManager sound = MainCanvas.menuScreen;
        int level = MainCanvas.settings[0];
        int scaled = level * 20;
        sound.volume = scaled;
    }

    /**
     * Steps the level by delta and wraps it within 0 to 5: 0 − 1 becomes 5 and 5 + 1 becomes 0. It
     * then applies the level to the volume, which level 0 does not change.
     */
    static void cycleStage(int delta) {
        MainCanvas.settings[0] = MainCanvas.settings[0] + delta;
        if (MainCanvas.settings[0] < 0) {
            MainCanvas.settings[0] = 5;
            applyStageOffset();
        } else {
            if (MainCanvas.settings[0] > 5) {
                MainCanvas.settings[0] = 0;
            }
            applyStageOffset();
        }
    }

    /**
     * Flips settings[1] between 0 and 1. Only when it turns on does the device vibrate for 100 ms
     * through the Display of JinKwang.getInstance().
     */
    static void toggleVibrate() {
        MainCanvas.settings[1] = MainCanvas.settings[1] != 0 ? 0 : 1;
        if (MainCanvas.settings[1] == 0) {
            return;
        }
        Display display;
        (display = Display.getDisplay(JinKwang.getInstance())).vibrate(100);
    }

    /**
     * Steps the speed setting and wraps it within 0 to 4: 4 + 1 becomes 0 and 0 − 1 becomes 4. It
     * does not touch frameDelay, since run re-derives that at the top of the next pass.
     */
    static void cycleSpeed(int delta) {
        settings[2] = settings[2] + delta;
        if (settings[2] < 0) {
            settings[2] = 4;
        } else if (settings[2] > 4) {
            settings[2] = 0;
        }
    }

    /**
     * Draws on the Graphics stored by the latest paint. Called outside paint, it targets that
     * stale Graphics, or hits a null g before the first paint.
     */
    public static void fillRectangle(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /**
     * The int goes straight to Graphics.setColor(int), which reads it as a packed 0xRRGGBB value.
     */
    static void setPenColor(int colorIndex) {
        g.setColor(colorIndex);
    }

    public static void setPenColorAlt(int colorIndex) {
        g.setColor(colorIndex);
    }

    private static void setPenRgbRaw(int r, int gr, int b) {
        g.setColor(r, gr, b);
    }

    public static void setPenRgb(int r, int gr, int b) {
        g.setColor(r, gr, b);
    }

    /**
     * Fills the fixed 176 × 208 screen with a packed 0xRRGGBB colour.
     */
    public static void clearScreenWithColor(int colorIndex) {
        g.setColor(colorIndex);
        fillRectangle(0, 0, 176, 208);
    }

    /**
     * Same as clearScreenWithColor but takes separate red, green and blue components, each in 0 to
     * 255.
     */
    public static void clearScreenWithRgb(int r, int gr, int b) {
        setPenRgbRaw(r, gr, b);
        fillRectangle(0, 0, 176, 208);
    }

    /**
     * Returns null instead of throwing when the resource is missing or unreadable. Callers test
     * the slot for null before loading, so a failed image is requested again the next time.
     */
    public static Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (Exception ignored) {
        }
        return img;
    }

    /**
     * Returns sine × 1000 for whole degrees. Java's % keeps the sign of the dividend, so a
     * negative angle uses the odd symmetry sin(−x) = −sin(x). For example, −30 gives −(table[30])
     * = −500, and 390 wraps to 30 and gives 500.
     */
    static int sinDeg(int deg) {
        int wrapped;
        if ((wrapped = deg % 360) < 0) {
            deg = -1 * MainCanvas.sinTable[Math.abs(wrapped)];
        } else {
            deg = MainCanvas.sinTable[Math.abs(wrapped)];
        }

        return deg;
    }

    /**
     * Returns cosine × 1000. Cosine is even, so the absolute value of the wrapped angle indexes
     * the table directly: −60 and 60 both give 499, and 420 wraps to 60.
     */
    static int cosDeg(int deg) {
        int wrapped;
        deg = MainCanvas.cosTable[Math.abs(wrapped = deg % 360)];
        return deg;
    }

    /**
     * Per-scene setup, run only when setState or setScene is called with force. It resets the
     * fields and loads the images the newly current scene reads on its first paint.
     */
    private static void enterScene() {
        switch (gameState) {
            case 0: {
                IntroScreen intro;
                (intro = titleScreen).blinkTick = 0;
                if (3 == eSceneID) {
                    break;
                }
                if (4 == eSceneID) {
                    // Entering scene 4 passes 0 to assets.pressKey.
                    assets.pressKey(0);
                    break;
                }
                break;
            }
            case 1: {
                MainMenuScreen menu = introScreen;
                int index = 0;
                GameRenderer renderer;
                // Entering any menu scene loads UI images 0 to 11 and a fixed set of further UI
                // slots, each only if still empty. Scenes of state 1 can then draw them without
                // null checks, as long as every file loaded.
                if ((renderer = assets).imageBank[10][index] == null) {
                    renderer.imageBank[10][index] = loadImage("/img/ImgUI[" + index + "].png");
                }
                index = 1;
                if ((renderer = assets).imageBank[10][index] == null) {
                    renderer.imageBank[10][index] = loadImage("/img/ImgUI[" + index + "].png");
                }
                index = 2;
                if ((renderer = assets).imageBank[10][index] == null) {
                    renderer.imageBank[10][index] = loadImage("/img/ImgUI[" + index + "].png");
                }
                index = 3;
                if ((renderer = assets).imageBank[10][index] == null) {
                    renderer.imageBank[10][index] = loadImage("/img/ImgUI[" + index + "].png");
                }
                index = 4;
                if ((renderer = assets).imageBank[10][index] == null) {
                    renderer.imageBank[10][index] = loadImage("/img/ImgUI[" + index + "].png");
                }
                index = 5;
                if ((renderer = assets).imageBank[10][index] == null) {
                    renderer.imageBank[10][index] = loadImage("/img/ImgUI[" + index + "].png");
                }
                index = 6;
                if ((renderer = assets).imageBank[10][index] == null) {
                    renderer.imageBank[10][index] = loadImage("/img/ImgUI[" + index + "].png");
                }
                index = 7;
                if ((renderer = assets).imageBank[10][index] == null) {
                    renderer.imageBank[10][index] = loadImage("/img/ImgUI[" + index + "].png");
                }
                index = 8;
                if ((renderer = assets).imageBank[10][index] == null) {
                    renderer.imageBank[10][index] = loadImage("/img/ImgUI[" + index + "].png");
                }
                index = 9;
                if ((renderer = assets).imageBank[10][index] == null) {
                    renderer.imageBank[10][index] = loadImage("/img/ImgUI[" + index + "].png");
                }
                index = 10;
                renderer = assets;
                if (renderer.imageBank[10][index] == null) {
                    renderer.imageBank[10][index] = loadImage("/img/ImgUI[" + index + "].png");
                }
                index = 11;
                renderer = assets;
                if (renderer.imageBank[10][index] == null) {
                    renderer.imageBank[10][index] = loadImage("/img/ImgUI[" + index + "].png");
                }
                if ((renderer = assets).imageBank[10][252] == null) {
                    renderer.imageBank[10][252] = loadImage("/img/ImgUI[252].png");
                }
                if ((renderer = assets).imageBank[10][131] == null) {
                    renderer.imageBank[10][131] = loadImage("/img/ImgUI[131].png");
                }
                if ((renderer = assets).imageBank[10][143] == null) {
                    renderer.imageBank[10][143] = loadImage("/img/ImgUI[143].png");
                }
                if ((renderer = assets).imageBank[10][144] == null) {
                    renderer.imageBank[10][144] = loadImage("/img/ImgUI[144].png");
                }
                if ((renderer = assets).imageBank[10][130] == null) {
                    renderer.imageBank[10][130] = loadImage("/img/ImgUI[130].png");
                }
                if ((renderer = assets).imageBank[10][16] == null) {
                    renderer.imageBank[10][16] = loadImage("/img/ImgUI[18].png");
                }
                if ((renderer = assets).imageBank[10][13] == null) {
                    renderer.imageBank[10][13] = loadImage("/img/ImgUI[13].png");
                }
                if ((renderer = assets).imageBank[10][132] == null) {
                    renderer.imageBank[10][132] = loadImage("/img/ImgUI[132].png");
                }
                if ((renderer = assets).imageBank[10][266] == null) {
                    renderer.imageBank[10][266] = loadImage("/img/ImgUI[266].png");
                }

                // The menu timer restarts on every scene change within state 1. Scene 8 also
                // resets to the first help page and wraps its text, scene 9 resets mode, and scene
                // 11 puts the panel cursor back at 0.
                menu.timer = 0;
                switch (eSceneID) {
                    case 6: {
                        sceneReady = false;
                        break;
                    }
                    case 8: {
                        menu.helpIndex = 0;
                        assets.wrapText(menu.helpTexts[0], (short) 1, 6, false);
                        break;
                    }
                    case 9: {
                        menu.mode = 0;
                        break;
                    }
                    case 11: {
                        creditsScreen.cursor = 0;
                        break;
                    }
                }

                break;
            }
            case 2: {
                StageController stage = gameScreen;
                switch (eSceneID) {
                    // Entering a game scene resets the matching sub-screen: 13 the event script,
                    // 14 the stage, 15 the battle panel, 17 the shop and 18 the panel state.
                    case 13: {
                        mapScreen.reset();
                        break;
                    }
                    case 14: {
                        stage.resetStage();
                        break;
                    }
                    case 15: {
                        battleScreen.openPanel();
                        break;
                    }
                    case 17: {
                        battleScreen.loadShop();
                        break;
                    }
                    case 18: {
                        battleScreen.resetPanel();
                        break;
                    }
                    case 20: {
                        // Entering scene 20 clears held keys and puts the panel back to its
                        // opening layout: first tab, page 0 and no enhancement in progress. It
                        // also zeroes the renderer's scroll offsets so the panel draws unshifted.
                        MenuPanel panel = creditsScreen;
                        GameRenderer.resetKeys();
                        sceneReady = false;
                        panel.tab = 0;
                        panel.disabled = true;
                        panel.subTab = 0;
                        panel.itemPage = 0;
                        panel.enhancing = false;
                        panel.enhanceFrame = 0;
                        panel.detailOpen = true;
                        panel.listOpen = true;
                        panel.listOffset = 0;
                        panel.menuPage = 5;
                        panel.helpOpen = false;
                        GameRenderer renderer = assets;
                        renderer.offsetX = 0;
                        renderer.offsetY = 0;
                        renderer.scrollState.active = false;
                        break;
                    }
                    case 22: {
                        // Entering scene 22 clears held keys, puts the dialog cursor on the first
                        // option and wraps the hint text for that option.
                        GameRenderer.resetKeys();
                        battleScreen.dialogCursor = 0;
                        assets.wrapText(stage.menuHints[battleScreen.dialogCursor], (short) 1, 9, false);
                        break;
                    }
                }

                break;
            }
            case 3: {
                EndingScreen ending;
                (ending = cutsceneScreen).offset = 0;
                break;
            }
        }
    }

    // Sine and cosine for each whole degree, scaled by 1000
    private static final int[] sinTable = new int[360];

    /**
     * Filled in the static initializer together with sinTable, at class initialisation and before
     * any instance exists.
     */
    private static final int[] cosTable;

    static {
        // Each table has 360 entries, one per whole degree, with a peak of 999 rather than 1000.
        // The two tables are a quarter turn apart, so cosTable[d] equals sinTable[(d + 90) % 360]:
        // for example cosTable[60] and sinTable[150] are both 499.
        cosTable = new int[360];
        sinTable[0] = 0;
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
        sinTable[180] = 0;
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
        // The cosine values start at 999 for 0°, reach 0 at 90°, fall to −999 around 180° and
        // return to 0 at 270°.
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
        cosTable[90] = 0;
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
        cosTable[270] = 0;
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

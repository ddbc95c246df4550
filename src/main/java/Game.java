/*
 * Runs the whole game on one full-screen MIDP canvas: the constructor builds every subsystem,
 * restores the three saved settings, lays out the screen geometry and starts a thread on this
 * object. The run loop paces frames from settings[2], advances shared animation counters and asks
 * for a repaint, and paint then draws and advances the current screen, chosen by the
 * screenKind/screenId pair. Key and pointer handlers route input through the same pair. Screen
 * changes go through setScreen or setScreenState, which clear needsInit and can call enterScreen
 * for per-screen setup. Nearly all state is static, so the static handlers, helpers and per-frame
 * logic share it without needing an instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A single instance is both the drawing surface and the game thread's Runnable. Only the
 * constructor, run and paint need that instance; the other logic runs through the static screen
 * pair and the static subsystem references.
 */
public final class Game extends Canvas implements Runnable {
	private static boolean isBusy = false;
	private static boolean isLoading = false;
	static boolean needRedraw = false;
	static boolean soundOn = false;
	static boolean showFps = false;
	static boolean hasSaveData = false;
	static boolean useFixedRate = true;
	/**
	 * The owning MIDlet; it is used to end the application and to issue the platform request when
	 * the game is quit.
	 */
	static JinKwang midlet;
	/**
	 * Set on every paint call and read by the static drawing helpers below, so those helpers only
	 * work during or after a paint; before the first paint it is null.
	 */
	static Graphics graphics = null;
	private Font font = null;
	/**
	 * Milliseconds per frame; run recomputes it at the top of each loop from settings[2], so the
	 * value set here is overwritten before it is used.
	 */
	private int frameDelay = 100;
	/**
	 * Set at the end of each loop pass; it starts at zero, so the first elapsed-time reading is
	 * measured from the epoch and goes through the wrap check in run.
	 */
	private long lastFrameTime = 0L;
	private int frameElapsed = 0;
	/**
	 * Cleared and set from outside through setActive; the input handlers read it only after their
	 * work is done.
	 */
	private static boolean active;
	/**
	 * settings[0] is a level from 0 to 5 that syncTimer multiplies by 20 into the player volume,
	 * settings[1] is a 0/1 toggle that vibrates when turned on, and settings[2] is a level from 0
	 * to 4 that picks the frame delay. All three are saved and loaded as ints at byte offsets 0, 8
	 * and 4.
	 */
	static int[] settings = new int[3];
	/**
	 * Selects the handler group for paint, handleKey, pointerPressed and enterScreen: 0 splash and
	 * title, 1 shop-panel menus, 2 in-game screens, 3 scrolling intro, 4 overlay.
	 */
	private static int screenKind;
	/**
	 * The screen within the current screenKind; screen 20 is checked before screenKind in
	 * pointerPressed and again at the end of paint.
	 */
	static int screenId;
	/**
	 * Cleared by every screen change and set by paint once a screen's one-time drawing is done;
	 * screen 6 uses it to draw its background only on the first frame after entry.
	 */
	static boolean needsInit;
	static boolean paused;
	static SoundPlayer timer;
	static Renderer2 resources;
	static MenuState menu;
	static PanelRenderer shop;
	static ItemLogic battle;
	private static IntroState intro;
	static TextRenderer renderer;
	static ShopScreen itemWindow;
	static PlayerState gameData;
	static MenuScreen stage;
	static Battle dialog;
	static StageMap stats;
	private TouchKeys touchPanel;
	int lastKey;
	private int selectedButton;
	/**
	 * Set when the canvas is hidden; while it is set, paint shows only a black resume screen, and
	 * the next fire key (-5) or any touch clears it.
	 */
	private boolean menuOpen = false;
	/**
	 * Wraps at 5040, which every integer from 1 to 10 divides, so animTick % n for any such n runs
	 * on without a jump at the wrap.
	 */
	static int animTick = 0;
	static int animFrame2 = 0;
	static int animFrame6 = 0;
	/**
	 * Cleared by the quit choices on screens 37 and 38; run checks it after each sleep and ends
	 * the application when it is false.
	 */
	static boolean keepRunning = true;
	/**
	 * Record-store name used by both the constructor's load and saveData.
	 */
	private static String saveKey = "OpData";
	// sine of 0..359 degrees, scaled by 1000
	private static int[] sinTable = {
			0, 17, 34, 52, 69, 87, 104, 121, 139, 156,
			173, 190, 207, 224, 241, 258, 275, 292, 309, 325,
			342, 358, 374, 390, 406, 422, 438, 453, 469, 484,
			500, 515, 529, 544, 559, 573, 587, 601, 615, 629,
			642, 656, 669, 681, 694, 707, 719, 731, 743, 754,
			766, 777, 788, 798, 809, 819, 829, 838, 848, 857,
			866, 874, 882, 891, 898, 906, 913, 920, 927, 933,
			939, 945, 951, 956, 961, 965, 970, 974, 978, 981,
			984, 987, 990, 992, 994, 996, 997, 998, 999, 999,
			999, 999, 999, 998, 997, 996, 994, 992, 990, 987,
			984, 981, 978, 974, 970, 965, 961, 956, 951, 945,
			939, 933, 927, 920, 913, 906, 898, 891, 882, 874,
			866, 857, 848, 838, 829, 819, 809, 798, 788, 777,
			766, 754, 743, 731, 719, 707, 694, 681, 669, 656,
			642, 629, 615, 601, 587, 573, 559, 544, 529, 515,
			499, 484, 469, 453, 438, 422, 406, 390, 374, 358,
			342, 325, 309, 292, 275, 258, 241, 224, 207, 190,
			173, 156, 139, 121, 104, 87, 69, 52, 34, 17,
			0, -17, -34, -52, -69, -87, -104, -121, -139, -156,
			-173, -190, -207, -224, -241, -258, -275, -292, -309, -325,
			-342, -358, -374, -390, -406, -422, -438, -453, -469, -484,
			-500, -515, -529, -544, -559, -573, -587, -601, -615, -629,
			-642, -656, -669, -681, -694, -707, -719, -731, -743, -754,
			-766, -777, -788, -798, -809, -819, -829, -838, -848, -857,
			-866, -874, -882, -891, -898, -906, -913, -920, -927, -933,
			-939, -945, -951, -956, -961, -965, -970, -974, -978, -981,
			-984, -987, -990, -992, -994, -996, -997, -998, -999, -999,
			-999, -999, -999, -998, -997, -996, -994, -992, -990, -987,
			-984, -981, -978, -974, -970, -965, -961, -956, -951, -945,
			-939, -933, -927, -920, -913, -906, -898, -891, -882, -874,
			-866, -857, -848, -838, -829, -819, -809, -798, -788, -777,
			-766, -754, -743, -731, -719, -707, -694, -681, -669, -656,
			-642, -629, -615, -601, -587, -573, -559, -544, -529, -515,
			-499, -484, -469, -453, -438, -422, -406, -390, -374, -358,
			-342, -325, -309, -292, -275, -258, -241, -224, -207, -190,
			-173, -156, -139, -121, -104, -87, -69, -52, -34, -17 };
	// cosine of 0..359 degrees, scaled by 1000
	private static int[] cosTable = {
			999, 999, 999, 998, 997, 996, 994, 992, 990, 987,
			984, 981, 978, 974, 970, 965, 961, 956, 951, 945,
			939, 933, 927, 920, 913, 906, 898, 891, 882, 874,
			866, 857, 848, 838, 829, 819, 809, 798, 788, 777,
			766, 754, 743, 731, 719, 707, 694, 681, 669, 656,
			642, 629, 615, 601, 587, 573, 559, 544, 529, 515,
			499, 484, 469, 453, 438, 422, 406, 390, 374, 358,
			342, 325, 309, 292, 275, 258, 241, 224, 207, 190,
			173, 156, 139, 121, 104, 87, 69, 52, 34, 17,
			0, -17, -34, -52, -69, -87, -104, -121, -139, -156,
			-173, -190, -207, -224, -241, -258, -275, -292, -309, -325,
			-342, -358, -374, -390, -406, -422, -438, -453, -469, -484,
			-500, -515, -529, -544, -559, -573, -587, -601, -615, -629,
			-642, -656, -669, -681, -694, -707, -719, -731, -743, -754,
			-766, -777, -788, -798, -809, -819, -829, -838, -848, -857,
			-866, -874, -882, -891, -898, -906, -913, -920, -927, -933,
			-939, -945, -951, -956, -961, -965, -970, -974, -978, -981,
			-984, -987, -990, -992, -994, -996, -997, -998, -999, -999,
			-999, -999, -999, -998, -997, -996, -994, -992, -990, -987,
			-984, -981, -978, -974, -970, -965, -961, -956, -951, -945,
			-939, -933, -927, -920, -913, -906, -898, -891, -882, -874,
			-866, -857, -848, -838, -829, -819, -809, -798, -788, -777,
			-766, -754, -743, -731, -719, -707, -694, -681, -669, -656,
			-642, -629, -615, -601, -587, -573, -559, -544, -529, -515,
			-499, -484, -469, -453, -438, -422, -406, -390, -374, -358,
			-342, -325, -309, -292, -275, -258, -241, -224, -207, -190,
			-173, -156, -139, -121, -104, -87, -69, -52, -34, -17,
			0, 17, 34, 52, 69, 87, 104, 121, 139, 156,
			173, 190, 207, 224, 241, 258, 275, 292, 309, 325,
			342, 358, 374, 390, 406, 422, 438, 453, 469, 484,
			500, 515, 529, 544, 559, 573, 587, 601, 615, 629,
			642, 656, 669, 681, 694, 707, 719, 731, 743, 754,
			766, 777, 788, 798, 809, 819, 829, 838, 848, 857,
			866, 874, 882, 891, 898, 906, 913, 920, 927, 933,
			939, 945, 951, 956, 961, 965, 970, 974, 978, 981,
			984, 987, 990, 992, 994, 996, 997, 998, 999, 999 };

	/**
	 * Creates every subsystem before any of them is used, sets the defaults, overrides them from
	 * the saved record if one exists, then fixes the 240x320 layout values. The thread is started
	 * last so that run never sees a half-built state.
	 */
	public Game(JinKwang app) {
		midlet = app;
		timer = new SoundPlayer(this);
		resources = new Renderer2();
		menu = new MenuState();
		shop = new PanelRenderer();
		battle = new ItemLogic();
		intro = new IntroState();
		renderer = new TextRenderer();
		itemWindow = new ShopScreen();
		gameData = new PlayerState();
		stage = new MenuScreen();
		dialog = new Battle();
		stats = new StageMap();
		boolean started = true;
		active = true;
		paused = false;
		// Defaults: level 5 gives syncTimer a volume of 100. cycleDifficulty(0) only wraps
		// settings[2] into 0..4, and the value 2 that follows means an 80 ms frame delay.
		settings[0] = 5;
		syncTimer();
		cycleDifficulty(0);
		settings[2] = 2;
		byte[] saveBytes;
		// The saved record holds three ints at byte offsets 0, 4 and 8, in the same order saveData
		// writes them. Each slot is zeroed before readIntFromBytes receives it as its first
		// argument.
		if (Renderer2.loadRecord(saveKey) != null && (saveBytes = Renderer2.loadRecord(saveKey)) != null) {
			settings[0] = 0;
			settings[0] = Renderer2.readIntFromBytes(settings[0], saveBytes, 0);
			settings[2] = 0;
			settings[2] = Renderer2.readIntFromBytes(settings[2], saveBytes, 4);
			settings[1] = 0;
			settings[1] = Renderer2.readIntFromBytes(settings[1], saveBytes, 8);
		}
		Game gameRef = this;
		Renderer2 resourcesRef;
		(resourcesRef = resources).imageCache[12] = new Image[1];
		resourcesRef.imageCache[13] = new Image[16];
		resourcesRef.imageCache[11] = new Image[141];
		resourcesRef.imageCache[10] = new Image[268];
		resourcesRef.imageCache[9] = new Image[1];
		resourcesRef.imageCache[8] = new Image[148];
		resourcesRef.imageCache[7] = new Image[6];
		resourcesRef.imageCache[6] = new Image[227];
		resourcesRef.imageCache[5] = new Image[23];
		resourcesRef.imageCache[4] = new Image[60];
		resourcesRef.imageCache[3] = new Image[78];
		resourcesRef.imageCache[2] = new Image[206];
		resourcesRef.imageCache[0] = new Image[240];
		// The screen is 240 wide and 320 high. textPage and textCount hold its centre (120, 160),
		// and the 176x202 panel origin works out to (32, 59); the item window's panel and menu
		// corners copy that origin.
		resources.cursor = 240;
		resources.textMode = 320;
		resources.textPage = resources.cursor / 2;
		resources.textCount = resources.textMode / 2;
		renderer.originX = (resources.cursor - 176) / 2;
		renderer.originY = (resources.textMode - 202) / 2;
		itemWindow.posX = renderer.originX;
		itemWindow.posY = renderer.originY;
		itemWindow.menuX = renderer.originX;
		itemWindow.menuY = renderer.originY;
		// Fills the three six-entry arrays in Constants from their numbered fields, so later code
		// can index them by number.
		Constants.primary[0] = Constants.primary0;
		Constants.primary[1] = Constants.primary1;
		Constants.primary[2] = Constants.primary2;
		Constants.primary[3] = Constants.primary3;
		Constants.primary[4] = Constants.primary4;
		Constants.primary[5] = Constants.primary5;
		Constants.secondary[0] = Constants.secondary0;
		Constants.secondary[1] = Constants.secondary1;
		Constants.secondary[2] = Constants.secondary2;
		Constants.secondary[3] = Constants.secondary3;
		Constants.secondary[4] = Constants.secondary4;
		Constants.secondary[5] = Constants.secondary5;
		Constants.tertiary[0] = Constants.tertiary0;
		Constants.tertiary[1] = Constants.tertiary1;
		Constants.tertiary[2] = Constants.tertiary2;
		Constants.tertiary[3] = Constants.tertiary3;
		Constants.tertiary[4] = Constants.tertiary4;
		Constants.tertiary[5] = Constants.tertiary5;
		// shop.needsLoad starts as true so that screen 2 of the splash loads the shop resources
		// once. Entering screen 1 of kind 0 here loads the logo images that paint's splash needs.
		battle.renderer.mode = 0;
		resources.fontState.active = false;
		shop.needsLoad = true;
		shop.prepare();
		setScreenState(0, 1, true);
		((Canvas) this).setFullScreenMode(true);
		font = Font.getFont(0, 0, 8);
		touchPanel = new TouchKeys(110, 13, this);
		new Thread(this).start();
	}

	static void setActive(boolean flag) {
		active = flag;
	}

	/**
	 * The key is recorded first. While the resume screen is up, only the fire key (-5) does
	 * anything, and it calls closeMenu before clearing the flag. Any other time the key goes
	 * straight to the handler for the current screen.
	 */
	protected final void keyPressed(int keyCode) {
		lastKey = keyCode;
		if (menuOpen) {
			if (keyCode == -5) {
				closeMenu();
				menuOpen = false;
			}
		} else {
			handleKey(keyCode);
		}
		if (!active) {
			return;
		}
	}

	/**
	 * On in-game screens a release of any key sends KEY_NUM0 (48) to the battle key dispatcher;
	 * other kinds ignore releases.
	 */
	protected final void keyReleased(int keyCode) {
		if (2 == screenKind) {
			battle.dispatchKey(48);
		}
	}

	/**
	 * The on-screen touch keys get the first chance at every press and consume it when they return
	 * true. After that, the resume screen, screen 20 and then the screenKind/screenId pair are
	 * tried in that order.
	 */
	protected final void pointerPressed(int x, int y) {
		if (touchPanel.pointerPressed(x, y)) {
			return;
		}
		if (menuOpen) {
			// Any touch within the 240x320 screen dismisses the resume screen.
			if (isInside(0, 0, 240, 320, x, y)) {
				closeMenu();
				menuOpen = false;
			}
		} else if (screenId == 20) {
			// Screen 20 maps touch zones to the same negative key codes that handleKey uses. Four
			// 25x30 zones are laid out as a cross, with the left zone at (75,275) and the right at
			// (135,275), while -1 sits above and -2 below. Because isInside includes its edges, y
			// 290 falls in both the -1 and -2 zones, and -1 wins because it is tested first.
			if (isInside(75, 275, 25, 30, x, y)) {
				selectedButton = -3;
			} else if (isInside(135, 275, 25, 30, x, y)) {
				selectedButton = -4;
			} else if (isInside(105, 260, 25, 30, x, y)) {
				selectedButton = -1;
			} else if (isInside(105, 290, 25, 30, x, y)) {
				selectedButton = -2;
			} else if (x > 90 && x < 150 && y > 240 && y < 260) {
				selectedButton = -5;
			} else if (x > 170 && x < 210 && y > 240 && y < 260) {
				selectedButton = -7;
			} else {
				// A touch outside every zone returns at once, so handleKey only ever receives a
				// matched code.
				if (x <= 30 || x >= 65 || y <= 240 || y >= 260) {
					return;
				}
				selectedButton = -6;
			}
			handleKey(selectedButton);
		} else {
			int pointY = y;
			int pointX = x;
			switch (screenKind) {
			case 0: {
				MenuState menuRef = menu;
				int curY = pointY;
				int curX = pointX;
				MenuState menuLocal = menuRef;
				switch (screenId) {
				// Before the splash starts, the bottom-left 40x40 corner starts it with level 5
				// and the bottom-right corner starts it with level 0, the same as the -6 and -7
				// keys in handleKey.
				case 1:
					if (!menuLocal.started) {
						if (isInside(0, 280, 40, 40, curX, curY)) {
							menuLocal.started = true;
							settings[0] = 5;
						}
						if (isInside(200, 280, 40, 40, curX, curY)) {
							menuLocal.started = true;
							settings[0] = 0;
						}
					}
					break;
				case 4:
					setScreen(5, true);
					break;
				case 5:
					if (isInside(0, 0, 240, 320, curX, curY)) {
						setScreenState(1, 6, true);
					}
					break;
				default:
					break;
				}
				break;
			}
			case 1: {
				PanelRenderer shopRef = shop;
				int curY = pointY;
				int curX = pointX;
				PanelRenderer shopLocal = shopRef;
				switch (screenId) {
				case 6: {
					int slot;
					// Finds which of the seven 135x22 menu rows was touched. With the centre at
					// (120,160), row n spans x 53..188 and y 104+30n..126+30n; a touch on row 2
					// with y 170, for example, hits row 2. A slot of 7 means no row was hit.
					for (slot = 0; slot < 7 && !isInside(resources.textPage - 67, resources.textCount - 45 + slot * 30 - 11, 135, 22, curX, curY); slot++) {
					}
					if (slot != 7) {
						// A touch on the row that is already selected activates it as the fire key
						// would. A touch on any other row only moves the selection and sets the
						// shop tick to 1.
						if (shopLocal.menuIndex == slot) {
							shopLocal.handleKey(-5);
						} else {
							shopLocal.tick = 1;
							shopLocal.menuIndex = slot;
						}
					}
					break;
				}
				case 7:
					// Any touch on the screen leaves screen 7 for the main menu (screen 6) without
					// calling enterScreen.
					if ((isInside(0, 0, 240, 320, curX, curY) ? 0 : 1) == 0) {
						setScreen(6, false);
					}
					break;
				case 8: {
					int iy = curY;
					int ix = curX;
					PanelRenderer shopLocal1 = shopLocal;
					// The two 20x60 strips at x 185 scroll the text by six lines. The upward strip
					// only works while scrollLine is above zero, and the downward strip only while
					// scrollLine is below lineCount.
					if (isInside(185, 88, 20, 60, ix, iy) && resources.textState.scrollLine > 0) {
						resources.scrollText(-6);
					}
					if (isInside(185, 175, 20, 60, ix, iy) && resources.textState.lineCount > 0 && resources.textState.scrollLine < resources.textState.lineCount) {
						resources.scrollText(6);
					}
					if (isInside(160, 60, 20, 20, ix, iy)) {
						// Help pages wrap through 0..5, so stepping back from page 0 lands on page
						// 5 and stepping forward from 5 lands on 0. The new page's text is laid
						// out again at once so the next frame shows it.
						shopLocal1.helpPage--;
						if (shopLocal1.helpPage < 0) {
							shopLocal1.helpPage = 5;
						}
						resources.layoutText(shopLocal1.pageTexts[shopLocal1.helpPage], (short) 1, 6, false);
					}
					if (isInside(186, 60, 20, 20, ix, iy)) {
						shopLocal1.helpPage++;
						if (shopLocal1.helpPage >= 6) {
							shopLocal1.helpPage = 0;
						}
						resources.layoutText(shopLocal1.pageTexts[shopLocal1.helpPage], (short) 1, 6, false);
					}
					// The 49x20 button at (166,242) returns to screen 6; the about screen uses the
					// same rectangle.
					if ((isInside(166, 242, 49, 20, ix, iy) ? 0 : 1) == 0) {
						setScreen(6, false);
					}
					break;
				}
				case 9: {
					int iy = curY;
					int ix = curX;
					PanelRenderer shopLocal1 = shopLocal;
					int row;
					// Finds which of the two 169x19 option rows at y 80 and 99 was touched, with 2
					// meaning neither. Shared edges go to the earlier row, so y 99 selects row 0.
					for (row = 0; row < 2 && !isInside(35, 80 + row * 19, 169, 19, ix, iy); row++) {
					}
					int handled;
					// Only a touch outside both rows that lands on the back button saves the
					// settings and returns to screen 6; handled 0 marks that exit.
					if (row == 2 && isInside(164, 241, 40, 20, ix, iy)) {
						if (screenId == 9) {
							resources.showDialog(0);
						}
						saveData();
						handled = 0;
					} else {
						// A touched row becomes the current option row. The arrows at x 100 and
						// 140 then step settings[0] or settings[2] down or up, with wrap-around.
						if (row != 2) {
							shopLocal1.optionRow = row;
							switch (shopLocal1.optionRow) {
							case 0:
								if (isInside(100, 80, 24, 18, ix, iy)) {
									cycleSlot(-1);
								}
								if (isInside(140, 80, 24, 18, ix, iy)) {
									cycleSlot(1);
								}
								break;
							case 1:
								if (isInside(100, 100, 24, 18, ix, iy)) {
									cycleDifficulty(-1);
								}
								if (isInside(140, 100, 24, 18, ix, iy)) {
									cycleDifficulty(1);
								}
								break;
							case 2:
								toggleVibrate();
								break;
							default:
								break;
							}
						}
						handled = 1;
					}
					if (handled == 0) {
						setScreen(6, false);
					}
					break;
				}
				case 10: {
					int iy = curY;
					int ix = curX;
					PanelRenderer shopLocal1 = shopLocal;
					if (isInside(185, 88, 20, 60, ix, iy) && resources.textState.scrollLine > 0) {
						shopLocal1.scrollingUp = true;
						resources.scrollText(-6);
					}
					if (isInside(185, 175, 20, 60, ix, iy) && resources.textState.lineCount > 0 && resources.textState.scrollLine < resources.textState.lineCount) {
						shopLocal1.scrollingUp = false;
						resources.scrollText(6);
					}
					if ((isInside(166, 242, 49, 20, ix, iy) ? 0 : 1) == 0) {
						setScreen(6, false);
					}
					break;
				}
				case 11: {
					int iy = curY;
					int ix = curX;
					int next;
					// On the quit prompt the bottom-right corner moves on to screen 37, and the
					// bottom-left corner goes back to screen 6.
					if (isInside(200, 280, 40, 40, ix, iy)) {
						setScreen(37, true);
						next = 1;
					} else if (isInside(0, 280, 40, 40, ix, iy)) {
						next = 0;
					} else {
						next = 1;
					}
					if (next == 0) {
						setScreen(6, false);
					}
					break;
				}
				case 37: {
					int iy = curY;
					int ix = curX;
					// On screen 37 the bottom-right corner destroys the app at once. The
					// bottom-left corner only clears keepRunning, and run then makes the platform
					// request before it destroys the app.
					if (isInside(200, 280, 40, 40, ix, iy)) {
						midlet.destroyApp(true);
					}
					if (isInside(0, 280, 40, 40, ix, iy)) {
						// run checks this flag only after its frame sleep, so the shutdown happens
						// within one frame.
						keepRunning = false;
					}
					break;
				}
				case 38: {
					int iy = curY;
					int ix = curX;
					if (isInside(200, 280, 40, 40, ix, iy)) {
						setScreen(6, true);
					}
					if (isInside(0, 280, 40, 40, ix, iy)) {
						keepRunning = false;
					}
					break;
				}
				default:
					break;
				}
				break;
			}
			case 2: {
				ItemLogic battleRef = battle;
				int curY = pointY;
				int curX = pointX;
				ItemLogic battleLocal = battleRef;
				switch (screenId) {
				case 13:
					dialog.handlePointer(curX, curY);
					break;
				case 14: {
					int iy = curY;
					int ix = curX;
					ItemLogic battleLocal1 = battleLocal;
					// The left (x 0..30) and right (x 210..240) columns send number-key codes, top
					// to bottom: KEY_NUM1, KEY_NUM7 and KEY_STAR on the left, and KEY_NUM3,
					// KEY_NUM9 and KEY_POUND on the right. The rows start at y 275, 290 and 305.
					if (isInside(0, 275, 30, 15, ix, iy)) {
						battleLocal1.pressKey(49);
					}
					if (isInside(210, 275, 30, 15, ix, iy)) {
						battleLocal1.pressKey(51);
					}
					if (isInside(0, 290, 30, 15, ix, iy)) {
						battleLocal1.pressKey(55);
					}
					if (isInside(210, 290, 30, 15, ix, iy)) {
						battleLocal1.pressKey(57);
					}
					if (isInside(0, 305, 30, 15, ix, iy)) {
						battleLocal1.pressKey(42);
					}
					if (isInside(210, 305, 30, 15, ix, iy)) {
						battleLocal1.pressKey(35);
					}
					// The top-right 30x20 corner sends -7.
					if (isInside(210, 0, 30, 20, ix, iy)) {
						battleLocal1.pressKey(-7);
					}
					break;
				}
				case 15: {
					ShopScreen itemRef = itemWindow;
					int iy = curY;
					int ix = curX;
					ShopScreen itemLocal = itemRef;
					// The event, shop and armory screens share one button layout: the confirm box
					// at (100,240) sends -5 to the screen's handler. The cancel box at (168,240)
					// sends -7, then returns to screen 14 and resets the battle wait.
					if (isInside(100, 240, 40, 20, ix, iy)) {
						itemLocal.handleEventKey(-5);
					}
					int next;
					if (isInside(168, 240, 40, 20, ix, iy)) {
						itemLocal.handleEventKey(-7);
						next = 0;
					} else {
						next = 1;
					}
					if (next == 0) {
						setScreen(14, false);
						battleLocal.resetWait();
					}
					break;
				}
				case 17: {
					ShopScreen itemRef = itemWindow;
					int iy = curY;
					int ix = curX;
					ShopScreen itemLocal = itemRef;
					if (isInside(100, 240, 40, 20, ix, iy)) {
						itemLocal.handleShopKey(-5);
					}
					int next;
					if (isInside(168, 240, 40, 20, ix, iy)) {
						itemLocal.handleShopKey(-7);
						next = 0;
					} else {
						next = 1;
					}
					if (next == 0) {
						setScreen(14, false);
						battleLocal.resetWait();
					}
					break;
				}
				case 18: {
					ShopScreen itemRef = itemWindow;
					int iy = curY;
					int ix = curX;
					ShopScreen itemLocal = itemRef;
					if (isInside(100, 240, 40, 20, ix, iy)) {
						itemLocal.handleArmoryKey(-5);
					}
					int next;
					if (isInside(168, 240, 40, 20, ix, iy)) {
						itemLocal.handleArmoryKey(-7);
						next = 0;
					} else {
						next = 1;
					}
					if (next == 0) {
						setScreen(14, false);
						battleLocal.resetWait();
					}
					break;
				}
				case 20: {
					MenuScreen stageRef = stage;
					int iy = curY;
					int ix = curX;
					MenuScreen stageLocal = stageRef;
					System.out.println(new StringBuffer("ingame_index===================")
							.append(stageLocal.tab).toString());
					// Same confirm box as the shop screens; the -5 goes to the stage menu.
					if (isInside(100, 240, 40, 20, ix, iy)) {
						stageLocal.handleKey(-5);
					}
					int next;
					// The cancel box acts in steps. The first touch sets subScreen to 5, then one
					// sets cursorHidden, and only after both have been done does -7 go to the
					// stage and the game return to screen 14.
					if (isInside(168, 240, 40, 20, ix, iy)) {
						if (stageLocal.subScreen != 5) {
							stageLocal.subScreen = 5;
							next = 1;
						} else if (stageLocal.cursorHidden) {
							stageLocal.handleKey(-7);
							next = 0;
						} else {
							stageLocal.cursorHidden = true;
							next = 1;
						}
					} else {
						if (isInside(75, 275, 25, 30, ix, iy)) {
							stageLocal.handleKey(-3);
						}
						if (isInside(135, 275, 25, 30, ix, iy)) {
							stageLocal.handleKey(-4);
						}
						if (isInside(105, 260, 25, 30, ix, iy)) {
							stageLocal.handleKey(-1);
						}
						if (isInside(105, 290, 25, 30, ix, iy)) {
							stageLocal.handleKey(-2);
						}
						// Touches within the cancel box also hide the cursor on every tab. On tabs
						// 2 and 3, the 60x20 box at (120,155) sends -6 to the equipment or item
						// adjuster.
						switch (stageLocal.tab) {
						case 0:
							if (isInside(168, 240, 40, 20, ix, iy)) {
								stageLocal.cursorHidden = true;
							}
							break;
						case 1:
							if (isInside(168, 240, 40, 20, ix, iy)) {
								stageLocal.cursorHidden = true;
							}
							break;
						case 2: {
							if (isInside(168, 240, 40, 20, ix, iy)) {
								stageLocal.cursorHidden = true;
								break;
							}
							int localY = iy;
							int localX = ix;
							MenuScreen stageLocal1 = stageLocal;
							if (isInside(120, 155, 60, 20, localX, localY)) {
								stageLocal1.adjustEquip(-6);
							}
							break;
						}
						case 3: {
							if (isInside(168, 240, 40, 20, ix, iy)) {
								stageLocal.cursorHidden = true;
								break;
							}
							int localY = iy;
							int localX = ix;
							MenuScreen stageLocal1 = stageLocal;
							if (isInside(120, 155, 60, 20, localX, localY)) {
								stageLocal1.adjustItem(-6);
							}
							break;
						}
						case 4:
							if (isInside(168, 240, 40, 20, ix, iy)) {
								stageLocal.cursorHidden = true;
							}
							break;
						case 5:
							System.out.println("bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb");
							if (isInside(168, 240, 40, 20, ix, iy)) {
								stageLocal.cursorHidden = true;
							}
							break;
						default:
							break;
						}
						next = 1;
					}
					if (next == 0) {
						battleLocal.resetWait();
						setScreen(14, false);
					}
					break;
				}
				case 22:
					battleLocal.selectMenu(curX, curY);
					break;
				default:
					break;
				}
				break;
			}
			default:
				break;
			}
		}
		if (!active) {
			return;
		}
	}

	protected final void pointerReleased(int x, int y) {
		if (touchPanel.pointerReleased()) {
			return;
		}
	}

	protected final void pointerDragged(int x, int y) {
		if (touchPanel.pointerDragged(x, y)) {
			return;
		}
	}

	protected final void showNotify() {
	}

	/**
	 * Hiding the canvas calls stop2 on the timer and raises the resume screen, so play stays
	 * frozen behind it until a fire key or a touch.
	 */
	protected final void hideNotify() {
		timer.stop2();
		menuOpen = true;
	}

	/**
	 * When the resume screen closes, this calls showDialog with timer.current if that value is 10
	 * or less, except on screens 20 and 15.
	 */
	private static void closeMenu() {
		if (timer.current <= 10 && screenId != 20 && screenId != 15) {
			resources.showDialog(timer.current);
		}
	}

	/**
	 * Each pass picks the frame delay, advances the counters, asks for a repaint and sleeps out
	 * the rest of the frame. Any exception ends the thread after its stack trace is printed.
	 */
	public final void run() {
		try {
			while (true) {
				// settings[2] values 0 to 4 give 120, 100, 80, 60 and 40 ms per frame; any other
				// value falls through to 40.
				if (settings[2] == 0) {
					frameDelay = 120;
				} else if (settings[2] == 1) {
					frameDelay = 100;
				} else if (settings[2] == 2) {
					frameDelay = 80;
				} else if (settings[2] == 3) {
					frameDelay = 60;
				} else {
					frameDelay = 40;
				}
				// animFrame2 and animFrame6 count 0..1 and 0..5 in step with the frames.
				animTick++;
				animFrame2++;
				animFrame6++;
				if (animTick >= 5040) {
					animTick = 0;
				}
				if (animFrame2 >= 2) {
					animFrame2 = 0;
				}
				if (animFrame6 >= 6) {
					animFrame6 = 0;
				}
				((Canvas) this).repaint();
				// The int cast can wrap when the gap is huge, as it is on the first pass while
				// lastFrameTime is 0, so a negative gap is treated as a full frame. With an 80 ms
				// delay and 30 ms elapsed, the thread sleeps 50 ms; an elapsed time at or above
				// the delay gives only a 3 ms sleep.
				frameElapsed = (int) (System.currentTimeMillis() - lastFrameTime);
				if (frameElapsed < 0) {
					frameElapsed = frameDelay;
				}
				if (frameElapsed < frameDelay && frameElapsed >= 0) {
					Thread.sleep(frameDelay - frameElapsed);
				} else {
					Thread.sleep(3L);
				}
				// Quitting first asks the platform to open an external page, ignoring any failure.
				// It then destroys the MIDlet, resets the flag and ends the thread.
				if (!keepRunning) {
					try {
						((MIDlet) midlet).platformRequest("http://portal.example/more");
					} catch (Exception e1) {
					}
					midlet.destroyApp(true);
					keepRunning = true;
					return;
				}
				// startTime on the timer advances by the nominal frame delay, not by measured
				// time, so it counts frames times delay.
				timer.startTime += (long) frameDelay;
				lastFrameTime = System.currentTimeMillis();
			}
		} catch (Exception e1) {
			Exception error = e1;
			e1.printStackTrace();
			return;
		}
	}

	/**
	 * Draws the current screen and also advances its per-frame logic: the splash ticks, intro
	 * scrolling and battle updates all happen here. The touch keys are drawn on top where they
	 * apply, and any exception is printed and the frame is dropped.
	 */
	public final void paint(Graphics canvasGraphics) {
		try {
			// Stored before anything is drawn, because the static helpers and other classes draw
			// through this shared reference.
			graphics = canvasGraphics;
			canvasGraphics.setFont(font);
			// The resume screen replaces all other drawing with a black 240x320 fill and one
			// centred white message.
			if (menuOpen) {
				applyColorRgb(0, 0, 0);
				Renderer2.setClipRect(0, 0, 240, 320);
				fillRect(0, 0, 240, 320);
				applyColorRgb(255, 255, 255);
				resources.drawStringWithColor(120, 149, "\u89e6\u6478\u5c4f\u7ee7\u7eed\u6e38\u620f", 17);
			} else {
				switch (screenKind) {
				case 0: {
					MenuState menuRef = menu;
					switch (screenId) {
					case 1: {
						// From tick 120 the splash hands over to screen 2.
						if (menuRef.tick >= 120) {
							setScreen(2, true);
							break;
						}
						MenuState menuLocal = menuRef;
						int centerX = resources.textPage;
						int centerY = resources.textCount;
						if (resources.imageCache[10][0] == null) {
							resources.imageCache[10][0] = loadImage("/img/ImgUI[0].png");
						}
						// The tick stays at 0 until the player picks a level by key or touch,
						// since it only advances once started is set. Until then a static frame is
						// drawn: the centred logo 30 pixels above centre, with two logo images
						// stacked at the bottom.
						if (menuLocal.tick == 0) {
							setColor(0);
							fillRect(0, 0, resources.cursor, resources.textMode);
							resources.drawImage(resources.imageCache[10][0], (resources.cursor - resources.imageCache[10][0].getWidth()) / 2,
									(resources.textMode - resources.imageCache[10][0].getHeight()) / 2 - 30, 0);
							resources.drawImage(resources.imageCache[13][10], (resources.cursor - resources.imageCache[13][10].getWidth()) / 2,
									resources.textMode - resources.imageCache[13][9].getHeight()
											- resources.imageCache[13][10].getHeight(), 0);
							resources.drawImage(resources.imageCache[13][9], (resources.cursor - resources.imageCache[13][9].getWidth()) / 2,
									resources.textMode - resources.imageCache[13][9].getHeight(), 0);
							break;
						}
						// At tick 41 showMenu(4) is called once.
						if (menuLocal.tick == 41) {
							Renderer2.showMenu(4);
						}
						resources.drawImage(resources.imageCache[13][8], centerX, centerY, 3);
						// Ticks 1 to 39 show logo frames 0, 1 and 2 in a row under the centre
						// image.
						if (menuLocal.tick != 0 && menuLocal.tick < 40) {
							resources.drawImage(resources.imageCache[13][0], centerX - resources.imageCache[13][0].getWidth() - 2, centerY + 12, 3);
							resources.drawImage(resources.imageCache[13][1], centerX + 2, centerY + 12, 3);
							resources.drawImage(resources.imageCache[13][2], centerX + resources.imageCache[13][2].getWidth() + 6, centerY + 12, 3);
							break;
						}
						// Ticks 40 to 79 show three images from logo frames 5 to 7, each index
						// advancing mod 3 on every frame.
						if (menuLocal.tick != 0 && menuLocal.tick < 80) {
							resources.drawImage(resources.imageCache[13][menuLocal.leftFrame + 5], centerX - resources.imageCache[13][5].getWidth() - 2, centerY + 12, 3);
							resources.drawImage(resources.imageCache[13][menuLocal.midFrame + 5], centerX + 2, centerY + 12, 3);
							resources.drawImage(resources.imageCache[13][menuLocal.rightFrame + 5], centerX + resources.imageCache[13][5].getWidth() + 6, centerY + 12, 3);
							menuLocal.leftFrame = (menuLocal.leftFrame + 1) % 3;
							if (menuLocal.leftFrame == 0) {
								menuLocal.leftFrame = 0;
							}
							menuLocal.midFrame = (menuLocal.midFrame + 1) % 3;
							if (menuLocal.midFrame == 0) {
								menuLocal.midFrame = 0;
							}
							menuLocal.rightFrame = (menuLocal.rightFrame + 1) % 3;
							if (menuLocal.rightFrame == 0) {
								menuLocal.rightFrame = 0;
							}
							break;
						}
						// Ticks 80 to 119 show frames 3, 0 and 4; then tick 120 switches screens
						// at the next paint.
						if (menuLocal.tick != 0 && menuLocal.tick < 120) {
							resources.drawImage(resources.imageCache[13][3], centerX - resources.imageCache[13][3].getWidth() - 3, centerY + 12, 3);
							resources.drawImage(resources.imageCache[13][0], centerX + 2, centerY + 12, 3);
							resources.drawImage(resources.imageCache[13][4], centerX + resources.imageCache[13][3].getWidth() + 7, centerY + 12, 3);
							break;
						}
						setColor(0);
						fillRect(0, 0, resources.cursor, resources.textMode);
						break;
					}
					case 2:
						// For a non-negative tick the shop resources load on the first pass only,
						// guarded by needsLoad, and the screen moves to 4. Entering screen 4 calls
						// showDialog(0).
						if (menuRef.tick >= 0) {
							if (shop.needsLoad) {
								shop.needsLoad = false;
								shop.loadResources();
								setScreen(4, true);
								break;
							}
							setScreen(4, true);
							break;
						}
						resources.fillWhite();
						resources.drawSprite(resources.imageCache[13][10], resources.textPage, resources.textCount, 20, resources.getTable(13, 10));
						break;
					case 3:
						if (menuRef.tick >= 60) {
							setScreen(4, true);
						}
						break;
					case 4:
						setScreen(5, true);
						break;
					case 5: {
						MenuState menuLocal = menuRef;
						resources.fillBlack();
						resources.drawSprite(resources.imageCache[12][0], 0, 0, 20, resources.getTable(12, 0));
						resources.drawSprite(resources.imageCache[10][0], resources.textPage + 15, resources.textMode - 150, 17, resources.getTable(10, 0));
						needsInit = true;
						// The prompt blinks over ten-tick cycles: tick/5 is odd on ticks 5 to 9,
						// 15 to 19 and so on, and the prompt is drawn on those ticks.
						if (menuLocal.tick / 5 % 2 > 0) {
							resources.drawSprite(resources.imageCache[10][244], resources.textPage + 5, resources.textMode - 50, 17, resources.getTable(10, 244));
						}
						break;
					}
					default:
						break;
					}
					// The shared splash tick advances once per paint on every kind-0 screen, but
					// only after the player has started.
					if (menuRef.started) {
						menuRef.tick++;
					}
					break;
				}
				case 1: {
					PanelRenderer shopRef;
					(shopRef = shop).drawBackground();
					switch (screenId) {
					case 6:
						// The intro background and logo are drawn only on the first frame after
						// entry, loading each image the first time it is needed.
						if (!needsInit) {
							if (resources.imageCache[12][0] == null) {
								resources.imageCache[12][0] = loadImage("/img/ImgIntro[0].png");
							}
							resources.drawSprite(resources.imageCache[12][0], 0, 0, 20, resources.getTable(12, 0));
							if (resources.imageCache[10][0] == null) {
								resources.imageCache[10][0] = loadImage("/img/ImgUI[0].png");
							}
							resources.drawSprite(resources.imageCache[10][0], resources.textPage, 50, 3, resources.getTable(10, 0));
							needsInit = true;
						}
						shopRef.drawBackground();
						// The shop tick cycles 0..59.
						shopRef.tick++;
						if (shopRef.tick >= 60) {
							shopRef.tick = 0;
						}
						break;
					case 7:
						setColor(16777215);
						fillRect(80, 145, 80, 30);
						setColor(0);
						resources.drawRectOutline(80, 145, 80, 30);
						resources.drawStringWithColor(120, 149, "\u65e0\u5b58\u6863", 17);
						break;
					case 8:
						shopRef.drawHelp();
						break;
					case 9:
						shopRef.drawOptions();
						break;
					case 10:
						shopRef.drawAbout();
						break;
					case 11:
						// The confirm images are loaded on first use. The two 49-pixel-wide images
						// at the bottom corners mark the same 40x40 corners that pointerPressed
						// tests for.
						if (resources.imageCache[13][11] == null) {
							resources.imageCache[13][11] = loadImage("/img/ImgLogo[11].png");
						}
						if (resources.imageCache[13][12] == null) {
							resources.imageCache[13][12] = loadImage("/img/ImgLogo[12].png");
						}
						resources.fillBlack();
						setColor(16777215);
						resources.drawStringWithColor(120, 160, "\u8981\u9000\u51fa\u6e38\u620f\u4e48\uff1f", 17);
						resources.drawImage(resources.imageCache[13][11], 0, resources.textMode - 22, 0);
						resources.drawImage(resources.imageCache[13][12], resources.cursor - 49, resources.textMode - 22, 0);
						break;
					case 37:
						if (resources.imageCache[13][13] == null) {
							resources.imageCache[13][13] = loadImage("/img/ImgLogo[13].png");
						}
						if (resources.imageCache[13][14] == null) {
							resources.imageCache[13][14] = loadImage("/img/ImgLogo[14].png");
						}
						if (resources.imageCache[13][15] == null) {
							resources.imageCache[13][15] = loadImage("/img/ImgLogo[15].png");
						}
						setColor(0);
						fillRect(0, 0, resources.cursor, resources.textMode);
						// The logo is centred across the width and drawn at y (320-89)/2 = 115.
						resources.drawImage(resources.imageCache[13][13], resources.cursor / 2, (resources.textMode - 89) / 2, 17);
						resources.drawImage(resources.imageCache[13][15], 0, resources.textMode - 22, 0);
						resources.drawImage(resources.imageCache[13][14], resources.cursor - 49, resources.textMode - 22, 0);
						break;
					case 38:
						if (resources.imageCache[13][13] == null) {
							resources.imageCache[13][13] = loadImage("/img/ImgLogo[13].png");
						}
						if (resources.imageCache[13][11] == null) {
							resources.imageCache[13][11] = loadImage("/img/ImgLogo[11].png");
						}
						if (resources.imageCache[13][12] == null) {
							resources.imageCache[13][12] = loadImage("/img/ImgLogo[12].png");
						}
						setColor(0);
						fillRect(0, 0, resources.cursor, resources.textMode);
						resources.drawImage(resources.imageCache[13][13], resources.cursor / 2, (resources.textMode - 89) / 2, 17);
						resources.drawImage(resources.imageCache[13][12], 0, resources.textMode - 22, 0);
						resources.drawImage(resources.imageCache[13][11], resources.cursor - 49, resources.textMode - 22, 0);
						break;
					default:
						break;
					}
					break;
				}
				case 2: {
					ItemLogic battleRef = battle;
					switch (screenId) {
					// Builds a fresh game: it sets the lead character's starting stats and zeroes
					// the player record. It clears all six equipment lists of 20 entries, the
					// stage slots, the 12 quests and the 20 events, and gives one stacked item.
					// Then it enters the map, resets the battle state and starts the dialog at
					// 0,0.
					case 12: {
						resources.fillBlack();
						ItemLogic battleLocal = battleRef;
						gameData.members[0].level = 1;
						gameData.members[0].hp = 100;
						gameData.members[0].maxHp = 100;
						gameData.members[0].mp = 40;
						gameData.members[0].maxMp = 40;
						gameData.members[0].strength = 5;
						gameData.members[0].defense = 5;
						gameData.members[0].agility = 1;
						gameData.members[0].luck = 1;
						gameData.members[0].spriteId = 21;
						gameData.player.chapter = 0;
						gameData.player.position[0] = 0;
						gameData.player.position[1] = 0;
						gameData.player.position[2] = 66;
						gameData.player.encounterSteps = 0;
						gameData.player.battleCount = 0;
						gameData.player.switches = Renderer2.newIntArray(0, 16);
						gameData.player.keyItems = Renderer2.newShortArray(3);
						gameData.player.eventFlag = 0;
						gameData.player.kills = 0;
						gameData.player.playTime = 0;
						gameData.player.gold = 0;
						gameData.player.score = 0;
						gameData.player.partySlots = Renderer2.newShortArray(6);
						gameData.player.equipped = Renderer2.newIntArray(-1, 24);
						gameData.categoryCounts = Renderer2.newIntArray(0, 24);
						for (int idx = 0; idx < 20; idx++) {
							gameData.weapons[idx].price = 0;
							gameData.weapons[idx].stats = Renderer2.newShortArray(17);
							gameData.armors[idx].price = 0;
							gameData.armors[idx].stats = Renderer2.newShortArray(17);
							gameData.helmets[idx].price = 0;
							gameData.helmets[idx].stats = Renderer2.newShortArray(17);
							gameData.boots[idx].price = 0;
							gameData.boots[idx].stats = Renderer2.newShortArray(17);
							gameData.rings[idx].price = 0;
							gameData.rings[idx].stats = Renderer2.newShortArray(17);
							gameData.amulets[idx].price = 0;
							gameData.amulets[idx].stats = Renderer2.newShortArray(17);
						}
						for (int idx = 0; idx < 6; idx++) {
							MenuScreen.resetSlot(idx);
						}
						for (int idx = 0; idx < 40; idx++) {
							stage.clearSlot(idx);
						}
						// addStackedItem gets 29 and 2 before the four starting characters are
						// recruited and given slot 0 of each equipment list.
						battleLocal.addStackedItem(29, 2);
						for (int idx = 0; idx < 12; idx++) {
							gameData.quests[idx].state = 0;
							gameData.quests[idx].values = Renderer2.newIntArray(0, 8);
							gameData.quests[idx].flags = Renderer2.newShortArray(4);
						}
						gameData.questCount = 0;
						for (int idx = 0; idx < 4; idx++) {
							battleLocal.recruitCharacter(idx, 1);
							Renderer2.setShort(gameData.player.partySlots, idx, 1);
							gameData.player.equipped[idx] = 0;
						}
						// The stats of the first weapon, armour, helmet and boots entries are
						// applied with the true flag, after the slots were reset above.
						stage.applyItemEffects(gameData.weapons[0].stats, true);
						stage.applyItemEffects(gameData.armors[0].stats, true);
						stage.applyItemEffects(gameData.helmets[0].stats, true);
						stage.applyItemEffects(gameData.boots[0].stats, true);
						// The first formation entry and each event's first field are set to -1,
						// while the other event fields start at 0.
						gameData.formation.order = Renderer2.newShortArray(7);
						Renderer2.setShort(gameData.formation.order, 0, -1);
						gameData.eventCount = 0;
						for (int idx = 0; idx < 20; idx++) {
							gameData.events[idx].data = Renderer2.newShortArray(3);
							Renderer2.setShort(gameData.events[idx].data, 0, -1);
							Renderer2.setShort(gameData.events[idx].data, 1, 0);
							Renderer2.setShort(gameData.events[idx].data, 2, 0);
						}
						stats.spawnCount = 0;
						stats.counterSlots = Renderer2.newShortArray(9);
						stats.slotStates = Renderer2.newShortArray(28);
						battleLocal.pendingEvent[0] = 0;
						battleLocal.pendingEvent[1] = 0;
						battleLocal.pendingEvent[2] = 0;
						battleLocal.pendingEvent[3] = 1;
						battleLocal.enterMap(false);
						battleLocal.resetGame();
						dialog.start(0, 0);
						break;
					}
					case 13:
						// While the current dialog entry has kind 42, the battle update is skipped
						// and only the dialog runs; tickWait still advances every frame.
						if (dialog.current.kind != 42) {
							battleRef.update();
						}
						dialog.update();
						dialog.draw();
						battleRef.tickWait();
						break;
					case 14:
						battleRef.update();
						battleRef.tickWait();
						break;
					case 15: {
						ShopScreen itemRef = itemWindow;
						setColor(0);
						resources.fillArea(0, 0, 240, 320);
						if (!needsInit) {
							needsInit = true;
						}
						int done;
						// The labeled block lets the event end skip the message drawing: break
						// phaseBlock leaves with done 0, and any other path falls through to draw
						// the message and set done 1.
						phaseBlock: {
							switch (itemRef.phase) {
							case 0:
							case 1:
								itemRef.updateEvent();
								// Phase 1 adds 2 to progress each frame until it reaches 77. Then
								// it marks the event finished and moves to phase 4 with the wait
								// counter reset. The plain break here exits only the switch, so
								// the message is still drawn.
								if (1 == itemRef.phase) {
									if (itemRef.progress >= 77) {
										itemRef.waitTicks = 0;
										itemRef.finished = true;
										itemRef.phase = 4;
										break;
									}
									// Both increments pass through Renderer2.limit, with 77 as the
									// first argument for progress and 0 for bonus.
									itemRef.progress = Renderer2.limit(77, itemRef.progress + 2);
									itemRef.bonus = Renderer2.limit(0, itemRef.bonus + 1);
									// A random value of 0 adds another progress step, and 1 or 2
									// adds one to bonus; any other value changes nothing.
									switch (resources.randomInt(0, 10)) {
									case 0:
										itemRef.progress = Renderer2.limit(77, itemRef.progress + 2);
										break;
									case 1:
									case 2:
										itemRef.bonus++;
										break;
									default:
										break;
									}
								}
								break;
							case 2:
								itemRef.updateEvent();
								// Once the animation ends, one round is used up. If rounds remain,
								// the event restarts at phase 0 with progress -40; otherwise
								// finishEvent runs for the current eventId and the screen exits.
								if (!itemRef.isAnimating()) {
									if (itemRef.rounds > 0) {
										itemRef.rounds--;
									}
									if (itemRef.rounds > 0) {
										itemRef.phase = 0;
										itemRef.progress = -40;
										itemRef.nextRound();
										break;
									}
									itemRef.finishEvent(itemRef.eventId);
									done = 0;
									break phaseBlock;
								}
								break;
							case 3:
								itemRef.updateEvent();
								if (!itemRef.isAnimating()) {
									// Event 91 ends after its phase-3 animation. Any other event
									// clears column 0 of each row and restarts at phase 0 with
									// progress -40.
									if (91 == itemRef.eventId) {
										done = 0;
										break phaseBlock;
									}
									for (int row = 0; row < itemRef.rowCount; row++) {
										itemRef.rows[row][0] = 0;
									}
									itemRef.finished = false;
									itemRef.rowIndex = 0;
									itemRef.phase = 0;
									itemRef.progress = -40;
								}
								break;
							case 4:
								itemRef.updateEvent();
								itemRef.waitTicks++;
								// Phase 4 holds for 13 frames before moving to phase 3; at a 40 ms
								// delay that is 520 ms.
								if (itemRef.waitTicks >= 13) {
									itemRef.waitTicks = 0;
									itemRef.phase = 3;
								}
								break;
							default:
								break;
							}
							if (itemRef.messageState != 0) {
								itemRef.drawMessage();
							}
							done = 1;
						}
						// An ended event returns to screen 14 without calling enterScreen and
						// resets the battle wait.
						if (done == 0) {
							setScreen(14, false);
							battleRef.resetWait();
						}
						break;
					}
					case 17: {
						ShopScreen itemRef = itemWindow;
						if (!needsInit) {
							needsInit = true;
						}
						switch (itemRef.shopMode) {
						case 0: {
							renderer.drawFrame(itemRef.menuX, itemRef.menuY, 142, 142, itemRef.shopTitle, true, 2);
							resources.drawText(resources.textPage - 70 + 40, resources.textCount - 50 + 43, "\u8d2d\u4e70", 17,
									16777215);
							resources.drawText(resources.textPage - 70 + 103, resources.textCount - 50 + 43, "\u5356\u51fa", 17,
									16777215);
							setColorRgb(251, 176, 29);
							// Mode 0 offers two choices 63 pixels apart; tabIndex 0 puts the 40x22
							// highlight around the first and any other value around the second.
							int offset = itemRef.tabIndex == 0 ? 0 : 63;
							resources.drawRectOutline(resources.textPage - 70 + 20 + offset, resources.textCount - 50 + 38, 40, 22);
							break;
						}
						case 1:
							renderer.drawFrame(itemRef.menuX, itemRef.menuY, 142, 142, itemRef.shopTitle, true, 2);
							resources.drawPanel(itemRef.panelImage, itemRef.menuX, itemRef.menuY);
							itemRef.drawTabs();
							// Tab cells are 19 pixels apart from menuX+59, so tab 2 sits at
							// menuX+97. Equipment tabs draw icon 81 plus the tab index, shifted by
							// tabCounts[0] for shop type 1. Item tabs draw the generic icon 21,
							// and they are every tab of types other than 0 and 1 and tabs from 2
							// up in type 1.
							for (int idx = 0; idx < itemRef.tabCounts[itemRef.shopType]; idx++) {
								int cellX = itemRef.menuX + 59 + idx * 19;
								int cellY = itemRef.menuY + 30;
								setColorRgb(20, 20, 20);
								resources.fillCell(cellX - 7, cellY - 7, 14, 14);
								if (itemRef.shopType != 0 && (1 != itemRef.shopType || idx >= 2)) {
									resources.drawSprite(resources.imageCache[10][21], cellX, cellY + 6, 20, resources.getTable(10, 21));
								} else {
									resources.drawSprite(resources.imageCache[10][idx + 81 + (1 == itemRef.shopType ? itemRef.tabCounts[0] : 0)], cellX, cellY,
											20, resources.getTable(10, idx + 81 + (1 == itemRef.shopType ? itemRef.tabCounts[0] : 0)));
								}
								if (itemRef.onTabs && itemRef.tabIndex == idx) {
									renderer.drawCursor(cellX, cellY, 3);
								}
							}
							for (int idx = 0; idx < 6; idx++) {
								int cellX = itemRef.menuX + 59 + idx * 19;
								int cellY = itemRef.menuY + 49;
								setColorRgb(20, 20, 20);
								resources.fillCell(cellX - 7, cellY - 7, 14, 14);
								// Six stock cells are drawn per page. A cell shows an icon only
								// when listOffset%21 plus the cell index is below the stock count
								// for the tab. The icon itself is read from the stock at
								// listOffset plus the cell index.
								if (itemRef.listOffset % 21 + idx < itemRef.stockCounts[itemRef.tabIndex]) {
									if (itemRef.shopType != 0 && (1 != itemRef.shopType || itemRef.tabIndex >= 2)) {
										resources.drawSprite(resources.imageCache[11][resources.getField(itemRef.itemStock[itemRef.listOffset + idx].info, 2)], cellX, cellY, 20,
												resources.getTable(11, resources.getField(itemRef.itemStock[itemRef.listOffset + idx].info, 2)));
									} else {
										// An equipment icon index is iconBase, indexed by field 3
										// of the stats, plus field 5 of the stats.
										resources.drawSprite(resources.imageCache[11][stage.iconBase[resources.getField(itemRef.equipStock[itemRef.listOffset + idx].stats, 3)]
												+ resources.getField(itemRef.equipStock[itemRef.listOffset + idx].stats, 5)], cellX, cellY, 20,
												resources.getTable(11,
														stage.iconBase[resources.getField(itemRef.equipStock[itemRef.listOffset + idx].stats, 3)]
																+ resources.getField(itemRef.equipStock[itemRef.listOffset + idx].stats, 5)));
									}
								}
								if (!itemRef.onTabs && itemRef.listCursor == idx) {
									renderer.drawCursor(cellX, cellY, 3);
								}
							}
							resources.drawText(itemRef.menuX + 54, itemRef.menuY + 63 - 5, "\u4ef7\u683c", 20, 16777215);
							if (!itemRef.onTabs && itemRef.listOffset % 21 + itemRef.listCursor < itemRef.stockCounts[itemRef.tabIndex]) {
								if (itemRef.shopType != 0 && (1 != itemRef.shopType || itemRef.tabIndex >= 2)) {
									renderer.drawNumber(itemRef.itemStock[itemRef.listOffset + itemRef.listCursor].price, itemRef.menuX + 136, itemRef.menuY + 64);
									stage.drawItemInfo(itemRef.menuX + 6, itemRef.menuY + 79, itemRef.itemStock[itemRef.listOffset + itemRef.listCursor].info);
								} else {
									renderer.drawNumber(itemRef.equipStock[itemRef.listOffset + itemRef.listCursor].price, itemRef.menuX + 136, itemRef.menuY + 64);
									stage.drawEquipInfo(itemRef.menuX + 6, itemRef.menuY + 79, itemRef.equipStock[itemRef.listOffset + itemRef.listCursor].stats, true);
								}
							}
							resources.drawText(itemRef.menuX + 9, itemRef.menuY + 171 - 8, "\u91d1\u5e01", 20, 16777215);
							renderer.drawNumber(gameData.player.gold, itemRef.menuX + 136, itemRef.menuY + 173);
							if (itemRef.confirmState != 0) {
								itemRef.drawConfirm();
							}
							break;
						case 2:
							renderer.drawFrame(itemRef.menuX, itemRef.menuY, 142, 142, itemRef.shopTitle, true, 2);
							resources.drawPanel(itemRef.panelImage, itemRef.menuX, itemRef.menuY);
							itemRef.drawTabs();
							for (int idx = 0; idx < itemRef.tabCounts[itemRef.shopType]; idx++) {
								int cellX = itemRef.menuX + 59 + idx * 19;
								int cellY = itemRef.menuY + 30;
								resources.drawSprite(resources.imageCache[10][136], cellX, cellY, 20, resources.getTable(10, 136));
								if (itemRef.shopType != 0 && (1 != itemRef.shopType || idx >= 2)) {
									resources.drawSprite(resources.imageCache[10][21], cellX, cellY + 6, 20, resources.getTable(10, 21));
								} else {
									resources.drawSprite(resources.imageCache[10][idx + 81 + (1 == itemRef.shopType ? itemRef.tabCounts[0] : 0)], cellX, cellY,
											20, resources.getTable(10, idx + 81 + (1 == itemRef.shopType ? itemRef.tabCounts[0] : 0)));
								}
								if (itemRef.onTabs && itemRef.tabIndex == idx) {
									renderer.drawCursor(cellX, cellY, 3);
								}
							}
							for (int idx = 0; idx < 6; idx++) {
								int cellX = itemRef.menuX + 59 + idx * 19;
								int cellY = itemRef.menuY + 49;
								setColorRgb(20, 20, 20);
								resources.fillCell(cellX - 7, cellY - 7, 14, 14);
								// In sell mode, item tabs list inventory entries through
								// sellIndices up to sellCount. Equipment tabs list
								// gameData.equipment up to the count for the combined category,
								// which is tabIndex plus tabCounts[0] for shop type 1.
								if (itemRef.shopType != 0 && (1 != itemRef.shopType || itemRef.tabIndex >= 2)) {
									if (itemRef.listOffset + idx < itemRef.sellCount) {
										resources.drawSprite(resources.imageCache[11][resources.getField(gameData.inventory[Renderer2.getShort(itemRef.sellIndices, itemRef.listOffset + idx)].info, 2)],
												cellX, cellY, 20,
												resources.getTable(11, resources.getField(gameData.inventory[Renderer2.getShort(itemRef.sellIndices, itemRef.listOffset + idx)].info, 2)));
									}
								} else if (itemRef.listOffset + idx < gameData.categoryCounts[itemRef.tabIndex + (1 == itemRef.shopType ? itemRef.tabCounts[0] : 0)]) {
									resources.drawSprite(resources.imageCache[11][stage.iconBase[resources.getField(gameData.equipment[itemRef.listOffset + idx].stats, 3)]
											+ resources.getField(gameData.equipment[itemRef.listOffset + idx].stats, 5)], cellX, cellY, 20,
											resources.getTable(11,
													stage.iconBase[resources.getField(gameData.equipment[itemRef.listOffset + idx].stats, 3)]
															+ resources.getField(gameData.equipment[itemRef.listOffset + idx].stats, 5)));
									// A cell whose absolute index equals the equipped index for
									// its category gets the equipped marker, icon 173, drawn over
									// it.
									if (itemRef.listOffset + idx == gameData.player.equipped[itemRef.tabIndex + (1 == itemRef.shopType ? itemRef.tabCounts[0] : 0)]) {
										resources.drawSprite(resources.imageCache[10][173], cellX, cellY, 20, resources.getTable(10, 173));
									}
								}
								if (!itemRef.onTabs && itemRef.listCursor == idx) {
									renderer.drawCursor(cellX, cellY, 3);
								}
							}
							resources.drawText(itemRef.menuX + 54, itemRef.menuY + 63 - 5, "\u4ef7\u683c", 20, 16777215);
							if (!itemRef.onTabs) {
								if (itemRef.shopType != 0 && (1 != itemRef.shopType || itemRef.tabIndex >= 2)) {
									if (itemRef.listOffset + itemRef.listCursor < itemRef.sellCount) {
										renderer.drawNumber(gameData.inventory[Renderer2.getShort(itemRef.sellIndices, itemRef.listOffset + itemRef.listCursor)].price, itemRef.menuX + 136, itemRef.menuY + 64);
										stage.drawItemInfo(itemRef.menuX + 6, itemRef.menuY + 79, gameData.inventory[Renderer2.getShort(itemRef.sellIndices, itemRef.listOffset + itemRef.listCursor)].info);
									}
								} else if (itemRef.listOffset + itemRef.listCursor < gameData.categoryCounts[itemRef.tabIndex + (1 == itemRef.shopType ? itemRef.tabCounts[0] : 0)]) {
									renderer.drawNumber(gameData.equipment[itemRef.listOffset + itemRef.listCursor].price, itemRef.menuX + 136, itemRef.menuY + 64);
									stage.drawEquipInfo(itemRef.menuX + 6, itemRef.menuY + 79, gameData.equipment[itemRef.listOffset + itemRef.listCursor].stats, true);
								}
							}
							resources.drawText(itemRef.menuX + 9, itemRef.menuY + 171 - 8, "\u91d1\u5e01", 20, 16777215);
							renderer.drawNumber(gameData.player.gold, itemRef.menuX + 136, itemRef.menuY + 173);
							if (itemRef.confirmState != 0) {
								itemRef.drawConfirm();
							}
							break;
						default:
							break;
						}
						if (itemRef.messageState != 0) {
							itemRef.drawMessage();
						}
						break;
					}
					case 18: {
						ShopScreen itemRef = itemWindow;
						if (!needsInit) {
							needsInit = true;
						}
						switch (itemRef.armoryMode) {
						case 0:
						case 1:
							renderer.drawFrame(itemRef.menuX, itemRef.menuY, 142, 142, "\u5175\u5668\u623f", true, 2);
							resources.drawPanel(itemRef.panelImage, itemRef.menuX, itemRef.menuY);
							resources.drawSprite(resources.imageCache[2][101], itemRef.menuX + 11, itemRef.menuY + 58, 20, resources.getTable(2, 101));
							resources.drawSprite(resources.imageCache[2][102], itemRef.menuX + 11, itemRef.menuY + 58, 20, resources.getTable(2, 102));
							// Armory modes 0 and 1 use armoryTabCounts for the current mode as the
							// number of tabs. Their lists index categoryCounts and equipped
							// directly by armoryTab, with no shop-type shift.
							for (int idx = 0; idx < itemRef.armoryTabCounts[itemRef.armoryMode]; idx++) {
								int cellX = itemRef.menuX + 59 + idx * 19;
								int cellY = itemRef.menuY + 30;
								setColorRgb(20, 20, 20);
								resources.fillCell(cellX - 7, cellY - 7, 14, 14);
								resources.drawSprite(resources.imageCache[10][idx + 81], cellX, cellY, 20, resources.getTable(10, idx + 81));
								if (itemRef.armoryOnTabs && itemRef.armoryTab == idx) {
									renderer.drawCursor(cellX, cellY, 3);
								}
							}
							for (int idx = 0; idx < 6; idx++) {
								int cellX = itemRef.menuX + 59 + idx * 19;
								int cellY = itemRef.menuY + 49;
								setColorRgb(20, 20, 20);
								resources.fillCell(cellX - 7, cellY - 7, 14, 14);
								if (itemRef.armoryOffset + idx < gameData.categoryCounts[itemRef.armoryTab]) {
									resources.drawSprite(resources.imageCache[11][stage.iconBase[resources.getField(gameData.equipment[itemRef.armoryOffset + idx].stats, 3)]
											+ resources.getField(gameData.equipment[itemRef.armoryOffset + idx].stats, 5)], cellX, cellY, 20,
											resources.getTable(11,
													stage.iconBase[resources.getField(gameData.equipment[itemRef.armoryOffset + idx].stats, 3)]
															+ resources.getField(gameData.equipment[itemRef.armoryOffset + idx].stats, 5)));
									if (itemRef.armoryOffset + idx == gameData.player.equipped[itemRef.armoryTab]) {
										resources.drawSprite(resources.imageCache[10][173], cellX, cellY, 20, resources.getTable(10, 173));
									}
								}
								if (!itemRef.armoryOnTabs && itemRef.armoryCursor == idx) {
									renderer.drawCursor(cellX, cellY, 3);
								}
							}
							if (itemRef.armoryMode == 0) {
								resources.drawText(itemRef.menuX + 54, itemRef.menuY + 63 - 5, "\u8d39\u7528", 20, 16777215);
							} else if (1 == itemRef.armoryMode) {
								resources.drawText(itemRef.menuX + 54, itemRef.menuY + 63 - 5, "\u9700\u6c42", 20, 16777215);
								resources.drawSprite(resources.imageCache[11][30], itemRef.menuX + 155, itemRef.menuY + 70, 20, resources.getTable(11, 30));
							}
							// The cost line and the equipment details appear only while the cursor
							// is in the list and on an existing entry.
							if (!itemRef.armoryOnTabs && itemRef.armoryOffset + itemRef.armoryCursor < gameData.categoryCounts[itemRef.armoryTab]) {
								renderer.drawNumber(itemRef.armoryCost, itemRef.menuX + 136, itemRef.menuY + 64);
								stage.drawEquipInfo(itemRef.menuX + 6, itemRef.menuY + 79, gameData.equipment[itemRef.armoryOffset + itemRef.armoryCursor].stats, true);
							}
							if (itemRef.armoryMode == 0) {
								resources.drawText(itemRef.menuX + 9, itemRef.menuY + 171 - 8, "\u91d1\u5e01", 20, 16777215);
								renderer.drawNumber(gameData.player.gold, itemRef.menuX + 136, itemRef.menuY + 173);
								break;
							}
							if (1 == itemRef.armoryMode) {
								resources.drawText(itemRef.menuX + 9, itemRef.menuY + 171 - 8, "\u6301\u6709", 20, 16777215);
								renderer.drawNumber(itemRef.materialCount, itemRef.menuX + 136, itemRef.menuY + 173);
								resources.drawSprite(resources.imageCache[11][30], itemRef.menuX + 155, itemRef.menuY + 176, 20, resources.getTable(11, 30));
							}
							break;
						case 2: {
							renderer.drawFrame(itemRef.menuX, itemRef.menuY, 142, 142, "\u5175\u5668\u623f", true, 2);
							resources.drawText(resources.textPage - 70 + 40, resources.textCount - 50 + 43, "\u4fee\u7406", 17,
									16777215);
							resources.drawText(resources.textPage - 70 + 103, resources.textCount - 50 + 43, "\u953b\u9020", 17,
									16777215);
							setColorRgb(251, 176, 29);
							int offset = itemRef.armoryTab == 0 ? 0 : 63;
							resources.drawRectOutline(resources.textPage - 70 + 20 + offset, resources.textCount - 50 + 38, 41, 23);
							break;
						}
						default:
							break;
						}
						// While the cursor is in the list, any pending result is applied once with
						// argument 1. A result state of 3 also resets craftSelect to 0. The state
						// is then cleared before the overlays draw, so each result is applied on a
						// single frame.
						if (!itemRef.armoryOnTabs) {
							if (itemRef.resultState != 0) {
								itemRef.applyResult(1);
								if (3 == itemRef.resultState) {
									itemRef.craftSelect = 0;
								}
								itemRef.resultState = 0;
							}
							if (itemRef.upgradeState != 0) {
								itemRef.drawUpgrade();
							}
							if (itemRef.noticeState != 0) {
								itemRef.drawNotice();
							}
							if (itemRef.messageState != 0) {
								itemRef.drawMessage();
							}
						}
						break;
					}
					case 20:
						battleRef.drawHud();
						stage.draw();
						break;
					case 22: {
						ItemLogic battleLocal = battleRef;
						setDrawColor(16777215);
						renderer.drawFrame(renderer.originX, renderer.originY, 142, 142, "\u9635\u4ea1", true, 0);
						setColorRgb(248, 231, 180);
						resources.drawRectOutline(renderer.originX + 1, renderer.originY + 108, 172, 71);
						// The two option labels are 23 pixels apart from originY+30. The highlight
						// box follows craftSelect, and the help text for that option is laid out
						// again on every frame.
						for (int idx = 0; idx < 2; idx++) {
							resources.drawStringWithColor(resources.textPage, renderer.originY + 30 + idx * 23, battleLocal.optionLabels[idx], 17);
						}
						setColorRgb(251, 176, 29);
						resources.drawRectOutline(resources.textPage - 45, renderer.originY + 30 + itemWindow.craftSelect * 23, 90, 20);
						resources.layoutText(battleLocal.helpTexts[itemWindow.craftSelect], (short) 1, 9, false);
						resources.drawTextBlock(renderer.originX + 15, renderer.originY + 116, 0, 20);
						if (itemWindow.noticeState != 0) {
							itemWindow.drawNotice();
						}
						if (itemWindow.messageState != 0) {
							itemWindow.drawMessage();
						}
						break;
					}
					default:
						break;
					}
					break;
				}
				case 3: {
					IntroState introRef = intro;
					resources.fillBlack();
					// Screens below 34 reset the clip to the full screen before drawing, so a clip
					// left over from an earlier frame does not cut them off.
					if (screenId < 34) {
						Renderer2.setClipRect(0, 0, 240, 320);
					}
					switch (screenId) {
					case 23: {
						// The story text is laid out again on every frame and drawn from y
						// 280-scrollY, so it rises one pixel per frame through the clipped band.
						resources.textState.text = introRef.storyText;
						Renderer2 resourcesRef = resources;
						String story = introRef.storyText;
						resourcesRef.layoutText(story, (short) 1, 8, false);
						IntroState introLocal = introRef;
						if (resources.imageCache[10][0] == null) {
							resources.imageCache[10][0] = loadImage("/img/ImgUI[0].png");
						}
						resources.drawSprite(resources.imageCache[10][0], resources.textPage, 40, 17, resources.getTable(10, 0));
						setDrawColor(16777215);
						// The text is clipped to the band from y 151 to 281.
						Renderer2.setClipRect(0, 151, 240, 130);
						resources.drawTextBlock(resources.textPage, 280 - introLocal.scrollY, 2, 17);
						setColor(0);
						// Three passes draw the shade bands inward from both band edges: 151-161
						// and 271-281 with top byte 0xC0, then 161-169 and 263-271 with 0x80, then
						// 169-177 and 255-263 with 0x40.
						for (int idx = 0; idx < 2; idx++) {
							resources.fillShade(0, 151 + idx * 120, 240, 161 + idx * 120, -1073741824, 0);
						}
						for (int idx = 0; idx < 2; idx++) {
							resources.fillShade(0, 161 + idx * 102, 240, 169 + idx * 102, Integer.MIN_VALUE, 0);
						}
						for (int idx = 0; idx < 2; idx++) {
							resources.fillShade(0, 169 + idx * 86, 240, 177 + idx * 86, 1073741824, 0);
						}
						// After 280 frames the intro jumps to screen 36 by assignment alone, so
						// neither needsInit nor enterScreen is touched. At the default 80 ms delay
						// that takes at least 22.4 seconds.
						introRef.scrollY++;
						if (introRef.scrollY == 280) {
							screenId = 36;
							introRef.scrollY = 0;
						}
						break;
					}
					case 36:
						Renderer2.hideDialog();
						setScreenState(1, 6, true);
						break;
					default:
						break;
					}
					Renderer2.endFrame();
					break;
				}
				case 4:
					shop.drawOverlay();
					break;
				default:
					break;
				}
			}
			// The touch keys are neither enabled nor drawn on screen 20 or on any kind-0 screen.
			// Elsewhere they are enabled exactly when visible and are drawn last, on top of
			// everything else.
			if (screenId == 20 || screenKind == 0) {
				return;
			}
			touchPanel.enabled = touchPanel.visible;
			touchPanel.paint(canvasGraphics);
			return;
		} catch (Exception e1) {
			Exception error = e1;
			e1.printStackTrace();
			return;
		}
	}

	/**
	 * Writes the three settings into 12 slots in the order that the constructor reads them back:
	 * settings[0] at 0, settings[2] at 4 and settings[1] at 8.
	 */
	static void saveData() {
		char[] chars = new char[12];
		Renderer2.writeIntToChars(settings[0], chars, 0);
		Renderer2.writeIntToChars(settings[2], chars, 4);
		Renderer2.writeIntToChars(settings[1], chars, 8);
		Renderer2.saveRecord(chars, saveKey, 12);
	}

	/**
	 * Changes both the kind and the screen. needsInit is cleared so that the new screen's first
	 * frame does its one-time drawing, and enterScreen runs only when enter is true.
	 */
	static void setScreenState(int kind, int id, boolean enter) {
		screenKind = kind;
		screenId = id;
		needsInit = false;
		if (enter) {
			enterScreen();
		}
	}

	/**
	 * Changes only the screen within the current kind; otherwise it works as setScreenState does.
	 */
	static void setScreen(int id, boolean enter) {
		screenId = id;
		needsInit = false;
		if (enter) {
			enterScreen();
		}
	}

	/**
	 * Sets the player volume to 20 times the level, so level 5 gives 100. A level of 0 returns
	 * without changing the volume.
	 */
	private static void syncTimer() {
		if (settings[0] == 0) {
			return;
		}
		SoundPlayer timerRef = timer;
		int value = settings[0] * 20;
		SoundPlayer timerLocal = timerRef;
		timerRef.volume = value;
	}

	/**
	 * Steps the level and wraps it through 0..5: 0 minus 1 gives 5 and 5 plus 1 gives 0. The
	 * volume is then updated.
	 */
	static void cycleSlot(int delta) {
		settings[0] += delta;
		if (settings[0] < 0) {
			settings[0] = 5;
		} else if (settings[0] > 5) {
			settings[0] = 0;
		}
		syncTimer();
	}

	/**
	 * Flips between 0 and 1; switching on vibrates the device for 100 ms.
	 */
	static void toggleVibrate() {
		settings[1] = settings[1] != 0 ? 0 : 1;
		if (settings[1] != 0) {
			int duration = 100;
			Display display;
			(display = Display.getDisplay(JinKwang.getInstance())).vibrate(100);
		}
	}

	/**
	 * Wraps through 0..4: -1 becomes 4 and 5 becomes 0, while a delta of 0 keeps an in-range
	 * value.
	 */
	static void cycleDifficulty(int delta) {
		settings[2] += delta;
		if (settings[2] < 0) {
			settings[2] = 4;
			return;
		}
		if (settings[2] > 4) {
			settings[2] = 0;
		}
	}

	/**
	 * The drawing helpers that follow all act on the Graphics stored by the last paint call. The
	 * two full-screen fills assume the fixed 240x320 size.
	 */
	public static void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	static void setDrawColor(int rgb) {
		graphics.setColor(rgb);
	}

	public static void setColor(int rgb) {
		graphics.setColor(rgb);
	}

	private static void applyColorRgb(int r, int g, int b) {
		graphics.setColor(r, g, b);
	}

	public static void setColorRgb(int r, int g, int b) {
		graphics.setColor(r, g, b);
	}

	public static void fillScreenColor(int rgb) {
		graphics.setColor(rgb);
		fillRect(0, 0, 240, 320);
	}

	public static void fillScreenRgb(int r, int g, int b) {
		applyColorRgb(r, g, b);
		fillRect(0, 0, 240, 320);
	}

	/**
	 * Returns null when the resource cannot be loaded. The lazy null checks in paint and
	 * enterScreen then try again on each later call.
	 */
	public static Image loadImage(String path) {
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (Exception e1) {
		}
		return image;
	}

	/**
	 * Java's % keeps the sign of the angle, so a negative remainder is looked up by its size and
	 * negated. For example, -30 gives -500 and 390 gives 500, on the table's scale of 1000.
	 */
	static int sin(int angle) {
		int index;
		int value;
		if ((index = angle % 360) < 0) {
			value = -1 * sinTable[Math.abs(index)];
		} else {
			value = sinTable[Math.abs(index)];
		}
		return value;
	}

	/**
	 * Cosine is even, so the size of the remainder is enough: -60 and 300 both read entry 60,
	 * which is 499.
	 */
	static int cos(int angle) {
		int index = angle % 360;
		int value;
		return value = cosTable[Math.abs(index)];
	}

	/**
	 * Keys go to the current kind: kind 0 is handled here, kind 1 goes to the shop panel, kind 2
	 * to the battle dispatcher, and kinds 3 and 4 ignore keys.
	 */
	private static void handleKey(int key) {
		switch (screenKind) {
		case 0: {
			MenuState menuRef = menu;
			int keyVal = key;
			MenuState menuLocal = menuRef;
			switch (screenId) {
			case 1:
				if (!menuLocal.started) {
					if (keyVal == -6) {
						menuLocal.started = true;
						settings[0] = 5;
						return;
					}
					if (keyVal == -7) {
						menuLocal.started = true;
						settings[0] = 0;
						return;
					}
				}
				break;
			case 4:
				setScreen(5, true);
				return;
			case 5:
				if (-5 == keyVal) {
					setScreenState(1, 6, true);
				}
				break;
			default:
				break;
			}
			return;
		}
		case 1:
			shop.handleKey(key);
			return;
		case 2:
			battle.dispatchKey(key);
			break;
		default:
			break;
		}
	}

	/**
	 * One-time setup for the screen just selected. Kind 0 loads the intro image, all 16 logos and
	 * UI images 0 and 244 if missing, and resets the splash tick. Kind 2 calls the setup for its
	 * screen, and kind 3 restarts the intro scroll.
	 */
	private static void enterScreen() {
		enterSwitch:
		switch (screenKind) {
		case 0: {
			MenuState menuRef = menu;
			if (resources.imageCache[12][0] == null) {
				resources.imageCache[12][0] = loadImage("/img/ImgIntro[0].png");
			}
			Renderer2 resourcesRef = resources;
			for (int idx = 0; idx < 16; idx++) {
				if (resourcesRef.imageCache[13][idx] == null) {
					resourcesRef.imageCache[13][idx] = loadImage(new StringBuffer("/img/ImgLogo[")
							.append(idx).append("].png").toString());
				}
			}
			if (resources.imageCache[10][0] == null) {
				resources.imageCache[10][0] = loadImage("/img/ImgUI[0].png");
			}
			if (resources.imageCache[10][244] == null) {
				resources.imageCache[10][244] = loadImage("/img/ImgUI[244].png");
			}
			menuRef.tick = 0;
			// The first test is redundant, so this runs only when entering screen 4.
			if (3 != screenId && 4 == screenId) {
				resources.showDialog(0);
			}
			return;
		}
		case 1:
			shop.enter();
			return;
		case 2: {
			ItemLogic battleRef = battle;
			switch (screenId) {
			case 13:
				dialog.enter();
				break enterSwitch;
			case 14:
				battleRef.resetGame();
				break enterSwitch;
			case 15:
				itemWindow.enterEvent();
				break enterSwitch;
			case 17:
				itemWindow.enterShop();
				break enterSwitch;
			case 18:
				itemWindow.enterArmory();
				break enterSwitch;
			// Entering the stage menu resets its tab, cursor and scroll fields. It also opens its
			// panels, with subScreen set to 5, refreshes the play time and clears the shared
			// scroll and font state.
			case 20: {
				MenuScreen stageRef = stage;
				Renderer2.hideDialog();
				needsInit = false;
				stageRef.tab = 0;
				stageRef.cursorHidden = true;
				stageRef.subMode = 0;
				stageRef.pageOffset = 0;
				stageRef.upgrading = false;
				stageRef.animFrame = 0;
				stageRef.detailView = true;
				stageRef.panelOpen = true;
				stageRef.listScroll = 0;
				stageRef.subScreen = 5;
				ShopScreen.updatePlayTime();
				stageRef.helpVisible = false;
				resources.scrollX = 0;
				resources.scrollY = 0;
				resources.fontState.active = false;
				break enterSwitch;
			}
			case 22:
				Renderer2.hideDialog();
				itemWindow.craftSelect = 0;
				resources.layoutText(battleRef.helpTexts[itemWindow.craftSelect], (short) 1, 9, false);
				break;
			default:
				break;
			}
			return;
		}
		case 3: {
			IntroState introRef;
			(introRef = intro).scrollY = 0;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Both edges are included, so a width of 40 from x 0 accepts x 0 through 40, which is 41
	 * pixels; the same holds for the height.
	 */
	public static boolean isInside(int x, int y, int width, int height, int px, int py) {
		if (px >= x && px <= x + width && py >= y && py <= y + height) {
			return true;
		}
		return false;
	}
}

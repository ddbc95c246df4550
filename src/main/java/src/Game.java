/*
 * Runs a full-screen MIDP Canvas game as a state machine keyed by the integer `state` field.
 * `run()` repaints and services repaints in a loop, then sleeps for a delay chosen by
 * `soundSetting`. `paint` captures the shared static `Graphics` and `Font` on its first call and
 * then dispatches to `renderState`. Key presses are stored in `keyCode`; `handleInput` sees them
 * at once, except for gameplay (state 61) keys other than the soft keys, which `paint` feeds in
 * every frame. `changeState` frees the resources of the previous screen before loading the next.
 * Settings, hero stats, map position and dialog flags persist in separate RecordStores that the
 * `save*`/`load*` pairs write and read in matching field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Game extends Canvas implements Runnable {
	/**
	 * Assigned in the constructor. Methods here reach the player and stage both through `this` and
	 * through this static, so only one `Game` should exist at a time.
	 */
	public static Game instance; // 游戏单例实例
	private static JinKwang midlet; // 主程序
	public static Graphics graphics; // 图形绘制对象
	public static Font font; // 字体对象
	public static int fontHeight; // 字体高度
	public static int charWidth; // 字符宽度
	/**
	 * Despite its comment, this picks the frame delay in `run()`: 0 gives no sleep, 50 gives 100
	 * ms and 100 gives 200 ms. The settings screen steps it by 50 and wraps within 0..100, and
	 * `soundSetting / 50` picks the highlighted row (0, 1 or 2).
	 */
	public int soundSetting; // 速度设置（0、50、100）
	public static int screenWidth; // 屏幕宽度
	public static int screenHeight; // 屏幕高度
	public static int centerX; // 屏幕中心X坐标
	public static int centerY; // 屏幕中心Y坐标
	private static int baseWidth; // 基础宽度
	private static int baseHeight; // 基础高度
	public boolean unusedFlagK = false; // 标志位(未使用)
	public boolean unusedFlagL = false; // 标志位(未使用)
	public boolean pausedByKey = false; // 是否因按键暂停
	/**
	 * Screen codes used here: 0 and 1029 are logo intros, 1 title, 2 main menu, 3 in-game menu, 22
	 * continue, 23 settings, 24 help, 25 about, 26 exit, 27 delete-save confirm, 28 more games, 61
	 * gameplay, 1024 game over, 1027 epilogue and 1028 prologue.
	 */
	public int state; // 当前游戏状态
	private Image[] exitImages; // 退出相关图片
	private Image[] endingImages; // “更多游戏”界面图片
	/**
	 * Two-step exit screen: 0 shows the confirm text and 100 shows the second image page.
	 * `handleInput` and `renderState` both branch on these two values only.
	 */
	private int exitState = 0; // 退出状态
	private MenuScreen menuState; // 游戏内菜单对象
	public StageScreen stageMap; // 关卡地图对象
	public MessageBox dialog; // 对话框对象
	public Hero player; // 玩家英雄对象
	public MonsterManager projectiles; // 怪物管理对象
	private byte lastState = 0; // 上一次状态
	public boolean inMenu = false; // 是否在菜单中
	private int hpRegenTimer = 0; // 血量恢复计时器
	public boolean levelUp = false; // 是否升级
	String mapName = "stageMap1"; // 当前地图名称
	/**
	 * `saveMapInfo` persists `mapName`, `stageId`, `routeId` and the static `stageIndex`;
	 * `enterPortal` copies them from the portal that was used. A `routeId` of 0 disables attacking
	 * in `handleInput`.
	 */
	int stageId = 1; // 当前地图ID
	int routeId = 1; // 当前路线ID
	public static int stageIndex = 1; // 当前关卡索引
	public boolean talking = false; // 是否正在对话
	/**
	 * Rebuilt on every gameplay frame while `talking`, by wrapping the current NPC's guide text.
	 * `handleInput` compares the dialog page against its length to decide when the conversation
	 * ends, so it must be filled by a render before the second confirm press.
	 */
	private String[] talkLines = null; // 当前对话内容
	/**
	 * Guide speeches indexed 0, 1 and 2 for the NPCs on stages 1, 6 and 12 respectively.
	 */
	private String[] guideLines = { "耀天，从现在开始，你就要踏上自己的征程了。你拥有非凡的能力，但要想恢复五岳国的光荣，你还有很长的路要走。你的第一个任务就是要找到荣耀神剑。荣耀神剑的继承人，将会成为世界真正的王者！！好了，就说这些吧，穿过南边的迷雾森林，到南部要塞，找飞虎将军他会告诉你下一步该干什么，祝你好运！",
			"是白眉轩辕叫你来找我的吧，那我就把我知道的告诉你。荣耀神剑可以去东姚城获得更多的信息.往东走穿过西部平原，就会到达东姚城，那里的守备陆莫是我的老朋友，你去找他吧。",
			"我就是陆莫，是飞虎将军叫你来找我的吧，荣耀神剑确实在我这里，它是我们世代守护的宝物，它就放在我们城中的要塞里。要塞在城的南面，穿过北部荒野就可以到达。不过最近，城里的人都说要塞里闹鬼，你要是去的话，要小心啊！" };
	private String prologueText = "称雄大陆的五岳帝国终究走向了没落，一切荣耀仿佛已落幕。五岳帝国已飘摇欲坠。在这五岳国光荣与历史即将崩塌的边缘，一个12岁的孩子站了出来，怀揣着伟大理想，踏上了征程。他就是后人敬仰的五岳第19代君王，耀天！";
	private String epilogueText = "公元391年（耀天一年），太子耀天举行了登基大典。天地之间欢声雷动，群情激昂。这是宣布耀天时代开始的声音！无论是朝政大臣、还是黎民百姓都走上街头普天同庆，气势直上云霄。而一段新的荣耀历史，将从此揭开！…….";
	/**
	 * Shared scroll position of the prologue and epilogue text. It drops by 2 each frame. The
	 * prologue resets it to 185 once it falls below -450, and the epilogue just keeps decreasing
	 * it.
	 */
	private int scrollOffset = 185; // 滚动偏移量
	/**
	 * Index into `mainMenuItems` (0..6). Entering the main menu sets it to 1 when a save exists
	 * and 0 otherwise.
	 */
	private int menuCursor = 0; // 菜单光标位置
	/**
	 * Delete-save dialog choice: 0 means yes and 1 means no. It starts on no.
	 */
	private int saveCursor = 1; // 存档菜单光标位置
	private int introPageIndex = 0; // 介绍页索引
	/**
	 * Set once the matching NPC's dialog has been paged through, and saved to the "isMove" store.
	 * While a flag is false, portals on that NPC's stage refuse to work.
	 */
	boolean talkedStage1 = false; // 是否已与第一关NPC对话
	boolean talkedStage6 = false; // 是否已与第六关NPC对话
	boolean talkedStage12 = false; // 是否已与第十二关NPC对话
	/**
	 * Portals work only while `projectiles.monsterCount <= encounterTimer`. It is reset to 0 on a
	 * new game and on every portal jump, and nothing shown here raises it.
	 */
	int encounterTimer = 0; // 遭遇计时器
	/**
	 * Set by `hideNotify`. While it is true, `paint` draws only the resume prompt and `keyPressed`
	 * reacts only to key -20.
	 */
	private boolean paused = false; // 是否暂停
	private boolean loading = false; // 是否正在加载
	private int loadProgress = 0; // 加载进度
	public boolean running = true; // 游戏是否运行中
	/**
	 * When false, `run()` opens the promotion page through `platformRequest` and then destroys the
	 * MIDlet. Both exit screens clear it from a soft key.
	 */
	public boolean promoPending = true; // 为false时打开推广页面并退出
	private int keyCode; // 当前按键代码
	public static boolean keyHeld = false; // 按键是否被按住
	/**
	 * 1 once `saveHeroData` has written the DataMode record and 0 otherwise. It decides which
	 * main-menu item gets the cursor and whether state 61 starts a new game or restores one.
	 */
	public int hasSave = 0; // 是否有存档
	/**
	 * `slideX`, `slideTimer`, `slideSpeed` and `transitionPhase` hold the state of the screen
	 * wipe. `stepSlideIn` widens the wipe up to half the screen, `stepSlideOut` narrows it to
	 * zero, and `drawWipe` paints it from `slideX`.
	 */
	private int slideX; // 滑动X坐标
	private int slideTimer; // 滑动计时器
	private int slideSpeed; // 滑动速度
	private byte transitionPhase = 0; // 过渡阶段
	public boolean transitionActive; // 过渡是否激活
	private String pauseLabel = "暂停"; // 暂停标签
	private String menuLabel = "菜单"; // 菜单标签
	String okLabel = "确定"; // 确定按钮标签
	String backLabel = "返回"; // 返回按钮标签
	private Image[] logoImages = new Image[3]; // Logo图片数组
	private int logoTimer; // Logo显示计时器
	private Image[] menuImages = new Image[3]; // 菜单图片数组
	private int menuSlideX = 0; // 菜单滑动X坐标
	/**
	 * Free-running frame counter used for blink effects. The settings, help and about screens
	 * reset it to 0 when entered.
	 */
	public static int animTick = 0; // 动画计数器
	int blinkPhase = 0; // 闪烁阶段
	private int menuLogoAnchor = 24; // 菜单Logo锚点
	private int cursorAnim = 0; // 光标动画
	/**
	 * One-based page number into `creditLines`. It wraps between 1 and the page count (3).
	 */
	private static int creditPage = 1; // 关于页当前页数
	private String[][] creditLines = {
			{ "游戏名称：", "天子玄奇(正版)", "版权提供：", "示例互动娱乐", "(样例)工作室", "" },
			{ "国内授权：", "示例授权代理", "样例商务机构", "客服电话：", "400-000-0000", "" },
			{ "邮箱：", "support@publisher.example", "中国大陆地区由", "示例发行商", "(SAMPLE)发行", "" } };
	private int boxX = 0; // 框X坐标
	private int boxY = 0; // 框Y坐标
	private int boxWidth = 0; // 框宽度
	private int boxHeight = 0; // 框高度

	// 主菜单项
	private String[] mainMenuItems = { "开始游戏", "继续游戏", "更多游戏", "游戏设定", "游戏帮助", "游戏关于", "退出游戏" };
	private Image[] menuBackground; // 菜单背景图片
	private int reserved1 = 0; // 保留字段1
	private int reserved2 = 0; // 保留字段2
	/**
	 * Direction of the destination door after a portal jump. `enterPortal` uses it to push the
	 * spawn point off the door.
	 */
	private int spawnSide = -1; // 传送后出生方向
	private Random random = new Random(); // 随机数生成器
	/**
	 * Field initialisers run before the constructor body assigns the static `centerX`/`centerY`.
	 * For the first `Game` these four fields are therefore 0, so `drawGameMenu` starts its layout
	 * from x 4.
	 */
	private int menuCenterX = centerX; // 菜单中心X坐标
	private int menuCenterY = centerY; // 菜单中心Y坐标
	private int menuOriginX = menuCenterX; // 菜单原点X坐标
	private int menuOriginY = menuCenterY; // 菜单原点Y坐标
	/**
	 * Zeroed each time gameplay state 61 is entered.
	 */
	private int[][] rankTable = new int[6][3]; // 排名表
	private static String[] introPages = {
			"游戏简介：$曾经无限荣光的五岳帝国终于不可避免的走向了没落。而五岳国太子耀天，为了重现昔日帝国的荣耀", "游戏简介：$踏上了寻找荣耀神剑的漫漫征程...",
			"游戏说明：$本游戏共18个关卡，新游戏和继续游戏会随机生成一条通关路线，只要不重新开始或读取存档，通关路线不会改变。",
			"游戏说明：$每个关卡中只有一个传送门进入下一关卡，其他传送门会根据游戏进度回到不同的关卡。",
			"游戏操作：$人物移动：上下左右(2,8,4,6)键；$暂停：左软键；$普通攻击：确认(5)键；",
			"游戏操作：$菜单项：右软键；$返回：右软键。" };
	/**
	 * Carried through the MapInfoData record unchanged: read on continue and written back by
	 * `saveMapInfo`.
	 */
	private int savedValue; // 保存的值
	/**
	 * Display names indexed by `stageMap.stageId`. Index 0 is empty, so stage ids run from 1 to
	 * 18, and the HUD name box reads this array directly.
	 */
	private String[] stageNames = { "", "岳安城", "迷雾森林1", "迷雾森林2", "迷雾森林3", "迷雾森林4", "南部要塞",
			"西部平原1", "西部平原2", "西部平原3", "西部平原4", "西部平原5", "东姚城", "北部荒野1", "北部荒野2", "北部荒野3", "北部荒野4",
			"北部荒野5", "要塞" }; // 地图名称数组
	int levelUpTimer = 0; // 升级计时器
	private int[][] spawnTable = {
			{ 0, 0, 56, 61, -23, -33 },
			{ 56, 0, 56, 61, -23, -33 },
			{ 0, 0, 56, 61, -23, -33 },
			{ 56, 0, 56, 61, -23, -33 } }; // 生成表
	/**
	 * Loaded lazily on the first damage number drawn, then kept. The sheet is split into 11 equal
	 * cells.
	 */
	private Image hurtNumberImage = null; // 伤害数字图片
	private int reserved3 = 2; // 保留字段3
	private int reserved4 = 5; // 保留字段4
	/**
	 * Frame counters for the save pop-ups: `drawSaveBlocked` and `drawSaveStatus` each decrement
	 * theirs once per call.
	 */
	int saveBlockedTimer = 0; // “此处不可保存”提示计时器
	int savedMsgTimer = 0; // 保存消息计时器
	int reserved5 = 8; // 保留字段5
	boolean savingRequested = false; // 是否请求保存
	boolean saveComplete = false; // 保存是否完成
	/**
	 * Frames left on the "no save" box. Pressing continue without a save loads it from
	 * `noSaveTimerMax` (8).
	 */
	private int noSaveTimer = 0; // 无存档计时器
	private int noSaveTimerMax = 8; // 无存档计时器最大值
	private int snowRows = 6; // 雪花行数
	private int snowCols = 6; // 雪花列数
	private int snowOffsetX = 0; // 雪花X偏移量
	private int snowOffsetY = 0; // 雪花Y偏移量
	private int snowAreaW = screenWidth; // 雪花区域宽度
	private int snowAreaH = screenHeight; // 雪花区域高度
	/**
	 * A 6×6 grid of particles that `initSnow` refills whenever the title or main menu is entered.
	 */
	private Snowflake[][] snowflakes = new Snowflake[snowRows][snowCols]; // 雪花粒子数组
	private Image[] snowImages = new Image[4]; // 雪花图片数组
	private Image[] logoFrames; // Logo帧动画数组
	private Image logoCenter; // Logo中心图片
	private Image[] logoRowA; // Logo第一行图片
	private Image[] logoRowB; // Logo第二行图片
	/**
	 * 88 and 102 are `screenWidth / 2` and `screenHeight / 2` for the 176×204 screen set in the
	 * constructor. Both logo intros centre their images here.
	 */
	private int logoX = 88; // Logo X坐标
	private int logoY = 102; // Logo Y坐标
	private int logoTick = 0; // Logo动画计数器
	/**
	 * Three rotating indices into `logoRowB` that start one apart, so the three slots of the 40–59
	 * tick phase always show different frames.
	 */
	private int logoPhaseA = 0; // Logo动画阶段A
	private int logoPhaseB = 1; // Logo动画阶段B
	private int logoPhaseC = 2; // Logo动画阶段C

	/**
	 * The screen size is fixed at 176×204 rather than read from the canvas, so every layout below
	 * assumes those numbers. `soundSetting` is loaded and then overwritten with 50, so a stored
	 * value takes effect only when the continue path reloads it.
	 */
	public Game(JinKwang midlet_) {
		Runtime.getRuntime();
		instance = this; // 设置单例实例
		midlet = midlet_; // 设置主程序
		screenWidth = 176; // 设置屏幕宽度
		screenHeight = 204; // 设置屏幕高度
		// For the fixed size this gives a centre of (88, 102).
		Game.centerX = screenWidth >> 1; // 计算屏幕中心X坐标
		centerY = screenHeight >> 1; // 计算屏幕中心Y坐标
		Game.baseWidth = screenWidth; // 设置基础宽度
		Game.baseHeight = screenHeight; // 设置基础高度
		loadSoundSetting(); // 加载速度设置
		// With `needUnload` false nothing is released, and the 1029 branch loads the animated logo
		// images before the first paint.
		changeState(1029, 1029, false, true); // 进入开场Logo动画
		loadSaveMode(); // 加载存档模式信息
		loadDialogFlags(); // 加载对话标志
		this.soundSetting = 50; // 设置默认速度
		setFullScreenMode(true); // 设置全屏模式
	}

	/**
	 * 状态切换方法
	 * 功能：管理游戏状态切换，包括资源加载/卸载和状态初始化
	 * @param unloadType 卸载类型（决定释放哪个状态的资源）
	 * @param newState 新状态码
	 * @param needUnload 是否需要卸载上一个状态的资源
	 * @param needLoad 未使用
	 */
	public final void changeState(int unloadType, int newState, boolean needUnload, boolean needLoad) {
		// 第一步：卸载上一个状态的资源（如果需要卸载）
		if (needUnload) {
			// `unloadType` names the screen being left. Only codes 0, 1, 2 and 1029 free anything;
			// any other code, such as 61, only triggers the `gc` and `yield` below.
			switch (unloadType) {
				case 0: // 清理logo图片
					this.logoImages = null;
					break;
				case 1: // 清理标题画面图片
					for (int i = 0; i < this.menuImages.length; i++)
						this.menuImages[i] = null;
					this.menuImages = null;
					this.clearSnowImages(); // 清理雪花特效资源
					System.gc();
					break;
				case 2: // 清理菜单背景图片
					for (int i = 0; i < this.menuBackground.length; i++)
						this.menuBackground[i] = null;
					this.menuBackground = null;
					this.clearSnowImages(); // 清理雪花特效资源
					System.gc();
					break;
				case 1029: // 释放开场Logo动画图片
					this.logoCenter = null;
					this.logoRowA = null;
					this.logoRowB = null;
					this.logoFrames = null;
					break;
			}
			// Collecting and yielding right after dropping image references gives the small device
			// heap a chance to reclaim them before the next screen allocates its images.
			System.gc();
			Thread.yield();
		}
		switch (newState) { // 根据新状态码初始化对应的游戏状态
			// Fills the three-slot array created with the field, without allocating a new one.
			case 0: // Logo显示状态：加载三个Logo图片
				this.logoImages[0] = Game.loadImage("logo_0");
				this.logoImages[1] = Game.loadImage("logo_1");
				this.logoImages[2] = Game.loadImage("logo_2");
				break;
			case 1: // 标题画面：加载菜单相关图片
				this.menuImages = new Image[3];
				for (int i = 0; i < this.menuImages.length; ++i) {
					this.menuImages[i] = null;
					// 文件名：imgMenu0, imgMenu1, imgMenu2
					this.menuImages[i] = Game.loadImage(new StringBuffer("imgMenu").append(i).toString());
				}
				// The title screen and the main menu each rebuild the snow grid and reload any
				// snow images that `clearSnowImages` dropped on the way out.
				this.initSnow(0, 0, screenWidth, screenHeight, -3, 3); // 初始化雪花特效
				break;
			case 2: // 主菜单：加载菜单背景图片
				this.menuBackground = new Image[1];
				this.menuBackground[0] = Game.loadImage("imgMenu0");
				this.initSnow(0, 0, screenWidth, screenHeight, -3, 3); // 初始化雪花特效
				// 根据是否有存档设置默认光标位置
				if (this.hasSave == 0) {
					this.menuCursor = 0; // 没有存档：光标指向"开始游戏"
				} else {
					this.menuCursor = 1; // 有存档：光标指向"继续游戏"
				}
				break;
			case 3: // 游戏内菜单状态
				// `menuState` is created only by the gameplay branch (61), so this state must be
				// entered from gameplay, as the right-soft-key path in `handleInput` does.
				menuState.selectedIndex = 0; // 重置菜单索引
				menuState.mode = 4; // 设置菜单模式
				Game.keyHeld = false;
				break;
			case 23: // 游戏设定界面
				Game.animTick = 0;
				break;
			case 24: // 游戏帮助界面
				Game.animTick = 0;
				break;
			case 25: // 游戏关于界面
				Game.animTick = 0;
				break;
			// Every entry builds a fresh menu, hero, monster manager, stage and message box, so
			// nothing from a previous run survives. A new game loads stage 1. A continue restores
			// settings and hero stats, then reads the saved map record.
			case 61: // 进入实际游戏状态：初始化游戏核心对象和数据
				this.menuState = new MenuScreen();
				this.player = new Hero();
				this.projectiles = new MonsterManager();
				this.stageMap = new StageScreen();
				this.dialog = new MessageBox();
				// 排名表清零
				for (int i = 0; i < this.rankTable.length; ++i)
					for (int j = 0; j < this.rankTable[0].length; ++j)
						this.rankTable[i][j] = 0;
				if (this.hasSave == 0) { // 新游戏
					encounterTimer = 0;
					this.stageMap.loadStageImage(1);
					this.stageMap.shuffleSpawnTable();
					this.stageMap.loadStage(1);
				} else { // 继续游戏
					loadSoundSetting();
					loadHeroData();
					// 加载保存的地图信息（当前关卡、位置等）
					Game ig = this;
					try {
						RecordStore rms;
						// Opening with create set to true makes an empty store if none exists. In
						// that case the record count is 0, the restore is skipped, and the player
						// keeps the defaults from its constructor.
						if ((rms = RecordStore.openRecordStore("MapInfoData", true)).getNumRecords() > 0) {
							ByteArrayInputStream bais = new ByteArrayInputStream(rms.getRecord(1));
							DataInputStream dais = new DataInputStream(bais);

							// Reads in exactly the order `saveMapInfo` writes: UTF map name, stage
							// id, route id, stage index, x, y, saved value. Changing one side
							// requires changing the other.
							ig.mapName = dais.readUTF(); // 读取地图名称
							ig.stageId = dais.readInt(); // 读取当前关卡ID
							ig.routeId = dais.readInt(); // 读取当前路线ID
							stageIndex = dais.readInt(); // 读取当前关卡索引
							int mapX = dais.readInt(); // 读取角色X坐标
							int mapY = dais.readInt(); // 读取角色Y坐标
							// Coordinates outside the open screen range fall back to 20. For
							// example, a saved x of 0 or 176 becomes 20, while 175 is kept.
							if (mapX <= 0 || mapX >= Game.screenWidth)
								mapX = 20; // 坐标无效时使用默认值
							if (mapY <= 0 || mapY >= Game.screenHeight)
								mapY = 20; // 坐标无效时使用默认值
							ig.savedValue = dais.readInt(); // 读取保存的值
							// 根据保存的数据重新加载地图
							int stageId_ = ig.stageId;
							int stageIndex_ = stageIndex;
							{
								ig.stageMap.loadStageImage(stageId_);
								ig.stageMap.shuffleSpawnTable();
								ig.stageMap.loadStage(stageIndex_);
								ig.player.setPosition(mapX, mapY);
							}
							dais.close();
							bais.close();
						}
						rms.closeRecordStore();
					} catch (Exception e) {
					}
					// 加载对话完成标志
					loadDialogFlags();
				}
				break;
			// Logo images are loaded from the "/logo/" folder. `loadLogoImage` returns null for
			// any file that fails, so a missing frame is drawn as nothing rather than stopping the
			// intro.
			case 1029: // 开场Logo动画：加载相关图片
				Game ig = this;
				try {
					ig.logoFrames = new Image[2];
					ig.logoFrames[0] = Game.loadLogoImage("ImgLogo[10]");
					ig.logoFrames[1] = Game.loadLogoImage("ImgLogo[16]");
					ig.logoCenter = Game.loadLogoImage("ImgLogo[8]");
					ig.logoRowA = new Image[5];
					for (int i = 0; i < ig.logoRowA.length; ++i)
						ig.logoRowA[i] = Game.loadLogoImage(new StringBuffer("ImgLogo[").append(i).append("]").toString());
					ig.logoRowB = new Image[3];
					for (int i = 0; i < ig.logoRowB.length; ++i)
						ig.logoRowB[i] = Game.loadLogoImage(new StringBuffer("ImgLogo[").append(i + 5).append("]").toString()); // 索引5-7
				} catch (Exception e) {
				}
				break;
		}
		// The state switches only after all loading above has finished, so `renderState` never
		// sees the new code with its images still missing.
		this.state = newState; // 更新游戏状态
		System.gc();
		Thread.yield();
	}

	private void handleInput() // 按键处理
	{
		// Most branches zero `keyCode` after acting, so one press acts once. Gameplay movement
		// leaves it set, so a held direction key repeats on every frame until `keyReleased` clears
		// it.
		switch (this.state) {
			case 1: { // 标题画面
				// Confirm only starts the wipe. `renderState` finishes it and then switches to the
				// main menu.
				if (this.keyCode == -20) // 按下确定键，进入主菜单
				{
					beginFade();
				}
				this.keyCode = 0;
				break;
			}
			case 2: { // 主菜单状态
				// Input is ignored until the opening wipe has finished. Each call also advances
				// that wipe one step, because `renderState` calls the same stepper every frame.
				if (stepSlideOut(4, 0)) // 等待滑出动画完成
				{
					switch (this.keyCode) {
						case -6: // 下
						case -5: // 右
						case 54: // 数字键"6"
						case 56: // 数字键"8"
							// 光标后移，循环选择
							this.menuCursor = ++this.menuCursor + 7;
							this.menuCursor %= 7;
							break;

						case -2: // 左
						case -1: // 上
						case 50: // 数字键"2"
						case 52: // 数字键"4"
							// 光标前移，循环选择
							this.menuCursor = --this.menuCursor + 7;
							this.menuCursor %= 7;
							break;

						case -21: // 左软键
						case -20: // 确认键
						case 53: // 数字键"5"
							switch (this.menuCursor) {
								case 0: // 开始游戏
									// With a save, starting over first asks for confirmation (27).
									// The save itself is erased only when the prologue's wipe
									// completes.
									if (this.hasSave == 0) {
										this.state = 1028; // 无存档：进入序章
									} else {
										this.state = 27; // 有存档：进入删除存档确认界面
									}
									break;
								case 1: // 继续游戏
									// Both outcomes go to state 22. Without a save, `renderState`
									// shows the "no save" box for 8 frames and returns to the
									// menu. With a save, the fade is started and its completion
									// enters gameplay in restore mode.
									if (this.hasSave == 0) {
										this.state = 22; // 无存档：显示无存档提示
										this.noSaveTimer = this.noSaveTimerMax;
									} else {
										this.state = 22;
										this.beginFade(); // 有存档：转场后进入游戏
									}
									break;
								case 2: // 更多游戏
									// Any image that fails to load stays null in the array. The
									// more-games screen is driven by `handleEndingKey` and frees
									// these images when it returns to the menu.
									this.endingImages = new Image[3];
									try {
										this.endingImages[0] = Image.createImage("/logo/ImgLogo[12].png");
										this.endingImages[1] = Image.createImage("/logo/ImgLogo[11].png");
										this.endingImages[2] = Image.createImage("/logo/ImgLogo[13].png");
									} catch (IOException e) {
									}
									this.state = 28;
									break;
								case 3: // 游戏设定
									this.state = 23;
									break;
								case 4: // 游戏帮助
									this.state = 24;
									this.introPageIndex = 0;
									break;
								case 5: // 游戏关于
									this.state = 25;
									break;
								case 6: // 退出游戏
									// The five images cover both exit screens: indices 0–1 are the
									// soft-key labels of the first screen and 2–4 the picture and
									// labels of the second.
									this.exitImages = new Image[5];
									try {
										this.exitImages[0] = Image.createImage("/logo/ImgLogo[12].png");
										this.exitImages[1] = Image.createImage("/logo/ImgLogo[11].png");
										this.exitImages[2] = Image.createImage("/logo/ImgLogo[13].png");
										this.exitImages[3] = Image.createImage("/logo/ImgLogo[14].png");
										this.exitImages[4] = Image.createImage("/logo/ImgLogo[15].png");
									} catch (IOException e) {
									}
									this.exitState = 0;
									this.state = 26; // 进入退出确认状态
									break;
							}
							break;
					}
				}
				this.keyCode = 0;
				break;
			}
			// The in-game menu gets the raw key code, and `keyCode` is not cleared here.
			case 3: {
				if (this.inMenu)
					menuState.handleKey(this.keyCode);
				break;
			}
			case 22: { // 无存档提示
				this.keyCode = 0;
				break;
			}
			case 23: { // 游戏设定
				switch (this.keyCode) {
					case -22: // 右软键：返回主菜单
						this.state = 2;
						break;
					case -1: // 上
					case 50: // 数字键"2"
						// Stepping down from 0 gives -50, which wraps to 100. The new value is
						// written to SoundMode at once, so it survives a restart.
						this.soundSetting -= 50;
						if (this.soundSetting < 0)
							this.soundSetting = 100; // 小于0时循环到100
						instance.saveSoundSetting();
						break;
					case -6: // 下
					case 56: // 数字键"8"
						this.soundSetting += 50;
						if (this.soundSetting > 100)
							this.soundSetting = 0; // 大于100时循环到0
						instance.saveSoundSetting();
						break;
				}
				this.keyCode = 0;
				break;
			}
			case 24: { // 游戏帮助界面按键处理
				switch (this.keyCode) {
					case -5: // 右：下一页
					case 54: // 数字键"6"：下一页
						// Adding the page count before the modulo keeps the index between 0 and 5
						// when stepping back from page 0.
						this.introPageIndex++;
						this.introPageIndex += 6;
						this.introPageIndex %= 6;
						break;

					case -22: // 右软键：返回主菜单
						this.state = 2;
						break;
					case 52: // 数字键"4"：上一页
					case -2: // 左：上一页
						this.introPageIndex--;
						this.introPageIndex += 6;
						this.introPageIndex %= 6;
						break;
				}
				this.keyCode = 0;
				break;
			}
			case 25: { // 游戏关于界面按键处理
				// The page count comes from `creditLines`, so adding a credits page needs no
				// change here.
				int pages = creditLines.length; // 总页数
				switch (this.keyCode) {
					case -6:
					case -5:
					case 54:
					case 56:
						// 下一页，超过总页数则回到第一页
						creditPage++;
						if (creditPage > pages)
							creditPage = 1;
						break;

					case -22: // 右软键：返回主菜单
						this.state = 2;
						break;

					case -2:
					case -1:
					case 50:
					case 52:
						// 上一页，小于1则跳到最后一页
						creditPage--;
						if (creditPage <= 0)
							creditPage = pages;
						break;
				}
				this.keyCode = 0;
				break;
			}
			case 26: { // 退出确认界面
				int k = this.keyCode;
				Game ig = this;

				// On the first screen the right soft key moves to the second screen, and the left
				// soft key frees the exit images and returns to the menu.
				if (this.exitState == 0)
				// 第一个退出界面
				{
					System.out.println("keyCode===============" + k);
					switch (k) {
						case -22: // 右软键：进入第二个界面
							ig.exitState = 100;
							break;
						case -21: // 左软键：返回主菜单
							for (int i = 0; i < ig.exitImages.length; i++)
								ig.exitImages[i] = null;
							ig.exitImages = null;
							System.gc();
							ig.state = 2;
							break;
					}
				} else if (ig.exitState == 100)
				// 第二个退出界面
				{
					System.out.println("keyCode===============" + k);
					switch (k) {
						case -22: // 右软键：结束游戏循环
							ig.running = false;
							break;
						case -21: // 左软键：打开推广页面后退出
							ig.promoPending = false;
							break;
					}
				}
				this.keyCode = 0;
				break;
			}
			case 27: { // 删除存档确认界面
				int k = this.keyCode;
				Game ig = this;
				switch (k) {
					case -6:
					case -5:
					case 54:
					case 56:
						// 选项索引+1，循环（0-1）
						ig.saveCursor++;
						ig.saveCursor += 2;
						ig.saveCursor %= 2;
						break;
					case -2:
					case -1:
					case 50:
					case 52:
						// 选项索引-1，循环（0-1）
						ig.saveCursor--;
						ig.saveCursor += 2;
						ig.saveCursor %= 2;
						break;
					case -22: // 右软键：返回主菜单
						ig.state = 2;
						break;
					case -21: // 左软键
					case -20: // 确认键
					case 53: // 数字键"5"
						switch (ig.saveCursor) {
							case 0: // 是：删除存档并开始新游戏
								// Choosing yes plays the prologue. Confirming there wipes the
								// stores and starts a fresh game.
								ig.state = 1028;
								this.keyCode = 0;
								return;
							case 1: // 否：返回主菜单
								ig.state = 2;
								this.keyCode = 0;
								return;
						}
						this.keyCode = 0;
						return;
				}
				this.keyCode = 0;
				break;
			}
			case 28: { // “更多游戏”界面
				handleEndingKey(this.keyCode);
				this.keyCode = 0;
				break;
			}
			// Reached from `keyPressed` for soft keys and from `paint` on every frame for
			// everything else, including `keyCode` 0. That is why the idle-animation branch
			// further down runs on frames with no key held.
			case 61: { // 游戏中
				// 加载中屏蔽所有输入
				if (loading)
					return;
				// 滑出动画完成后：左软键暂停，右软键恢复
				if (stepSlideOut(2, 0)) {
					if (this.keyCode == -21) {
						this.pausedByKey = true;
						if (this.keyCode != 0 && !Game.keyHeld) {
							Game.keyHeld = true;
						}
						this.keyCode = 0;
					} else if (this.keyCode == -22 && this.pausedByKey) {
						this.pausedByKey = false;
						if (this.keyCode != 0 && !Game.keyHeld) {
							Game.keyHeld = true;
						}
						this.keyCode = 0;
					}
				}
				if (this.pausedByKey) {
					return;
				}
				// 方向键：检查主角是否站在对应方向的传送门内
				if (this.keyCode != 0) {
					StageScreen ez = this.stageMap;

					// 将键值映射到方向值
					int inputDir = -1;
					switch (this.keyCode) {
						case 56:
						case -6:
							inputDir = 1;
							break;
						case 54:
						case -5:
							inputDir = 3;
							break;
						case 52:
						case -2:
							inputDir = 2;
							break;
						case 50:
						case -1:
							inputDir = 0;
							break;
					}

					int playerX = getPlayerX();
					int playerY = getPlayerY();

					Sprite portal = null;
					for (int k = 0; k < ez.stageCount; k++) {
						Sprite door = ez.stageObjects[k];
						int doorLeft = door.x - door.halfWidth;
						int doorTop = door.y - door.halfHeight;
						int doorRight = door.x + door.halfWidth;
						int doorBottom = door.y + door.halfHeight;
						if (inputDir == door.direction && playerX > doorLeft && playerX < doorRight
								&& playerY > doorTop && playerY < doorBottom) {
							portal = door;
							break;
						}
					}

					// Once a matching door is found, the method returns whether or not the jump
					// happens. On the NPC stages 1, 6 and 12 the jump also needs that NPC's talked
					// flag.
					if (portal != null) {
						// 有NPC的关卡需先完成对话才能传送
						if (instance.stageMap.stageId == 1) {
							if (projectiles.monsterCount <= encounterTimer && talkedStage1)
								enterPortal(portal);
						} else if (instance.stageMap.stageId == 6) {
							if (projectiles.monsterCount <= encounterTimer && talkedStage6)
								enterPortal(portal);
						} else if (instance.stageMap.stageId == 12) {
							if (projectiles.monsterCount <= encounterTimer && talkedStage12)
								enterPortal(portal);
						} else if (projectiles.monsterCount <= encounterTimer)
							enterPortal(portal);
						return;
					}
				}
				// States 6 and 13 block dialog, attacks and movement.
				if (this.player.state == 6 || this.player.state == 13)
					return;
				// NPC对话：第一关
				if (instance.stageMap.stageId == 1) {
					// Near the NPC, the first confirm opens the dialog at page 0. Each later
					// confirm advances two lines, and the dialog closes when the page reaches the
					// end of `talkLines`. With 5 lines, presses give pages 0, 2 and 4, and the
					// fourth press (page 6) closes it and saves the flag.
					if (instance.stageMap.nearNpc && (this.keyCode == 53 || this.keyCode == -20)) {
						if (MessageBox.page == 0 && !talking) {
							talking = true;
						} else if ((MessageBox.page += 2) >= talkLines.length) {
							talking = false;
							MessageBox.page = 0;
							talkedStage1 = true;
							saveDialogFlags();
						}
						this.keyCode = 0;
						return;
					}
					// The separate warning panel, shown when the stage flag `button1Pressed` is
					// set, closes on confirm and clears that flag.
					if (instance.stageMap.button1Pressed && talking && (this.keyCode == 53 || this.keyCode == -20)) {
						talking = false;
						MessageBox.page = 0;
						instance.stageMap.button1Pressed = false;
						this.keyCode = 0;
						return;
					}
					// While a dialog is open on this stage, no other gameplay input is processed.
					if (talking)
						return;
				}
				// NPC对话：第六关
				if (instance.stageMap.stageId == 6) {
					if (instance.stageMap.nearNpc && (this.keyCode == 53 || this.keyCode == -20)) {
						if (MessageBox.page == 0 && !talking) {
							talking = true;
						} else if ((MessageBox.page += 2) >= talkLines.length) {
							talking = false;
							MessageBox.page = 0;
							talkedStage6 = true;
							saveDialogFlags();
						}
						this.keyCode = 0;
						return;
					}
					if (instance.stageMap.button2Pressed && talking && (this.keyCode == 53 || this.keyCode == -20)) {
						talking = false;
						MessageBox.page = 0;
						instance.stageMap.button2Pressed = false;
						this.keyCode = 0;
						return;
					}
					if (talking)
						return;
				}
				// NPC对话：第十二关
				if (instance.stageMap.stageId == 12) {
					if (instance.stageMap.nearNpc && (this.keyCode == 53 || this.keyCode == -20)) {
						if (MessageBox.page == 0 && !talking) {
							talking = true;
						} else if ((MessageBox.page += 2) >= talkLines.length) {
							talking = false;
							MessageBox.page = 0;
							talkedStage12 = true;
							saveDialogFlags();
						}
						this.keyCode = 0;
						return;
					}
					if (instance.stageMap.button3Pressed && talking && (this.keyCode == 53 || this.keyCode == -20)) {
						talking = false;
						MessageBox.page = 0;
						instance.stageMap.button3Pressed = false;
						this.keyCode = 0;
						return;
					}
					if (talking)
						return;
				}
				// 连招超时或受击时清空攻击输入历史
				if (this.player.startState < 0 || this.player.state == 5) {
					this.player.lastKey = -1;
					for (int i = 0; i < this.player.historySize; i++)
						this.player.history[i] = 0;
				}
				// 无按键输入：播放空闲动画
				if (this.keyCode == 0) {
					// On frames with no key, a hero that is neither attacking nor in states 6–12
					// has its animation ended.
					if (!this.player.isAttacking()) {
						switch (this.player.state) {
							case 6:
							case 7:
							case 8:
							case 9:
							case 10:
							case 11:
							case 12:
								break;
							default:
								this.player.endAnimation();
						}
					}
					return;
				}
				// 这些状态下忽略输入
				switch (this.player.state) {
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
						return;
				}
				switch (this.keyCode) {
					// `needUnload` is false, so all gameplay objects stay loaded while the in-game
					// menu is shown.
					case -22: // 右软键：打开游戏内菜单
						inMenu = true;
						changeState(61, 3, false, true);
						break;
					case -20: // 确认键：攻击
					case 53: // 数字键"5"：攻击
						// An attack needs a non-zero `routeId` and no attack in progress. Each
						// press appends 53 to `history` and reopens the combo window with
						// `startState` 6. When the history is full, `lastKey` goes back to -1
						// instead.
						if (!this.player.isAttacking() && routeId != 0) {
							if (this.keyCode == 53 || this.keyCode == -20) {
								// 记录攻击输入，用于连招
								if (this.player.lastKey < this.player.historySize - 1) {
									this.player.lastKey++;
									this.player.history[this.player.lastKey] = 53;
									this.player.startState = 6;
								} else {
									this.player.lastKey = -1;
								}
							}
							this.player.update();
							return;
						}
						break;
					case -6:
					case 56: // 向下移动
						// Only states 0 and 1 can walk. The facing index is set before
						// `Hero.moveBy` so the stand animation matches the step of `maxStage`
						// pixels.
						if (this.player.state != 3) {
							switch (this.player.state) {
								case 0:
								case 1:
									this.player.animIndex = this.player.stepRight;
									this.player.startStand();
									Hero.moveBy(0, this.player.maxStage);
									break;
							}
							return;
						}
						break;
					case -5:
					case 54: // 向右移动
						if (this.player.state != 3) {
							switch (this.player.state) {
								case 0:
								case 1:
									this.player.animIndex = this.player.flipMode;
									this.player.startStand();
									Hero.moveBy(this.player.maxStage, 0);
									break;
							}
							return;
						}
						break;
					case -2:
					case 52: // 向左移动
						if (this.player.state != 3) {
							switch (this.player.state) {
								case 0:
								case 1:
									this.player.animIndex = this.player.stepLeft;
									this.player.startStand();
									Hero.moveBy(-this.player.maxStage, 0);
									break;
							}
							return;
						}
						break;
					case -1:
					case 50: // 向上移动
						if (this.player.state != 3) {
							switch (this.player.state) {
								case 0:
								case 1:
									this.player.animIndex = 0;
									this.player.startStand();
									Hero.moveBy(0, -this.player.maxStage);
									break;
							}
							return;
						}
						break;
				}
				return;
			}
			// Unload type 61 matches no release case, so returning to the menu only builds the
			// main-menu resources.
			case 1024:
			case 1027: { // 游戏结束 / 通关画面
				switch (this.keyCode) {
					case -21:
						changeState(61, 2, true, true);
						break;
				}
				return;
			}
			// The left soft key only starts the fade. `renderState` then wipes the stores and
			// starts the game when the fade completes.
			case 1028: { // 序章画面
				switch (this.keyCode) {
					case -21:
						beginFade();
						break;
				}
				this.keyCode = 0;
				return;
			}
		}
	}

	/**
	 * The right soft key hands control to `run()` for the promotion page and exit. The left soft
	 * key drops the three images and returns to the main menu.
	 */
	private void handleEndingKey(int k) // “更多游戏”界面按键
	{
		System.out.println("keyCode===============" + k);
		switch (k) {
			case -22:
				this.promoPending = false;
				break;
			case -21:
				for (int i = 0; i < this.endingImages.length; i++)
					this.endingImages[i] = null;
				this.endingImages = null;
				System.gc();
				this.state = 2;
				break;
		}
	}

	private void renderState() // 状态绘制方法
	{
		switch (this.state) {
			// `logoTimer` counts frames: 0–19 show the first logo on white, 20–39 and 40–59 the
			// next two on black. Frame 60 switches to the title screen, releasing the intro images
			// through unload type 1029.
			case 0: { // logo状态
				Game ig = this;
				ig.logoTimer++;
				if (ig.logoTimer < 20) // 0-19帧：显示第一个Logo
				{
					Game.graphics.setColor(0xFFFFFF);
					Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
					Game.graphics.drawImage(ig.logoImages[0], ig.logoX, ig.logoY, Graphics.HCENTER | Graphics.VCENTER);
				} else if (ig.logoTimer < 40) // 20-39帧：显示第二个Logo
				{
					Game.graphics.setColor(0x0);
					Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
					Game.graphics.drawImage(ig.logoImages[1], ig.logoX, ig.logoY, Graphics.HCENTER | Graphics.VCENTER);
				} else if (ig.logoTimer < 60) // 40-59帧：显示第三个Logo
				{
					Game.graphics.setColor(0x0);
					Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
					Game.graphics.drawImage(ig.logoImages[2], ig.logoX, ig.logoY, Graphics.HCENTER | Graphics.VCENTER);
				} else // 60帧后：进入标题画面
				{
					changeState(1029, 1, true, true);
					return;
				}
				break;
			}
			case 1: { // 标题画面
				Game ig = this;
				// Wrapping at 10000 keeps the modulo-based blink effects from ever reaching an
				// overflow.
				if (++Game.animTick == 10000) // 动画计数器每10000帧重置一次
					Game.animTick = 0;
				Game.graphics.drawImage(ig.menuImages[0], 0, 0, 0); // 背景
				// The anchor value 24 is `Graphics.RIGHT | Graphics.TOP`, so `menuSlideX` is the
				// logo's right edge. Starting at 0 and moving 10 per frame, it stops once it
				// passes 169, after 17 frames at x 170.
				Game.graphics.drawImage(ig.menuImages[2], ig.menuSlideX, 20,
						ig.menuLogoAnchor); // 从左侧滑入的Logo
				// 每3帧中有2帧绘制提示图片（闪烁效果）
				if (Game.animTick % 3 != 0)
					Game.graphics.drawImage(ig.menuImages[1], Game.centerX,
							Game.screenHeight - ig.menuImages[1].getHeight() - 30, Graphics.HCENTER | Graphics.TOP);
				if (ig.menuSlideX < Game.screenWidth - 6) // Logo每帧移动10像素
					ig.menuSlideX += 10;
				// When the closing wipe finishes, the title images are released and the main menu
				// loads. The wipe is drawn over the frame in both cases so the screen stays
				// covered.
				if (this.transitionActive) {
					boolean done = this.stepSlideIn(2, 4);
					if (done) // 转场完成，进入主菜单
					{
						this.changeState(1, 2, true, true);
					}
					this.drawWipe(Game.graphics);
				}
				return;
			}
			case 2: // 主菜单
				this.drawMainMenu();
				// The main menu opens behind the narrowing wipe. `stepSlideOut` keeps returning
				// true once `slideX` has reached 0, so the wipe stops being drawn.
				if (!this.stepSlideOut(4, 0)) // 滑出动画未完成时绘制遮挡
				{
					this.drawWipe(Game.graphics);
				}
				return;
			case 3: // 游戏内菜单绘制
				if (this.inMenu) {
					menuState.paint();
				}
				break;
			case 22: // 继续游戏
				// The box is ten characters wide and centred horizontally. With a character width
				// of 12, it is 120 wide and starts at x 28. `noSaveTimer` counts the frames it
				// stays up, after which the menu returns.
				if (this.hasSave == 0) {
					this.drawMainMenu();
					Game ig = this;
					if (ig.noSaveTimer > 0) // 绘制"无存档"提示框
					{
						String msg = "无存档";
						int boxW = Game.charWidth * 10;
						int boxH = 3 * Game.fontHeight;
						int boxX = Game.centerX - boxW / 2;
						int boxY = Game.centerY - Game.fontHeight;
						Game.graphics.setColor(0);
						Game.graphics.fillRect(boxX, boxY, boxW, boxH);
						Game.drawRoundFrame(0xCCCC99, 0x666633, boxX, boxY, boxW, boxH);
						Game.graphics.setColor(0xFFFFFF);
						Game.graphics.drawString(msg, Game.centerX, Game.centerY, Graphics.HCENTER | Graphics.TOP);
						ig.noSaveTimer--;
					}
					if (ig.noSaveTimer <= 0) // 计时器到期，返回主菜单
					{
						this.state = 2;
						return;
					}
					break;
				}
				// 有存档：转场完成后进入游戏
				if (this.transitionActive) {
					boolean done = this.stepSlideIn(2, 4);
					if (done) {
						this.changeState(2, 61, true, true);
					}
					this.drawWipe(Game.graphics);
					return;
				}
				break;
			case 23: { // 游戏设定
				Game.animTick++;
				Game.graphics.setColor(0);
				Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
				Game.graphics.setColor(0xFFFFFF);
				// Rows are chosen by `soundSetting / 50`: 0 highlights fast (no delay), 50 medium
				// (100 ms) and 100 slow (200 ms), matching the sleeps in `run()`.
				String[][] menuItems = { { "<速度设置>", "> 快 <", "中", "慢" }, { "<速度设置>", "快", "> 中 <", "慢" }, { "<速度设置>", "快", "中", "> 慢 <" } };
				this.blinkPhase = Game.animTick % 20;
				int startX = Game.centerX;
				int startY = Game.centerY - Game.fontHeight * menuItems.length / 2;
				int lineSpacing = Game.fontHeight + 5;
				// 标题：先绘制阴影，再绘制文字
				TextRenderer.drawText(0x666666, menuItems[0][0], startX + 1, startY + 0 + 1, Graphics.HCENTER | Graphics.TOP);
				TextRenderer.drawText(0xFF, menuItems[0][0], startX, startY + 0, Graphics.HCENTER | Graphics.TOP);
				this.blinkPhase = Game.animTick % 10;
				for (int i = 1; i < menuItems[0].length; i++) {
					int colorCode;
					// The selected entry pulses through green shades: `blinkPhase` 0 gives
					// 0x00AA00 and 5 gives 0x00FA50. Other entries are drawn in fixed red.
					if (instance.soundSetting / 50 + 1 == i) {
						// 当前选中项使用闪烁颜色
						colorCode = 0xAA00 + this.blinkPhase * 0x1010;
					} else {
						colorCode = 0xC60000;
					}
					TextRenderer.drawText(0x666666, menuItems[instance.soundSetting / 50][i], startX + 1, startY + lineSpacing * i + 1, Graphics.HCENTER | Graphics.TOP);
					TextRenderer.drawText(colorCode, menuItems[instance.soundSetting / 50][i], startX, startY + lineSpacing * i, Graphics.HCENTER | Graphics.TOP);
				}
				drawAlignedText("返回", 0xFF00, 0);
				return;
			}
			case 24: { // 游戏帮助
				Game.animTick++;
				Game.graphics.setColor(0);
				Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
				Game.graphics.setColor(0xFFFFFF);
				// 文本区域宽度
				int dx = Game.screenWidth - 20;
				int lines = Game.countWrappedLines(introPages[introPageIndex], 20, dx);
				int totalHeight = Game.fontHeight * lines + 10;
				// 文本垂直居中位置
				int dy = (Game.screenHeight - totalHeight) >> 1;
				Game.drawWrappedText(0xFFFFFF, introPages[introPageIndex], 20, dy, dx, 0);
				// 页码每3帧变换一次样式
				this.blinkPhase = Game.animTick % 3;
				int currentPage = introPageIndex + 1;
				String pageText;
				if (this.blinkPhase == 0) {
					pageText = "<<  " + currentPage + "/" + introPages.length + "  >>";
					Game.drawAlignedText(pageText, 0xFFFFFF, 2);
				} else {
					pageText = " << " + currentPage + "/" + introPages.length + " >> ";
					Game.drawAlignedText(pageText, 0xFFFFFF, 2);
				}
				Game.drawAlignedText("返回", 0xFF00, 0);
				return;
			}
			case 25: // 游戏关于
				this.drawCredits();
				return;
			case 26: // 退出确认界面
			{
				Game ig = this;

				if (ig.exitState == 0) {
					Game.graphics.setColor(0);
					Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
					Game.graphics.setColor(0xFFFFFF);
					Game.graphics.drawString("确认退出", Game.centerX, Game.centerY, Graphics.HCENTER | Graphics.TOP);
					// 左右软键图片
					Game.graphics.drawImage(ig.exitImages[1], 0, Game.screenHeight - 22, 0);
					Game.graphics.drawImage(ig.exitImages[0], Game.screenWidth - 49, Game.screenHeight - 22, 0);
					return;
				}
				if (ig.exitState == 100) {
					Game.graphics.setColor(0);
					Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
					Game.graphics.drawImage(ig.exitImages[2], Game.centerX, (Game.screenHeight - 89) / 2, Graphics.HCENTER | Graphics.TOP);
					// 左右软键图片
					Game.graphics.drawImage(ig.exitImages[4], 0, Game.screenHeight - 22, 0);
					Game.graphics.drawImage(ig.exitImages[3], Game.screenWidth - 49, Game.screenHeight - 22, 0);
					return;
				}
				break;
			}
			case 27: { // 删除存档确认对话框
				this.drawMainMenu();
				Game ig = this;
				String[] menuItems = { "删除存档并开始", "是", "否" };

				// The box is sized from the seven-character title plus 10 pixels. With a character
				// width of 12 it is 94 wide. The black fill inset by 2 leaves a 2-pixel white
				// border.
				ig.boxWidth = Game.charWidth * menuItems[0].length() + 10;
				ig.boxHeight = (Game.fontHeight + 5) * menuItems.length;
				ig.boxX = Game.centerX - ig.boxWidth / 2;
				ig.boxY = (Game.screenHeight - ig.boxHeight) / 2;
				Game.graphics.setColor(0xFFFFFF); // 白色边框
				Game.graphics.fillRect(ig.boxX, ig.boxY, ig.boxWidth, ig.boxHeight);
				Game.graphics.setColor(0x0); // 黑色背景
				Game.graphics.fillRect(ig.boxX + 2, ig.boxY + 2, ig.boxWidth - 4, ig.boxHeight - 4);
				// 选项闪烁动画计数器（0-19循环）
				ig.cursorAnim++;
				ig.cursorAnim %= 20;
				int x = Game.centerX;
				int y = ig.boxY + 5;
				int spacing = Game.fontHeight + 3;
				Game.drawColoredText(0xFFFF00, menuItems[0], x, y + 0, Graphics.HCENTER | Graphics.TOP);
				for (int i = 1; i < menuItems.length; i++) {
					int color;
					if (ig.saveCursor + 1 == i) {
						color = 0xAA00 + ig.cursorAnim * 0x1010;
					} else {
						color = 0xEEEEEE;
					}
					Game.drawColoredText(color, menuItems[i], x, y + spacing * i, Graphics.HCENTER | Graphics.TOP);
				}
				return;
			}
			case 28: { // “更多游戏”界面
				Game ig = this;
				Game.graphics.setColor(0);
				Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
				Game.graphics.drawImage(ig.endingImages[1], 24, Game.screenHeight - 11, Graphics.HCENTER | Graphics.VCENTER);
				Game.graphics.drawImage(ig.endingImages[0], Game.screenWidth - 25, Game.screenHeight - 11, Graphics.HCENTER | Graphics.VCENTER);
				Game.graphics.drawImage(ig.endingImages[2], Game.centerX, Game.centerY, Graphics.HCENTER | Graphics.VCENTER);
				return;
			}
			case 61: { // 游戏中
				if (loading) {
					return;
				}

				// 每50帧恢复1点生命
				if (this.hpRegenTimer >= 50) {
					this.hpRegenTimer = 0;
					if (++Hero.hp > Hero.maxHp) {
						Hero.hp = Hero.maxHp;
					}
				} else {
					this.hpRegenTimer++;
				}
				// `startState` is the combo window that `handleInput` tests against 0. Resetting
				// it to -1 below -500 keeps it from drifting without limit while idle.
				this.player.startState--;
				if (this.player.startState < -500) {
					this.player.startState = -1;
				}
				if (this.player.pendingState > 0) {
					this.player.pendingState--;
				}

				// In state 6 the hero is knocked back 5 pixels opposite its facing, plus 8 more on
				// frame 0. `handleSpriteTouch` points the hero at the attacker, so a hit from a
				// monster above (facing 0 set to 1 by the hit... ) moves the hero away from it.
				if (this.player.state == 6) {
					// 受击后退
					Hero le = this.player;
					switch (instance.player.animIndex) {
						case 0:
							instance.movePlayer(0, 5);
							break;
						case 1:
							instance.movePlayer(0, -5);
							break;
						case 2:
							instance.movePlayer(5, 0);
							break;
						case 3:
							instance.movePlayer(-5, 0);
							break;
					}
					if (le.state == 6 && le.frame == 0) {
						switch (le.animIndex) {
							case 0:
								Hero.moveBy(0, 8);
								break;
							case 1:
								Hero.moveBy(0, -8);
								break;
							case 2:
								Hero.moveBy(8, 0);
								break;
							case 3:
								Hero.moveBy(-8, 0);
								break;
						}
					}
				} else if (this.player.state == 5 && this.player.frame < 5) {
					Hero.moveTowardDirection(4);
				}
				// 绘制地图、NPC、怪物和角色
				stageMap.drawStageImage();
				if (stageMap.stageId == 1) {
					stageMap.drawNpc();
				}
				if (stageMap.stageId == 6) {
					stageMap.drawNpc();
				}
				if (stageMap.stageId == 12) {
					stageMap.drawNpc();
				}
				stageMap.drawArrows();
				projectiles.drawMonsters();
				this.player.render();
				projectiles.updateNearby();

				// 升级提示
				boolean showLevelUp = this.levelUp;
				int lvX = this.getPlayerX();
				int lvY = this.getPlayerY();
				if (showLevelUp) {
					String tip = "等级提升";
					int tipX = lvX - Game.charWidth * tip.length() / 2;
					int tipY = lvY;
					// 提示文字逐帧上升
					if (this.levelUpTimer < 10) {
						this.levelUpTimer++;
						tipY = lvY - 10 - this.levelUpTimer * 3;
					}
					if (this.levelUpTimer == 10) {
						instance.levelUp = false;
					}
					Game.drawColoredText(0xAAAA00 + this.levelUpTimer * 0x101010, tip, tipX, tipY, 0);
				}
				// 底部状态栏
				int hudY = Game.screenHeight - 24;
				Game trans = this;

				Game.graphics.setColor(0);
				Game.graphics.fillRect(0, hudY, Game.screenWidth, 24);
				Game.graphics.setColor(0xFFFF00);
				Game.graphics.drawRect(0, hudY, Game.screenWidth - 2, 22);
				// 等级
				{
					Game.graphics.drawString("等级" + trans.player.level, 16, Game.screenHeight - 13 - 10, 0);
				}
				// 生命条
				{
					int hpBarTop = hudY + 5;
					Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
					// The fill width is the percentage itself, so the bar is 0..100 pixels inside
					// a 102-pixel frame at x 70. For example, 37 of 80 HP gives 3700 / 80 = 46
					// pixels. Three fills of height 3, 2 and 1 stack into colour bands.
					int hpRatio = Hero.hp * 100 / Hero.maxHp;
					int hpW = (100 * hpRatio) / 100;
					Game.graphics.setColor(0xFFFFFF);
					Game.graphics.drawRect(70, hpBarTop - 1, 102, 5);
					// 渐变填充
					Game.graphics.setColor(0x9A0D49);
					Game.graphics.fillRect(71, hpBarTop, hpW, 3);
					Game.graphics.setColor(0xF25CC6);
					Game.graphics.fillRect(71, hpBarTop, hpW, 2);
					Game.graphics.setColor(0xE80063);
					Game.graphics.fillRect(71, hpBarTop, hpW, 1);
				}
				// 经验条
				{
					int expBarTop = hudY + 14;
					// Uses the same scaling, based on `expProgress` out of `expThreshold`.
					int expRatio = trans.player.expProgress * 100 / trans.player.expThreshold;
					int expW = (100 * expRatio) / 100;
					Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
					Game.graphics.setColor(0xFFFFFF);
					Game.graphics.drawRect(70, expBarTop - 1, 102, 5);
					// 渐变填充
					Game.graphics.setColor(0x04B3C9);
					Game.graphics.fillRect(71, expBarTop, expW, 3);
					Game.graphics.setColor(0x84D2FA);
					Game.graphics.fillRect(71, expBarTop, expW, 2);
					Game.graphics.setColor(0x04A6C9);
					Game.graphics.fillRect(71, expBarTop, expW, 1);
				}

				// 地图名称显示框（右下角）
				String stageName = trans.stageNames[trans.stageMap.stageId];
				Game.graphics.setColor(0);
				Game.graphics.fillRect(Game.screenWidth - Game.font.stringWidth(stageName) - 4,
						Game.screenHeight - 24 - 24, Game.font.stringWidth(stageName) + 4, 24);
				Game.graphics.setColor(0xFFFF);
				Game.graphics.drawRect(Game.screenWidth - Game.font.stringWidth(stageName) - 4,
						Game.screenHeight - 24 - 24, Game.font.stringWidth(stageName) + 4, 24);
				Game.graphics.setColor(0xFFFFFF);
				Game.graphics.drawString(stageName, Game.screenWidth - Game.font.stringWidth(stageName) / 2 - 2,
						Game.screenHeight - 24 - 24 + 2, Graphics.HCENTER | Graphics.TOP);

				// 伤害数字
				drawDamageTexts(projectiles.damageTexts);
				drawDamageTexts(this.player.damageTexts);
				if (!this.stepSlideOut(2, 0)) {
					this.drawWipe(Game.graphics);
				}
				int clip_ = 0;
				if (clip_ != 0) {
					switch (clip_) {
						case 1:
							Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
							break;
					}
				}

				// 暂停提示框
				if (instance.pausedByKey) {
					int boxW = Game.charWidth * 4;
					int boxH = 2 * Game.fontHeight;
					int boxX = Game.centerX - boxW / 2;
					int boxY = Game.centerY - (boxH - Game.fontHeight) / 2;
					Game.graphics.setColor(0x0);
					Game.graphics.fillRect(boxX, boxY, boxW, boxH);
					Game.drawRoundFrame(0xCCCC99, 0x666633, boxX, boxY, boxW, boxH);
					Game.graphics.setColor(0xFFFFFF);
					Game.graphics.drawString("暂停", Game.centerX, Game.centerY, Graphics.HCENTER | Graphics.TOP);
				}

				// 屏幕边框
				Game.graphics.setColor(0xFF00);
				Game.graphics.drawRect(0, 0, Game.screenWidth - 1, Game.screenHeight - 1);

				// NPC对话框绘制
				if (this.stageMap.stageId == 1) {
					if (MessageBox.page >= 0 && talking) {
						talkLines = MessageBox.wrapText(guideLines[0], 9);
						MessageBox.drawPanel(talkLines, Game.graphics);
					}
					if (this.stageMap.button1Pressed && talking) {
						String[] dialogLines = MessageBox.wrapText("老师好像有话要说，还是去问问吧！", 9);
						MessageBox.drawPanel(dialogLines, Game.graphics);
					}
				}
				if (this.stageMap.stageId == 6) {
					if (MessageBox.page >= 0 && talking) {
						talkLines = MessageBox.wrapText(guideLines[1], 9);
						MessageBox.drawPanel(talkLines, Game.graphics);
					}
					if (this.stageMap.button2Pressed && talking) {
						String[] dialogLines = MessageBox.wrapText("你还没找到飞虎将军呢，他就在这个要塞！", 9);
						MessageBox.drawPanel(dialogLines, Game.graphics);
					}
				}
				if (this.stageMap.stageId == 12) {
					if (MessageBox.page >= 0 && talking) {
						talkLines = MessageBox.wrapText(guideLines[2], 9);
						MessageBox.drawPanel(talkLines, Game.graphics);
					}
					if (this.stageMap.button3Pressed && talking) {
						String[] dialogLines = MessageBox.wrapText("还是先问问陆莫吧!", 9);
						MessageBox.drawPanel(dialogLines, Game.graphics);
						return;
					}
				}
				break;
			}
			case 1024: { // 游戏结束画面
				Game.graphics.setColor(0);
				Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
				Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
				Game.graphics.setColor(0xFFFFFF);
				Game.graphics.drawString("游戏结束！", Game.centerX, Game.centerY - Game.fontHeight / 2, Graphics.HCENTER | Graphics.TOP);
				Game.graphics.drawString("继续", 20, Game.screenHeight - Game.fontHeight, 0);
				return;
			}
			// From 185, falling 2 per frame, the offset drops below -450 after 318 frames. From
			// then on the congratulation text is drawn every frame. The grey bars drawn after the
			// text mask its top and bottom 20 pixels.
			case 1027: { // 通关尾声滚动文字
				GraphicsUtil.setColor(0);
				GraphicsUtil.fillRect(0, 0, screenWidth, screenHeight);
				Game.drawProgressLine(Game.graphics, this.epilogueText, 0xFFFFFF, 8, this.scrollOffset, 120, Game.charWidth, Game.fontHeight);
				GraphicsUtil.setColor(0x727272); // 灰色
				GraphicsUtil.fillRect(0, 0, screenWidth, 20); // 顶部区域
				GraphicsUtil.fillRect(0, screenHeight - 20, screenWidth, 20); // 底部区域
				GraphicsUtil.setColor(0xFFFFFF);
				Game.graphics.drawString("继续", 20, Game.screenHeight - 20, 0);
				this.scrollOffset -= 2; // 向上滚动
				if (this.scrollOffset < -450) // 滚动完成，显示"恭喜通关！"
				{
					GraphicsUtil.setColor(0xFFFFFF);
					Game.graphics.drawString("恭喜通关！", Game.centerX - (Game.charWidth << 1) + 10, Game.centerY - Game.fontHeight / 2, 0);
					return;
				}
				break;
			}
			// The prologue loops by resetting the offset to 185.
			case 1028: { // 序章滚动文字
				GraphicsUtil.setColor(0);
				GraphicsUtil.fillRect(0, 0, screenWidth, screenHeight);
				Game.drawProgressLine(Game.graphics, this.prologueText, 0xFFFFFF, 8, this.scrollOffset, 120, Game.charWidth, Game.fontHeight);
				GraphicsUtil.setColor(0x727272); // 灰色
				GraphicsUtil.fillRect(0, 0, screenWidth, 20); // 顶部区域
				GraphicsUtil.fillRect(0, screenHeight - 20, screenWidth, 20); // 底部区域
				GraphicsUtil.setColor(0xFFFFFF);
				Game.graphics.drawString("继续", 20, Game.screenHeight - 20, 0);
				this.scrollOffset -= 2;
				if (this.scrollOffset < -450) // 滚动完成，循环播放
				{
					this.scrollOffset = 185;
				}
				// When the fade completes, four stores are deleted. All four deletions share one
				// try block, so the first one that throws skips those after it. "isMove" is not
				// deleted, so dialog flags survive a new game. DataMode is then rewritten with 0,
				// and gameplay starts on the new-game path.
				if (this.transitionActive) {
					boolean trans = this.stepSlideIn(2, 4);
					if (trans) // 转场完成：清除存档并开始新游戏
					{
						Game ig_ = this;
						ig_.hasSave = 0;
						// 删除所有存档
						try {
							RecordStore.deleteRecordStore("DataMode");
							RecordStore.deleteRecordStore("HeroInfoData");
							RecordStore.deleteRecordStore("MapInfoData");
							RecordStore.deleteRecordStore("SoundMode");
						} catch (RecordStoreException e) {
							// 存档可能不存在
						}
						// 写回无存档标志
						ig_.hasSave = 0;
						System.out.println("-----------SaveDataMode------------------");
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(baos);
						try {
							ig_.hasSave = 0;
							dos.writeInt(ig_.hasSave);
							byte[] masterData = baos.toByteArray();
							RecordStore saveDataRms;

							saveDataRms = RecordStore.openRecordStore("DataMode", true);
							if (saveDataRms.getNumRecords() > 0) // 存档已存在，更新它
							{
								saveDataRms.setRecord(1, masterData, 0, masterData.length);
							} else // 存档不存在，创建它
							{
								saveDataRms.addRecord(masterData, 0, masterData.length);
							}
							saveDataRms.closeRecordStore();
							dos.close();
							baos.close();
						} catch (Exception e) {
							e.printStackTrace();
							System.out.println("========save scenario error========");
						}
						this.changeState(2, 61, true, true);
					}
					this.drawWipe(Game.graphics);
					return;
				}
				break;
			}
			// `logoTick` stages: below 20, two frames on black; from 20 on, the centre image each
			// frame with no background clear. Ticks 20–39 show row A 0–2, 40–59 cycle row B, 60–79
			// show row A 3, 0 and 4. Tick 80 moves to the title screen and frees these images.
			case 1029: { // 开场Logo动画
				this.logoTick++;
				Graphics g = Game.graphics;
				if (this.logoTick >= 20) {
					g.drawImage(this.logoCenter, this.logoX, this.logoY, Graphics.HCENTER | Graphics.VCENTER);
				}
				if (this.logoTick < 20) {
					g.setColor(0);
					g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
					g.drawImage(this.logoFrames[0], this.logoX, this.logoY + 40, Graphics.HCENTER | Graphics.VCENTER);
					g.drawImage(this.logoFrames[1], this.logoX, this.logoY - 30, Graphics.HCENTER | Graphics.VCENTER);
					break;
				}
				if (this.logoTick < 40) {
					g.drawImage(this.logoRowA[0], this.logoX - 2 - this.logoRowA[0].getWidth(), this.logoY, Graphics.HCENTER | Graphics.VCENTER);
					g.drawImage(this.logoRowA[1], this.logoX, this.logoY, Graphics.HCENTER | Graphics.VCENTER);
					g.drawImage(this.logoRowA[2], this.logoX + this.logoRowA[2].getWidth() + 4, this.logoY, Graphics.HCENTER | Graphics.VCENTER);
					break;
				}
				if (this.logoTick < 60) {
					// 三张图片轮流切换
					g.drawImage(this.logoRowB[this.logoPhaseA], this.logoX - this.logoRowB[0].getWidth() - 5, this.logoY, Graphics.HCENTER | Graphics.VCENTER);
					g.drawImage(this.logoRowB[this.logoPhaseB], this.logoX - 1, this.logoY, Graphics.HCENTER | Graphics.VCENTER);
					g.drawImage(this.logoRowB[this.logoPhaseC], this.logoX + this.logoRowB[0].getWidth() + 3, this.logoY, Graphics.HCENTER | Graphics.VCENTER);
					// Each index advances by one modulo 3 per frame, so (0, 1, 2) becomes (1, 2,
					// 0), then (2, 0, 1).
					this.logoPhaseA = (this.logoPhaseA + 1) % 3;
					this.logoPhaseB = (this.logoPhaseB + 1) % 3;
					this.logoPhaseC = (this.logoPhaseC + 1) % 3;
					break;
				}
				if (this.logoTick < 80) {
					g.drawImage(this.logoRowA[3], this.logoX - this.logoRowA[3].getWidth() - 5, this.logoY, Graphics.HCENTER | Graphics.VCENTER);
					g.drawImage(this.logoRowA[0], this.logoX - 1, this.logoY, Graphics.HCENTER | Graphics.VCENTER);
					g.drawImage(this.logoRowA[4], this.logoX + this.logoRowA[4].getWidth() + 3, this.logoY, Graphics.HCENTER | Graphics.VCENTER);
					break;
				}
				this.changeState(1029, 1, true, true);
				return;
			}
		}
	}

	/**
	 * The first `Graphics` passed in is stored statically and reused by every static helper. The
	 * font metrics are measured once, with `charWidth` taken from a single wide CJK glyph.
	 */
	protected final void paint(Graphics g) {
		setFullScreenMode(true);
		if (Game.graphics == null) {
			Game.graphics = g;
		}
		if (Game.font == null) {
			Game.font = g.getFont();
			graphics.setFont(Game.font);
			Game.fontHeight = Game.font.getHeight();
			Game.charWidth = Game.font.stringWidth("国");
		}
		// Entered after `hideNotify`. Only confirm in `keyPressed` clears it.
		if (this.paused) {
			Game.graphics.setColor(0, 0, 0);
			Game.graphics.fillRect(0, 0, Game.baseWidth, Game.baseHeight);
			Game.graphics.setColor(255, 255, 255);
			Game.graphics.drawString("按确认键", Game.baseWidth / 2 - 25, Game.baseHeight / 2 - 10, 0);
			Game.graphics.drawString("继续游戏", Game.baseWidth / 2 - 25, Game.baseHeight / 2 + 10, 0);
		} else {
			Game ig_ = this;
			try {
				if (ig_.loading) {
					int percent = ig_.loadProgress;
					Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
					Game.graphics.setColor(0);
					Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

					Game.graphics.setColor(0xFFFFFF);
					// The loading text and bar sit at 4/5 of the height, which is y 163 for this
					// screen. Reaching 100% clears `loading` after this frame is drawn.
					Game.graphics.drawString("读取资料" + percent + "%...", 10,
							(Game.screenHeight << 2) / 5 - 4 - Game.fontHeight, 0);
					Game.drawProgressBar(Game.graphics, 0, (Game.screenHeight << 2) / 5,
							Game.screenWidth * percent / 100, 15, 100, 60, 0);
					Game.graphics.setColor(0x331A00);
					Game.graphics.drawRect(0, (Game.screenHeight << 2) / 5 - 2, Game.screenWidth - 2,
							18);
					if (percent >= 100) {
						ig_.loading = false;
					}
				} else {
					// Gameplay keys other than the soft keys are processed here, once per frame
					// before drawing. A held direction therefore moves the hero every frame.
					if (ig_.state == 61 && ig_.keyCode != -21 && ig_.keyCode != -22) {
						ig_.handleInput();
					}
					ig_.renderState();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		System.gc();
	}

	// 绘制渐变进度条（15行，颜色逐行变亮）
	private static void drawProgressBar(Graphics g, int x, int y, int progressWidth, int height, int red,
			int green, int blue) {
		// Draws 15 overlapping rows from x 0. Row i starts at y + i with height 15 − 2i and colour
		// (100 + 20i, 60 + 20i, 20i) capped at 255. Later, brighter rows are shorter and centred,
		// so the middle is lightest; rows from 8 on have no height.
		for (int i = 0; i < 15; ++i) {
			int r = 100 + i * 20, gg = 60 + i * 20, b = 0 + i * 20;
			g.setColor(r < 255 ? r : 255, gg < 255 ? gg : 255, b < 255 ? b : 255);
			g.fillRect(0, y + i, progressWidth, 15 - i * 2);
		}
	}

	/**
	 * `enterPortal` calls this several times within one call on the painting thread. Only the
	 * value set last before the next paint is drawn.
	 */
	private void startLoading(int percent) {
		// 显示加载进度
		this.loading = true;
		this.loadProgress = percent;
		System.gc();
	}

	/**
	 * Each pass repaints synchronously and then sleeps, so the frame rate is the sleep plus paint
	 * time. The intro and title screens always use 50 ms; other screens follow `soundSetting`.
	 */
	public final void run() {
		while (this.running) {
			if (Game.graphics != null) {
				this.repaint(0, 0, Game.screenWidth, Game.screenHeight);
				this.serviceRepaints(); // 立即处理绘制请求
			}
			try {
				// 帧间隔：Logo和标题画面固定50毫秒，其余根据速度设置
				if (this.state != 0 && this.state != 1 && this.state != 1029) {
					if (this.soundSetting == 0) {
						Thread.sleep(0L);
					} else if (this.soundSetting == 50) {
						Thread.sleep(100L);
					} else if (this.soundSetting == 100) {
						Thread.sleep(200L);
					}
				} else {
					Thread.sleep(50L);
				}
			} catch (Exception e) {
			}
			// The platform request runs once and is followed by notifyDestroyed, which also ends
			// the loop.
			if (!this.promoPending) {
				try {
					midlet.platformRequest(
							"http://go.portal.example/gcomm1/portal/spchannel.do?url=http://games.portal.example/wap/s.do?j=3channel");
				} catch (Exception e) {
				}
				midlet.notifyDestroyed();
				this.promoPending = true;
				this.running = false;
				return;
			}
		}
		midlet.notifyDestroyed();
	}

	/**
	 * During loading the new key is not stored. While paused, only confirm clears the pause. Soft
	 * keys, and every key outside gameplay, are handled immediately; other gameplay keys wait for
	 * `paint`.
	 */
	public final void keyPressed(int keyCode) {
		if (Game.keyHeld) {
			Game.keyHeld = false;
		}
		if (!this.loading) {
			this.keyCode = keyCode;
		}
		if (this.paused) {
			// 暂停画面下只响应确认键
			if (this.keyCode == -20) {
				this.keyCode = 0;
				this.paused = false;
			}
			return;
		}
		// 游戏中的非软键输入在paint中处理
		if (this.state != 61 || this.keyCode == -21 || this.keyCode == -22) {
			this.handleInput();
		}
	}

	/**
	 * Clearing `keyCode` on release is what stops held-key movement, since gameplay input never
	 * clears it itself.
	 */
	public final void keyReleased(int keyCode) {
		this.keyCode = 0;
		Game.keyHeld = false;
	}

	public final void keyRepeated(int keyCode) {
	}

	public final void showNotify() {
	}

	/**
	 * In gameplay outside the menu, the in-game pause is also set. After the resume prompt is
	 * dismissed, play therefore stays paused until the right soft key.
	 */
	public final void hideNotify() {
		// 切到后台时暂停
		if (this.state == 61 && !this.inMenu) {
			instance.pausedByKey = true;
		}
		this.paused = true;
	}

	/**
	 * Reads the `hasSave` int from record 1 of DataMode, or 0 if the store is empty. Any exception
	 * leaves the current value.
	 */
	private void loadSaveMode() {
		try {
			RecordStore rms;
			if ((rms = RecordStore.openRecordStore("DataMode", true)).getNumRecords() > 0) {
				ByteArrayInputStream bais = new ByteArrayInputStream(rms.getRecord(1));

				DataInputStream dais = new DataInputStream(bais);

				hasSave = dais.readInt();
				dais.close();
				bais.close();
			} else {
				this.hasSave = 0;
			}
			rms.closeRecordStore();

		} catch (Exception e) {
		}
	}

	/**
	 * Stores the setting as a single int in record 1 of SoundMode, overwriting the record if it
	 * exists and adding it otherwise.
	 */
	public final void saveSoundSetting() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeInt(this.soundSetting);
			byte[] masterData = baos.toByteArray();
			RecordStore saveDataRms; // 创建或打开 SoundMode 存档

			saveDataRms = RecordStore.openRecordStore("SoundMode", true);
			if (saveDataRms.getNumRecords() > 0) // 存档已存在，更新它
			{
				saveDataRms.setRecord(1, masterData, 0, masterData.length);
			} else // 存档不存在，创建它
			{
				saveDataRms.addRecord(masterData, 0, masterData.length);
			}
			saveDataRms.closeRecordStore();
			dos.close();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An empty store gives the default 50 (medium). Failures are ignored, so the field keeps its
	 * prior value.
	 */
	public final void loadSoundSetting() {
		try {
			RecordStore rms;
			if ((rms = RecordStore.openRecordStore("SoundMode", true)).getNumRecords() > 0) {
				ByteArrayInputStream bais = new ByteArrayInputStream(rms.getRecord(1));

				DataInputStream dais = new DataInputStream(bais);

				this.soundSetting = dais.readInt();
				dais.close();
				bais.close();
			} else {
				this.soundSetting = 50;
			}
			rms.closeRecordStore();

		} catch (Exception e) {
		}
	}

	/**
	 * First marks a save as present (`hasSave` = 1 in DataMode), then writes every element of the
	 * hero's `buffTimers` as ints to HeroInfoData. `loadHeroData` reads back the same count.
	 */
	public final void saveHeroData() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			Game ig_ = this;
			ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
			DataOutputStream dos1 = new DataOutputStream(baos1);
			try {
				ig_.hasSave = 1; // 标记为有存档
				dos1.writeInt(ig_.hasSave);
				byte[] masterData = baos1.toByteArray();
				RecordStore saveDataRms; // 创建或打开 DataMode 存档

				saveDataRms = RecordStore.openRecordStore("DataMode", true);
				if (saveDataRms.getNumRecords() > 0) // 存档已存在，更新它
				{
					saveDataRms.setRecord(1, masterData, 0, masterData.length);
				} else // 存档不存在，创建它
				{
					saveDataRms.addRecord(masterData, 0, masterData.length);
				}
				saveDataRms.closeRecordStore();
				dos1.close();
				baos1.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 等级和属性
			for (int i = 0; i < this.player.buffTimers.length; i++) {
				dos.writeInt(this.player.buffTimers[i]);
			}
			byte[] datas = baos.toByteArray();
			RecordStore rms = RecordStore.openRecordStore("HeroInfoData", true);
			if (rms.getNumRecords() > 0) {
				rms.setRecord(1, datas, 0, datas.length);
			} else {
				rms.addRecord(datas, 0, datas.length);
			}
			rms.closeRecordStore();
			dos.close();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void loadHeroData() {
		try {
			RecordStore rms;
			if ((rms = RecordStore.openRecordStore("HeroInfoData", true)).getNumRecords() > 0) {
				ByteArrayInputStream bais = new ByteArrayInputStream(rms.getRecord(1));

				DataInputStream dais = new DataInputStream(bais);

				// Reads as many ints as `buffTimers` holds, then copies indices 0..22 into the
				// hero's stats and the static HP/MP. The array must have at least 23 entries, and
				// a shorter record stops with an exception that is swallowed partway through.
				for (int i = 0; i < this.player.buffTimers.length; i++) {
					this.player.buffTimers[i] = dais.readInt();
				}
				Hero hero = this.player;
				instance.player.speedLimit = hero.buffTimers[0];
				instance.player.level = hero.buffTimers[1];
				instance.player.expThreshold = hero.buffTimers[2];
				instance.player.expProgress = hero.buffTimers[3];
				instance.player.width = hero.buffTimers[4];
				instance.player.height = hero.buffTimers[5];
				instance.player.attackPower = hero.buffTimers[6];
				instance.player.attackRange = hero.buffTimers[7];
				instance.player.hitHeight = hero.buffTimers[8];
				Hero.maxHp = hero.buffTimers[9];
				Hero.maxMp = hero.buffTimers[10];
				Hero.hp = hero.buffTimers[11];
				Hero.mp = hero.buffTimers[12];
				instance.player.shakeX = hero.buffTimers[13];
				instance.player.shakeY = hero.buffTimers[14];
				instance.player.centerX = hero.buffTimers[15];
				instance.player.centerY = hero.buffTimers[16];
				instance.player.attackOffsetX = hero.buffTimers[17];
				instance.player.attackOffsetY = hero.buffTimers[18];
				instance.player.hurtboxWidth = hero.buffTimers[19];
				instance.player.nextLevelTick = hero.buffTimers[20];
				instance.player.hasTarget = hero.buffTimers[21];
				instance.player.powerLevel = hero.buffTimers[22];
				dais.close();
				bais.close();
			}
			rms.closeRecordStore();
		} catch (Exception e2) {
		}
	}

	/**
	 * Writes the map record in the exact order that the restore branch of `changeState` reads it.
	 * The player position is taken from `posX` and `posY`.
	 */
	public final void saveMapInfo() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeUTF(this.mapName);
			dos.writeInt(this.stageId);
			dos.writeInt(this.routeId);
			dos.writeInt(stageIndex);
			int mx = this.getPlayerX();
			int my = this.getPlayerY();
			dos.writeInt(mx);
			dos.writeInt(my);
			dos.writeInt(this.savedValue);
			byte[] datas = baos.toByteArray();
			RecordStore rms;
			rms = RecordStore.openRecordStore("MapInfoData", true);
			if (rms.getNumRecords() > 0) {
				rms.setRecord(1, datas, 0, datas.length);
			} else {
				rms.addRecord(datas, 0, datas.length);
			}
			rms.closeRecordStore();
			dos.close();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 开始转场动画
	 */
	public final void beginFade() {
		// A fade already in progress is not restarted. Starting at phase 0 lets `stepSlideIn`
		// initialise the wipe on its first call.
		if (!this.transitionActive) {
			this.transitionActive = true;
			this.transitionPhase = 0;
		}
	}

	/**
	 * 转场动画：遮挡条逐渐加宽，完成后返回true
	 */
	final boolean stepSlideIn(int dummy, int dummy2) {
		// Phase 0 sets up and falls into phase 1. Phase 1 widens by an accelerating step: 2, 6,
		// 12, 20, 30, 42, 56, 72, then clamps to 88. Phase 2 holds for 4 calls, so the 13th call
		// returns true and resets the phase to 0 for the next `stepSlideOut`.
		switch (this.transitionPhase) {
			case 0:
				this.slideX = 0;
				this.slideTimer = 0;
				this.slideSpeed = 2;
				this.transitionPhase = 1;
				// 继续执行阶段1
			case 1:
				this.slideX += this.slideSpeed;
				if (this.slideX >= Game.screenWidth / 2) {
					this.slideX = Game.screenWidth / 2;
					this.transitionPhase = 2;
				} else {
					this.slideSpeed += 2; // 加速
				}
				break;
			case 2:
				this.slideTimer++;
				if (this.slideTimer >= 4) {
					this.transitionPhase = 0;
					this.transitionActive = false;
					return true;
				}
				break;
		}
		return false;
	}

	/**
	 * 转场动画：遮挡条逐渐收窄，收完后返回true
	 */
	private boolean stepSlideOut(int dummy, int dummy2) {
		// Starting from half the width, the first call only arms phase 2. After that, `slideX`
		// shrinks by a step that grows by `dummy`. With 4 (the menu) it goes 84, 76, 64, 48, 28,
		// 4, −24, returning true on the eighth call and then on every call after.
		switch (this.transitionPhase) {
			case 0:
				this.slideX = Game.screenWidth / 2;
				this.slideTimer = 0;
				this.slideSpeed = -dummy;
				this.transitionPhase = 1;
				// 继续执行阶段1
			case 1:
				this.slideTimer++;
				if (this.slideTimer >= 0) {
					this.transitionPhase = 2;
				}
				break;
			case 2:
				this.slideX += this.slideSpeed;
				if (this.slideX <= 0) {
					return true;
				}
				this.slideSpeed -= dummy; // 加速
				break;
		}
		return false;
	}

	/**
	 * 绘制转场遮挡：10列黑色竖条按固定顺序从两侧绘制，宽度由slideX决定
	 */
	public final void drawWipe(Graphics g) {
		// Ten 12-pixel columns are placed at `order[i] * 12` from the left and mirrored from the
		// right. Column i is filled `slideX / (i + 1)` pixels, capped at 12. At `slideX` 88,
		// column 0 is full, column 7 gets 11 and column 9 gets 8.
		int[] order = { 0, 3, 6, 1, 4, 7, 2, 5, 8, 9 };
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		g.setColor(0);
		for (int i = 0; i < 10; i++) {
			int width = order[i] * 12;
			int width2 = this.slideX / (i + 1);
			if (width2 >= 12) {
				width2 = 12;
			}
			g.fillRect(width, 0, width2, Game.screenHeight);
			g.fillRect(Game.screenWidth - (width + width2), 0, width2, Game.screenHeight);
		}
	}

	/**
	 * 绘制游戏关于界面（分页）
	 */
	private void drawCredits() {
		Game.graphics.setColor(0x0);
		Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		Game.graphics.setColor(0xFFFFFF);
		// 文本总高度
		int totalHeight = Game.fontHeight * this.creditLines[creditPage - 1].length + 10;
		// 文本垂直居中位置
		int dy = (Game.screenHeight - totalHeight) >> 1;
		Game.graphics.setColor(0xFFFFFF);
		for (int n = 0; n < this.creditLines[creditPage - 1].length; n++) {
			Game.graphics.drawString(this.creditLines[creditPage - 1][n], Game.centerX, dy + n * Game.fontHeight, Graphics.HCENTER | Graphics.TOP);
		}
		Game.graphics.setColor(0xFFFFFF);
		// 页码每3帧变换一次样式
		this.blinkPhase = Game.animTick % 3;
		int n = creditPage;
		if (this.blinkPhase == 0) {
			String txt = "<<  " + n + "/" + this.creditLines.length + "  >>";
			Game.drawAlignedText(txt, 0xFFFFFF, 2);
		} else {
			String txt = " << " + n + "/" + this.creditLines.length + " >> ";
			Game.drawAlignedText(txt, 0xFFFFFF, 2);
		}
		Game.drawAlignedText("返回", 0xFF00, 0);
	}

	/**
	 * 绘制主菜单
	 */
	private void drawMainMenu() {
		GraphicsUtil.drawImage(this.menuBackground[0], 0, 0, 0);
		// 菜单文字起始X坐标
		int textX = Game.centerX - (Game.charWidth << 1);
		for (int n = 0; n < this.mainMenuItems.length; n++) {
			int btnX = Game.centerX >> 1;
			int btnY = 18 + n * 25 - 2;
			int btnW = Game.centerX;
			GraphicsUtil.setColor(0x566575);
			Game.graphics.fillRoundRect(btnX, btnY, btnW, 25, 5, 5);
			// 三层边框
			Game.graphics.setColor(0);
			Game.graphics.drawRoundRect(btnX, btnY, btnW, 25, 5, 5);
			Game.graphics.setColor(0xC1F5E8);
			Game.graphics.drawRoundRect(btnX + 1, btnY + 1, btnW - 2, 23, 5, 5);
			Game.graphics.setColor(0x416A47);
			Game.graphics.drawRoundRect(btnX + 2, btnY + 2, btnW - 4, 21, 5, 5);
			if (n == this.menuCursor) {
				if (n == 2) {
					// "更多游戏"选中时为红色
					Game.graphics.setColor(0xFF0000);
				} else {
					Game.graphics.setColor(0xFF);
				}
			} else if (n == 2) {
				// "更多游戏"未选中时为绿色
				Game.graphics.setColor(0xFF00);
			} else {
				Game.graphics.setColor(0xFFFFFF);
			}
			Game.graphics.drawString(this.mainMenuItems[n], textX, 18 + n * 25 + 2, 0);
		}
	}

	/**
	 * 获取角色 X 坐标
	 */
	public final int getPlayerX() {
		return 0 + this.player.posX;
	}

	/**
	 * 获取角色 Y 坐标
	 */
	public final int getPlayerY() {
		return 0 + this.player.posY;
	}

	/**
	 * 角色是否在怪物周围 radius 范围内
	 */
	public final boolean hitByMonster(Monster tm, int radius) {
		// The hit test uses a strict square of half-size `radius` around the monster centre.
		if (tm == null)
			return false;
		if (this.getPlayerX() > tm.x - radius && this.getPlayerX() < tm.x + radius && this.getPlayerY() > tm.y - radius && this.getPlayerY() < tm.y + radius)
			return true;
		return false;
	}

	/**
	 * 怪物沿 X 方向向角色靠近
	 */
	public final boolean pushSpriteX(Monster s, int d) {
		// The monster moves `d` pixels toward the player along x only when the gap is at least |d|
		// and `canMoveSprite` accepts the step. Facing is set to 2 for left or 3 for right, and
		// `targetX` moves by the same amount.
		int dwLeft = this.getPlayerX() - s.x > 0 ? 3 : 2;
		boolean dwRight = abs(this.getPlayerX() - s.x) >= abs(d);
		if (dwRight && dwLeft == 2 && this.canMoveSprite(s, -d, 0, false)) // 向左移动
		{
			s.direction = 2;
			s.x -= d;
			s.targetX -= d;
			return true;
		}
		if (dwRight && dwLeft == 3 && this.canMoveSprite(s, d, 0, false)) // 向右移动
		{
			s.direction = 3;
			s.x += d;
			s.targetX += d;
			return true;
		}
		return false;
	}

	/**
	 * 怪物沿 Y 方向向角色靠近
	 */
	public final boolean pushSpriteY(Monster s, int d) {
		// Same as the x version, on the y axis: facing 0 moves up and 1 moves down, and `targetY`
		// shifts with the monster.
		int dwUp = this.getPlayerY() - s.y > 0 ? 1 : 0;
		boolean dwDown = abs(this.getPlayerY() - s.y) >= abs(d);
		if (dwDown && dwUp == 0 && this.canMoveSprite(s, 0, -d, false)) // 向上移动
		{
			s.direction = 0;
			s.y -= d;
			s.targetY -= d;
			return true;
		}
		if (dwDown && dwUp == 1 && this.canMoveSprite(s, 0, d, false)) // 向下移动
		{
			s.direction = 1;
			s.y += d;
			s.targetY += d;
			return true;
		}
		return false;
	}

	/**
	 * 碰撞检测：怪物能否移动到目标位置，apply 为 true 时同时执行移动
	 */
	public final boolean canMoveSprite(Monster s, int dx, int dy, boolean apply) {
		// Only one axis is tested: `dx` wins when it is non-zero, and `dy` is used only when `dx`
		// is 0; both zero gives false. The two corners on the leading edge, offset by `radius`,
		// must pass both the stage test and the monster-overlap test before `apply` moves the
		// sprite.
		boolean ret = false;
		if (dx > 0) // 向右移动
		{
			if (this.stageMap.handleTouch(s.x + dx + s.radius, s.y - s.radius)
					&& this.stageMap.handleTouch(s.x + dx + s.radius, s.y + s.radius)
					&& this.projectiles.isPositionFree(s, s.x + dx + s.radius, s.y - s.radius)
					&& this.projectiles.isPositionFree(s, s.x + dx + s.radius, s.y + s.radius)) {
				if (apply) {
					s.x += dx;
				}
				ret = true;
			}
		} else if (dx < 0) // 向左移动
		{
			if (this.stageMap.handleTouch(s.x + dx - s.radius, s.y - s.radius)
					&& this.stageMap.handleTouch(s.x + dx - s.radius, s.y + s.radius)
					&& this.projectiles.isPositionFree(s, s.x + dx - s.radius, s.y - s.radius)
					&& this.projectiles.isPositionFree(s, s.x + dx - s.radius, s.y + s.radius)) {
				if (apply) {
					s.x += dx;
				}
				ret = true;
			}
		} else if (dy > 0) // 向下移动
		{
			if (this.stageMap.handleTouch(s.x - s.radius, s.y + dy + s.radius)
					&& this.stageMap.handleTouch(s.x + s.radius, s.y + dy + s.radius)
					&& this.projectiles.isPositionFree(s, s.x - s.radius, s.y + dy + s.radius)
					&& this.projectiles.isPositionFree(s, s.x + s.radius, s.y + dy + s.radius)) {
				if (apply) {
					s.y += dy;
				}
				ret = true;
			}
		} else if (dy < 0) // 向上移动
		{
			if (this.stageMap.handleTouch(s.x - s.radius, s.y + dy - s.radius)
					&& this.stageMap.handleTouch(s.x + s.radius, s.y + dy - s.radius)
					&& this.projectiles.isPositionFree(s, s.x - s.radius, s.y + dy - s.radius)
					&& this.projectiles.isPositionFree(s, s.x + s.radius, s.y + dy - s.radius)) {
				if (apply) {
					s.y += dy;
				}
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * 判断主角攻击命中的怪物
	 */
	public final void checkHitSprites() {
		MonsterManager lb = this.projectiles;
		Hero lf = this.player;
		int dwdirection = lf.animIndex; // 当前方向
		int X = instance.getPlayerX(); // 主角 X 坐标
		int Y = instance.getPlayerY(); // 主角 Y 坐标
		// Reach is 40 pixels when facing up and 25 in the other directions. The box extends 15
		// pixels to either side of the hero (for left and right, from 15 below to 30 above),
		// widened by the monster's radius horizontally and half-radius vertically.
		int windrange = 20; // 攻击范围
		switch (dwdirection) {
			case 0:
				windrange = 40;
				break;
			case 1:
				windrange = 25;
				break;
			case 2:
				windrange = 25;
				break;
			case 3:
				windrange = 25;
				break;
		}
		lf.canAttack = false;
		for (int i = 0; i < lb.monsterCount; i++) {
			// Inactive monsters and type 7 are skipped. While the hero is in state 11 no monster
			// is hit.
			if (!lb.monsters[i].active || lb.monsters[i].type == 7) {
				continue;
			}
			lb.critLevel = 0;
			int mx = lb.monsters[i].x;
			int my = lb.monsters[i].y;
			int mhwidth = lb.monsters[i].radius;
			int mhalfheight = lb.monsters[i].radius / 2;
			if (lf.state == 11) {
				continue;
			}
			if (dwdirection == 0) // 向上攻击
			{
				if (my + mhalfheight > Y - windrange && my - mhalfheight < Y && mx - mhwidth < X + 15
						&& mx + mhwidth > X - 15) {
					// A hit puts the monster in state 6 and turns it to face the hero, and
					// `canAttack` records that at least one monster was hit.
					MonsterManager.setState(lb.monsters[i], 6);
					lf.canAttack = true;
					lb.monsters[i].direction = 1;
				}
			} else if (dwdirection == 1) // 向下攻击
			{
				if (my - mhalfheight < Y + windrange && my + mhalfheight > Y && mx - mhwidth < X + 15
						&& mx + mhwidth > X - 15) {
					MonsterManager.setState(lb.monsters[i], 6);
					lf.canAttack = true;
					lb.monsters[i].direction = 0;
				}
			} else if (dwdirection == 2) // 向左攻击
			{
				if (mx + mhwidth > X - windrange && mx - mhwidth < X && my - mhalfheight < Y + 15
						&& my + mhalfheight > Y - 30) {
					MonsterManager.setState(lb.monsters[i], 6);
					lf.canAttack = true;
					lb.monsters[i].direction = 3;
				}
			} else if (dwdirection == 3) // 向右攻击
			{
				if (mx + mhwidth > X && mx - mhwidth < X + windrange && my - mhalfheight < Y + 15
						&& my + mhalfheight > Y - 30) {
					MonsterManager.setState(lb.monsters[i], 6);
					lf.canAttack = true;
					lb.monsters[i].direction = 2;
				}
			}
		}
	}

	/**
	 * 判断怪物的攻击是否命中主角
	 */
	public final void handleSpriteTouch(Monster tm) {
		Hero lf = this.player;
		if (lf.state == 13) {
			return; // 此状态下不受伤害
		}
		// The monster hits along its facing: `hitRange` is the reach in front and `hitWidth` the
		// half-width across. For a monster facing down at (50, 50) with range 30 and width 10, a
		// hero at y 51..79 and x 41..59 is hit.
		int dwdirection = tm.direction; // 怪物朝向
		int X = instance.getPlayerX();
		int Y = instance.getPlayerY();
		int dmghwidth = tm.hitWidth;
		int dmgvheight = tm.hitRange;
		if (dwdirection == 0) {
			if (Y > tm.y - dmgvheight && tm.y > Y && X < tm.x + dmghwidth && X > tm.x - dmghwidth) {
				// The hero is turned toward the attacker. The state-6 knockback in `renderState`
				// moves opposite this facing, which pushes the hero away from the monster.
				lf.animIndex = 1;
				lf.takeDamage(tm.damage);
			}
		} else if (dwdirection == 1) {
			if (Y < tm.y + dmgvheight && tm.y < Y && X < tm.x + dmghwidth && X > tm.x - dmghwidth) {
				lf.animIndex = 0;
				lf.takeDamage(tm.damage);
			}
		} else if (dwdirection == 2) {
			if (X > tm.x - dmgvheight && tm.x > X && Y < tm.y + dmghwidth && Y > tm.y - dmghwidth) {
				lf.animIndex = 3;
				lf.takeDamage(tm.damage);
			}
		} else if (dwdirection == 3) {
			if (tm.x < X && X < tm.x + dmgvheight && Y < tm.y + dmghwidth && Y > tm.y - dmghwidth) {
				lf.animIndex = 2;
				lf.takeDamage(tm.damage);
			}
		}
	}

	/**
	 * 玩家移动：被阻挡时尝试沿垂直方向绕行
	 */
	public final void movePlayer(int dx, int dy) {
		// `margin` (`idleMode`) is the half-size used for the corner probes, and `halfRatio`
		// (`maxStage`) is the side-step distance when the straight move is blocked. A step is
		// refused only when both probe points land inside monsters.
		int playerX = this.player.posX;
		int playerY = this.player.posY;
		int margin = this.player.idleMode;
		int halfRatio = this.player.maxStage;

		// The straight move is tried first. If that fails, the hero slides down and then up,
		// turning to face the slide. Screen-edge cases go through `StageScreen.isOutsideScreen`.
		if (dx > 0) // 向右：依次尝试右、下、上
		{
			if (this.stageMap.handleTouch(playerX + dx + margin, playerY + dy - margin)
					&& this.stageMap.handleTouch(playerX + dx + margin, playerY + dy + margin)) {
				if (this.projectiles.containsPoint(playerX + dx + margin, playerY + dy - margin)
						&& this.projectiles.containsPoint(playerX + dx + margin, playerY + dy + margin)) {
					return;
				}
				if (playerX + dx > this.stageMap.screenWidth) {
					if (StageScreen.isOutsideScreen(dx, dy)) {
						this.player.translate(dx, dy);
					}
					return;
				}
				this.player.translate(dx, dy);
				return;
			}
			if (this.stageMap.handleTouch(playerX + margin, playerY + margin + halfRatio)
					&& this.stageMap.handleTouch(playerX + margin + dx, playerY + margin + halfRatio)) {
				if (this.projectiles.containsPoint(playerX + margin, playerY + margin + halfRatio)
						&& this.projectiles.containsPoint(playerX + margin + dx, playerY + margin + halfRatio)) {
					return;
				}
				this.player.animIndex = this.player.stepRight;
				if (playerY + halfRatio > this.stageMap.screenHeight) {
					if (StageScreen.isOutsideScreen(0, halfRatio)) {
						this.player.translate(0, halfRatio);
					}
					return;
				}
				this.player.translate(0, halfRatio);
				return;
			}
			if (this.stageMap.handleTouch(playerX + margin, playerY - margin - halfRatio)
					&& this.stageMap.handleTouch(playerX + margin + dx, playerY - margin - halfRatio)) {
				if (this.projectiles.containsPoint(playerX + margin, playerY - margin - halfRatio)
						&& this.projectiles.containsPoint(playerX + margin + dx, playerY - margin - halfRatio)) {
					return;
				}
				this.player.animIndex = 0;
				if (playerY - halfRatio < this.stageMap.screenHeight) {
					if (StageScreen.isOutsideScreen(0, 0 - halfRatio)) {
						this.player.translate(0, -halfRatio);
					}
					return;
				}
				this.player.translate(0, -halfRatio);
				return;
			}
		} else if (dx < 0) // 向左：依次尝试左、上、下
		{
			if (this.stageMap.handleTouch(playerX + dx - margin, playerY + dy - margin)
					&& this.stageMap.handleTouch(playerX + dx - margin, playerY + dy + margin)) {
				if (this.projectiles.containsPoint(playerX + dx - margin, playerY + dy - margin)
						&& this.projectiles.containsPoint(playerX + dx - margin, playerY + dy + margin)) {
					return;
				}
				if (playerX + dx < this.stageMap.screenWidth) {
					if (StageScreen.isOutsideScreen(dx, dy)) {
						this.player.translate(dx, dy);
					}
					return;
				}
				this.player.translate(dx, dy);
				return;
			}
			if (this.stageMap.handleTouch(playerX - margin, playerY - margin - halfRatio)
					&& this.stageMap.handleTouch(playerX - margin + dx, playerY - margin - halfRatio)) {
				if (this.projectiles.containsPoint(playerX - margin, playerY - margin - halfRatio)
						&& this.projectiles.containsPoint(playerX - margin + dx, playerY - margin - halfRatio)) {
					return;
				}
				this.player.animIndex = 0;
				if (playerY - halfRatio < this.stageMap.screenHeight) {
					if (StageScreen.isOutsideScreen(0, 0 - halfRatio)) {
						this.player.translate(0, -halfRatio);
					}
					return;
				}
				this.player.translate(0, -halfRatio);
				return;
			}
			if (this.stageMap.handleTouch(playerX - margin, playerY + margin + halfRatio)
					&& this.stageMap.handleTouch(playerX - margin + dx, playerY + margin + halfRatio)) {
				if (this.projectiles.containsPoint(playerX - margin, playerY + margin + halfRatio)
						&& this.projectiles.containsPoint(playerX - margin + dx, playerY + margin + halfRatio)) {
					return;
				}
				this.player.animIndex = this.player.stepRight;
				if (playerY + halfRatio > this.stageMap.screenHeight) {
					if (StageScreen.isOutsideScreen(0, halfRatio)) {
						this.player.translate(0, halfRatio);
					}
					return;
				}
				this.player.translate(0, halfRatio);
				return;
			}
		} else if (dy > 0) // 向下：依次尝试下、左、右
		{
			if (this.stageMap.handleTouch(playerX + dx - margin, playerY + dy + margin)
					&& this.stageMap.handleTouch(playerX + dx + margin, playerY + dy + margin)) {
				if (this.projectiles.containsPoint(playerX + dx - margin, playerY + dy + margin)
						&& this.projectiles.containsPoint(playerX + dx + margin, playerY + dy + margin)) {
					return;
				}
				if (playerY + dy > this.stageMap.screenHeight) {
					if (StageScreen.isOutsideScreen(dx, dy)) {
						this.player.translate(dx, dy);
					}
					return;
				}
				this.player.translate(dx, dy);
				return;
			}
			if (!this.stageMap.handleTouch(playerX - halfRatio - margin, playerY + margin)
					|| !this.stageMap.handleTouch(playerX - halfRatio - margin, playerY + margin + dy)) {
				if (this.stageMap.handleTouch(playerX + halfRatio + margin, playerY + margin)
						&& this.stageMap.handleTouch(playerX + halfRatio + margin, playerY + margin + dy)) {
					if (this.projectiles.containsPoint(playerX + halfRatio + margin, playerY + margin)
							&& this.projectiles.containsPoint(playerX + halfRatio + margin, playerY + margin + dy)) {
						return;
					}
					this.player.animIndex = this.player.flipMode;
					if (playerX + halfRatio > this.stageMap.screenWidth) {
						if (StageScreen.isOutsideScreen(halfRatio, 0)) {
							this.player.translate(halfRatio, 0);
						}
						return;
					}
					this.player.translate(halfRatio, 0);
				}
				return;
			}
			if (this.projectiles.containsPoint(playerX - halfRatio - margin, playerY + margin)
					&& this.projectiles.containsPoint(playerX - halfRatio - margin, playerY + margin + dy)) {
				return;
			}
			this.player.animIndex = this.player.stepLeft;
			if (playerX - halfRatio >= this.stageMap.screenWidth) {
				this.player.translate(-halfRatio, 0);
				return;
			}
			if (!StageScreen.isOutsideScreen(0 - halfRatio, 0)) {
				return;
			}
			this.player.translate(-halfRatio, 0);
		} else if (dy < 0) // 向上：依次尝试上、右、左
		{
			if (this.stageMap.handleTouch(playerX + dx - margin, playerY + dy - margin)
					&& this.stageMap.handleTouch(playerX + dx + margin, playerY + dy - margin)) {
				if (this.projectiles.containsPoint(playerX + dx - margin, playerY + dy - margin)
						&& this.projectiles.containsPoint(playerX + dx + margin, playerY + dy - margin)) {
					return;
				}
				if (playerY + dy < this.stageMap.screenHeight) {
					if (StageScreen.isOutsideScreen(dx, dy)) {
						this.player.translate(dx, dy);
					}
					return;
				}
				this.player.translate(dx, dy);
				return;
			}
			if (this.stageMap.handleTouch(playerX + halfRatio + margin, playerY - margin)
					&& this.stageMap.handleTouch(playerX + halfRatio + margin, playerY - margin + dy)) {
				if (this.projectiles.containsPoint(playerX + halfRatio + margin, playerY - margin)
						&& this.projectiles.containsPoint(playerX + halfRatio + margin, playerY - margin + dy)) {
					return;
				}
				this.player.animIndex = this.player.flipMode;
				if (playerX + halfRatio > this.stageMap.screenWidth) {
					if (StageScreen.isOutsideScreen(halfRatio, 0)) {
						this.player.translate(halfRatio, 0);
					}
					return;
				}
				this.player.translate(halfRatio, 0);
				return;
			}
			if (!this.stageMap.handleTouch(playerX - halfRatio - margin, playerY - margin)
					|| !this.stageMap.handleTouch(playerX - halfRatio - margin, playerY - margin + dy)) {
				return;
			}
			if (this.projectiles.containsPoint(playerX - halfRatio - margin, playerY - margin)
					&& this.projectiles.containsPoint(playerX - halfRatio - margin, playerY - margin + dy)) {
				return;
			}
			this.player.animIndex = this.player.stepLeft;
			if (playerX - halfRatio < this.stageMap.screenWidth && !StageScreen.isOutsideScreen(0 - halfRatio, 0)) {
				return;
			}
			this.player.translate(-halfRatio, 0);
		}
	}

	/**
	 * 关卡传送：加载目标关卡并把角色放到对应传送门旁
	 */
	public final void enterPortal(Sprite stage) {
		// The monster list is emptied before the new stage loads. `encounterTimer` is reset so the
		// portal rule starts fresh there.
		this.encounterTimer = 0;
		this.startLoading(5);
		this.stageMap.stageCount--;
		System.gc();
		Thread.yield();
		if (this.stageMap.arrowImage != null) {
			this.stageMap.arrowImage = null;
		}
		System.gc();

		// 清空当前关卡的怪物
		this.startLoading(22);
		MonsterManager mt = this.projectiles;
		for (int i = 0; i < mt.monsterCount; i++) {
			mt.monsters[i] = null;
		}
		mt.monsterCount = 0;
		System.gc();
		System.gc();

		this.startLoading(35);
		this.startLoading(50);
		this.startLoading(60);

		// The destination comes entirely from the portal sprite's map name, stage number and route
		// number.
		this.mapName = stage.mapName;
		this.stageId = stage.stageNumber;
		this.routeId = stage.routeNumber;
		stageIndex = stage.stageNumber;
		this.stageMap.loadStageImage(stage.stageNumber);
		this.startLoading(85);
		this.stageMap.loadStage(stage.stageNumber);
		this.startLoading(90);

		if (this.mapName != "stageMap1" || this.stageId != 0 || this.routeId != 1 || stageIndex != 0) {
			new Sprite();
			// 在新关卡中查找目标传送门
			Sprite target = null;
			// The new stage must contain a door whose `id` equals the portal's `targetId`, because
			// its direction and position are used directly below.
			for (int i = 0; i < this.stageMap.stageCount; i++) {
				Sprite door = this.stageMap.stageObjects[i];
				if (door.id == stage.targetId) {
					target = door;
					break;
				}
			}
			this.startLoading(95);
			this.spawnSide = target.direction;
			int midStageX = target.x;
			int midStageY = target.y;
			// Both the map and screen widths read `stageMap.screenWidth`, and likewise for
			// heights. Every branch therefore yields the door coordinate itself: a door at x 150
			// gives `rawX` 150.
			int mapW = this.stageMap.screenWidth;
			int mapH = this.stageMap.screenHeight;
			int screenW = this.stageMap.screenWidth;
			int screenH = this.stageMap.screenHeight;
			int rawX;
			int rawY;

			// 换算为屏幕坐标
			if (midStageX < screenW / 2) {
				rawX = midStageX;
			} else if (midStageX > mapW - screenW / 2) {
				rawX = midStageX - (mapW - screenW);
			} else {
				rawX = screenW / 2;
			}

			if (midStageY < screenH / 2) {
				rawY = midStageY;
			} else if (midStageY > mapH - screenH / 2) {
				rawY = midStageY - (mapH - screenH);
			} else {
				rawY = screenH / 2;
			}

			// 根据传送门方向偏移，避免落在传送门上
			switch (this.spawnSide) {
				case 0:
					if (this.routeId == 0 && (stageIndex == 5 || stageIndex == 3)) {
						rawY -= 5;
					} else {
						rawY = rawY + 20 + 15;
					}
					break;
				case 1:
					rawY -= 20;
					break;
				case 2:
					rawX += 20;
					break;
				case 3:
					rawX -= 20;
					break;
			}
			this.player.setPosition(rawX, rawY);
		}
		this.startLoading(100);
		System.gc();
	}

	public final int randomRange(int i) {
		// Takes the top 16 bits (0..65535) and divides by `65535 / i`. For i = 4 the divisor is
		// 16383, so results run 0..4, with 4 only for the top four values. The result can
		// therefore equal i.
		int res = this.random.nextInt();
		int num = res >>> 16 & 65535;
		num = num / (65535 / i);
		return num;
	}

	private static int abs(int value) {
		if (value > 0) {
			return value;
		}
		return -value;
	}

	/**
	 * Loads "/<name>.png" from the JAR root and returns null after printing the trace when
	 * creation fails.
	 */
	public static Image loadImage(String imageName) {
		Image image = null;
		try {
			image = Image.createImage("/" + imageName + ".png");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return image;
	}

	public static void setClipRect(int x, int y, int w, int h) {
		Game.graphics.setClip(x, y, w, h);
	}

	public static void drawImageSafe(Image img, int x, int y, int anchor) {
		try {
			Game.graphics.drawImage(img, x, y, anchor);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// 在裁剪区域内绘制图片的一部分（srcX 为图片内的横向偏移）
	private void drawImageRegion(Image image, int x, int y, int w, int h, int srcX, int unused1, int unused2) {
		try {
			setClipRect(x, y, w, h);
			if (image != null) {
				Game.graphics.drawImage(image, x - srcX, y, 0);
			}
			setClipRect(0, 0, Game.screenWidth, Game.screenHeight);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void setDrawColor(int color) {
		Game.graphics.setColor(color);
	}

	/**
	 * 绘制游戏内菜单
	 */
	public final void drawGameMenu(int selected) {
		Game.graphics.setColor(0);
		Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		String[] items = { "继续游戏", "储存游戏", "游戏设置", "帮助说明", "返回主菜单" };
		// The layout starts from `menuOriginX`/`menuOriginY`, which are fixed when the object is
		// built. Five rows of height `fontHeight + 5` are drawn, with the selected one in yellow.
		int left = this.menuOriginX + 4;
		int top = this.menuOriginY + 17 + 4;
		int itemW = 7 * Game.charWidth;
		int itemH = Game.fontHeight + 5;
		int itemX = left + (Game.screenWidth - itemW) / 2;
		int itemY = top + 10 + 10;
		int textX = itemX + itemW / 2;
		int textY = itemY + (itemH - Game.fontHeight) / 2;
		for (int i = 0; i < 5; i++) {
			if (selected == i) {
				drawColoredText(0xFFFF00, items[i], textX, textY + i * itemH + 5, Graphics.HCENTER | Graphics.TOP);
			} else {
				drawColoredText(0xAAAAAA, items[i], textX, textY + i * itemH + 5, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	/**
	 * 绘制帮助页
	 */
	public final void drawHelpPage(int page) {
		// Same layout as the help screen in `renderState`, but for a page passed in by the caller.
		Game.animTick++;
		Game.graphics.setColor(0);
		Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		Game.graphics.setColor(0xFFFFFF);
		int dx = Game.screenWidth - 20;
		int totalHeight = Game.fontHeight * countWrappedLines(introPages[page], 20, dx) + 10;
		int dy = (Game.screenHeight - totalHeight) >> 1;
		drawWrappedText(0xFFFFFF, introPages[page], 20, dy, dx, 0);
		this.blinkPhase = Game.animTick % 3;
		int currentPage = page + 1;
		if (this.blinkPhase == 0) {
			drawAlignedText("<<  " + currentPage + "/" + introPages.length + "  >>", 0xFFFFFF, 2);
		} else {
			drawAlignedText(" << " + currentPage + "/" + introPages.length + " >> ", 0xFFFFFF, 2);
		}
		drawAlignedText("返回", 0xFF00, 0);
	}

	// 绘制四层圆角边框（颜色固定，参数颜色未使用）
	private static void drawRoundFrame(int bgCode, int itemCode, int x, int y, int w, int h) {
		// Four nested round rectangles, each inset by one pixel, make a black, light, dark, black
		// frame using fixed colours.
		Game.graphics.setColor(0);
		Game.graphics.drawRoundRect(x, y, w, h, 5, 5);
		Game.graphics.setColor(0xCCCC99);
		Game.graphics.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 5, 5);
		Game.graphics.setColor(0x666633);
		Game.graphics.drawRoundRect(x + 2, y + 2, w - 4, h - 4, 5, 5);
		Game.graphics.setColor(0);
		Game.graphics.drawRoundRect(x + 3, y + 3, w - 6, h - 6, 5, 5);
	}

	private static void drawColoredText(int color, String text, int cx, int cy, int anchor) {
		Game.graphics.setColor(color);
		Game.graphics.drawString(text, cx, cy, anchor);
	}

	// 绘制伤害数字，每条显示两帧
	private void drawDamageTexts(DamageText[] texts) {
		// Each active entry is drawn at y − 40 on tick 0 and at y − 41 on tick 1. When the tick
		// reaches 2 it is drawn once more at y − 42 and deactivated.
		for (int i = 0; i < instance.projectiles.damageCount; i++) {
			if (texts[i] != null && texts[i].active && texts[i].tick < 2) {
				int x = texts[i].x;
				int y = texts[i].y;
				if (texts[i].value != 0) {
					drawHurtNumber(texts[i].value, x - 10, y - 40 - texts[i].tick);
				}
				texts[i].tick++;
				if (texts[i].tick == 2) {
					if (texts[i].value != 0) {
						drawHurtNumber(texts[i].value, x - 10, y - 40 - texts[i].tick);
					}
					texts[i].active = false;
				}
			}
		}
	}

	// 用数字图片绘制三位数（图片含11格：0-9和前缀符号）
	private void drawHurtNumber(int value, int x, int y) {
		if (this.hurtNumberImage == null) {
			this.hurtNumberImage = loadImage("hurtNum");
		}
		// The sheet has 11 equal cells: 0–9 are digits and cell 10 is the prefix, always drawn
		// first at x.
		int digitW = this.hurtNumberImage.getWidth() / 11;
		int digitH = this.hurtNumberImage.getHeight();
		int[] digits = { value / 100, value % 100 / 10, value % 10 };
		int length = digits.length;
		boolean started = false;
		drawImageRegion(this.hurtNumberImage, x, y, digitW, digitH, digitW * 10, 0, 0);
		int count = 0;
		for (int i = 0; i < length; i++) {
			// Leading zeros are dropped from the hundreds place, but the tens and ones are always
			// drawn. For example, 7 shows as prefix, "0", "7"; 45 as prefix, "4", "5"; 105 as
			// prefix, "1", "0", "5".
			if (digits[i] != 0 || i == length - 1 && digits[i] == 0 || i == length - 2 && digits[i] == 0) {
				started = true;
				count++;
			}
			if (started) {
				drawImageRegion(this.hurtNumberImage, x + count * (digitW + 1), y, digitW, digitH, digits[i] * digitW, 0, 0);
			}
		}
	}

	/**
	 * 绘制“此处不可保存”提示
	 */
	public final void drawSaveBlocked() {
		// The pop-up stays up while `saveBlockedTimer` is positive, losing one frame per call.
		if (this.saveBlockedTimer > 0) {
			String s = "此处不可保存";
			int cx = 0 + Game.screenWidth / 2;
			int cy = Game.centerY;
			int boxW = Game.charWidth * 10;
			int boxH = 3 * Game.fontHeight;
			int boxX = cx - boxW / 2;
			int boxY = cy - Game.fontHeight;
			Game.graphics.setColor(0);
			Game.graphics.fillRect(boxX, boxY, boxW, boxH);
			drawRoundFrame(0xCCCC99, 0x666633, boxX, boxY, boxW, boxH);
			Game.graphics.setColor(0xFFFFFF);
			Game.graphics.drawString(s, cx, cy, Graphics.HCENTER | Graphics.TOP);
			this.saveBlockedTimer--;
		}
	}

	/**
	 * 绘制保存过程提示
	 */
	public final void drawSaveStatus() {
		// While a save is requested, "please wait" shows and `savedMsgTimer` counts down. At 0 the
		// request ends and `saveComplete` is set. Otherwise a positive timer shows "saved" and
		// counts down.
		if (this.savingRequested) {
			String s = "请稍后...";
			int cx = 0 + Game.screenWidth / 2;
			int cy = Game.centerY;
			int boxW = Game.charWidth * 10;
			int boxH = 3 * Game.fontHeight;
			int boxX = cx - boxW / 2;
			int boxY = cy - Game.fontHeight;
			Game.graphics.setColor(0);
			Game.graphics.fillRect(boxX, boxY, boxW, boxH);
			drawRoundFrame(0xCCCC99, 0x666633, boxX, boxY, boxW, boxH);
			Game.graphics.setColor(0xFFFFFF);
			Game.graphics.drawString(s, cx, cy, Graphics.HCENTER | Graphics.TOP);
			this.savedMsgTimer--;
			if (this.savedMsgTimer == 0) {
				this.savingRequested = false;
				this.saveComplete = true;
			}
		} else if (this.savedMsgTimer > 0) {
			String s = "已保存";
			int cx = 0 + Game.screenWidth / 2;
			int cy = Game.centerY;
			int boxW = Game.charWidth * 10;
			int boxH = 3 * Game.fontHeight;
			int boxX = cx - boxW / 2;
			int boxY = cy - Game.fontHeight;
			Game.graphics.setColor(0);
			Game.graphics.fillRect(boxX, boxY, boxW, boxH);
			drawRoundFrame(0xCCCC99, 0x666633, boxX, boxY, boxW, boxH);
			Game.graphics.setColor(0xFFFFFF);
			Game.graphics.drawString(s, cx, cy, Graphics.HCENTER | Graphics.TOP);
			this.savedMsgTimer--;
		}
	}

	private void clearSnowImages() {
		for (int i = 0; i < this.snowImages.length; i++) {
			this.snowImages[i] = null;
		}
	}

	// 初始化雪花粒子并加载雪花图片
	private void initSnow(int x, int y, int areaW, int areaH, int minSpeed, int maxSpeed) {
		// Builds a `Snowflake` for each of the 6×6 cells. It then loads only the four "snow"
		// images that are still null, so a repeated call keeps the images already loaded.
		this.snowOffsetX = 0;
		this.snowOffsetY = 0;
		this.snowAreaW = areaW;
		this.snowAreaH = areaH;
		for (int row = 0; row < this.snowRows; row++) {
			for (int col = 0; col < this.snowCols; col++) {
				int flakeX = this.snowOffsetX + col * (this.snowAreaW / this.snowCols) + GraphicsUtil.randomInt(this.snowAreaW / this.snowCols);
				int flakeY = this.snowOffsetY + row * (this.snowAreaH / (this.snowRows + 1)) + GraphicsUtil.randomInt(this.snowAreaH / this.snowRows);
				int speedX = GraphicsUtil.randomInt(3) + 1;
				int speedY = -(GraphicsUtil.randomInt(3) + 1);
				this.snowflakes[row][col] = new Snowflake();
			}
		}
		for (int i = 0; i < this.snowImages.length; i++) {
			if (this.snowImages[i] == null) {
				this.snowImages[i] = GraphicsUtil.loadImage("snow" + i);
			}
		}
	}

	public static void drawAlignedText(String text, int color, int align) {
		// Align 0 puts the text's left edge 40 pixels from the right, align 1 puts its right edge
		// at x 40, and align 2 centres it. All three sit 5 pixels above the bottom edge.
		switch (align) {
			case 0: {
				// 右下角，左对齐+底部对齐
				int rightAlignX = Game.screenWidth - 40;
				int bottomY = Game.screenHeight - 5;
				Game.graphics.setColor(color);
				Game.graphics.drawString(text, rightAlignX, bottomY, Graphics.LEFT | Graphics.BOTTOM);
				return;
			}
			case 1: {
				// 左下角，右对齐+底部对齐
				int bottomY = Game.screenHeight - 5;
				Game.graphics.setColor(color);
				Game.graphics.drawString(text, 40, bottomY, Graphics.RIGHT | Graphics.BOTTOM);
				return;
			}
			case 2: {
				// 底部居中
				int centerX = Game.centerX;
				int bottomY = Game.screenHeight - 5;
				Game.graphics.setColor(color);
				Game.graphics.drawString(text, centerX, bottomY, Graphics.HCENTER | Graphics.BOTTOM);
				break;
			}
		}
	}

	// 计算自动换行后的行数（"$"为强制换行）
	private static int countWrappedLines(String text, int textX, int areaWidth) {
		// Splits the text on "$" and wraps each piece to `areaWidth − 20` pixels. An over-wide
		// piece is cut before the character at which the running width first reaches the limit.
		// Counting stops after a piece with no "$" left, or one where "$" came first, fits.
		int lines = 0;
		try {
			int maxWidth = areaWidth - 20;
			while (true) {
				int delimiterPos = text.indexOf("$", 0);
				String currentLine;
				if (delimiterPos == -1) {
					currentLine = text;
				} else {
					currentLine = text.substring(0, delimiterPos);
					text = text.substring(delimiterPos + 1, text.length());
				}
				while (true) {
					if (font.stringWidth(currentLine) <= maxWidth) {
						lines++;
						if (delimiterPos <= 0) {
							return lines;
						}
						break;
					}
					int lineLength = currentLine.length();
					for (int i = 1; i <= lineLength; i++) {
						if (font.substringWidth(currentLine, 0, i) >= maxWidth) {
							lines++;
							currentLine = currentLine.substring(i - 1, lineLength);
							break;
						}
					}
				}
			}
		} catch (Exception tm) {
			tm.printStackTrace();
		}
		return lines;
	}

	// 自动换行绘制文本（"$"为强制换行）
	private static void drawWrappedText(int color, String text, int x, int y, int areaWidth, int flags) {
		// Uses the same splitting and wrapping as `countWrappedLines`, so the measured and drawn
		// line counts agree. Lines are drawn in white at x 20, advancing by `fontHeight` per line.
		try {
			graphics.setColor(0xFFFFFF);
			int maxWidth = areaWidth - 20;
			while (true) {
				int delimiterPos = text.indexOf("$", 0);
				String currentLine;
				if (delimiterPos == -1) {
					currentLine = text;
				} else {
					currentLine = text.substring(0, delimiterPos);
					text = text.substring(delimiterPos + 1, text.length());
				}
				while (true) {
					if (font.stringWidth(currentLine) <= maxWidth) {
						graphics.drawString(currentLine, 20, y, 0);
						y += fontHeight;
						if (delimiterPos <= 0) {
							return;
						}
						break;
					}
					int lineLength = currentLine.length();
					for (int i = 1; i <= lineLength; i++) {
						if (font.substringWidth(currentLine, 0, i) >= maxWidth) {
							String part = currentLine.substring(0, i - 1);
							graphics.drawString(part, 20, y, 0);
							y += fontHeight;
							currentLine = currentLine.substring(i - 1, lineLength);
							break;
						}
					}
				}
			}
		} catch (Exception tm) {
			tm.printStackTrace();
		}
	}

	// 按固定字数分行绘制滚动文字
	private static void drawProgressLine(Graphics g, String text, int color, int paddingX, int startY,
			int boxWidth, int charWidth, int lineHeight) {
		// Chunks the text into fixed-length runs of `120 / charWidth` characters: a 12-pixel
		// character gives 10 per line. Lines are spaced `lineHeight + 3` apart, starting at
		// `startY`, which the prologue and epilogue scroll upward.
		int charsPerLine = 120 / charWidth;
		int y = startY;
		for (int textIdx = 0; textIdx < text.length(); textIdx += charsPerLine) {
			String segment;
			if (textIdx + charsPerLine <= text.length()) {
				segment = text.substring(textIdx, textIdx + charsPerLine);
			} else {
				segment = text.substring(textIdx, text.length());
			}
			g.setColor(0xFFFFFF);
			g.drawString(segment, 8, y, 0);
			y += lineHeight + 3;
		}
	}

	/**
	 * Writes the three NPC flags as booleans into record 1 of "isMove", in the order that
	 * `loadDialogFlags` reads them.
	 */
	public final void saveDialogFlags() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeBoolean(this.talkedStage1);
			dos.writeBoolean(this.talkedStage6);
			dos.writeBoolean(this.talkedStage12);
			byte[] masterData = baos.toByteArray();
			RecordStore rms;
			rms = RecordStore.openRecordStore("isMove", true);
			if (rms.getNumRecords() > 0) {
				rms.setRecord(1, masterData, 0, masterData.length);
			} else {
				rms.addRecord(masterData, 0, masterData.length);
			}
			rms.closeRecordStore();
			dos.close();
			baos.close();
		} catch (Exception tm) {
			tm.printStackTrace();
		}
	}

	private void loadDialogFlags() {
		try {
			RecordStore rms;
			rms = RecordStore.openRecordStore("isMove", true);
			if (rms.getNumRecords() > 0) {
				ByteArrayInputStream bais = new ByteArrayInputStream(rms.getRecord(1));
				DataInputStream dais = new DataInputStream(bais);
				this.talkedStage1 = dais.readBoolean();
				this.talkedStage6 = dais.readBoolean();
				this.talkedStage12 = dais.readBoolean();
				dais.close();
				bais.close();
			} else {
				this.talkedStage1 = true;
				this.talkedStage6 = true;
				this.talkedStage12 = true;
			}
			rms.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Loads "/logo/<path>.png" and returns null on any failure, without printing anything.
	 */
	private static Image loadLogoImage(String path) {
		try {
			return Image.createImage("/logo/" + path + ".png");
		} catch (Exception e) {
			return null;
		}
	}
}

/*
 * Drives the player character in a MIDP game: update() runs the behaviour for the current state
 * (standing, walking, attacking, being hurt, skills) and then draws the resulting frame. Sprite
 * sheets are loaded when a state starts and released on return to standing. Drawing goes through
 * three tables built in the constructor: stateAnimMap picks an animation from state and facing,
 * animFrames lists the parts of each frame, and frameParts gives each part's sheet slot, source
 * rectangle and offset. HP and MP live in static fields, so the static addExp and the MP helpers
 * share them with every instance. Skill values are reached through Game.game.hero rather than
 * this.
 */
import javax.microedition.lcdui.Image;

public final class Hero
{
    /**
     * Current behaviour code. update() switches on it, and the render step uses it as the row of
     * stateAnimMap, so it must stay between 0 and 13.
     */
    public	 	int 	state;

    /**
	 *  state 取值：
	 *  [0] 站立
	 *  [1] 移动
	 *  [3] 攻击
	 *  [4] 攻击
	 *  [5] 连击
	 *  [6] 角色倒地（受击）
	 *  [7] 技能一
	 *  [8] 技能二（回血）
	 *  [10] 技能三
	 *  [11] 技能四
	 *  [13] 技能五
	 **/
	private int 					effectCapacity 	= 5;
    /**
     * Ring buffer of hit effects filled by hurt(). effectIndex wraps to 0 at effectCapacity, so
     * the sixth hit replaces the first one's slot.
     */
    Effect[] 						effects 		= new Effect[this.effectCapacity];
    private int 					effectIndex 	= 0;
    /**
     * Sheet slots: 0 stand and move, 1 attack, 2 hurt, 3 HeroSkill, 4 HeroSkills, 5 Hero_Fire;
     * slot 6 is only named by frameParts. Column 0 of a frameParts row selects the slot, so a
     * state must load its slots before the render step draws it.
     */
    private	Image[] 				images 			= new Image[7];
    /**
     * frame indexes the current animFrames row and wraps at its length. animIndex is the facing, 0
     * to 3, used as the stateAnimMap column and by moveForward.
     */
    public 	int 					frame;
    public 	int 					animIndex;
    public 	int 					posX 			= 0;
    public	int						posY 			= 0;
    public 	int 					idleMode 		= 0;
    public 	int 					stepRight 		= 1;
    public 	int 					stepLeft 		= 2;
    /**
     * Facing that switches the render step to mirrored drawing. It equals 3, the facing for which
     * moveForward passes (4, 0).
     */
    public 	int 					flipFlag 		= 3;
    public 	int 					stepFour 		= 4;
    public 	int 					stepEight 		= 8;
    public 	int 					width;
    public 	int 					height;
    public 	int 					attackPower;
    public 	int 					attackRange;
    public 	int 					hitHeight;
    public 	int 					expThreshold;
    public 	int 					expProgress;
    public 	int 					powerLevel;
    /**
     * HP and MP are static so that the static addExp, hasEnoughMp and consumeMp can change them
     * without an instance; the constructor resets all four.
     */
    public static int 				hpBarMax;
    public static int 				mpBarMax;
    public static int 				hpBar;
    public static int 				mpBar;
    private	int 					skillHeal; 			// 技能回血量
    /**
     * Non-zero only while takeDamage runs, so that hurt() can pass the hit's damage to the new
     * Effect.
     */
    private int 					lastDamage;
    private	int 					skillCost; 			// 技能MP消耗
    /**
     * Damage value set when skills 7 and 11 start; stand() clears it.
     */
    public 	int 					skillDamage;
    public 	int 					centerX;
    public 	int 					centerY;
    public 	int 					attackOffsetX;
    public 	int 					attackOffsetY;
    public 	int 					hurtboxWidth;
    public 	int 					nextLevelTick;
    public 	int 					skillCharge;
    public 	int 					level;
    public 	int 					hasTarget;
    public 	int 					shakeX;
    public 	int 					shakeY;
    public 	int[] 					buffTimers 		= new int[23];
    private	Sprite 					skillSprite;
    public 	int 					pendingState 	= 0; // 连击触发的后续状态
    /**
     * Read on combo frame 4; when true, the combo stores 7 in pendingState.
     */
    public 	boolean 				canAttack 		= false;
    /**
     * Toggled each time a plain attack starts, so plain attacks alternate between state 4 and
     * state 3, beginning with 4 because the value starts true.
     */
    private boolean 				flipFlag2 		= true;
    private int 					maxFrames 		= 4;
    int 							historySize 	= 5;
    /**
     * Five recent input values. attack() starts the combo only when slot 0 and slot 4 both hold
     * 53.
     */
    int 							history[] 		= new int[this.historySize];
    int 							lastKey 		= -1;
    /**
     * 6.角色倒地
     **/
    public 	int 					startState 		= 6;

    /** 一系列角色绘制参数表 */
    private int[][] stateAnimMap;
    /**
     * Each row describes one sprite part: sheet slot, source x, source y, width, height, then x
     * and y offsets from posX and posY. Most y offsets equal minus the height (part 0: height 36,
     * offset -36), so the part's bottom edge sits on posY.
     */
    private int[][] frameParts;
    /**
     * For each animation and frame, the frameParts rows to draw in order. A -1 ends the list
     * early, and the number of frames is the animation length that getFrameCount returns.
     */
    private int[][][] animFrames;

    /**
     * Builds the drawing tables, places the hero at Game.startX and Game.startY, and sets the
     * level-0 stats. The derived values below are computed from width, height, attackPower,
     * attackRange and hitHeight; addExp later shifts them so that they still match these formulas.
     */
    public Hero() {
        // 初始化一系列表
        String names[] = {"\u5e73\u6c11","\u52cb\u7235","\u7537\u7235","\u5b50\u7235","\u4f2f\u7235","\u4faf\u7235","\u516c\u7235","\u738b\u7235"};
        int rankBonus[] = new int[8];
        rankBonus[1] = 2;
        rankBonus[2] = 3;
        rankBonus[3] = 3;
        rankBonus[4] = 2;
        rankBonus[5] = 2;
        rankBonus[6] = 3;
        rankBonus[7] = 5;
        int expLimits[] = new int[9];
        expLimits[1] = 150;
        expLimits[2] = 300;
        expLimits[3] = 600;
        expLimits[4] = 1200;
        expLimits[5] = 2400;
        expLimits[6] = 4800;
        expLimits[7] = 9600;
        expLimits[8] = 10400;
        this.buffTimers = new int[23];
        this.pendingState = 0;
        this.canAttack = false;
        this.flipFlag2 = true;
        this.maxFrames = 4;
        this.historySize = 5;
        this.history = new int[this.historySize];
        this.lastKey = -1;
        this.startState = 6;

        // Rows are states and columns are facings 0 to 3; each entry indexes animFrames. Example:
        // state 4 with facing 2 gives 18, a two-frame attack. Row 0 relies on zero fill for its
        // first cell.
        stateAnimMap = new int[14][];
        stateAnimMap[0] = new int[4];
        stateAnimMap[0][1] = 1;
        stateAnimMap[0][2] = 2;
        stateAnimMap[0][3] = 3;
        stateAnimMap[1] = new int[] {
                4, 5, 6, 7
        };
        stateAnimMap[2] = new int[] {
                8, 9, 10, 11
        };
        stateAnimMap[3] = new int[] {
                12, 13, 14, 15
        };
        stateAnimMap[4] = new int[] {
                16, 17, 18, 19
        };
        stateAnimMap[5] = new int[] {
                20, 21, 22, 23
        };
        stateAnimMap[6] = new int[] {
                24, 25, 26, 27
        };
        stateAnimMap[7] = new int[] {
                28, 29, 30, 31
        };
        stateAnimMap[8] = new int[] {
                32, 32, 32, 32
        };
        stateAnimMap[9] = new int[] {
                33, 33, 33, 33
        };
        stateAnimMap[10] = new int[] {
                36, 37, 38, 38
        };
        stateAnimMap[11] = new int[] {
                34, 34, 34, 34
        };
        stateAnimMap[12] = new int[] {
                32, 32, 32, 32
        };
        stateAnimMap[13] = new int[] {
                35, 35, 35, 35
        };

        // Rows created as new int[7] with only some cells set rely on Java's zero fill: rows 0 to
        // 25 therefore use sheet slot 0, and row 30 has source y 0. Rows 26 to 58 use slot 1, rows
        // 59 to 64 use slot 2, and row 65 uses slot 6.
        frameParts = new int[66][];
        frameParts[0] = new int[7];
        frameParts[0][1] = 56;
        frameParts[0][2] = 84;
        frameParts[0][3] = 29;
        frameParts[0][4] = 36;
        frameParts[0][5] = -14;
        frameParts[0][6] = -36;
        frameParts[1] = new int[7];
        frameParts[1][1] = 56;
        frameParts[1][2] = 84;
        frameParts[1][3] = 29;
        frameParts[1][4] = 36;
        frameParts[1][5] = -14;
        frameParts[1][6] = -36;
        frameParts[2] = new int[7];
        frameParts[2][1] = 56;
        frameParts[2][2] = 84;
        frameParts[2][3] = 29;
        frameParts[2][4] = 36;
        frameParts[2][5] = -14;
        frameParts[2][6] = -36;
        frameParts[3] = new int[7];
        frameParts[3][1] = 56;
        frameParts[3][2] = 84;
        frameParts[3][3] = 29;
        frameParts[3][4] = 36;
        frameParts[3][5] = -14;
        frameParts[3][6] = -36;
        frameParts[4] = new int[7];
        frameParts[4][1] = 49;
        frameParts[4][2] = 4;
        frameParts[4][3] = 33;
        frameParts[4][4] = 34;
        frameParts[4][5] = -18;
        frameParts[4][6] = -34;
        frameParts[5] = new int[7];
        frameParts[5][1] = 49;
        frameParts[5][2] = 4;
        frameParts[5][3] = 33;
        frameParts[5][4] = 34;
        frameParts[5][5] = -18;
        frameParts[5][6] = -34;
        frameParts[6] = new int[7];
        frameParts[6][1] = 49;
        frameParts[6][2] = 4;
        frameParts[6][3] = 33;
        frameParts[6][4] = 34;
        frameParts[6][5] = -18;
        frameParts[6][6] = -34;
        frameParts[7] = new int[7];
        frameParts[7][1] = 49;
        frameParts[7][2] = 4;
        frameParts[7][3] = 33;
        frameParts[7][4] = 34;
        frameParts[7][5] = -18;
        frameParts[7][6] = -34;
        frameParts[8] = new int[7];
        frameParts[8][1] = 50;
        frameParts[8][2] = 46;
        frameParts[8][3] = 34;
        frameParts[8][4] = 34;
        frameParts[8][5] = -17;
        frameParts[8][6] = -34;
        frameParts[9] = new int[7];
        frameParts[9][1] = 50;
        frameParts[9][2] = 46;
        frameParts[9][3] = 34;
        frameParts[9][4] = 34;
        frameParts[9][5] = -17;
        frameParts[9][6] = -34;
        frameParts[10] = new int[7];
        frameParts[10][1] = 50;
        frameParts[10][2] = 46;
        frameParts[10][3] = 34;
        frameParts[10][4] = 34;
        frameParts[10][5] = -17;
        frameParts[10][6] = -34;
        frameParts[11] = new int[7];
        frameParts[11][1] = 50;
        frameParts[11][2] = 46;
        frameParts[11][3] = 34;
        frameParts[11][4] = 34;
        frameParts[11][5] = -17;
        frameParts[11][6] = -34;
        frameParts[12] = new int[7];
        frameParts[12][1] = 91;
        frameParts[12][2] = 83;
        frameParts[12][3] = 29;
        frameParts[12][4] = 38;
        frameParts[12][5] = -14;
        frameParts[12][6] = -38;
        frameParts[13] = new int[7];
        frameParts[13][1] = 126;
        frameParts[13][2] = 82;
        frameParts[13][3] = 29;
        frameParts[13][4] = 40;
        frameParts[13][5] = -14;
        frameParts[13][6] = -40;
        frameParts[14] = new int[7];
        frameParts[14][1] = 91;
        frameParts[14][2] = 83;
        frameParts[14][3] = 29;
        frameParts[14][4] = 38;
        frameParts[14][5] = -14;
        frameParts[14][6] = -38;
        frameParts[15] = new int[7];
        frameParts[15][1] = 126;
        frameParts[15][2] = 82;
        frameParts[15][3] = 29;
        frameParts[15][4] = 40;
        frameParts[15][5] = -14;
        frameParts[15][6] = -40;
        frameParts[16] = new int[7];
        frameParts[16][1] = 85;
        frameParts[16][2] = 4;
        frameParts[16][3] = 33;
        frameParts[16][4] = 35;
        frameParts[16][5] = -18;
        frameParts[16][6] = -35;
        frameParts[17] = new int[7];
        frameParts[17][1] = 122;
        frameParts[17][2] = 4;
        frameParts[17][3] = 33;
        frameParts[17][4] = 34;
        frameParts[17][5] = -16;
        frameParts[17][6] = -34;
        frameParts[18] = new int[7];
        frameParts[18][1] = 85;
        frameParts[18][2] = 4;
        frameParts[18][3] = 33;
        frameParts[18][4] = 35;
        frameParts[18][5] = -18;
        frameParts[18][6] = -35;
        frameParts[19] = new int[7];
        frameParts[19][1] = 122;
        frameParts[19][2] = 4;
        frameParts[19][3] = 33;
        frameParts[19][4] = 34;
        frameParts[19][5] = -16;
        frameParts[19][6] = -34;
        frameParts[20] = new int[7];
        frameParts[20][1] = 85;
        frameParts[20][2] = 46;
        frameParts[20][3] = 34;
        frameParts[20][4] = 36;
        frameParts[20][5] = -18;
        frameParts[20][6] = -35;
        frameParts[21] = new int[7];
        frameParts[21][1] = 120;
        frameParts[21][2] = 46;
        frameParts[21][3] = 34;
        frameParts[21][4] = 34;
        frameParts[21][5] = -18;
        frameParts[21][6] = -34;
        frameParts[22] = new int[7];
        frameParts[22][1] = 85;
        frameParts[22][2] = 46;
        frameParts[22][3] = 34;
        frameParts[22][4] = 36;
        frameParts[22][5] = -18;
        frameParts[22][6] = -35;
        frameParts[23] = new int[7];
        frameParts[23][1] = 120;
        frameParts[23][2] = 46;
        frameParts[23][3] = 34;
        frameParts[23][4] = 34;
        frameParts[23][5] = -18;
        frameParts[23][6] = -34;
        frameParts[24] = new int[7];
        frameParts[24][1] = 85;
        frameParts[24][2] = 46;
        frameParts[24][3] = 34;
        frameParts[24][4] = 36;
        frameParts[24][5] = -18;
        frameParts[24][6] = -35;
        frameParts[25] = new int[7];
        frameParts[25][1] = 120;
        frameParts[25][2] = 46;
        frameParts[25][3] = 34;
        frameParts[25][4] = 34;
        frameParts[25][5] = -18;
        frameParts[25][6] = -34;
        // Attack parts begin here and all draw from slot 1, which attack() loads as Hero_Attack.
        frameParts[26] = new int[] {
                1, 51, 3, 29, 65, -20, -65
        };
        frameParts[27] = new int[] {
                1, 91, 3, 29, 66, -10, -66
        };
        frameParts[28] = new int[] {
                1, 51, 3, 29, 65, -20, -65
        };
        frameParts[29] = new int[] {
                1, 91, 3, 29, 66, -10, -66
        };
        frameParts[30] = new int[7];
        frameParts[30][0] = 1;
        frameParts[30][1] = 313;
        frameParts[30][3] = 35;
        frameParts[30][4] = 67;
        frameParts[30][5] = -12;
        frameParts[30][6] = -37;
        frameParts[31] = new int[7];
        frameParts[31][0] = 1;
        frameParts[31][1] = 355;
        frameParts[31][3] = 36;
        frameParts[31][4] = 67;
        frameParts[31][5] = -29;
        frameParts[31][6] = -37;
        frameParts[32] = new int[7];
        frameParts[32][0] = 1;
        frameParts[32][1] = 313;
        frameParts[32][3] = 35;
        frameParts[32][4] = 67;
        frameParts[32][5] = -12;
        frameParts[32][6] = -37;
        frameParts[33] = new int[7];
        frameParts[33][0] = 1;
        frameParts[33][1] = 355;
        frameParts[33][3] = 36;
        frameParts[33][4] = 67;
        frameParts[33][5] = -29;
        frameParts[33][6] = -37;
        frameParts[34] = new int[] {
                1, 203, 122, 62, 47, -46, -47
        };
        frameParts[35] = new int[] {
                1, 266, 125, 63, 44, -50, -44
        };
        frameParts[36] = new int[] {
                1, 203, 122, 62, 47, -46, -47
        };
        frameParts[37] = new int[] {
                1, 266, 125, 63, 44, -50, -44
        };
        frameParts[38] = new int[] {
                1, 51, 3, 29, 65, -20, -65
        };
        frameParts[39] = new int[] {
                1, 91, 3, 29, 66, -10, -66
        };
        frameParts[40] = new int[7];
        frameParts[40][0] = 1;
        frameParts[40][1] = 313;
        frameParts[40][3] = 35;
        frameParts[40][4] = 67;
        frameParts[40][5] = -12;
        frameParts[40][6] = -37;
        frameParts[41] = new int[7];
        frameParts[41][0] = 1;
        frameParts[41][1] = 355;
        frameParts[41][3] = 36;
        frameParts[41][4] = 67;
        frameParts[41][5] = -29;
        frameParts[41][6] = -37;
        frameParts[42] = new int[] {
                1, 203, 122, 62, 47, -46, -47
        };
        frameParts[43] = new int[] {
                1, 266, 125, 63, 44, -50, -44
        };
        frameParts[44] = new int[] {
                1, 51, 3, 29, 65, -20, -65
        };
        frameParts[45] = new int[] {
                1, 91, 3, 29, 66, -10, -66
        };
        frameParts[46] = new int[] {
                1, 51, 3, 29, 65, -20, -65
        };
        frameParts[47] = new int[] {
                1, 91, 3, 29, 66, -10, -66
        };
        frameParts[48] = new int[7];
        frameParts[48][0] = 1;
        frameParts[48][1] = 313;
        frameParts[48][3] = 35;
        frameParts[48][4] = 67;
        frameParts[48][5] = -12;
        frameParts[48][6] = -37;
        frameParts[49] = new int[7];
        frameParts[49][0] = 1;
        frameParts[49][1] = 355;
        frameParts[49][3] = 36;
        frameParts[49][4] = 67;
        frameParts[49][5] = -29;
        frameParts[49][6] = -37;
        frameParts[50] = new int[7];
        frameParts[50][0] = 1;
        frameParts[50][1] = 313;
        frameParts[50][3] = 35;
        frameParts[50][4] = 67;
        frameParts[50][5] = -12;
        frameParts[50][6] = -37;
        frameParts[51] = new int[7];
        frameParts[51][0] = 1;
        frameParts[51][1] = 355;
        frameParts[51][3] = 36;
        frameParts[51][4] = 67;
        frameParts[51][5] = -29;
        frameParts[51][6] = -37;
        frameParts[52] = new int[7];
        frameParts[52][0] = 1;
        frameParts[52][1] = 355;
        frameParts[52][3] = 36;
        frameParts[52][4] = 67;
        frameParts[52][5] = -29;
        frameParts[52][6] = -37;
        frameParts[53] = new int[] {
                1, 203, 122, 62, 47, -46, -47
        };
        frameParts[54] = new int[] {
                1, 266, 125, 63, 44, -50, -44
        };
        frameParts[55] = new int[] {
                1, 203, 122, 62, 47, -46, -47
        };
        frameParts[56] = new int[] {
                1, 266, 125, 63, 44, -50, -44
        };
        frameParts[57] = new int[] {
                1, 203, 122, 62, 47, -46, -47
        };
        frameParts[58] = new int[] {
                1, 266, 125, 63, 44, -50, -44
        };
        // Hurt parts draw from slot 2, which hurt() loads as Hero_BeAtt, and are used by
        // animations 24 to 27.
        frameParts[59] = new int[] {
                2, 55, 32, 34, 35, -19, -30
        };
        frameParts[60] = new int[] {
                2, 89, 41, 38, 33, -19, -23
        };
        frameParts[61] = new int[] {
                2, 55, 32, 34, 35, -19, -30
        };
        frameParts[62] = new int[] {
                2, 89, 41, 38, 33, -19, -23
        };
        frameParts[63] = new int[] {
                2, 55, 32, 34, 35, -19, -30
        };
        frameParts[64] = new int[] {
                2, 89, 41, 38, 33, -19, -23
        };
        frameParts[65] = new int[7];
        frameParts[65][0] = 6;
        frameParts[65][3] = 38;
        frameParts[65][4] = 33;
        frameParts[65][5] = -19;
        frameParts[65][6] = -24;
        // The idle rows list each pose twice, giving eight frames from four poses and a slower
        // pose change.
        animFrames = new int[36][][];
        animFrames[0] = new int[][] {
                {0, -1}, {0, -1}, {1, -1}, {1, -1}, {2, -1}, {2, -1}, {3, -1}, {3, -1}
        };
        animFrames[1] = new int[][] {
                {4, -1}, {4, -1}, {5, -1}, {5, -1}, {6, -1}, {6, -1}, {7, -1}, {7, -1}
        };
        animFrames[2] = new int[][] {
                {8, -1}, {8, -1}, {9, -1}, {9, -1}, {10, -1}, {10, -1}, {11, -1}, {11, -1}
        };
        animFrames[3] = new int[][] {
                {8, -1}, {8, -1}, {9, -1}, {9, -1}, {10, -1}, {10, -1}, {11, -1}, {11, -1}
        };
        animFrames[4] = new int[][] {
                {12, -1}, {13, -1}, {14, -1}, {15, -1}, {12, -1}, {13, -1}, {14, -1}, {15, -1}, {12, -1},
                {13, -1}, {14, -1}, {15, -1}
        };
        animFrames[5] = new int[][] {
                {16, -1}, {17, -1}, {18, -1}, {19, -1}, {16, -1}, {17, -1}, {18, -1}, {19, -1}, {16, -1},
                {17, -1}, {18, -1}, {19, -1}
        };
        animFrames[6] = new int[][] {
                {20, -1}, {21, -1}, {22, -1}, {23, -1}, {24, -1}, {25, -1}, {20, -1}, {21, -1}, {22, -1},
                {23, -1}, {24, -1}, {25, -1}
        };
        animFrames[7] = new int[][] {
                {20, -1}, {21, -1}, {22, -1}, {23, -1}, {24, -1}, {25, -1}, {20, -1}, {21, -1}, {22, -1},
                {23, -1}, {24, -1}, {25, -1}
        };
        // Empty rows have zero frames, so getFrameCount returns 0 for any state and facing that
        // map here.
        animFrames[8] = new int[0][];
        animFrames[9] = new int[0][];
        animFrames[10] = new int[0][];
        animFrames[11] = new int[0][];
        animFrames[12] = new int[][] {
                {26, -1}, {27, -1}, {28, -1}, {29, -1}
        };
        animFrames[13] = new int[][] {
                {30, -1}, {31, -1}, {32, -1}, {33, -1}
        };
        animFrames[14] = new int[][] {
                {34, -1}, {35, -1}, {36, -1}, {37, -1}
        };
        animFrames[15] = new int[][] {
                {34, -1}, {35, -1}, {36, -1}, {37, -1}
        };
        animFrames[16] = new int[][] {
                {38, -1}, {39, -1}
        };
        animFrames[17] = new int[][] {
                {40, -1}, {41, -1}
        };
        animFrames[18] = new int[][] {
                {42, -1}, {43, -1}
        };
        animFrames[19] = new int[][] {
                {42, -1}, {43, -1}
        };
        animFrames[20] = new int[][] {
                {44, -1}, {45, -1}, {46, -1}, {47, -1}
        };
        animFrames[21] = new int[][] {
                {48, -1}, {49, -1}, {50, -1}, {51, -1}, {52, -1}
        };
        animFrames[22] = new int[][] {
                {53, -1}, {54, -1}, {55, -1}, {56, -1}, {57, -1}, {58, -1}
        };
        animFrames[23] = new int[][] {
                {53, -1}, {54, -1}, {55, -1}, {56, -1}, {57, -1}, {58, -1}
        };
        animFrames[24] = new int[][] {
                {59, -1}, {60, -1}, {59, -1}, {60, -1}, {59, -1}, {60, -1}
        };
        // Rows with a single entry and no -1 still end after that one part, because the loop also
        // stops at the array length.
        animFrames[25] = new int[][] {
                {60}, {62, -1}, {60}, {62, -1}, {60}, {62, -1}
        };
        animFrames[26] = new int[][] {
                {62}, {64, -1}, {62}, {64, -1}, {62}, {64, -1}
        };
        animFrames[27] = new int[][] {
                {62}, {64, -1}, {62}, {64, -1}, {62}, {64, -1}
        };
        animFrames[28] = new int[0][];
        animFrames[29] = new int[0][];
        animFrames[30] = new int[0][];
        animFrames[31] = new int[0][];
        animFrames[32] = new int[0][];
        animFrames[33] = new int[0][];
        animFrames[34] = new int[0][];
        animFrames[35] = new int[][] {
                {65, -1}, {65, -1}, {65, -1}, {65, -1}
        };
        // Reads Game.startX and Game.startY, so those must be set before a Hero is built.
        setPosition(Game.startX, Game.startY);
        skillCharge = 99;
        level = 0;
        // Gives 50 at level 0, but addExp recomputes the threshold as 40 + 20 * level before it
        // compares.
        expThreshold = 50 + 50 * level;
        expProgress = 0;
        width = 20;
        height = 8;
        attackPower = 2;
        attackRange = 6;
        hitHeight = 6;
        // With height 8 and attackPower 2 this gives 128 HP and 60 MP. addExp keeps both formulas
        // true when it raises those stats.
        hpBarMax = 120 + height * 1;
        mpBarMax = 50 + attackPower * 5;
        hpBar = hpBarMax;
        mpBar = mpBarMax;
        shakeX = 0;
        shakeY = 0;
        // Level-0 results, all with integer division: centerX 10, centerY 4, attackOffsetX 2/2 +
        // 6/5 = 2, attackOffsetY 3 + 1 = 4, hurtboxWidth 3, and nextLevelTick (0 + 6 + 3) / 10 =
        // 0.
        centerX = width / 2;
        centerY = height / 2;
        attackOffsetX = attackPower / 2 + attackRange / 5;
        attackOffsetY = hitHeight / 2 + attackRange / 5;
        hurtboxWidth = attackRange / 2;
        nextLevelTick = (level + hitHeight + attackRange / 2) / 10;
        hasTarget = 0;
        powerLevel = 0;
        // Dereferences Game.game, so it must be non-null whenever a Hero is constructed.
        if (Game.game.level == 1)
        {
            Game.game.update();
        }

    }

    /**
     * Clears every sheet reference. update() reloads slot 0 in states 0 and 1; each other slot is
     * reloaded when its state starts.
     */
    public final void releaseImages() {
        for (int index = 0; index < images.length; index++)
        {
            images[index] = null;
        }

    }

    /**
     * Adds experience to Game.game.hero. The threshold is 40 + 20 * level. Reaching it raises one
     * level, keeps the overflow, raises stats and refills both bars. Example at level 0 with 30
     * progress and 15 gained: 45 >= 40, so level becomes 1, progress 5 and powerLevel +3. A gain
     * that crosses two thresholds still raises only one level.
     */
    public static void addExp(int exp) {
        Game.game.hero.expThreshold = 40 + 20 * Game.game.hero.level;
        if (Game.game.hero.expProgress + exp >= Game.game.hero.expThreshold)
        {
            Game.game.hero.level++;
            Game.game.hero.powerLevel += 3;
            Game.game.hero.expProgress = (Game.game.hero.expProgress + exp) - Game.game.hero.expThreshold;
            Game.game.hasLevelUp = true;
            // hasLevelUp was set on the line above, so this block runs on every level-up. Each
            // derived stat is updated by subtracting the old stat's share and adding the new one.
            if (Game.game.hasLevelUp)
            {
                Hero hero = Game.game.hero;
                int gain = 2;
                Hero stats = hero;
                // attackPower going from 2 to 4 moves mpBarMax from 60 to 70 and attackOffsetX
                // from 2 to 3, which matches 4/2 + 6/5.
                mpBarMax -= stats.attackPower * 5;
                stats.attackOffsetX -= stats.attackPower / 2;
                stats.attackPower += 2;
                mpBarMax += stats.attackPower * 5;
                stats.attackOffsetX += stats.attackPower / 2;
                hero = Game.game.hero;
                gain = 2;
                stats = hero;
                // HP removes height * 1 and adds the new height * 1, so max HP keeps the
                // constructor formula.
                hpBarMax -= stats.height * 1;
                // centerY gets the same swap: height going from 8 to 10 moves it from 4 to 5,
                // while max HP goes from 128 to 130.
                stats.centerY -= stats.height / 2;
                stats.height += 2;
                hpBarMax += stats.height * 1;
                stats.centerY += stats.height / 2;
                hero = Game.game.hero;
                gain = 1;
                stats = hero;
                // Width grows by only 1, so centerX changes every second level: 20 to 21 leaves it
                // at 10, and 21 to 22 makes it 11.
                hero.centerX -= stats.width / 2;
                stats.width++;
                // centerX has half the old width removed and half the new width added, so it is
                // kept at width / 2.
                stats.centerX += stats.width / 2;
                // A level-up refills both bars to the new maxima.
                hpBar = hpBarMax;
                mpBar = mpBarMax;
            }
            Game.game.canAttack = 0;
        } else
        {
            Game.game.hero.expProgress += exp;
            // 未升级时按等级回血
            hpBar += 8 * Game.game.hero.level;
            // Without a level-up, HP is healed by 8 per level and then clamped so that hpBar never
            // ends above hpBarMax. At level 3 this adds 24; at level 0 it adds nothing.
            int current = hpBar;
            if (current >= hpBarMax)
            {
                hpBar = hpBarMax;
            }
        }
    }

    /**
     * When already standing, advances the idle frame and wraps it. Otherwise switches to state 0
     * at frame 0 and clears skillDamage; attacks, hurt and most skills end by calling this.
     */
    public final void stand()
    {
        if (state == 0)
        {
            frame++;
            frame %= getFrameCount(0, animIndex);
        } else
        {
            frame = 0;
            state = 0;
            Game.game.hero.skillDamage = 0;
        }
    }

    /**
     * Same pattern for state 1: the first call only switches state, and later calls advance the
     * walk frame, which wraps at 12 because every walk row holds 12 frames.
     */
    public final void walk()
    {
        if (state == 1)
        {
            frame++;
            frame %= getFrameCount(1, animIndex);
        } else
        {
            state = 1;
            frame = 0;
        }
    }

    /**
     * True only when MP is strictly greater than skillCost, so 15 MP cannot pay a cost of 15.
     * Callers set skillCost before calling.
     */
    private static boolean hasEnoughMp()
    {
        if (mpBar > 0)
        {
            if (mpBar > Game.game.hero.skillCost)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Subtracts the cost the caller set. In update() it follows a passing hasEnoughMp check, so MP
     * stays above 0.
     */
    private static void  consumeMp()
    {
        mpBar -= Game.game.hero.skillCost;
    }

    /**
     * Starts or advances an attack. Outside states 3 to 5, it passes a step along the facing to
     * Game and chooses the move. Inside them, it wraps the frame, runs consumeSkill on frame 1,
     * may queue state 7, and stands after the last frame.
     */
    public final void attack()
    {
        // Loads the attack sheet on first use. update() drops slot 1 in state 0 only when
        // Game.game.hp is 0, which is the same condition in reverse.
        if (Game.game.hp != 0 && images[1] == null)
        {
            images[1] = Game.loadImage("Hero_Attack");
        }
        if (!isAttacking())
        {
            if (state != 5)
            {
                moveForward(4);
            }
            int last = historySize - 1;
            boolean flag = false;
            // flag ends true only when history[0] and history[4] are both 53; any earlier non-53
            // entry breaks out with flag false. Example: {53, 0, 0, 0, 53} starts combo state 5,
            // while {0, 53, 53, 53, 53} gives a plain attack.
            for (int index = 0; index < historySize; index++)
            {
                if (history[index] != 53)
                {
                    break;
                }
                if (history[last] == 53)
                {
                    flag = true;
                    break;
                }
            }

            if (flag)
            {
                frame = 0;
                state = 5;
            } else
            {
                frame = 0;
                flipFlag2 = !flipFlag2;
                if (flipFlag2)
                {
                    state = 3;
                } else
                {
                    state = 4;
                }
            }
            return;
        }
        frame %= getFrameCount(state, animIndex);
        // The start sets frame 0, so consumeSkill runs once per attack, on the second advancing
        // call when frame 1 is processed.
        if (frame == 1)
        {
            Game.game.consumeSkill();
        }
        // Frame 4 exists only in combo rows with at least five frames, which are facings 1 to 3.
        // Facing 0 has four frames, so it never queues state 7.
        if (state == 5 && frame == 4)
        {
            if (canAttack)
            {
                pendingState = 7;
            }
        }
        frame++;
        // Plain attacks have four frames in state 3 and two in state 4, so state 4 returns to
        // standing on its second advance.
        if (frame == getFrameCount(state, animIndex))
        {
            stand();
        }
    }

    /**
     * The first call enters state 6, loads the hurt sheet and spawns a damage Effect at the hero's
     * position. Later calls play the six-frame hurt animation and then stand. If HP is 0 or less
     * at that point, they pin HP at 0 and ask Game to change to 61.
     */
    public final void hurt()
    {
    	if (state == 6)
        {
            frame %= getFrameCount(6, animIndex);
            frame++;
            if (frame == getFrameCount(state, animIndex))
            {
                if (hpBar <= 0)
                {
                    hpBar = 0;
                    frame = 0;
                    Game game = Game.game;
                    game.changeState(61, 1024, true, true);
                } else
                {
                    stand();
                }
            }
        } else
        {
            frame = 0;
            state = 6;
            if (images[2] == null)
            {
                images[2] = Game.loadImage("Hero_BeAtt");
            }
            effects[effectIndex] = new Effect();
            // takeDamage sets lastDamage before calling hurt() and clears it afterwards, so the
            // Effect receives the damage of this hit.
            effects[effectIndex].start(true, posX, posY, 0, 0, Game.game.hero.lastDamage);
            effectIndex++;
            if (effectIndex >= effectCapacity)
            {
                effectIndex = 0;
            }
        }
    }

    /**
     * Damage is x minus centerY; a negative result becomes 1, while zero stays 0. With centerY 4:
     * x 10 deals 6, x 4 deals 0, x 2 deals 1. HP is reduced before hurt(). A hit that arrives
     * during state 6 advances the running hurt animation instead of restarting it and adds no
     * Effect.
     */
    public final void takeDamage(int x)
    {
        Game.game.hero.lastDamage = 0;
        Game.game.hero.lastDamage = x - Game.game.hero.centerY;
        if (Game.game.hero.lastDamage < 0)
        {
            Game.game.hero.lastDamage = 1;
        }
        hpBar -= Game.game.hero.lastDamage;
        hurt();
        Game.game.hero.lastDamage = 0;
    }

    /**
     * Passes the offset straight to Game.setPosition. Skill 10 uses this after it connects.
     */
    public static void scroll(int dx, int dy)
    {
        Game.game.setPosition(dx, dy);
    }

    /**
     * The offset comes from animIndex alone: facings 0 to 3 pass (0, -4), (0, 4), (-4, 0) or (4,
     * 0) to Game.setPosition, and any other facing passes nothing.
     */
    public static void moveForward(int step)
    {
        switch (Game.game.hero.animIndex)
        {
        case 0:
            Game.game.setPosition(0, -4);
            return;

        case 1:
            Game.game.setPosition(0, 4);
            return;

        case 2:
            Game.game.setPosition(-4, 0);
            return;

        case 3:
            Game.game.setPosition(4, 0);
        	return;
        }
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void translate(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    /**
     * Returns the length of the animFrames row chosen by state and facing. For example, state 6
     * with facing 0 gives row 24, which has 6 frames; an empty row gives 0.
     */
    private int getFrameCount(int animState, int direction)
    {
        int animId = stateAnimMap[animState][direction];
        return animFrames[animId].length;
    }

    /**
     * One step: first the state's behaviour, which may change state, frame or facing, then drawing
     * of whatever state and frame result. A change of state is therefore drawn in the same call.
     */
    public final void update() {
    	Hero hero;
        switch (state)
        {
        // Standing frees the hurt and skill sheets, frees the attack sheet when Game.game.hp is 0,
        // and makes sure the stand sheet is loaded.
        case 0:
            if (Game.game.hp == 0 && images[1] != null)
            {
                images[1] = null;
            }
            if (images[2] != null)
            {
                images[2] = null;
            }
            if (images[3] != null)
            {
                images[3] = null;
            }
            if (images[4] != null)
            {
                images[4] = null;
            }
            if (images[5] != null)
            {
                images[5] = null;
            }
            if (images[6] != null)
            {
                images[6] = null;
            }
            if (images[0] == null)
            {
                images[0] = Game.loadImage("Hero_Stand&Move");
            }
            break;

        case 1:
            if (images[0] == null)
            {
                images[0] = Game.loadImage("Hero_Stand&Move");
            }
            break;

        case 3:
            attack();
            break;

        case 4:
            attack();
            break;

        case 5:
            attack();
            break;

        case 6:
            hurt();
            break;

        // Skill one costs 15 MP. Its damage is a level-tier bonus plus the level; for example,
        // level 25 gives 12 + 25 = 37. While it plays, consumeSkill runs on frames 5 and 6.
        case 7:
            hero = this;
            if (hero.state != 7)
            {
                Game.game.hero.skillCost = 15;
                if (hasEnoughMp())
                {
                    hero.state = 7;
                    hero.frame = 0;
                    consumeMp();
                    if (hero.images[3] == null)
                    {
                        hero.images[3] = Game.loadImage("HeroSkill");
                    }
                    int bonus = 0;
                    if (Game.game.hero.level < 10)
                    {
                        bonus = 3;
                    } else
                    if (Game.game.hero.level < 20)
                    {
                        bonus = 6;
                    } else
                    if (Game.game.hero.level < 30)
                    {
                        bonus = 12;
                    } else
                    if (Game.game.hero.level < 40)
                    {
                        bonus = 24;
                    } else
                    if (Game.game.hero.level < 50)
                    {
                        bonus = 32;
                    } else
                    if (Game.game.hero.level < 60)
                    {
                        bonus = 44;
                    } else
                    if (Game.game.hero.level < 70)
                    {
                        bonus = 58;
                    } else
                    if (Game.game.hero.level >= 70)
                    {
                        bonus = 70;
                    }
                    Game.game.hero.skillDamage = bonus + Game.game.hero.level;
                }
            } else
            {
                hero.frame %= hero.getFrameCount(7, hero.animIndex);
                if (hero.frame == 5 || hero.frame == 6)
                {
                    Game.game.consumeSkill();
                }
                hero.frame++;
                if (hero.frame == hero.getFrameCount(hero.state, hero.animIndex))
                {
                    hero.stand();
                }
            }
            break;

        // Heal skill: costs 50 MP and stores 50 + 10 * level as the heal amount. The heal is added
        // only when the animation ends and is clamped to hpBarMax; level 3 heals 80.
        case 8:
            hero = this;
            if (hero.state != 8)
            {
                Game.game.hero.skillCost = 50;
                Game.game.hero.skillHeal = 50 + 10 * Game.game.hero.level;
                if (hasEnoughMp())
                {
                    hero.state = 8;
                    hero.frame = 0;
                    consumeMp();
                    if (hero.images[4] == null)
                    {
                        hero.images[4] = Game.loadImage("HeroSkills");
                    }
                }
            } else
            {
                hero.frame %= hero.getFrameCount(8, hero.animIndex);
                hero.frame++;
                if (hero.frame == hero.getFrameCount(hero.state, hero.animIndex))
                {
                    int heal = Game.game.hero.skillHeal;
                    hpBar += heal;
                    int current = hpBar;
                    if (current > hpBarMax)
                    {
                        hpBar = hpBarMax;
                    }
                    hero.stand();
                }
            }
            break;

        // The cost falls with level, 100 - level, so at level 20 it costs 80 and needs more than
        // 80 MP. Starting calls Game.beginSkill; while it plays, the animation holds its last
        // frame.
        case 10:
        	hero = this;
            if (hero.state != 10)
            {
                Game.game.hero.skillCost = 100 - Game.game.hero.level;
                if (hasEnoughMp())
                {
                    hero.state = 10;
                    hero.frame = 0;
                    consumeMp();
                    if (hero.images[4] == null)
                    {
                        hero.images[4] = Game.loadImage("HeroSkills");
                    }
                    Game.game.beginSkill();
                }
            } else
            {
                hero.frame %= hero.getFrameCount(10, hero.animIndex);
                hero.frame++;
                // 停在最后一帧，直到目标判定结束
                if (hero.frame == hero.getFrameCount(hero.state, hero.animIndex))
                {
                    hero.frame = hero.getFrameCount(hero.state, hero.animIndex) - 1;
                }
                // Each call while Game reports a target refreshes the skill layer. When
                // checkArea(2, 4) also holds, it adds a Sprite built from stageMap0, passes (-8,
                // 60) to scroll, turns the hero to facing 1 and stands.
                if (Game.game.hasTarget)
                {
                    if (Game.game.checkArea(2, 4))
                    {
                        hero.skillSprite = new Sprite();
                        hero.skillSprite.init(0, 120, 240, 16, 16, 1, "stageMap0", 0, 3, "49", 1);
                        if (hero.skillSprite != null)
                        {
                            Game.game.addSprite(hero.skillSprite);
                        }
                        hero.skillSprite = null;
                        scroll(-8, 60);
                        hero.animIndex = 1;
                        hero.stand();
                    }
                    Game.game.refreshLayer(Game.skillLayer);
                }
            }
            break;

        // Costs 35 MP. Damage is a level-tier bonus plus half the level; for example, level 45
        // gives 15 + 22 = 37. From level 100 the bonus is 0. consumeSkill runs on each advanced
        // frame from 2 to 8.
        case 11:
            hero = this;
            if (hero.state != 11)
            {
                Game.game.hero.skillCost = 35;
                if (hasEnoughMp())
                {
                    hero.state = 11;
                    hero.frame = 0;
                    consumeMp();
                    if (hero.images[4] == null)
                    {
                        hero.images[4] = Game.loadImage("HeroSkills");
                    }
                    if (hero.images[5] == null)
                    {
                        hero.images[5] = Game.loadImage("Hero_Fire");
                    }
                    int bonus = 0;
                    if (Game.game.hero.level < 20)
                    {
                        bonus = 5;
                    } else
                    if (Game.game.hero.level < 40)
                    {
                        bonus = 10;
                    } else
                    if (Game.game.hero.level < 60)
                    {
                        bonus = 15;
                    } else
                    if (Game.game.hero.level < 80)
                    {
                        bonus = 20;
                    } else
                    if (Game.game.hero.level < 100)
                    {
                        bonus = 25;
                    }
                    Game.game.hero.skillDamage = bonus + Game.game.hero.level / 2;
                }
            } else
            {
                hero.frame %= hero.getFrameCount(11, hero.animIndex);
                hero.frame++;
                if (2 <= hero.frame && hero.frame <= 8)
                {
                    Game.game.consumeSkill();
                }
                if (hero.frame == hero.getFrameCount(hero.state, hero.animIndex))
                {
                    hero.stand();
                }
            }
            break;

        // While the hero stays in state 13, every call sets Game's nextState to 1024.
        case 13:
        	hero = this;
            if (hero.state == 13)
            {
                Game game = Game.game;
                game.nextState = 1024;
            }
            break;

        default:
            break;
        }

        // 按当前状态、方向和帧绘制角色各部件
        int drawState = state;
        int drawFrame = frame;
        int x = posX;
        int y = posY;
        int direction = animIndex;
        hero = this;
        // Finds the animation from state and facing, then walks the current frame's list of
        // frameParts rows until the list ends or reaches a -1.
        int animId = stateAnimMap[drawState][direction];
        int partCount = hero.animFrames[animId][drawFrame].length;
        int part;
        for (int index = 0; index < partCount && (part = hero.animFrames[animId][drawFrame][index]) != -1; index++)
        {
            int imageId = hero.frameParts[part][0];
            int srcX = hero.frameParts[part][1];
            int srcY = hero.frameParts[part][2];
            int partWidth = hero.frameParts[part][3];
            int partHeight = hero.frameParts[part][4];
            int offsetX = hero.frameParts[part][5];
            int offsetY = hero.frameParts[part][6];
            // Sheet slot 7 lies outside images, so a row naming it ends the part list.
            if (imageId == 7)
            {
                break;
            }
            // Mirrored parts reflect the x offset about posX. Part 0 (width 29, offset -14)
            // normally spans x-14 to x+15 and here spans x-15 to x+14. The source region goes to
            // Renderer.drawRegion with transform code 2.
            if (direction == hero.flipFlag)
            {
                int drawX = x - (partWidth + offsetX);
                int drawY = y + offsetY;
                Renderer.setClip(drawX, drawY, partWidth, partHeight);
                Renderer.drawRegion(hero.images[imageId], srcX, srcY, partWidth, partHeight, 2, drawX, drawY, 0);
            } else
            {
                // Unmirrored parts clip to the target rectangle and draw the whole sheet shifted
                // back by the source position, so only that region shows. Part 4 (source 49,4,
                // offset -18,-34) places the sheet at x-67, y-38.
                int drawX = x + offsetX;
                int drawY = y + offsetY;
                int imageX = drawX - srcX;
                int imageY = drawY - srcY;
                Game.setClip(drawX, drawY, partWidth, partHeight);
                Game.drawImage(hero.images[imageId], imageX, imageY, 0);
            }
            // Restores the full clip after each part, so the next part and any later drawing are
            // not limited to this rectangle.
            Game.setClip(0, 0, Game.clipWidth, Game.clipHeight);
        }

    }

    /**
     * States 3, 4 and 5 are the attack states; attack() uses this check to tell starting an attack
     * from continuing one.
     */
    public final boolean isAttacking() {
        if (state == 3 || state == 4 || state == 5)
        {
            return true;
        } else
        {
            return false;
        }
    }
}

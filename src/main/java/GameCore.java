/*
 * Runs the game's single canvas: a thread started by the constructor repaints at a rate set by the
 * speed setting, and paint dispatches on the pair (state, screenId) to draw the intro, menu,
 * in-game, shop, forge, death and notice pages, while keyPressed routes keys by the same pair.
 * setScreen changes the pair and, when asked, calls prepareScreen to load images and reset the
 * target page's objects before the next paint. The constructor creates every page object as a
 * static field, allocates the image banks in screen, reads volume, vibration and speed from a
 * record that saveSettings writes back, and enters state 0 screen 1. Fixed-point sin and cos
 * helpers read degree tables filled when the class loads.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all state is static, so code in the page objects reaches the current Graphics, the
 * settings and the other page objects through the class name. The constructor overwrites every
 * static page field, so one instance is expected. The instance itself owns the font, the frame
 * timing fields and the paused flag.
 */
public final class GameCore extends Canvas implements Runnable
{
	
    private static boolean lockFlag = false;
    private static boolean holdFlag = false;
    static boolean debugFlag = false;
    static boolean traceFlag = false;
    static boolean cheatFlag = false;
    static boolean demoFlag = false;
    static boolean vibrator = true;
    static boolean musicFlag = true;
    /**
     * Set by the constructor and used by run, which makes the platform request and destroys the
     * application once exitRequested turns false.
     */
    static JinKwang midlet;                           
    /**
     * Holds the Graphics passed to the latest paint call. The static drawing wrappers below draw
     * through it, so they work only while paint is running; before the first paint it is null.
     */
    static Graphics graphics = null;                   
    private Font font = null;
    /**
     * Recomputed from settings[2] at the top of every loop pass, so the 100 given here lasts only
     * until the first pass.
     */
    private int frameDelay = 100;                      
    /**
     * Stamped at the end of each loop pass, after the sleep, so the next pass's elapsed measures
     * the repaint request and the loop bookkeeping rather than the sleep.
     */
    private long lastFrameTime = 0L;                              
    private int elapsed = 0;                                 
    private static boolean ready;                      
    /**
     * settings[0] is the volume level 0..5, settings[1] the vibration switch 0 or 1, and
     * settings[2] the speed level 0..4. changeVolume, toggleVibration and changeSpeed keep them in
     * those ranges, and saveSettings stores them in the order 0, 2, 1.
     */
    static int[] settings = new int[3];
    /**
     * state picks the top-level branch in paint, keyPressed and prepareScreen: 0 intro pages, 1
     * menu pages, 2 in-game pages, 3 notice pages, 4 loading. screenId picks the page within that
     * state, and page numbers are not reused across states.
     */
    private static int state;                             
    static int screenId;                           
    /**
     * Cleared by both forms of setScreen and raised by pages that do one-time drawing on their
     * first paint, such as the background on screen 6.
     */
    static boolean pageDrawn;                  
    static boolean initDone;                   
    static SoundManager ticker;                         
    static Renderer2 screen;                           
    static MenuState splashState;                     
    static GameMenu2 menuState;                        
    static GameScreen battleState;                     
    private static Notice textState;                   
    static Renderer panel;                             
    static TradeScreen shopPanel;                      
    static GameWorld playerData;                       
    static GameMenu mapData;                           
    static EventScript battleLogic;                  
    static StageMap stats;                            
    private boolean paused = false;                    
    /**
     * animFrame counts loop passes and wraps at 5040, which divides by every whole number from 1
     * to 10, so animFrame % n for any such n runs on without a jump at the wrap. blinkPhase
     * alternates 0 and 1 on each pass, and cycleCounter runs 0..5.
     */
    static int animFrame = 0;                   
    static int blinkPhase = 0;                    
    static int cycleCounter = 0;                    
    /**
     * run keeps looping while this is true. Once something sets it to false, the next pass makes
     * the platform request, destroys the MIDlet, sets the flag back to true and ends the thread.
     */
    static boolean exitRequested = true;
    
    /**
     * Names the record that the constructor reads and saveSettings writes; both use the same
     * 12-byte layout.
     */
    private static String storeName = "OpData";       
    /**
     * Both tables are indexed by whole degrees 0..359 and are read only through sin and cos, which
     * fold any angle into that range.
     */
    private static int[] sinTable = new int[360];     
    private static int[] cosTable = new int[360];     

    
    
    /**
     * Runs once when the class loads, before the constructor. Every degree's sine is set except 0
     * and 180, which keep the array default of 0. Peaks are stored as 999 and -999 rather than
     * 1000, so products come out slightly short: 40 times sin(90) is 39960, and 39960 / 1000 is
     * 39.
     */
    static
    {
    	// Sin값 셋팅 (x1000)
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
        // Degrees 88 to 92 all read 999, so sin returns the same value across that span.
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
        // The second half mirrors the first with the sign flipped: sinTable[180 + d] equals
        // -sinTable[d]. For example, index 210 holds -500 where index 30 holds 500, and index 330
        // holds -499 where index 150 holds 499.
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

        
        // Cos값 셋팅 (x1000)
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
        // cosTable[d] matches sinTable[(d + 90) % 360] for these rows. For example, cos 60 reads
        // 499 as sin 150 does, and cos 120 reads -500 as sin 210 does. Indexes 90 and 270 are
        // stored as explicit zeros.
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

    
 

    // 생성자
    public GameCore(JinKwang mainMIDlet)
    {
        // Creates every page object before anything reads it, and ticker receives this canvas.
        // Order matters further down. The image banks are allocated before setScreen(0, 1, true),
        // because prepareScreen writes loaded images into banks 10, 12 and 13. The thread starts
        // last, so the first repaint finds every field set.
        midlet = mainMIDlet;
        ticker = new SoundManager(this);
        screen = new Renderer2();
        splashState = new MenuState();
        menuState = new GameMenu2();
        battleState = new GameScreen();
        textState = new Notice();
        panel = new Renderer();
        shopPanel = new TradeScreen();
        playerData = new GameWorld();
        mapData = new GameMenu();
        battleLogic = new EventScript();
        stats = new StageMap();
        ready = true;
        initDone = false;

        Renderer2 sr;
        
        // 기본 설정값
        GameCore.settings[0] = 5; //볼륨 셋팅
        // Runs while settings[0] is 5, so ticker.volume becomes 100 here. The record values read
        // below replace the settings afterwards.
        applyVolume();
        // Adding 0 only brings settings[2] into range; it is 0 here and stays 0. The next line
        // then picks speed level 4, which run turns into an 80 ms frame delay.
        GameCore.changeSpeed(0);    
        GameCore.settings[2] = 4; // 게임 속도
        // settings[1] 은 진동버튼임. 1이면진동 0이면 off;
        
        
        //Storage 셋팅값 불러오기
        if (Renderer2.loadRecord(GameCore.storeName) != null)
        {
            // The record is read once for the null test and again here. Bytes at offsets 0, 4 and
            // 8 hold volume, speed and vibration, the offsets saveSettings writes. With no saved
            // record the defaults stay: volume 5, speed 4, vibration 0.
            byte[] settingBytes = Renderer2.loadRecord(GameCore.storeName);
            if (settingBytes != null)
            {
                GameCore.settings[0] = 0; 
                GameCore.settings[0] = (int)Renderer2.readIntFromBytes((int)GameCore.settings[0], settingBytes, 0);
                GameCore.settings[2] = 0;
                GameCore.settings[2] = (int)Renderer2.readIntFromBytes((int)GameCore.settings[2], settingBytes, 4);
                GameCore.settings[1] = 0; 
                GameCore.settings[1] = (int)Renderer2.readIntFromBytes((int)GameCore.settings[1], settingBytes, 8);
            }
        }


        // 이미지 뱅크 슬롯 할당
        sr = screen;
        // Each bank's length bounds the entry indexes used with it. Bank 13's 16 slots match
        // prepareScreen's loop over 16 logo images, and bank 10's 268 slots cover entries such as
        // 173 and 244. Entries start null and are filled lazily through loadImage.
        sr.imageCache[12] = new Image[1];
        sr.imageCache[13] = new Image[16];
        sr.imageCache[11] = new Image[141];
        sr.imageCache[10] = new Image[268];
        sr.imageCache[9] = new Image[1];
        sr.imageCache[8] = new Image[148];
        sr.imageCache[7] = new Image[6];
        sr.imageCache[6] = new Image[227];
        sr.imageCache[5] = new Image[23];
        sr.imageCache[4] = new Image[60];
        sr.imageCache[3] = new Image[78];
        sr.imageCache[2] = new Image[206];
        sr.imageCache[0] = new Image[240];
      
        
        
        // 화면 크기와 중심 좌표
        GameCore.screen.cursor = 320;
        // cursor is the 320-pixel width and textMode the 240-pixel height. textPage (160) and
        // textCount (120) are their halves and serve as the screen centre in every page below.
        GameCore.screen.textMode = 240;
        GameCore.screen.textPage = GameCore.screen.cursor / 2;
        GameCore.screen.textCount = GameCore.screen.textMode / 2;
        
        // 패널을 화면 중앙에 배치
        panel.cursorX = (GameCore.screen.cursor - 176) / 2;
        // Centres the 176 by 202 panel: (320 - 176) / 2 = 72 and (240 - 202) / 2 = 19. shopPanel
        // copies the same corner into both of its position pairs, so the shop, forge and death
        // dialogs share one origin.
        panel.cursorY = (GameCore.screen.textMode - 202) / 2;
        shopPanel.posX = panel.cursorX;
        shopPanel.posY = panel.cursorY;
        shopPanel.panelX = panel.cursorX;
        shopPanel.panelY = panel.cursorY;
        
        // 게임 아이템 배열값 넣어주고
        GameItemData.equipmentNames[0] = GameItemData.weaponNames;
        // The three category tables are indexed alike: category k = 0..5 holds weapon, armor,
        // glove, shoe, necklace or ring entries. A category index from elsewhere therefore reads
        // matching names, costs and materials.
        GameItemData.equipmentNames[1] = GameItemData.armorNames;
        GameItemData.equipmentNames[2] = GameItemData.gloveNames;
        GameItemData.equipmentNames[3] = GameItemData.shoeNames;
        GameItemData.equipmentNames[4] = GameItemData.necklaceNames;
        GameItemData.equipmentNames[5] = GameItemData.ringNames;
        GameItemData.equipmentCosts[0] = GameItemData.weaponCosts;
        GameItemData.equipmentCosts[1] = GameItemData.armorCosts;
        GameItemData.equipmentCosts[2] = GameItemData.gloveCosts;
        GameItemData.equipmentCosts[3] = GameItemData.shoeCosts;
        GameItemData.equipmentCosts[4] = GameItemData.necklaceCosts;
        GameItemData.equipmentCosts[5] = GameItemData.ringCosts;
        GameItemData.equipmentMaterials[0] = GameItemData.weaponMaterials;
        GameItemData.equipmentMaterials[1] = GameItemData.armorMaterials;
        GameItemData.equipmentMaterials[2] = GameItemData.gloveMaterials;
        GameItemData.equipmentMaterials[3] = GameItemData.shoeMaterials;
        GameItemData.equipmentMaterials[4] = GameItemData.necklaceMaterials;
        GameItemData.equipmentMaterials[5] = GameItemData.ringMaterials;
        
        // Last setup before the first page. loadHeader runs with hasSave set, so intro screen 2
        // later saves the header once. setScreen(0, 1, true) picks the sound-choice page and,
        // through prepareScreen, loads the intro images that page reads without null checks.
        battleState.drawParams.x = 0;
        GameCore.screen.fontState.enabled = false;
        menuState.hasSave = true;
        menuState.loadHeader();
        setScreen(0, 1, true);

        // Full-screen mode and the small system font are set before the thread starts, because run
        // begins requesting repaints at once.
        setFullScreenMode(true);
        font = Font.getFont(0, 0, 8);//SYSTEM PLAIN SMALL
        Thread thread = new Thread(this);
        thread.start();
           
    }

    /**
     * Stores the flag that the constructor sets to true and keyPressed tests after dispatching a
     * key.
     */
    static void setReady(boolean isReady)
    {
        ready = isReady;
    }

   
    // keyDown 처리
    protected final void keyPressed(int keyCode)
    {
        // While paused, every key except -5 is dropped, and the -5 that resumes play is consumed
        // rather than passed on to a page. Otherwise the key goes to the current state's handler:
        // intro pages are handled inline, menu keys go to menuState.handleKey and in-game keys to
        // battleState.handleKey. States 3 and 4 ignore keys.
        if (paused)
        {
            // 일시정지 중에는 확인키로만 복귀
            if (keyCode == -5)
            {
                // On resume, ticker.currentSound is passed to screen.showDialog only when it is 10
                // or less and the page is neither 20 nor 15. paused is cleared in every case.
                if (ticker.currentSound <= 10)
                {
                    if (screenId != 20 && screenId != 15)
                    {
                        screen.showDialog(ticker.currentSound);
                    }
                }
                paused = false;
            }
        }
        else
        {
            switch (state)
            {
                case 0:
                    MenuState splash = splashState;
                    switch (screenId)
                    {
                        case 1:
                            // The first soft key press here both picks sound on (-6, level 5) or
                            // off (-7, level 0) and sets active. paint only advances selectedIndex
                            // once active is set, so the intro animation waits for this choice.
                            // Later presses on this screen are ignored.
                            if (!splash.active)
                            {
                                if (keyCode == -6)
                                {
                                    splash.active = true;
                                    settings[0] = 5; // 사운드 켜기
                                }
                                else if (keyCode == -7)
                                {
                                    splash.active = true;
                                    settings[0] = 0; // 사운드 끄기
                                }
                            }
                            break;
                        // Any key moves screen 4 on to 5, but paint also moves 4 to 5 on the next
                        // frame by itself.
                        case 4:
                            setScreen(5, true);
                            break;
                        // Only -5 leaves the title page. It enters menu state 1 at screen 6, and
                        // prepareScreen loads the menu images.
                        case 5:
                            if (-5 == keyCode)
                            {
                                setScreen(1, 6, true);
                            }
                            break;
                    }
                    break;
                case 1:
                    menuState.handleKey(keyCode);
                    break;
                case 2:
                    battleState.handleKey(keyCode);
                    break;
            }
        }
        
        if (!ready)
        {
            return;
        }
    }

    //keyUp 처리
    protected final void keyReleased(int keyCode)
    {
        // Only the in-game state reacts to releases, and it always forwards -6 whichever key was
        // released. battleState.handleKey therefore receives -6 after every key release on a state
        // 2 page.
        if (2 == state)
        {
            battleState.handleKey(-6);
        }
    }

    /**
     * Pointer events and showNotify do nothing; hideNotify is the only visibility event handled.
     */
    protected final void pointerPressed(int x, int y) {}

    protected final void pointerReleased(int x, int y) {}

    protected final void showNotify() {}

    // 백그라운드 전환 시 음악 정지 후 일시정지
    protected final void hideNotify() {
    	// Stops the sound through ticker.stop2 and raises paused. The next paint draws the pause
    	// page, and keyPressed waits for -5.
    	ticker.stop2();
        paused = true;
    }

    //GameLoop
    public final void run()
    {
        // Each pass picks frameDelay from the speed level, advances the three counters, requests a
        // repaint, sleeps for the rest of the frame, checks the exit flag, adds frameDelay to
        // ticker.playStartTick and stamps the time. Any exception, including an interrupted sleep,
        // prints its trace and ends the thread, after which no more repaints are requested.
        try
        {
            while (true)
            {
            	// 게임속도 설정에 따라 프레임 지연시간 결정
                if (settings[2] == 0)
                {
                    // Level 0 gives 120 ms, 1 gives 110, 2 gives 100, 3 gives 90, and 4 or any
                    // other value gives 80, so a higher level means a shorter frame. At 80 ms the
                    // target is 12.5 frames a second; at 120 ms it is about 8.3.
                    this.frameDelay = 120;
                }
                else if (settings[2] == 1)
                {
                    this.frameDelay = 110;
                }
                else if (settings[2] == 2)
                {
                    this.frameDelay = 100;
                }
                else if (settings[2] == 3)
                {
                    this.frameDelay = 90;
                }
                else
                {
                    this.frameDelay = 80;
                }
                // The counters advance before the repaint request, so the paint that follows reads
                // the new values.
                animFrame++;
                blinkPhase++;
                cycleCounter++;
                if (animFrame >= 5040)
                {
                	// 프레임이 5040프레임이상이면 다시 0으로 초기화.
                    animFrame = 0;
                }
				// Toggle 
                if (blinkPhase >= 2)
                {
                    blinkPhase = 0;
                }
                if (cycleCounter >= 6)
                {
                    cycleCounter = 0;
                }
                
                // repaint only queues a paint; the platform calls paint later on its own event
                // thread, and that paint reads the counters updated above.
                repaint();
                // Time since the previous pass stamped lastFrameTime. At a 100 ms delay, an
                // elapsed of 30 sleeps 70 ms, and an elapsed of 130 sleeps only 3 ms. A negative
                // elapsed from a clock that went backwards is treated as the full delay, so it
                // also sleeps 3 ms.
                elapsed = (int)(System.currentTimeMillis() - lastFrameTime);
                if (elapsed < 0)
                {
                    elapsed = frameDelay;
                }
                
                if (elapsed < frameDelay && elapsed >= 0)
                {
                    Thread.sleep(frameDelay - elapsed);
                }
                else
                {
                    Thread.sleep(3L);
                }
                // The platform request sits in its own catch, so a refused request still reaches
                // destroyApp. The thread then returns without stamping lastFrameTime.
                if (!exitRequested)
                {
                    try
                    {
                        midlet.platformRequest("http://portal.example/gamecms/go/jpgd");
                    }
                    catch (Exception e) {}
                    
                    midlet.destroyApp(true);
                    exitRequested = true;
                    return;
                }
                
                // Grows by the nominal delay rather than the measured time, so it counts frame
                // budget and drifts from the wall clock when frames overrun.
                ticker.playStartTick += frameDelay;
                
                // Stamped after the sleep and the exit check, so the next elapsed starts counting
                // from here.
                lastFrameTime = System.currentTimeMillis();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }

    // GameLoop 이후 page reDraw 임
    public final void paint(Graphics dg)
    {
    	
    	// Draws one frame for the current state and screenId. Pages also advance their own
    	// counters and timers here, because run only counts frames and requests repaints, and some
    	// pages switch to another page from here. An exception from any page is printed and ends
    	// only this frame; the next repaint tries again.
    	try{
    		
    		
        // Refreshed on every paint, so the static wrappers and the page classes draw to this
        // frame's Graphics.
        graphics = dg;
        dg.setFont(font);
        if (paused)
        {
        	// 일시정지 화면
            setColorRgbRaw(0, 0, 0);
            // The pause page resets the clip, clears the full 320 by 240 area and centres its
            // caption at x 160. It returns before any page logic runs, so intro counters and game
            // timers stand still while paused.
            Renderer2.setClipRect(0, 0, 320, 240);
            fillRect(0, 0, 320, 240);
            setColorRgbRaw(255, 255, 255);
            screen.drawStringWithColor(160, 109, "\u6309\u786e\u8ba4\u952e\u7ee7\u7eed\u6e38\u620f", 17);
            return;
        }
        
        switch (state)
        {
            // Once splash.active is set, selectedIndex grows by one on every paint of any intro
            // page. That index drives the timeline of screen 1, the wait on screen 3 and the
            // blinking on screen 5, and prepareScreen resets it to 0 on every intro page change.
            case 0:
                MenuState splash = splashState;
                switch (screenId)
                {
                    case 1:
                    {
                        // Intro timeline by selectedIndex. At 0 a still page waits for the sound
                        // choice. At 1..39 the fixed frames 0, 1 and 2 show. At 40..79 three
                        // frames cycle through bank entries 5..7 on each paint. At 80..119 frames
                        // 3, 0 and 4 show. At 120 the page moves on to screen 2.
                        if (splash.selectedIndex >= 120)
                        {
                            setScreen(2, true);
                            break;
                        }
                        // 160 and 120, the halves of the 320 by 240 screen set in the constructor.
                        int centerX = screen.textPage;
                        int centerY = screen.textCount;
                        // Reloaded here when null, which happens if an earlier loadImage call
                        // returned null.
                        if (screen.imageCache[10][0] == null)
                        {
                            screen.imageCache[10][0] = loadImage("/img/ImgUI[0].png");
                        }
                        // 사운드 선택 화면
                        if (splash.selectedIndex == 0)
                        {
                            // The choice page is black, with the large UI image centred and raised
                            // by 30 pixels. Logo images 10 and 9 are stacked at the bottom centre,
                            // 9 on the last rows and 10 just above it.
                            graphics.setColor(0);
                            fillRect(0, 0, screen.cursor, screen.textMode);
                            screen.drawImage(screen.imageCache[10][0], (screen.cursor - screen.imageCache[10][0].getWidth()) / 2,
                                    (screen.textMode - screen.imageCache[10][0].getHeight()) / 2 - 30, 0);
                            screen.drawImage(screen.imageCache[13][10], (screen.cursor - screen.imageCache[13][10].getWidth()) / 2,
                                    screen.textMode - screen.imageCache[13][9].getHeight() - screen.imageCache[13][10].getHeight(), 0);
                            screen.drawImage(screen.imageCache[13][9], (screen.cursor - screen.imageCache[13][9].getWidth()) / 2,
                                    screen.textMode - screen.imageCache[13][9].getHeight(), 0);
                            break;
                        }
                        // showMenu(5) is called once, on the single frame where selectedIndex is
                        // exactly 11.
                        if (splash.selectedIndex == 11)
                        {
                            Renderer2.showMenu(5);
                        }
                        // Logo image 8 is drawn at the centre on every timeline frame from 1 to
                        // 119. The row of three images sits 12 pixels lower, spaced around
                        // centerX.
                        screen.drawImage(screen.imageCache[13][8], centerX, centerY, 3);
                        if (splash.selectedIndex != 0 && splash.selectedIndex < 40)
                        {
                            screen.drawImage(screen.imageCache[13][0], centerX - screen.imageCache[13][0].getWidth() - 2, centerY + 12, 3);
                            screen.drawImage(screen.imageCache[13][1], centerX + 2, centerY + 12, 3);
                            screen.drawImage(screen.imageCache[13][2], centerX + screen.imageCache[13][2].getWidth() + 6, centerY + 12, 3);
                            break;
                        }
                        if (splash.selectedIndex != 0 && splash.selectedIndex < 80)
                        {
                            // Each of the three cells shows bank 13 entry 5 plus its own counter
                            // in 0..2. Each counter steps by one per paint, mod 3, so the cells
                            // rotate through entries 5, 6 and 7.
                            screen.drawImage(screen.imageCache[13][splash.scrollOffset + 5], centerX - screen.imageCache[13][5].getWidth() - 2, centerY + 12, 3);
                            screen.drawImage(screen.imageCache[13][splash.mode + 5], centerX + 2, centerY + 12, 3);
                            screen.drawImage(screen.imageCache[13][splash.level + 5], centerX + screen.imageCache[13][5].getWidth() + 6, centerY + 12, 3);
                            splash.scrollOffset = (splash.scrollOffset + 1) % 3;
                            if (splash.scrollOffset == 0)
                            {
                                splash.scrollOffset = 0;
                            }
                            splash.mode = (splash.mode + 1) % 3;
                            if (splash.mode == 0)
                            {
                                splash.mode = 0;
                            }
                            splash.level = (splash.level + 1) % 3;
                            if (splash.level == 0)
                            {
                                splash.level = 0;
                            }
                            break;
                        }
                        if (splash.selectedIndex != 0 && splash.selectedIndex < 120)
                        {
                            screen.drawImage(screen.imageCache[13][3], centerX - screen.imageCache[13][3].getWidth() - 3, centerY + 12, 3);
                            screen.drawImage(screen.imageCache[13][0], centerX + 2, centerY + 12, 3);
                            screen.drawImage(screen.imageCache[13][4], centerX + screen.imageCache[13][3].getWidth() + 7, centerY + 12, 3);
                            break;
                        }
                        setColor(0);
                        fillRect(0, 0, screen.cursor, screen.textMode);
                        break;
                    }
                    case 2:
                        // prepareScreen resets selectedIndex to 0 on entry, so this branch runs on
                        // the first paint. It saves the header while hasSave is set and clears the
                        // flag so a later visit does not save again, then moves to screen 4 either
                        // way.
                        if (splash.selectedIndex >= 0)
                        {
                        	// 세이브 헤더가 필요하면 저장
                            if (menuState.hasSave)
                            {
                                menuState.hasSave = false;
                                menuState.saveHeader();
                                setScreen(4, true);
                                break;
                            }
                            setScreen(4, true);
                            break;
                        }
                        screen.fillWhite();
                        screen.drawSprite(screen.imageCache[13][10], screen.textPage, screen.textCount, 20, screen.getTable(13, 10));
                        break;
                    // Waits until selectedIndex reaches 60, that is 60 paints after splash.active
                    // was set and about 4.8 seconds at the 80 ms delay, then goes to screen 4.
                    case 3:
                        if (splash.selectedIndex >= 60)
                        {
                            setScreen(4, true);
                        }
                        break;
                    case 4:
                        setScreen(5, true);
                        break;
                    // The title page draws the background and the UI image, and shows bank 10
                    // entry 244 while selectedIndex / 5 is odd. It is hidden for indexes 0..4,
                    // shown for 5..9 and hidden again for 10..14, a five-frame blink.
                    case 5:
                        
                        screen.fillBlack();
                        screen.drawSprite(screen.imageCache[12][0], 0, 0, 20, screen.getTable(12, 0));
                        screen.drawSprite(screen.imageCache[10][0], screen.textPage + 15, screen.textMode - 150, 17, screen.getTable(10, 0));
                        pageDrawn = true;
                        // 깜빡이는 안내 이미지
                        if (splash.selectedIndex / 5 % 2 > 0)
                        {
                            screen.drawSprite(screen.imageCache[10][244], screen.textPage + 5, screen.textMode - 50, 17, screen.getTable(10, 244));
                        }
                        break;
                    default:
                        break;
                }
                // Every intro page ends here, including one that has just called setScreen.
                // Because prepareScreen has already reset the index to 0, a page entered during
                // this frame starts at 1. The return skips the common end of paint.
                if (splash.active)
                {
                    splash.selectedIndex++;
                }
                return;
            case 1:
                // Every menu page first calls drawMainMenu, and screen 6 calls it a second time
                // after its one-time background.
                GameMenu2 menu = menuState;
                menu.drawMainMenu();
                		
                switch (screenId)
                {
                    case 6:
                        // The intro background and logo are drawn only on the first paint after
                        // entering screen 6, since setScreen clears pageDrawn.
                        if (!pageDrawn)
                        {
                        	//배경 로딩, 로고 로딩
                            if (screen.imageCache[12][0] == null)
                            {
                                screen.imageCache[12][0] = loadImage("/img/ImgIntro[0].png");
                            }
                            screen.drawSprite(screen.imageCache[12][0], 0, 0, 20, screen.getTable(12, 0));
                            if (screen.imageCache[10][0] == null)
                            {
                                screen.imageCache[10][0] = loadImage("/img/ImgUI[0].png");
                            }
                            screen.drawSprite(screen.imageCache[10][0], screen.textPage, 50, 3, screen.getTable(10, 0));
                            pageDrawn = true;
                        }
                        menu.drawMainMenu();
                        // cursorX counts paints on screen 6 and wraps from 60 back to 0; both
                        // exits end the paint the same way.
                        menu.cursorX++;
                        if (menu.cursorX >= 60)
                        {
                            menu.cursorX = 0;
                            break;
                        }
                        return;
                    case 7:
                        // A 50 by 30 white box with a black outline at (135, 105), centred on
                        // (160, 120), with its caption at x 160.
                        setColor(16777215);
                        fillRect(135, 105, 50, 30);
                        setColor(0);
                        screen.drawRectOutline(135, 105, 50, 30);
                        screen.drawStringWithColor(160, 109, "\u65e0\u5b58\u6863", 17);
                        break;
                    case 8:
                        menu.drawHelpPage();
						break;
                    case 9: //설정메뉴
                        menu.drawSettings();
                        break;
                    case 10:
                        menu.drawAbout();
                        return;
                    case 11:
                        // Screens 11, 37 and 38 load their logo images lazily and draw two
                        // 22-pixel-high images in the bottom corners, one at x 0 and one at x 271
                        // (320 - 49). Screen 11 puts entry 11 on the left and 12 on the right,
                        // screen 38 swaps them, and screen 37 uses 15 and 14.
                        if (screen.imageCache[13][11] == null)
                        {
                            screen.imageCache[13][11] = loadImage("/img/ImgLogo[11].png");
                        }
                        if (screen.imageCache[13][12] == null)
                        {
                            screen.imageCache[13][12] = loadImage("/img/ImgLogo[12].png");
                        }
                        
                        screen.fillBlack();
                        setColor(16777215);
                        screen.drawStringWithColor(160, 120, "\u8981\u9000\u51fa\u6e38\u620f\u4e48\uff1f", 17);
                        screen.drawImage(screen.imageCache[13][11], 0, screen.textMode - 22, 0);
                        screen.drawImage(screen.imageCache[13][12], screen.cursor - 49, screen.textMode - 22, 0);
                        break;
                    case 37:
                        if (screen.imageCache[13][13] == null)
                        {
                            screen.imageCache[13][13] = loadImage("/img/ImgLogo[13].png");
                        }
                        if (screen.imageCache[13][14] == null)
                        {
                            screen.imageCache[13][14] = loadImage("/img/ImgLogo[14].png");
                        }
                        if (screen.imageCache[13][15] == null)
                        {
                            screen.imageCache[13][15] = loadImage("/img/ImgLogo[15].png");
                        }
                        setColor(0);
                        fillRect(0, 0, screen.cursor, screen.textMode);
                        // Logo image 13 is centred horizontally at x 160, with its y at (240 - 89)
                        // / 2 = 75.
                        screen.drawImage(screen.imageCache[13][13], screen.cursor / 2, (screen.textMode - 89) / 2, 17);
                        screen.drawImage(screen.imageCache[13][15], 0, screen.textMode - 22, 0);
                        screen.drawImage(screen.imageCache[13][14], screen.cursor - 49, screen.textMode - 22, 0);
                        break;
                    case 38:
                        if (screen.imageCache[13][13] == null)
                        {
                            screen.imageCache[13][13] = loadImage("/img/ImgLogo[13].png");
                        }
                        if (screen.imageCache[13][11] == null)
                        {
                            screen.imageCache[13][11] = loadImage("/img/ImgLogo[11].png");
                        }
                        if (screen.imageCache[13][12] == null)
                        {
                            screen.imageCache[13][12] = loadImage("/img/ImgLogo[12].png");
                        }
                        setColor(0);
                        fillRect(0, 0, screen.cursor, screen.textMode);
                        screen.drawImage(screen.imageCache[13][13], screen.cursor / 2, (screen.textMode - 89) / 2, 17);
                        screen.drawImage(screen.imageCache[13][12], 0, screen.textMode - 22, 0);
                        screen.drawImage(screen.imageCache[13][11], screen.cursor - 49, screen.textMode - 22, 0);
                        break;
                    default:
                        return;
                }
                break;
            case 2:
                GameScreen game = battleState;
                switch (screenId)
                {
                    // Starts a new game. It resets actor 0's stats, the player's counters and
                    // arrays, the six 20-entry bags, six equipment slots, 40 map slots, 12 skills
                    // and all quests. It calls game.addItem(5, 2) and addMonster for four
                    // categories, applies the bonuses of entry 0 in four bags, enters the level
                    // and loads event 0. screenId is not changed here.
                    case 12:
                        // 새 게임 데이터 초기화
                        screen.fillBlack();
                        playerData.actorStats[0].level = 1;
                        playerData.actorStats[0].hp = 100;
                        playerData.actorStats[0].maxHp = 100;
                        playerData.actorStats[0].mp = 40;
                        playerData.actorStats[0].maxMp = 40;
                        playerData.actorStats[0].attack = 5;
                        playerData.actorStats[0].defense = 5;
                        playerData.actorStats[0].elementAttack = 1;
                        playerData.actorStats[0].elementDefense = 1;
                        playerData.actorStats[0].accuracy = 21;
                        playerData.player.turn = 0;
                        playerData.player.enemyIds[0] = 0;
                        playerData.player.enemyIds[1] = 0;
                        playerData.player.enemyIds[2] = 66;
                        playerData.player.statPoints = 0;
                        playerData.player.skillPoints = 0;
                        playerData.player.actions = Renderer2.newIntArray(0, 16);
                        playerData.player.actionTypes = Renderer2.newShortArray(3);
                        playerData.player.attackerIndex = 0;
                        playerData.player.defenderIndex = 0;
                        playerData.player.skillId = 0;
                        playerData.player.gold = 0;
                        playerData.player.kills = 0;
                        // effects is a 6-entry short array, set to 1 for entries 0..3 by the loop
                        // further down.
                        playerData.player.effects = Renderer2.newShortArray(6);
                        // effectValues[k] holds the list index of the equipped entry in category k, and
                        // the shop pages draw the equipped mark where the index matches. -1 means
                        // nothing is equipped. The loop below sets categories 0..3 to entry 0.
                        playerData.player.effectValues = Renderer2.newIntArray(-1, 24);
                        playerData.levelCounts = Renderer2.newIntArray(0, 24);
                        // Each bag entry gets a count of 0 and a fresh 17-element short array, so
                        // no flags from an earlier game survive.
                        for (int i = 0; i < 20; i++)
                        {
                            playerData.weaponBag[i].tileCount = 0;
                            playerData.weaponBag[i].tileFlags = Renderer2.newShortArray(17);
                            playerData.armorBag[i].tileCount = 0;
                            playerData.armorBag[i].tileFlags = Renderer2.newShortArray(17);
                            playerData.helmetBag[i].tileCount = 0;
                            playerData.helmetBag[i].tileFlags = Renderer2.newShortArray(17);
                            playerData.glovesBag[i].tileCount = 0;
                            playerData.glovesBag[i].tileFlags = Renderer2.newShortArray(17);
                            playerData.bootsBag[i].tileCount = 0;
                            playerData.bootsBag[i].tileFlags = Renderer2.newShortArray(17);
                            playerData.accessoryBag[i].tileCount = 0;
                            playerData.accessoryBag[i].tileFlags = Renderer2.newShortArray(17);
                        }
                        for (int i = 0; i < 6; i++)
                        {
                            GameMenu.unequipSlot(i);
                        }
                        for (int i = 0; i < 40; i++)
                        {
                            mapData.clearSlot(i);
                        }
                        game.addItem(5, 2);
                        for (int i = 0; i < 12; i++)
                        {
                            playerData.skills[i].index = 0;
                            playerData.skills[i].savedValues = Renderer2.newIntArray(0, 8);
                            playerData.skills[i].flags = Renderer2.newShortArray(4);
                        }
                        playerData.skillCount = 0;
                        // For categories 0..3 this loop calls addMonster(i, 1), sets effects[i] to
                        // 1 and marks list entry 0 as equipped in effectValues. Categories 4 and 5
                        // stay at -1, with nothing equipped.
                        for (int i = 0; i < 4; i++)
                        {
                            game.addMonster(i, 1);
                            Renderer2.setShort(playerData.player.effects, i, 1);
                            playerData.player.effectValues[i] = 0;
                        }
                        
                        // Runs after the loop above, so the bonuses match the entries just marked
                        // equipped. Each call passes entry 0's tileFlags from one of the weapon,
                        // armor, helmet and gloves bags, with the flag true.
                        mapData.applyItemBonus(playerData.weaponBag[0].tileFlags, true);
                        mapData.applyItemBonus(playerData.armorBag[0].tileFlags, true);
                        mapData.applyItemBonus(playerData.helmetBag[0].tileFlags, true);
                        mapData.applyItemBonus(playerData.glovesBag[0].tileFlags, true);
                        playerData.mainQuest.progress = Renderer2.newShortArray(7);
                        // Progress entry 0 is -1 for the main quest and for each of the 20 side
                        // quests; the other two side-quest entries are 0.
                        Renderer2.setShort(playerData.mainQuest.progress, 0, -1);
                        playerData.sideQuestCount = 0;
                        for (int i = 0; i < 20; i++)
                        {
                            playerData.sideQuests[i].progress = Renderer2.newShortArray(3);
                            Renderer2.setShort(playerData.sideQuests[i].progress, 0, -1);
                            Renderer2.setShort(playerData.sideQuests[i].progress, 1, 0);
                            Renderer2.setShort(playerData.sideQuests[i].progress, 2, 0);
                        }
                        stats.spawnCount = 0;
                        stats.counterSlots = Renderer2.newShortArray(9);
                        stats.slotStates = Renderer2.newShortArray(28);
                        // pendingIds becomes 0, 0, 0, 1 before enterLevel(false) and reset run,
                        // and both run before loadEvent(0, 0).
                        game.pendingIds[0] = 0;
                        game.pendingIds[1] = 0;
                        game.pendingIds[2] = 0;
                        game.pendingIds[3] = 1;
                        game.enterLevel(false);
                        game.reset();
                        battleLogic.loadEvent(0, 0);
                        break;
                    case 13:
                        // While the script runner's state target (its command) is 42, the game itself does not
                        // update. The script still renders and updates, and the timer still ticks.
                        if (battleLogic.state.target != 42)
                        {
                            game.update();
                        }
                        battleLogic.draw();
                        battleLogic.update();
                        game.tickTimer();
                        break;
                    case 14:
                        // Screen 14 runs the game update and the timer without the script runner.
                        game.update();
                        game.tickTimer();
                        break;
                    case 15:
                        // The chest page keeps running while updateChest returns true. On false it
                        // returns to 14 with setDirty false, so prepareScreen's game.reset for
                        // screen 14 is skipped and only resetCounters runs.
                        if (!shopPanel.updateChest())
                        {
                            setScreen(14, false);
                            game.resetCounters();
                            break;
                        }
                        return;
                    case 17:
                    {
                        // 상점 화면
                        TradeScreen shop = shopPanel;
                        // pageDrawn is only raised here; the shop redraws its whole panel on every
                        // frame.
                        if (!pageDrawn)
                        {
                            pageDrawn = true;
                        }
                        // menuState 0 is the two-option choice, 1 lists stock to buy, 2 lists
                        // owned items to sell.
                        switch (shop.menuState)
                        {
                            case 0:
                            {
                                panel.drawDialog(shop.panelX, shop.panelY, 142, 142, shop.title, true, 2);
                                screen.drawStringColored(screen.textPage - 70 + 40, screen.textCount - 50 + 43, "\u8d2d\u4e70", 17, 16777215);
                                screen.drawStringColored(screen.textPage - 70 + 103, screen.textCount - 50 + 43, "\u5356\u51fa", 17, 16777215);
                                setColorRgb(251, 176, 29);
                                // offset 63 moves the highlight from the first option to the
                                // second, matching the 63-pixel gap between the caption x
                                // positions. With textPage at 160 the 40-wide box starts at x 110
                                // or 173, and its centre, 130 or 193, lines up with a caption.
                                int offset = shop.column == 0 ? 0 : 63;
                                screen.drawRectOutline(screen.textPage - 70 + 20 + offset, screen.textCount - 50 + 38, 40, 22);
                                break;
                            }
                            case 1:
                                panel.drawDialog(shop.panelX, shop.panelY, 142, 142, shop.title, true, 2);
                                screen.runDrawScript(shop.layoutTable, shop.panelX, shop.panelY);
                                shop.drawShopkeeper();
                                // Tab icons sit on the row at panelY + 30 and list cells on panelY
                                // + 49, 19 pixels apart starting at panelX + 59. Each slot gets a
                                // dark 14 by 14 box centred on it, so slot 2 spans x from panelX +
                                // 90 to panelX + 104.
                                for (int i = 0; i < shop.tabCounts[shop.shopType]; i++)
                                {
                                    int slotX = shop.panelX + 59 + i * 19;
                                    int slotY = shop.panelY + 30;
                                    setColorRgb(20, 20, 20);
                                    screen.fillRectBox(slotX - 7, slotY - 7, 14, 14);
                                    // Test for a consumable category: every category of a shopType
                                    // other than 0 and 1, and categories 2 and up of shopType 1.
                                    // These show the generic icon 6 pixels lower. The other
                                    // categories use icons 81 + i, and shopType 1 starts after
                                    // shopType 0's tabCounts[0] icons.
                                    if (shop.shopType != 0 && (1 != shop.shopType || i >= 2))
                                    {
                                        screen.drawSprite(screen.imageCache[10][21], slotX, slotY + 6, 20, screen.getTable(10, 21));
                                    }
                                    else
                                    {
                                        // For example, shopType 1 has tabCounts[0] icons ahead of
                                        // it, so its tab 1 draws bank 10 entry 81 + tabCounts[0] +
                                        // 1.
                                        screen.drawSprite(screen.imageCache[10][i + 81 + (1 == shop.shopType ? shop.tabCounts[0] : 0)], slotX, slotY, 20,
                                                screen.getTable(10, i + 81 + (1 == shop.shopType ? shop.tabCounts[0] : 0)));
                                    }
                                    if (shop.inPanel && shop.column == i)
                                    {
                                        panel.drawSelectionMarkers(slotX, slotY, 3);
                                    }
                                }
                                // Six list cells are shown from rowOffset on. When inPanel is
                                // false, cellOffset picks the highlighted cell; when it is true,
                                // column picks the highlighted tab above.
                                for (int i = 0; i < 6; i++)
                                {
                                    int slotX = shop.panelX + 59 + i * 19;
                                    int slotY = shop.panelY + 49;
                                    setColorRgb(20, 20, 20);
                                    screen.fillRectBox(slotX - 7, slotY - 7, 14, 14);
                                    // A cell is drawn only when rowOffset % 21 + i is below
                                    // rowItemCounts for the selected column.
                                    if (shop.rowOffset % 21 + i < shop.rowItemCounts[shop.column])
                                    {
                                        // The same consumable test picks the stock list: stockSlots
                                        // is read for consumable categories, itemSlots for the
                                        // rest.
                                        if (shop.shopType != 0 && (1 != shop.shopType || shop.column >= 2))
                                        {
                                            // For consumables the icon index in bank 11 is field 2
                                            // of the stock entry's flags, read unsigned.
                                            screen.drawSprite(screen.imageCache[11][screen.unsignedShortAt(shop.stockSlots[shop.rowOffset + i].flags, 2)], slotX, slotY, 20,
                                                    screen.getTable(11, screen.unsignedShortAt(shop.stockSlots[shop.rowOffset + i].flags, 2)));
                                        }
                                        else
                                        {
                                            // The item icon index in bank 11 is categoryIconBase[field 3
                                            // of the item] plus field 5 of the item.
                                            screen.drawSprite(screen.imageCache[11][mapData.categoryIconBase[screen.unsignedShortAt(shop.itemSlots[shop.rowOffset + i].tileFlags, 3)]
                                                    + screen.unsignedShortAt(shop.itemSlots[shop.rowOffset + i].tileFlags, 5)], slotX, slotY, 20,
                                                    screen.getTable(11,
                                                    mapData.categoryIconBase[screen.unsignedShortAt(shop.itemSlots[shop.rowOffset + i].tileFlags, 3)]
                                                    + screen.unsignedShortAt(shop.itemSlots[shop.rowOffset + i].tileFlags, 5)));
                                        }
                                    }
                                    if (!shop.inPanel && shop.cellOffset == i)
                                    {
                                        panel.drawSelectionMarkers(slotX, slotY, 3);
                                    }
                                }
                                screen.drawStringColored(shop.panelX + 54, shop.panelY + 63 - 5, "\u4ef7\u683c", 20, 16777215);
                                // The price and details area is filled only when the list has
                                // focus and the highlighted cell holds an entry. Consumables show
                                // the stock entry's index beside the price caption and their flags
                                // through drawInventoryCell; equipment shows tileCount and
                                // drawEquipInfo.
                                if (!shop.inPanel && shop.rowOffset % 21 + shop.cellOffset < shop.rowItemCounts[shop.column])
                                {
                                    if (shop.shopType != 0 && (1 != shop.shopType || shop.column >= 2))
                                    {
                                        panel.drawNamedText(shop.stockSlots[shop.rowOffset + shop.cellOffset].index, shop.panelX + 136, shop.panelY + 64);
                                        mapData.drawInventoryCell(shop.panelX + 6, shop.panelY + 79, shop.stockSlots[shop.rowOffset + shop.cellOffset].flags);
                                    }
                                    else
                                    {
                                        panel.drawNamedText(shop.itemSlots[shop.rowOffset + shop.cellOffset].tileCount, shop.panelX + 136, shop.panelY + 64);
                                        mapData.drawEquipInfo(shop.panelX + 6, shop.panelY + 79, shop.itemSlots[shop.rowOffset + shop.cellOffset].tileFlags, true);
                                    }
                                }
                                // Gold is drawn at the bottom in both list modes. The quantity
                                // dialog, drawn when actionMode is not 0, comes after it and
                                // covers the panel.
                                screen.drawStringColored(shop.panelX + 9, shop.panelY + 171 - 8, "\u91d1\u5e01", 20, 16777215);
                                panel.drawNamedText(playerData.player.gold, shop.panelX + 136, shop.panelY + 173);
                                if (shop.actionMode != 0)
                                {
                                    shop.drawQuantityDialog();
                                }
                                break;
                            case 2:
                                panel.drawDialog(shop.panelX, shop.panelY, 142, 142, shop.title, true, 2);
                                screen.runDrawScript(shop.layoutTable, shop.panelX, shop.panelY);
                                shop.drawShopkeeper();
                                for (int i = 0; i < shop.tabCounts[shop.shopType]; i++)
                                {
                                    int slotX = shop.panelX + 59 + i * 19;
                                    int slotY = shop.panelY + 30;
                                    // In sell mode each tab slot draws bank 10 entry 136 as its
                                    // background instead of the dark box.
                                    screen.drawSprite(screen.imageCache[10][136], slotX, slotY, 20, screen.getTable(10, 136));
                                    if (shop.shopType != 0 && (1 != shop.shopType || i >= 2))
                                    {
                                        screen.drawSprite(screen.imageCache[10][21], slotX, slotY + 6, 20, screen.getTable(10, 21));
                                    }
                                    else
                                    {
                                        screen.drawSprite(screen.imageCache[10][i + 81 + (1 == shop.shopType ? shop.tabCounts[0] : 0)], slotX, slotY, 20,
                                                screen.getTable(10, i + 81 + (1 == shop.shopType ? shop.tabCounts[0] : 0)));
                                    }
                                    if (shop.inPanel && shop.column == i)
                                    {
                                        panel.drawSelectionMarkers(slotX, slotY, 3);
                                    }
                                }
                                for (int i = 0; i < 6; i++)
                                {
                                    int slotX = shop.panelX + 59 + i * 19;
                                    int slotY = shop.panelY + 49;
                                    setColorRgb(20, 20, 20);
                                    screen.fillRectBox(slotX - 7, slotY - 7, 14, 14);
                                    if (shop.shopType != 0 && (1 != shop.shopType || shop.column >= 2))
                                    {
                                        // Consumables on sale are reached through slotIndices, which
                                        // maps list positions to skillBook entries and holds
                                        // itemCount of them.
                                        if (shop.rowOffset + i < shop.itemCount)
                                        {
                                            screen.drawSprite(screen.imageCache[11][screen.unsignedShortAt(playerData.skillBook[Renderer2.shortAt(shop.slotIndices, shop.rowOffset + i)].flags, 2)],
                                                    slotX, slotY, 20,
                                                    screen.getTable(11, screen.unsignedShortAt(playerData.skillBook[Renderer2.shortAt(shop.slotIndices, shop.rowOffset + i)].flags, 2)));
                                        }
                                    }
                                    else if (shop.rowOffset + i < playerData.levelCounts[shop.column + (1 == shop.shopType ? shop.tabCounts[0] : 0)])
                                    {
                                        // Equipment for sale comes from equippedBag, bounded by
                                        // levelCounts for the category. The category index is
                                        // column, plus tabCounts[0] for shopType 1, and the same
                                        // index reads effectValues to mark the equipped entry with
                                        // bank 10 entry 173. With shopType 1, column 0 and
                                        // tabCounts[0] of 4, category 4 is used.
                                        screen.drawSprite(screen.imageCache[11][mapData.categoryIconBase[screen.unsignedShortAt(playerData.equippedBag[shop.rowOffset + i].tileFlags, 3)]
                                                + screen.unsignedShortAt(playerData.equippedBag[shop.rowOffset + i].tileFlags, 5)], slotX, slotY, 20,
                                                screen.getTable(11,
                                                mapData.categoryIconBase[screen.unsignedShortAt(playerData.equippedBag[shop.rowOffset + i].tileFlags, 3)]
                                                + screen.unsignedShortAt(playerData.equippedBag[shop.rowOffset + i].tileFlags, 5)));
                                        // 장착 중 표시
                                        if (shop.rowOffset + i == playerData.player.effectValues[shop.column + (1 == shop.shopType ? shop.tabCounts[0] : 0)])
                                        {
                                            screen.drawSprite(screen.imageCache[10][173], slotX, slotY, 20, screen.getTable(10, 173));
                                        }
                                    }
                                    if (!shop.inPanel && shop.cellOffset == i)
                                    {
                                        panel.drawSelectionMarkers(slotX, slotY, 3);
                                    }
                                }
                                screen.drawStringColored(shop.panelX + 54, shop.panelY + 63 - 5, "\u4ef7\u683c", 20, 16777215);
                                // Sell details show only while the list has focus and the
                                // highlighted position holds an entry. Consumables are reached
                                // through slotIndices into skillBook, and equipment from
                                // equippedBag at rowOffset + cellOffset.
                                if (!shop.inPanel)
                                {
                                    if (shop.shopType != 0 && (1 != shop.shopType || shop.column >= 2))
                                    {
                                        if (shop.rowOffset + shop.cellOffset < shop.itemCount)
                                        {
                                            panel.drawNamedText(playerData.skillBook[Renderer2.shortAt(shop.slotIndices, shop.rowOffset + shop.cellOffset)].index, shop.panelX + 136, shop.panelY + 64);
                                            mapData.drawInventoryCell(shop.panelX + 6, shop.panelY + 79, playerData.skillBook[Renderer2.shortAt(shop.slotIndices, shop.rowOffset + shop.cellOffset)].flags);
                                        }
                                    }
                                    else if (shop.rowOffset + shop.cellOffset < playerData.levelCounts[shop.column + (1 == shop.shopType ? shop.tabCounts[0] : 0)])
                                    {
                                        panel.drawNamedText(playerData.equippedBag[shop.rowOffset + shop.cellOffset].tileCount, shop.panelX + 136, shop.panelY + 64);
                                        mapData.drawEquipInfo(shop.panelX + 6, shop.panelY + 79, playerData.equippedBag[shop.rowOffset + shop.cellOffset].tileFlags, true);
                                    }
                                }
                                screen.drawStringColored(shop.panelX + 9, shop.panelY + 171 - 8, "\u91d1\u5e01", 20, 16777215);
                                panel.drawNamedText(playerData.player.gold, shop.panelX + 136, shop.panelY + 173);
                                if (shop.actionMode != 0)
                                {
                                    shop.drawQuantityDialog();
                                }
                                break;
                            default:
                                break;
                        }
                        // The message box is drawn last, over whichever shop mode was drawn.
                        if (shop.messageActive != 0)
                        {
                            shop.drawMessage();
                        }
                        break;
                    }
                    case 18:
                    {
                        // 병기방 화면
                        TradeScreen shop = shopPanel;
                        if (!pageDrawn)
                        {
                            pageDrawn = true;
                        }
                        switch (shop.mode)
                        {
                            // Forge modes 0 and 1 share one layout. Only the cost caption, the
                            // material icon and the bottom figure differ: mode 0 shows gold, mode
                            // 1 shows steelCount.
                            case 0:
                            case 1:
                                panel.drawDialog(shop.panelX, shop.panelY, 142, 142, "\u5175\u5668\u623f", true, 2);
                                screen.runDrawScript(shop.layoutTable, shop.panelX, shop.panelY);
                                // Two bank 2 images are drawn at the same point, entry 101 first
                                // and 102 over it.
                                screen.drawSprite(screen.imageCache[2][101], shop.panelX + 11, shop.panelY + 58, 20, screen.getTable(2, 101));
                                screen.drawSprite(screen.imageCache[2][102], shop.panelX + 11, shop.panelY + 58, 20, screen.getTable(2, 102));
                                // subTabCounts[mode] tabs use bank 10 icons 81 onward, with no
                                // shop-type offset. When subFocus is true the tab at tabIndex is
                                // highlighted; otherwise the list cell at cursorRow is.
                                for (int i = 0; i < shop.subTabCounts[shop.mode]; i++)
                                {
                                    int slotX = shop.panelX + 59 + i * 19;
                                    int slotY = shop.panelY + 30;
                                    setColorRgb(20, 20, 20);
                                    screen.fillRectBox(slotX - 7, slotY - 7, 14, 14);
                                    screen.drawSprite(screen.imageCache[10][i + 81], slotX, slotY, 20, screen.getTable(10, i + 81));
                                    if (shop.subFocus && shop.tabIndex == i)
                                    {
                                        panel.drawSelectionMarkers(slotX, slotY, 3);
                                    }
                                }
                                for (int i = 0; i < 6; i++)
                                {
                                    int slotX = shop.panelX + 59 + i * 19;
                                    int slotY = shop.panelY + 49;
                                    setColorRgb(20, 20, 20);
                                    screen.fillRectBox(slotX - 7, slotY - 7, 14, 14);
                                    // The list shows six cells from cursorCol, limited by
                                    // levelCounts[tabIndex], with each icon index built from
                                    // categoryIconBase as on the shop pages.
                                    if (shop.cursorCol + i < playerData.levelCounts[shop.tabIndex])
                                    {
                                        screen.drawSprite(screen.imageCache[11][mapData.categoryIconBase[screen.unsignedShortAt(playerData.equippedBag[shop.cursorCol + i].tileFlags, 3)]
                                                + screen.unsignedShortAt(playerData.equippedBag[shop.cursorCol + i].tileFlags, 5)], slotX, slotY, 20,
                                                screen.getTable(11,
                                                mapData.categoryIconBase[screen.unsignedShortAt(playerData.equippedBag[shop.cursorCol + i].tileFlags, 3)]
                                                + screen.unsignedShortAt(playerData.equippedBag[shop.cursorCol + i].tileFlags, 5)));
                                        // tabIndex indexes effectValues and levelCounts directly,
                                        // with no shop-type offset.
                                        if (shop.cursorCol + i == playerData.player.effectValues[shop.tabIndex])
                                        {
                                            screen.drawSprite(screen.imageCache[10][173], slotX, slotY, 20, screen.getTable(10, 173));
                                        }
                                    }
                                    if (!shop.subFocus && shop.cursorRow == i)
                                    {
                                        panel.drawSelectionMarkers(slotX, slotY, 3);
                                    }
                                }
                                if (shop.mode == 0)
                                {
                                    screen.drawStringColored(shop.panelX + 54, shop.panelY + 63 - 5, "\u8d39\u7528", 20, 16777215);
                                }
                                else if (1 == shop.mode)
                                {
                                    screen.drawStringColored(shop.panelX + 54, shop.panelY + 63 - 5, "\u9700\u6c42", 20, 16777215);
                                    screen.drawSprite(screen.imageCache[11][30], shop.panelX + 155, shop.panelY + 70, 20, screen.getTable(11, 30));
                                }
                                // costValue is drawn beside the caption chosen by mode. In mode 1
                                // the material icon, bank 11 entry 30, appears next to it and
                                // again next to steelCount at the bottom.
                                if (!shop.subFocus && shop.cursorCol + shop.cursorRow < playerData.levelCounts[shop.tabIndex])
                                {
                                    panel.drawNamedText(shop.costValue, shop.panelX + 136, shop.panelY + 64);
                                    mapData.drawEquipInfo(shop.panelX + 6, shop.panelY + 79, playerData.equippedBag[shop.cursorCol + shop.cursorRow].tileFlags, true);
                                }
                                if (shop.mode == 0)
                                {
                                    screen.drawStringColored(shop.panelX + 9, shop.panelY + 171 - 8, "\u91d1\u5e01", 20, 16777215);
                                    panel.drawNamedText(playerData.player.gold, shop.panelX + 136, shop.panelY + 173);
                                    break;
                                }
                                if (1 == shop.mode)
                                {
                                    screen.drawStringColored(shop.panelX + 9, shop.panelY + 171 - 8, "\u6301\u6709", 20, 16777215);
                                    panel.drawNamedText(shop.steelCount, shop.panelX + 136, shop.panelY + 173);
                                    screen.drawSprite(screen.imageCache[11][30], shop.panelX + 155, shop.panelY + 176, 20, screen.getTable(11, 30));
                                }
                                break;
                            case 2:
                            {
                                panel.drawDialog(shop.panelX, shop.panelY, 142, 142, "\u5175\u5668\u623f", true, 2);
                                screen.drawStringColored(screen.textPage - 70 + 40, screen.textCount - 50 + 43, "\u4fee\u7406", 17, 16777215);
                                screen.drawStringColored(screen.textPage - 70 + 103, screen.textCount - 50 + 43, "\u953b\u9020", 17, 16777215);
                                setColorRgb(251, 176, 29);
                                // Uses the same two-option layout as shop mode 0, but the
                                // highlight box is 41 by 23 instead of 40 by 22.
                                int offset = shop.tabIndex == 0 ? 0 : 63;
                                screen.drawRectOutline(screen.textPage - 70 + 20 + offset, screen.textCount - 50 + 38, 41, 23);
                                break;
                            }
                            default:
                                break;
                        }
                        // The overlays draw only while the list has focus. A pending action is
                        // applied through applySmithResult(1) and cleared in the same frame, so
                        // each request runs once; action 3 also resets confirmIndex to 0. The
                        // forge, confirm and message overlays follow in that order, each drawn
                        // over the previous one.
                        if (!shop.subFocus)
                        {
                            if (shop.pendingAction != 0)
                            {
                                shop.applySmithResult(1);
                                if (3 == shop.pendingAction)
                                {
                                    shop.confirmIndex = 0;
                                }
                                shop.pendingAction = 0;
                            }
                            if (shop.popupState != 0)
                            {
                                shop.drawForge();
                            }
                            if (shop.confirmState != 0)
                            {
                                shop.drawConfirm();
                            }
                            if (shop.messageActive != 0)
                            {
                                shop.drawMessage();
                            }
                        }
                        break;
                    }
                    case 20:
                        // Draws the HUD first and mapData on top. prepareScreen resets mapData's
                        // tabs, scroll and flags each time this page is entered with setDirty.
                        game.drawHud();
                        mapData.draw();
                        break;
                    case 22:
                        // 사망 화면
                        setPenColor(16777215);
                        // The death dialog uses the shared panel origin. It shows three button
                        // captions 23 pixels apart from panelY + 30, a 90-wide highlight centred
                        // on x 160 at the confirmIndex row, and the help text for that row in the
                        // box at panelY + 108.
                        panel.drawDialog(panel.cursorX, panel.cursorY, 142, 142, "\u9635\u4ea1", true, 0);
                        setColorRgb(248, 231, 180);
                        screen.drawRectOutline(panel.cursorX + 1, panel.cursorY + 108, 172, 71);
                        for (int i = 0; i < 3; i++)
                        {
                            screen.drawStringWithColor(screen.textPage, panel.cursorY + 30 + i * 23, game.buttonLabels[i], 17);
                        }
                        setColorRgb(251, 176, 29);
                        screen.drawRectOutline(screen.textPage - 45, panel.cursorY + 30 + shopPanel.confirmIndex * 23, 90, 20);
                        // The help text is laid out again on every frame from confirmIndex, so
                        // moving the highlight changes the text on the next paint.
                        screen.layoutText(game.helpTexts[shopPanel.confirmIndex], (short)1, 9, false);
                        screen.drawTextLines(panel.cursorX + 15, panel.cursorY + 116, 0, 20);
                        if (shopPanel.confirmState != 0)
                        {
                            shopPanel.drawConfirm();
                        }
                        if (shopPanel.messageActive != 0)
                        {
                            shopPanel.drawMessage();
                        }
                        return;
                    default:
                        return;
                }
                break;
            case 3:
                Notice notice = textState;
                // Notice pages clear to black. Pages below 34 get the full 320 by 240 clip first,
                // and every notice frame ends with resetClip.
                screen.fillBlack();
                if (screenId < 34)
                {
                    Renderer2.setClipRect(0, 0, 320, 240);
                }
                switch (screenId)
                {
                    case 23:
                    	// 스크롤되는 안내문
                        screen.textState.text = notice.message;
                        screen.layoutText(notice.message, (short)1, 8, false);
                        if (screen.imageCache[10][0] == null)
                        {
                            screen.imageCache[10][0] = loadImage("/img/ImgUI[0].png");
                        }
                        screen.drawSprite(screen.imageCache[10][0], screen.textPage, 40, 17, screen.getTable(10, 0));
                        setPenColor(16777215);
                        // The clip starts at y 151 and is 130 high, reaching past the 240-pixel
                        // bottom of the screen, so the text is visible from y 151 downward.
                        Renderer2.setClipRect(0, 151, 320, 130);
                        // The text scrolls upward: it is drawn at y 200 - code, and code grows by
                        // one per paint. Code 0 puts it at 200, code 100 at 100, and code 279 at
                        // -79.
                        screen.drawTextLines(screen.textPage, 200 - notice.code, 2, 17);
                        setColor(0);
                        for (int i = 0; i < 2; i++)
                        {
                            // The three loops pass y pairs mirrored about 216, each loop with its
                            // own colour value: 151 and 161 then 271 and 281 in the first, 161 and
                            // 169 then 263 and 271 in the second, and 169 and 177 then 255 and 263
                            // in the third. The terms multiplied by 0 add nothing.
                            screen.fillRgbRect(0, 151 + 0 * 160 + i * 120, 320, 161 + 0 * 160 + i * 120, -1073741824, 0);
                        }
                        for (int i = 0; i < 2; i++)
                        {
                            screen.fillRgbRect(0, 161 + 0 * 200 + i * 102, 320, 169 + 0 * 200 + i * 102, -2147483648, 0);
                        }
                        for (int i = 0; i < 2; i++)
                        {
                            screen.fillRgbRect(0, 169 + 0 * 183 + i * 86, 320, 177 + 0 * 183 + i * 86, 1073741824, 0);
                        }
                        notice.code++;
                        // At code 280 the page jumps to 36 by assigning screenId directly, which
                        // skips setScreen's pageDrawn reset and prepareScreen. code goes back to 0
                        // for the next notice.
                        if (notice.code == 280)
                        {
                            screenId = 36;
                            notice.code = 0;
                        }
                        break;
                    case 36:
                        // Screen 36 hides the dialog and returns to the menu at screen 6, where
                        // prepareScreen loads the menu images.
                        Renderer2.hideDialog();
                        setScreen(1, 6, true);
                        break;
                    default:
                        break;
                }
                Renderer2.resetClip();
                return;
            case 4:
                // State 4 hands every frame to menuState.updateLoading.
                menuState.updateLoading();
                break;
            default:
                break;
        }
        
    	}
    	catch (Exception exception1) {
    		exception1.printStackTrace();
        }
    	
    }

    // 설정값 저장
    static void saveSettings()
    {
        // Writes volume, speed and vibration as 4-char ints at offsets 0, 4 and 8, 12 chars in
        // all. The constructor reads the same offsets in the same order, so the two must change
        // together.
        char[] data = new char[12];
        Renderer2.writeIntToChars(settings[0], data, 0);
        Renderer2.writeIntToChars(settings[2], data, 4);
        Renderer2.writeIntToChars(settings[1], data, 8);
        Renderer2.saveRecord(data, storeName, 12);
    }

    /**
     * Sets the state and page and clears pageDrawn. With setDirty true, prepareScreen loads images
     * and resets the page before the next paint. Passing false keeps the page objects as they are,
     * as screen 15 does when it returns to 14.
     */
    static void setScreen(int state, int screen, boolean setDirty)
    {
        GameCore.state = (int)state;
        GameCore.screenId = screen;
        pageDrawn = false;
        if (setDirty)
        {
            prepareScreen();
        }
    }
    
    /**
     * Changes only the page within the current state; pageDrawn and prepareScreen behave as in the
     * three-argument form.
     */
    static void setScreen(int screen, boolean setDirty)
    {
        GameCore.screenId = screen;
        pageDrawn = false;
        if (setDirty)
        {
            prepareScreen();
        }
    }
   
    // 볼륨 적용
    private static void applyVolume()
    {
        // Levels 1..5 map to volumes 20..100 in steps of 20, so level 3 gives 60. Level 0 returns
        // before touching ticker.volume.
        if (GameCore.settings[0] == 0)
        {
            return;
        }
        int volume = (GameCore.settings[0] * 20);
        GameCore.ticker.volume = volume;
    }

    // 볼륨세팅
    static void changeVolume(int delta)
    {
        // The level wraps rather than stopping: 5 + 1 gives 0 and 0 - 1 gives 5. A larger step
        // that leaves 0..5 lands on the opposite end, so 4 + 3 gives 0.
        GameCore.settings[0] += delta;
        if (GameCore.settings[0] < 0)
        {
            GameCore.settings[0] = 5;
        } else if (GameCore.settings[0] > 5) {
            GameCore.settings[0] = 0;
        }
        applyVolume();
    }

    /**
     * Flips settings[1] between 0 and 1. When the result is 1, it vibrates for 100 ms through the
     * Display of JinKwang.getInstance() as feedback.
     */
    static void toggleVibration()
    {
        GameCore.settings[1] = GameCore.settings[1] != 0 ? 0 : 1;
        if (GameCore.settings[1] != 0)
        {
            int duration = 100;
            Display display = Display.getDisplay(JinKwang.getInstance());
            display.vibrate(100);
        }
    }

    /**
     * Wraps over 0..4 the same way volume does: 4 + 1 gives 0 and 0 - 1 gives 4. A delta of 0 only
     * brings an out-of-range value back in.
     */
    static void changeSpeed(int delta)
    {
        GameCore.settings[2] += delta;
        if (GameCore.settings[2] < 0)
        {
            GameCore.settings[2] = 4;
        }else if (GameCore.settings[2] > 4) {
            GameCore.settings[2] = 0;
        }
    }

    // Graphics.fillRect
    public static void fillRect(int x, int y, int w, int h)
    {
        // These wrappers draw through the Graphics saved by the latest paint, so they belong in
        // code reached from paint; called before the first paint, they find graphics null.
        graphics.fillRect(x, y, w, h);
    }

    static void setPenColor(int color)
    {
    	graphics.setColor(color);
    }

    // setColor(int)
    public static void setColor(int color)
    {
    	// setPenColor and setColor do the same thing, as do setColorRgbRaw and setColorRgb.
    	graphics.setColor(color);
    }

    private static void setColorRgbRaw(int r, int g, int b)
    {
    	graphics.setColor(r, g, b);
    }

    public static void setColorRgb(int r, int g, int b)
    {
    	graphics.setColor(r, g, b);
    }

    // setColor & FillRect
    public static void setColorAndFill(int color)
    {
    	// Fills the fixed 320 by 240 area rather than reading the size fields in screen.
    	graphics.setColor(color);
        fillRect(0, 0, 320, 240);
    }

    //setColorRGB & FillRect
    public static void fillScreenRgb(int r, int g, int b)
    {
        setColorRgbRaw(r, g, b);
        fillRect(0, 0, 320, 240);
    }
    
    
    /**
     * Any failure to create the image yields null instead of an exception. Callers that test the
     * entry for null try to load it again on their next visit.
     */
    public static Image loadImage(String filename)
    {
        try
        {
            return Image.createImage(filename);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    // Sin 값 (x1000)
    static int sin(int angle)
    {
        // Folds the angle into -359..359 with %, then reads the table at the absolute value and
        // negates the result for negative angles, since sine is odd. sin(390) reads index 30 and
        // gives 500, sin(-30) gives -500, and sin(-200) negates index 200's -342 to give 342.
        int idx = angle % 360;
        if (idx < 0)
        {
            return -1 * GameCore.sinTable[Math.abs(idx)];
        } else {
            return GameCore.sinTable[Math.abs(idx)];
        }
    }

    // Cos 값 (x1000)
    static int cos(int angle)
    {
        // Cosine is even, so the sign of the folded angle is simply dropped. cos(-60) and cos(60)
        // both read index 60 and give 499, and cos(450) reads index 90 and gives 0.
        int idx = angle % 360;
        return GameCore.cosTable[Math.abs(idx)];
    }

    // 화면 전환 시 리소스 준비
    private static void prepareScreen()
    {
        // Called from setScreen only when setDirty is true, after state and screenId already hold
        // the new page, and prepares that page.
        switch (state)
        {
            case 0:
                // The intro pages read these entries without null checks, so they are loaded here:
                // the intro background, all 16 logo images of bank 13, and UI entries 0 and 244.
                // Entries already loaded are kept.
                if (screen.imageCache[12][0] == null)
                {
                    screen.imageCache[12][0] = loadImage("/img/ImgIntro[0].png");
                }
                for (int i = 0; i < 16; i++)
                {
                    if (screen.imageCache[13][i] == null)
                    {
                        screen.imageCache[13][i] = loadImage("/img/ImgLogo[" + i + "].png");
                    }
                }
                if (screen.imageCache[10][0] == null)
                {
                    screen.imageCache[10][0] = loadImage("/img/ImgUI[0].png");
                }
                if (screen.imageCache[10][244] == null)
                {
                    screen.imageCache[10][244] = loadImage("/img/ImgUI[244].png");
                }
                // The reset gives every intro page a fresh timeline from 0. The test below holds
                // only for screen 4, which calls showDialog(0).
                splashState.selectedIndex = 0;
                if (3 != screenId && 4 == screenId)
                {
                    screen.showDialog(0);
                }
                break;
            case 1:
                // Menu pages get their images from menuState.loadImages on every entry.
                menuState.loadImages();
                break;
            case 2:
                GameScreen game = battleState;
                // For in-game pages, 13 resets the script runner, 14 resets the game, 15 starts
                // the chest, and 17 and 18 set up the shop and the forge. Screen 12 needs nothing
                // here, because paint does its setup.
                switch (screenId)
                {
                    case 13:
                        battleLogic.reset();
                        break;
                    case 14:
                        game.reset();
                        break;
                    case 15:
                        shopPanel.startChest();
                        break;
                    case 17:
                        shopPanel.initShop();
                        break;
                    case 18:
                        shopPanel.initSmith();
                        break;
                    case 20:
                        // Entering screen 20 resets the map menu to its first tab and page, with
                        // the cursor hidden and the detail and item-list flags set. It also zeroes
                        // the screen offsets and disables fontState, and calls
                        // TradeScreen.updatePlayTime partway through.
                        GameMenu mp = mapData;
                        Renderer2.hideDialog();
                        pageDrawn = false;
                        mp.tabIndex = 0;
                        mp.cursorHidden = true;
                        mp.subTab = 0;
                        mp.pageOffset = 0;
                        mp.enhancing = false;
                        mp.enhanceFrame = 0;
                        mp.detailOpen = true;
                        mp.inItemList = true;
                        mp.listScroll = 0;
                        mp.screenState = 5;
						TradeScreen.updatePlayTime();
                        mp.helpOpen = false;
                        screen.offsetX = 0;
                        screen.offsetY = 0;
                        screen.fontState.enabled = false;
                        break;
                    case 22:
                        // The death page starts with confirmIndex 0 and that option's help text
                        // already laid out, so its first paint shows the first option.
                        Renderer2.hideDialog();
                        shopPanel.confirmIndex = 0;
                        screen.layoutText(game.helpTexts[shopPanel.confirmIndex], (short)1, 9, false);
                        break;
                }
                break;
            case 3:
                Notice notice = textState;
                // Each notice page starts its scroll from code 0.
                notice.code = 0;
                break;
        }
    }
    
   
}

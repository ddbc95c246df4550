/**
 * Loads a stage's tile map, per-cell move bits and object layout from packed resource files, then
 * keeps that state for scrolling, drawing and timed updates. loadStage decodes little-endian word
 * files split at -999 markers and picks the stage's page. It fills image cache 0 with tile images
 * and cache 2 with object images, and builds cellObjects (object id plus one per cell),
 * objectEvents timers and slotData point lists. drawZone walks the cells listed for a zone in
 * triggerCells, draws their objects and runs switch and hazard checks for player 0, while
 * updateEvents counts event timers and swaps cell ids when they expire. toggleSwitchCells,
 * setCell, clearCell and removeObjectId edit cells and move bits afterwards, using the stageWidth
 * and moveBits page that loadStage set.
 */
final class StageMap {

    /**
     * Row width in cells, read from word 0 of the stage's stageInfo entry. loadStage,
     * updateEvents, setCell and clearCell index cellObjects as x + y * stageWidth.
     */
    int stageWidth;
    int stageHeight;

    /**
     * Number of (type, x, y) triples read from the stage's object page. It is set from word 2 of
     * stageInfo only when pendingIds[3] is at least 1.
     */
    private int objectCount;

    int tileSize;
    /**
     * One list per slot 0 to 3 for object types 88 to 91. Word 0 is the point count and each point
     * adds an x and a y word after it, so 21 words hold at most 10 points.
     */
    private short[][] slotData = new short[4][];
    /**
     * Per-axis margin used by stepActor when the actor's equipment value on that axis is non-zero,
     * added to that value's magnitude.
     */
    private int[] speedLimits = {40, 30};
    /**
     * Per-axis distance stepActor tolerates before it scrolls an actor whose equipment value on
     * that axis is zero.
     */
    private int[] slackLimits = {20, 10};
    final short[] solidTiles = {
	    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	    0, 0, 0, 1, 1, 1, 0, 0, 1, 1,
	    1, 0, 0, 0, 0, 0, 1, 0, 1, 1,
	    1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
	    0, 0, 1, 1, 1, 1, 1, 0, 0, 0,
	    0, 0, 0, 0, 1, 1, 1, 1, 1, 1,
	    1, 0, 1, 1, 1, 1, 1, 1, 1, 1,
	    1, 1, 0, 1, 1, 1, 1, 1, 1, 1,
	    1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
	    1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
	    1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
	    1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
	    1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
	    1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
	    1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
	    1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
	    1, 1, 1, 1, 0, 1, 1, 1, 1, 1,
	    1, 1, 1, 1, 0, 1, 1, 1, 1, 1,
	    1, 1, 1, 1, 0, 1, 1, 1, 1, 1
        };
    /**
     * Holds the grid size in cells (pos), the scroll offset in pixels (offsetPos), the slot marker
     * positions (frameTable) and the state, index and looping values that choose what drawZone
     * shows.
     */
    AnimTrack view = new AnimTrack();
    /**
     * Each event row is kind, x, y, timer, limit. Kinds 0 and 1 are advanced by updateEvents, and
     * any other kind is stored but left alone there.
     */
    short[][] objectEvents = new short[40][];
    int eventCount;
    short[] tiles;
    /**
     * Packed bits, eight cells per element in bits 0 to 7. loadStage replaces the array with the
     * stage's page of Map_MoveInfo.dat.
     */
    private short[] moveBits = new short[1600];
    /**
     * Stores the object id plus one for each cell, so 0 marks an empty cell and a stored 93 means
     * object 92.
     */
    short[] cellObjects = new short[1600];
    /**
     * Row zone holds a count in element 0, followed by up to 16 cell indices that drawZone visits.
     */
    int[][] triggerCells = new int[21][17];
    int spawnCount;
    int[] origin = new int[2];
    short[] slotStates = new short[28];
    short[] counterSlots = new short[9];

    /**
     * Cell 19 reads element 19 / 8 = 2 and shifts by 19 % 8 = 3, so it returns bit 3 of element 2.
     */
    final int getMoveBit(int cell) {
	int byteIdx = cell / 8;
	int bit = cell % 8;
	int value;
	return (value = GameCore.screen.unsignedShortAt(moveBits, byteIdx) >> bit) & 1;
    }

    /**
     * Values other than 0 and 1 are ignored. The bit is changed by adding or subtracting its
     * weight, which is only correct because the current bit is checked first.
     */
    private void setMoveBit(int cell, int on) {
	if (on == 0 || 1 == on) {
	    int idx = cell / 8;
	    int bit = cell % 8;
	    int cur;
	    int curBit;
	    // Writing happens only when the stored bit differs from the requested one, so setting an
	    // already-set bit leaves the element untouched.
	    if ((curBit = (cur = GameCore.screen.unsignedShortAt(moveBits, idx)) >> bit & 1) != on) {
		if (curBit == 0) {
		    cur += 1 << bit;
		} else if (1 == curBit) {
		    cur -= 1 << bit;
		}
		// Only bits 0 to 7 are ever touched, so the sum always fits in the short written back.
		short[] bitsArr;
		int val = cur, pos = idx;
		short[] alias;
		(alias = (bitsArr = moveBits))[pos] = (short) val;
	    }
	}
    }

    /**
     * Fills object image slot id in cache 2 once, and does nothing when the slot is already
     * filled. The first four checks run before the id's own file is tried, so those ids always
     * share the named image. The checks after the own-file load apply only when that load returned
     * null.
     */
    private static void loadObjectImage(int id) {
	if (GameCore.screen.imageCache[2][id] == null && (id == 93 || id == 125 || id == 127 || id == 129)) {
	    GameCore.screen.imageCache[2][id] = GameCore.loadImage("/img/ImgObject[107].png");
	}
	if (GameCore.screen.imageCache[2][id] == null && (id == 95 || id == 97 || id == 99 || id == 101 || id == 103)) {
	    GameCore.screen.imageCache[2][id] = GameCore.loadImage("/img/ImgObject[" + 123 + "].png");
	}
	if (GameCore.screen.imageCache[2][id] == null && (id == 109 || id == 111 || id == 113 || id == 115 || id == 117 || id == 119 || id == 121)) {
	    GameCore.screen.imageCache[2][id] = GameCore.loadImage("/img/ImgObject[123].png");
	}
	if (GameCore.screen.imageCache[2][id] == null && (id == 135 || id == 151)) {
	    GameCore.screen.imageCache[2][id] = GameCore.loadImage("/img/ImgObject[" + 131 + "].png");
	}
	// For ids not covered above, the id's own image file is tried next.
	if (GameCore.screen.imageCache[2][id] == null) {
	    GameCore.screen.imageCache[2][id] = GameCore.loadImage("/img/ImgObject[" + id + "].png");
	}
	// Fallbacks for ids whose own file did not load, for example 22 takes image 34 and 51 takes
	// image 49.
	if (GameCore.screen.imageCache[2][id] == null && (id >= 20 && id <= 29 || id >= 34 && id <= 38 || id >= 40 && id <= 45 || id >= 60 && id <= 61)) {
	    GameCore.screen.imageCache[2][id] = GameCore.loadImage("/img/ImgObject[" + 34 + "].png");
	}
	if (GameCore.screen.imageCache[2][id] == null && id == 51) {
	    GameCore.screen.imageCache[2][id] = GameCore.loadImage("/img/ImgObject[" + 49 + "].png");
	}
	if (GameCore.screen.imageCache[2][id] == null && id == 48) {
	    GameCore.screen.imageCache[2][id] = GameCore.loadImage("/img/ImgObject[30].png");
	}
	if (GameCore.screen.imageCache[2][id] == null && id == 47) {
	    GameCore.screen.imageCache[2][id] = GameCore.loadImage("/img/ImgObject[58].png");
	}
	// Ids 5 to 9 fall back to images 0 to 4, so id 7 takes image 2.
	for (int n = 0; n < 5; n++) {
	    if (GameCore.screen.imageCache[2][id] == null && id == n + 5) {
		GameCore.screen.imageCache[2][id] = GameCore.loadImage("/img/ImgObject[" + n + "].png");
	    }
	}
	if (GameCore.screen.imageCache[2][id] == null && id == 0) {
	    GameCore.screen.imageCache[2][id] = GameCore.loadImage("/img/ImgObject[" + 1 + "].png");
	}
	if (GameCore.screen.imageCache[2][id] == null && id == 4) {
	    GameCore.screen.imageCache[2][id] = GameCore.loadImage("/img/ImgObject[" + 3 + "].png");
	}
	if (GameCore.screen.imageCache[2][id] == null && id == 10) {
	    GameCore.screen.imageCache[2][id] = GameCore.loadImage("/img/ImgObject[" + 11 + "].png");
	}
	if (GameCore.screen.imageCache[2][id] == null && id == 14) {
	    GameCore.screen.imageCache[2][id] = GameCore.loadImage("/img/ImgObject[" + 13 + "].png");
	}
    }

    /**
     * Empties object slots 0 to 205 of cache 2, so loadObjectImage reloads every object image for
     * the new stage.
     */
    private static void clearObjectImages() {
	for (int n = 0; n < 206; n++) {
	    GameCore.screen.imageCache[2][n] = null;
	}
    }

    /**
     * Reads size, tiles, move bits and, when pendingIds[3] is at least 1, objects for one stage.
     * Each resource is one file per group of ten stages, split into per-stage pages. Stages 80 and
     * up share the last file.
     */
    final void loadStage(int stage) {
	this.stageWidth = GameCore.screen.unsignedShortAt(StageData.stageInfo[stage], 0);
	this.stageHeight = GameCore.screen.unsignedShortAt(StageData.stageInfo[stage], 1);
	// objectCount is only refreshed when pendingIds[3] is at least 1. Otherwise it keeps the last
	// loaded stage's value, and the object block below is skipped.
	if (1 <= GameCore.battleState.pendingIds[3]) {
	    objectCount = GameCore.screen.unsignedShortAt(StageData.stageInfo[stage], 2);
	}

	short[] tileData;
	byte[] raw;
	label17:
	{
	    // The file number is stage / 10, capped at 8, so stage 47 reads MapData4 and stage 83
	    // reads MapData8.
	    if (stage < 10) {
		raw = GameCore.screen.loadResource("MapData0.dat");
		break label17;
	    }
	    if (stage < 20) {
		raw = GameCore.screen.loadResource("MapData1.dat");
		break label17;
	    }
	    if (stage < 30) {
		raw = GameCore.screen.loadResource("MapData2.dat");
		break label17;
	    }
	    if (stage < 40) {
		raw = GameCore.screen.loadResource("MapData3.dat");
		break label17;
	    }
	    if (stage < 50) {
		raw = GameCore.screen.loadResource("MapData4.dat");
		break label17;
	    }
	    if (stage < 60) {
		raw = GameCore.screen.loadResource("MapData5.dat");
		break label17;
	    }
	    if (stage < 70) {
		raw = GameCore.screen.loadResource("MapData6.dat");
		break label17;
	    }
	    if (stage < 80) {
		raw = GameCore.screen.loadResource("MapData7.dat");
		break label17;
	    }
	    raw = GameCore.screen.loadResource("MapData8.dat");
	}

	// Each pair of bytes becomes one short through readShortLE, so an odd trailing byte is
	// dropped.
	short[] words = new short[raw.length / 2];
	int w;
	for (w = 0; w < raw.length / 2; w++) {
	    words[w] = Renderer2.readShortLE(raw, w * 2);
	}
	// the last file holds 13 stages, the others 10; -999 starts the next stage
	short[][] pages = new short[stage < 80 ? 10 : 13][2048];
	int page = 0;
	int col = 0;
	// A -999 word is skipped and starts the next page at column 0, so the word right after a
	// marker is that page's first value.
	for (w = 0; w < words.length - 1; w++) {
	    if (words[w] == -999) {
		w++;
		page++;
		col = 0;
	    }
	    pages[page][col] = words[w];
	    col++;
	}
	// The page is stage % 10 below 80 and stage - 80 above, so stage 47 uses page 7 and stage 83
	// uses page 3.
	tiles = new short[pages[stage < 80 ? stage % 10 : stage - 80].length];
	tiles = pages[stage < 80 ? stage % 10 : stage - 80];
	tileData = tiles;
	// Tile image slots 0 to 239 are emptied so only the images this stage's tiles need get loaded
	// below.
	for (w = 0; w < 240; w++) {
	    GameCore.screen.imageCache[0][w] = null;
	}

	// Tile values under 90 load their own image into their own slot. Values from 90 to 243 load
	// into slot value - 4, and 244 and above load nothing.
	for (int tileIdx = 0; tileIdx < tileData.length; tileIdx++) {
	    if (tileData[tileIdx] >= 90 || GameCore.screen.imageCache[0][tileData[tileIdx]] != null) {
		// Tile 100 uses slot 96. If ImgMapTile[96] is missing, 96 is in the first fallback list
		// and takes ImgMapTile[0].
		if (tileData[tileIdx] >= 90 && tileData[tileIdx] < 244 && GameCore.screen.imageCache[0][tileData[tileIdx] - 4] == null) {
		    GameCore.screen.imageCache[0][tileData[tileIdx] - 4] = GameCore.loadImage("/img/ImgMapTile[" + (tileData[tileIdx] - 4) + "].png");
		    if (GameCore.screen.imageCache[0][tileData[tileIdx] - 4] == null && (tileData[tileIdx] - 4 == 95 || tileData[tileIdx] - 4 == 104 || tileData[tileIdx] - 4 == 105 || tileData[tileIdx] - 4 == 106 || tileData[tileIdx] - 4 == 92 || tileData[tileIdx] - 4 == 117 || tileData[tileIdx] - 4 == 119 || tileData[tileIdx] - 4 == 90 || tileData[tileIdx] - 4 == 91 || tileData[tileIdx] - 4 == 93 || tileData[tileIdx] - 4 == 94 || tileData[tileIdx] - 4 == 103 || tileData[tileIdx] - 4 == 107 || tileData[tileIdx] - 4 == 118 || tileData[tileIdx] - 4 == 120 || tileData[tileIdx] - 4 == 96)) {
			GameCore.screen.imageCache[0][tileData[tileIdx] - 4] = GameCore.loadImage("/img/ImgMapTile[" + 0 + "].png");
		    }
		    if (GameCore.screen.imageCache[0][tileData[tileIdx] - 4] == null && (tileData[tileIdx] - 4 == 108 || tileData[tileIdx] - 4 == 121 || tileData[tileIdx] - 4 == 115)) {
			GameCore.screen.imageCache[0][tileData[tileIdx] - 4] = GameCore.loadImage("/img/ImgMapTile[" + 100 + "].png");
		    }
		    if (GameCore.screen.imageCache[0][tileData[tileIdx] - 4] == null && (tileData[tileIdx] - 4 == 109 || tileData[tileIdx] - 4 == 122 || tileData[tileIdx] - 4 == 116)) {
			GameCore.screen.imageCache[0][tileData[tileIdx] - 4] = GameCore.loadImage("/img/ImgMapTile[" + 101 + "].png");
		    }
		    if (GameCore.screen.imageCache[0][tileData[tileIdx] - 4] == null && (tileData[tileIdx] - 4 == 110 || tileData[tileIdx] - 4 == 134)) {
			GameCore.screen.imageCache[0][tileData[tileIdx] - 4] = GameCore.loadImage("/img/ImgMapTile[" + 128 + "].png");
		    }
		    if (GameCore.screen.imageCache[0][tileData[tileIdx] - 4] == null && (tileData[tileIdx] - 4 == 112 || tileData[tileIdx] - 4 == 135)) {
			GameCore.screen.imageCache[0][tileData[tileIdx] - 4] = GameCore.loadImage("/img/ImgMapTile[" + 129 + "].png");
		    }
		    if (GameCore.screen.imageCache[0][tileData[tileIdx] - 4] == null && (tileData[tileIdx] - 4 == 111 || tileData[tileIdx] - 4 == 126 || tileData[tileIdx] - 4 == 127)) {
			GameCore.screen.imageCache[0][tileData[tileIdx] - 4] = GameCore.loadImage("/img/ImgMapTile[" + 102 + "].png");
		    }
		    if (GameCore.screen.imageCache[0][tileData[tileIdx] - 4] == null && (tileData[tileIdx] - 4 == 227 || tileData[tileIdx] - 4 == 235 || tileData[tileIdx] - 4 == 237)) {
			GameCore.screen.imageCache[0][tileData[tileIdx] - 4] = GameCore.loadImage("/img/ImgMapTile[" + 236 + "].png");
		    }
		    if (GameCore.screen.imageCache[0][tileData[tileIdx] - 4] == null && (tileData[tileIdx] - 4 == 97 || tileData[tileIdx] - 4 == 98 || tileData[tileIdx] - 4 == 99 || tileData[tileIdx] - 4 == 113 || tileData[tileIdx] - 4 == 114)) {
			GameCore.screen.imageCache[0][tileData[tileIdx] - 4] = GameCore.loadImage("/img/ImgMapTile[" + 89 + "].png");
		    }
		    if (GameCore.screen.imageCache[0][tileData[tileIdx] - 4] == null && (tileData[tileIdx] - 4 == 130 || tileData[tileIdx] - 4 == 131 || tileData[tileIdx] - 4 == 132)) {
			GameCore.screen.imageCache[0][tileData[tileIdx] - 4] = GameCore.loadImage("/img/ImgMapTile[" + 0 + "].png");
		    }
		    if (GameCore.screen.imageCache[0][tileData[tileIdx] - 4] == null && (tileData[tileIdx] - 4 == 141 || tileData[tileIdx] - 4 == 142 || tileData[tileIdx] - 4 == 143 || tileData[tileIdx] - 4 == 154 || tileData[tileIdx] - 4 == 155 || tileData[tileIdx] - 4 == 156 || tileData[tileIdx] - 4 == 157 || tileData[tileIdx] - 4 == 160 || tileData[tileIdx] - 4 == 165 || tileData[tileIdx] - 4 == 166 || tileData[tileIdx] - 4 == 167 || tileData[tileIdx] - 4 == 169 || tileData[tileIdx] - 4 == 168 || tileData[tileIdx] - 4 == 158)) {
			GameCore.screen.imageCache[0][tileData[tileIdx] - 4] = GameCore.loadImage("/img/ImgMapTile[" + 89 + "].png");
		    }
		    if (GameCore.screen.imageCache[0][tileData[tileIdx] - 4] == null && (tileData[tileIdx] - 4 == 152 || tileData[tileIdx] - 4 == 139)) {
			GameCore.screen.imageCache[0][tileData[tileIdx] - 4] = GameCore.loadImage("/img/ImgMapTile[" + 87 + "].png");
		    }
		    if (GameCore.screen.imageCache[0][tileData[tileIdx] - 4] == null && (tileData[tileIdx] - 4 == 153 || tileData[tileIdx] - 4 == 140)) {
			GameCore.screen.imageCache[0][tileData[tileIdx] - 4] = GameCore.loadImage("/img/ImgMapTile[" + 88 + "].png");
		    }
		    if (GameCore.screen.imageCache[0][tileData[tileIdx] - 4] == null && (tileData[tileIdx] - 4 == 170 || tileData[tileIdx] - 4 == 171 || tileData[tileIdx] - 4 == 172 || tileData[tileIdx] - 4 == 173 || tileData[tileIdx] - 4 == 174 || tileData[tileIdx] - 4 == 178 || tileData[tileIdx] - 4 == 179 || tileData[tileIdx] - 4 == 180 || tileData[tileIdx] - 4 == 181 || tileData[tileIdx] - 4 == 182 || tileData[tileIdx] - 4 == 183 || tileData[tileIdx] - 4 == 184 || tileData[tileIdx] - 4 == 185 || tileData[tileIdx] - 4 == 186 || tileData[tileIdx] - 4 == 187 || tileData[tileIdx] - 4 == 191 || tileData[tileIdx] - 4 == 192 || tileData[tileIdx] - 4 == 193 || tileData[tileIdx] - 4 == 194 || tileData[tileIdx] - 4 == 195 || tileData[tileIdx] - 4 == 204 || tileData[tileIdx] - 4 == 205 || tileData[tileIdx] - 4 == 206 || tileData[tileIdx] - 4 == 207 || tileData[tileIdx] - 4 == 208 || tileData[tileIdx] - 4 == 217 || tileData[tileIdx] - 4 == 218 || tileData[tileIdx] - 4 == 219 || tileData[tileIdx] - 4 == 220 || tileData[tileIdx] - 4 == 221 || tileData[tileIdx] - 4 == 232 || tileData[tileIdx] - 4 == 233 || tileData[tileIdx] - 4 == 234)) {
			GameCore.screen.imageCache[0][tileData[tileIdx] - 4] = GameCore.loadImage("/img/ImgMapTile[" + 63 + "].png");
		    }
		}
		continue;
	    }
	    // Reached only for values under 90 whose slot is still empty, so each value is loaded once
	    // per stage.
	    GameCore.screen.imageCache[0][tileData[tileIdx]] = GameCore.loadImage("/img/ImgMapTile[" + tileData[tileIdx] + "].png");
	    if (GameCore.screen.imageCache[0][tileData[tileIdx]] == null && (tileData[tileIdx] == 60 || tileData[tileIdx] == 61 || tileData[tileIdx] == 77 || tileData[tileIdx] == 78 || tileData[tileIdx] == 82 || tileData[tileIdx] >= 9 && tileData[tileIdx] <= 12 || tileData[tileIdx] >= 22 && tileData[tileIdx] <= 25 || tileData[tileIdx] == 31 || tileData[tileIdx] == 80 || tileData[tileIdx] >= 35 && tileData[tileIdx] <= 38 || tileData[tileIdx] > 0 && tileData[tileIdx] <= 8 || tileData[tileIdx] >= 13 && tileData[tileIdx] <= 21 || tileData[tileIdx] >= 26 && tileData[tileIdx] <= 34)) {
		GameCore.screen.imageCache[0][tileData[tileIdx]] = GameCore.loadImage("/img/ImgMapTile[" + 0 + "].png");
	    }
	    if (GameCore.screen.imageCache[0][tileData[tileIdx]] == null && tileData[tileIdx] == 49) {
		GameCore.screen.imageCache[0][tileData[tileIdx]] = GameCore.loadImage("/img/ImgMapTile[" + 48 + "].png");
	    }
	    if (GameCore.screen.imageCache[0][tileData[tileIdx]] == null && (tileData[tileIdx] == 64 || tileData[tileIdx] == 68 || tileData[tileIdx] == 85)) {
		GameCore.screen.imageCache[0][tileData[tileIdx]] = GameCore.loadImage("/img/ImgMapTile[" + 63 + "].png");
	    }
	    if (GameCore.screen.imageCache[0][tileData[tileIdx]] == null && (tileData[tileIdx] == 65 || tileData[tileIdx] == 67)) {
		GameCore.screen.imageCache[0][tileData[tileIdx]] = GameCore.loadImage("/img/ImgMapTile[" + 66 + "].png");
	    }
	    if (GameCore.screen.imageCache[0][tileData[tileIdx]] == null && tileData[tileIdx] == 79) {
		GameCore.screen.imageCache[0][tileData[tileIdx]] = GameCore.loadImage("/img/ImgMapTile[" + 129 + "].png");
	    }
	    if (GameCore.screen.imageCache[0][tileData[tileIdx]] == null && tileData[tileIdx] == 81) {
		GameCore.screen.imageCache[0][tileData[tileIdx]] = GameCore.loadImage("/img/ImgMapTile[" + 128 + "].png");
	    }
	    if (GameCore.screen.imageCache[0][tileData[tileIdx]] == null && tileData[tileIdx] == 83) {
		GameCore.screen.imageCache[0][tileData[tileIdx]] = GameCore.loadImage("/img/ImgMapTile[" + 102 + "].png");
	    }
	    if (GameCore.screen.imageCache[0][tileData[tileIdx]] == null && (tileData[tileIdx] == 73 || tileData[tileIdx] == 74)) {
		GameCore.screen.imageCache[0][tileData[tileIdx]] = GameCore.loadImage("/img/ImgMapTile[" + 168 + "].png");
	    }
	    if (GameCore.screen.imageCache[0][tileData[tileIdx]] == null && (tileData[tileIdx] == 47 || tileData[tileIdx] == 51 || tileData[tileIdx] == 75 || tileData[tileIdx] == 70 || tileData[tileIdx] == 86)) {
		GameCore.screen.imageCache[0][tileData[tileIdx]] = GameCore.loadImage("/img/ImgMapTile[" + 0 + "].png");
	    }
	}
	// Move data holds 94 pages of 210 elements in a single file for all stages, split on -999 the
	// same way as the tiles.
	short[][] moveInfo = new short[94][210];
	byte[] moveBytes;
	short[] moveWords = new short[(moveBytes = GameCore.screen.loadResource("Map_MoveInfo.dat")).length / 2];
	for (w = 0; w < moveBytes.length / 2; w++) {
	    moveWords[w] = Renderer2.readShortLE(moveBytes, w * 2);
	}

	page = 0;
	col = 0;
	for (w = 0; w < moveWords.length - 1; w++) {
	    if (moveWords[w] == -999) {
		w++;
		page++;
		col = 0;
	    }
	    moveInfo[page][col] = moveWords[w];
	    col++;
	}

	// moveInfo is built fresh on every call, so bits changed by setMoveBit on the old page are
	// discarded when a stage is loaded again.
	int bits = (moveBits = moveInfo[stage]).length;
	if (1 <= GameCore.battleState.pendingIds[3]) {
	    // Slot lists, event count and event rows are rebuilt only in this branch, so without
	    // pendingIds[3] the previous stage's objects and events stay.
	    for (w = 0; w < 4; w++) {
		slotData[w] = new short[21];
	    }
	    eventCount = 0;
	    for (w = 0; w < 40; w++) {
		objectEvents[w] = new short[5];
	    }

	    short[][] objPages;
	    byte[] objRaw;
	    label281:
	    {
		if (stage < 10) {
		    objRaw = GameCore.screen.loadResource("Map_Object0.dat");
		    break label281;
		}
		if (stage < 20) {
		    objRaw = GameCore.screen.loadResource("Map_Object1.dat");
		    break label281;
		}
		if (stage < 30) {
		    objRaw = GameCore.screen.loadResource("Map_Object2.dat");
		    break label281;
		}
		if (stage < 40) {
		    objRaw = GameCore.screen.loadResource("Map_Object3.dat");
		    break label281;
		}
		if (stage < 50) {
		    objRaw = GameCore.screen.loadResource("Map_Object4.dat");
		    break label281;
		}
		if (stage < 60) {
		    objRaw = GameCore.screen.loadResource("Map_Object5.dat");
		    break label281;
		}
		if (stage < 70) {
		    objRaw = GameCore.screen.loadResource("Map_Object6.dat");
		    break label281;
		}
		if (stage < 80) {
		    objRaw = GameCore.screen.loadResource("Map_Object7.dat");
		    break label281;
		}
		objRaw = GameCore.screen.loadResource("Map_Object8.dat");
	    }

	    short[] objWords1 = new short[objRaw.length / 2];
	    for (w = 0; w < objRaw.length / 2; w++) {
		objWords1[w] = Renderer2.readShortLE(objRaw, w * 2);
	    }

	    // Object pages hold 800 words, enough for 266 triples.
	    objPages = new short[stage < 80 ? 10 : 13][800];
	    page = 0;
	    col = 0;
	    for (w = 0; w < objWords1.length - 1; w++) {
		if (objWords1[w] == -999) {
		    w++;
		    page++;
		    col = 0;
		}
		objPages[page][col] = objWords1[w];
		col++;
	    }

	    // All cells are emptied first, because only cells that hold an object are written below.
	    for (w = 0; w < cellObjects.length; w++) {
		cellObjects[w] = 0;
	    }
	    clearObjectImages();

	    // Object obj is the triple at words obj * 3 to obj * 3 + 2, read as type, x, y. For
	    // example, object 2 reads words 6, 7 and 8.
	    for (int obj = 0; obj < objectCount; obj++) {
		int x;
		int y;
		int type;

		// Each branch subtracts a multiple of ten that gives the same page as the tile lookup, so
		// stage 23 reads objPages[3].
		if (stage < 10) {
		    x = GameCore.screen.unsignedShortAt(objPages[stage], obj * 3 + 1);
		    y = GameCore.screen.unsignedShortAt(objPages[stage], obj * 3 + 2);
		    type = GameCore.screen.unsignedShortAt(objPages[stage], obj * 3);
		} else if (stage < 20) {
		    x = GameCore.screen.unsignedShortAt(objPages[stage - 10], obj * 3 + 1);
		    y = GameCore.screen.unsignedShortAt(objPages[stage - 10], obj * 3 + 2);
		    type = GameCore.screen.unsignedShortAt(objPages[stage - 10], obj * 3);
		} else if (stage < 30) {
		    x = GameCore.screen.unsignedShortAt(objPages[stage - 20], obj * 3 + 1);
		    y = GameCore.screen.unsignedShortAt(objPages[stage - 20], obj * 3 + 2);
		    type = GameCore.screen.unsignedShortAt(objPages[stage - 20], obj * 3);
		} else if (stage < 40) {
		    x = GameCore.screen.unsignedShortAt(objPages[stage - 30], obj * 3 + 1);
		    y = GameCore.screen.unsignedShortAt(objPages[stage - 30], obj * 3 + 2);
		    type = GameCore.screen.unsignedShortAt(objPages[stage - 30], obj * 3);
		} else if (stage < 50) {
		    x = GameCore.screen.unsignedShortAt(objPages[stage - 40], obj * 3 + 1);
		    y = GameCore.screen.unsignedShortAt(objPages[stage - 40], obj * 3 + 2);
		    type = GameCore.screen.unsignedShortAt(objPages[stage - 40], obj * 3);
		} else if (stage < 60) {
		    x = GameCore.screen.unsignedShortAt(objPages[stage - 50], obj * 3 + 1);
		    y = GameCore.screen.unsignedShortAt(objPages[stage - 50], obj * 3 + 2);
		    type = GameCore.screen.unsignedShortAt(objPages[stage - 50], obj * 3);
		} else if (stage < 70) {
		    x = GameCore.screen.unsignedShortAt(objPages[stage - 60], obj * 3 + 1);
		    y = GameCore.screen.unsignedShortAt(objPages[stage - 60], obj * 3 + 2);
		    type = GameCore.screen.unsignedShortAt(objPages[stage - 60], obj * 3);
		} else if (stage < 80) {
		    x = GameCore.screen.unsignedShortAt(objPages[stage - 70], obj * 3 + 1);
		    y = GameCore.screen.unsignedShortAt(objPages[stage - 70], obj * 3 + 2);
		    type = GameCore.screen.unsignedShortAt(objPages[stage - 70], obj * 3);
		} else {
		    x = GameCore.screen.unsignedShortAt(objPages[stage - 80], obj * 3 + 1);
		    y = GameCore.screen.unsignedShortAt(objPages[stage - 80], obj * 3 + 2);
		    type = GameCore.screen.unsignedShortAt(objPages[stage - 80], obj * 3);
		}
		// The image is loaded for every type, including 78, which ends up as an empty cell.
		loadObjectImage(type);
		if (78 != type && 92 != type) {
		    // Type 81 adds a kind 2 event with limit 5, which updateEvents does not advance.
		    if (81 == type) {
			short[] ev;
			int val, pos;
			short[] alias;
			(alias = ev = objectEvents[eventCount])[pos = 0] = (short) (val = 2);
			(alias = ev = objectEvents[eventCount])[pos = 1] = (short) (val = x);
			(alias = ev = objectEvents[eventCount])[pos = 2] = (short) (val = y);
			(alias = ev = objectEvents[eventCount])[pos = 3] = (short) (val = 0);
			(alias = ev = objectEvents[eventCount])[pos = 4] = (short) (val = 5);
			eventCount++;
		    } else if (type >= 88 && type <= 91) {
			// Only slots with a positive first stat for view.state collect points. The first point
			// goes to words 1 and 2, the second to 3 and 4, and word 0 counts them.
			int slot = type - 88;
			if (GameCore.screen.unsignedShortAt(StageData.slotStats[view.state], slot * 3) > 0) {
			    int count = GameCore.screen.unsignedShortAt(slotData[slot], 0);
			    short[] pd;
			    int val, pos;
			    short[] alias;
			    (alias = pd = slotData[slot])[pos = (count << 1) + 1] = (short) (val = x);
			    (alias = pd = slotData[slot])[pos = (count << 1) + 2] = (short) (val = y);
			    (alias = pd = slotData[slot])[pos = 0] = (short) (val = count + 1);
			}
		    }
		} else {
		    int event;
		    short[] ev;
		    int val, pos;
		    short[] alias;
		    switch (type) {
			// Setting type to -1 makes the cell store 0, so a 78 starts empty and appears only
			// when its event fires.
			case 78:
			    (alias = ev = objectEvents[eventCount])[pos = 0] = (short) (event = 1);
			    type = -1;
			    break;
			// A 92 keeps its type, so the cell stores 93 and starts as object 92.
			case 92:
			    (alias = ev = objectEvents[eventCount])[pos = 0] = (short) (event = 0);
			    break;
			default:
			    break;
		    }
		    {
			(alias = ev = objectEvents[eventCount])[pos = 1] = (short) (val = x);
			(alias = ev = objectEvents[eventCount])[pos = 2] = (short) (val = y);
			(alias = ev = objectEvents[eventCount])[pos = 3] = (short) (val = 0);
			(alias = ev = objectEvents[eventCount])[pos = 4] = (short) (val = GameCore.screen.randomInRange(52, 104));    // timer
			eventCount++;
		    }
		}
		// Every object, switch and event source alike, marks its cell as type + 1.
		short[] cells;
		int val;
		int pos;
		short[] alias;
		(alias = cells = cellObjects)[pos = x + y * stageWidth] = (short) (val = type + 1);
	    }
	}

	// Marker positions are rebuilt from slotData on every load, whether or not objects were
	// reloaded.
	view.frameTable = Renderer2.newIntArray(0, 32);
	for (w = 0; w < 4; w++) {
	    int count;
	    if ((count = Renderer2.shortAt(slotData[w], 0)) > 0) {
		// With an even count of two or more, the first two points decide the offset. If they share
		// a column, y is pulled back 10 pixels, and if they share a row, x is pulled back instead.
		if (count > 1 && count % 2 == 0) {
		    if (GameCore.screen.unsignedShortAt(slotData[w], 1) == GameCore.screen.unsignedShortAt(slotData[w], 3)) {
			view.frameTable[(w << 1) + 1] = view.frameTable[(w << 1) + 1] - 10;
		    } else if (GameCore.screen.unsignedShortAt(slotData[w], 2) == GameCore.screen.unsignedShortAt(slotData[w], 4)) {
			view.frameTable[w << 1] = view.frameTable[w << 1] - 10;
		    }
		}
		// Dropping an odd count to even makes the reads below take point number count / 2,
		// counting from 0. A count of 1 uses point 0, and counts of 2 and 3 use point 1.
		if (1 == count % 2) {
		    count--;
		}
		// Cells are 20 pixels. Two points (3,5) and (3,6) share a column, so the marker lands at x
		// 60 and y 6 * 20 - 10 = 110, halfway between the two cells.
		view.frameTable[w << 1] = view.frameTable[w << 1] + GameCore.screen.unsignedShortAt(slotData[w], count + 1) * 20;
		view.frameTable[(w << 1) + 1]
			= view.frameTable[(w << 1) + 1] + GameCore.screen.unsignedShortAt(slotData[w], count + 2) * 20;
	    }
	}
    }

    /**
     * Sets or clears the move bit of every switch cell (ids 88 to 91) on the view grid, indexed as
     * x + y * view.pos[0]. Type 1 matches every switch because no switch id equals 1. A positive
     * on clears the bit, and zero or below sets it.
     */
    final void toggleSwitchCells(int type, int on) {
	int id;

	for (int y = 0; y < view.pos[1]; y++) {
	    for (int x = 0; x < view.pos[0]; x++) {
		int cell = x + y * view.pos[0];
		if ((id = GameCore.screen.unsignedShortAt(cellObjects, cell) - 1) >= 88 && id <= 91) {
		    if (1 == type || type == id) {
			if (on > 0) {
			    setMoveBit(cell, 0);
			} else {
			    setMoveBit(cell, 1);
			}
		    }
		}
	    }
	}
    }

    /**
     * Moves the view offset on one axis to follow the actor and returns the offset in whole cells.
     * It has two modes: slack-based steps when the actor's equipment value on the axis is zero,
     * and steps of that value otherwise.
     */
    final int stepActor(int axis, int actor) {
	// The axis 0 limit is cursor and the axis 1 limit is textMode - 20. The offset is kept at or
	// below pos * 20 minus this limit.
	int limit = (axis == 0) ? GameCore.screen.cursor : GameCore.screen.textMode - 20;
	// dist is the offset minus the actor's attackStats on this axis, plus textPage on axis 0 or
	// textCount on axis 1.
	int delta = view.offsetPos[axis] - GameCore.playerData.actors[actor].attackStats[axis];
	int dist;
	if (axis == 0) {
	    dist = delta + GameCore.screen.textPage;
	} else {
	    dist = delta + GameCore.screen.textCount;
	}
	if (GameCore.playerData.actors[actor].equipment[axis] == 0) {
	    // Without a velocity, the view scrolls only once the actor is more than the slack away.
	    // Each step is a third of the excess, kept between 4 and 10 pixels. With slack 20, a dist
	    // of 50 scrolls 10 and a dist of 26 scrolls 4.
	    if (Renderer2.abs(dist) > slackLimits[axis]) {
		if (dist > 0) {
		    int newOff = view.offsetPos[axis] - Renderer2.max(4, Renderer2.min(10, (dist - slackLimits[axis]) / 3));
		    view.offsetPos[axis] = Renderer2.max(0, newOff);
		} else if (dist < 0) {
		    // On the negative side, with slack 20, a dist of -50 gives (-50 + 20) / 3 = -10, so
		    // the offset grows by 10, capped at max(0, pos * 20 - limit).
		    int newOff = view.offsetPos[axis] - Renderer2.min(-4, Renderer2.max(-10, (dist + slackLimits[axis]) / 3));
		    view.offsetPos[axis] = Renderer2.min(Renderer2.max(0, view.pos[axis] * 20 - limit), newOff);
		}
	    }
	} else if (Renderer2.abs(dist) > speedLimits[axis] + Renderer2.abs(GameCore.playerData.actors[actor].equipment[axis])
		&& Renderer2.sign(dist) != Renderer2.sign(GameCore.playerData.actors[actor].equipment[axis])) {
	    // Here the offset moves by the equipment value itself, but only when the distance exceeds
	    // speedLimits plus that value's magnitude and points the other way. With limit 40 and
	    // value -6, a dist of 50 passes (50 > 46) and the offset drops by 6.
	    view.offsetPos[axis] = view.offsetPos[axis] + GameCore.playerData.actors[actor].equipment[axis];
	    view.offsetPos[axis] = Renderer2.max(0, Renderer2.min(view.pos[axis] * 20 - limit, view.offsetPos[axis]));
	}

	// An offset of 130 pixels returns cell 6.
	return view.offsetPos[axis] / 20;
    }

    /**
     * Draws every object listed for a zone and runs the switch and hazard checks for player 0 on
     * each listed cell. Zones outside 0 to 19 do nothing.
     */
    final void drawZone(int zone) {
	if (zone < 0 || zone >= 20) {
	    return;
	}
	// Entries run from index 1 to the count held in element 0.
	for (int ci = 1; ci < triggerCells[zone][0] + 1; ci++) {
	    int objId;
	    // An empty cell returns from the whole method, so entries after it in the zone are not
	    // drawn.
	    if ((objId = GameCore.screen.unsignedShortAt(cellObjects, triggerCells[zone][ci]) - 1) < 0) {
		return;
	    }
	    loadObjectImage(objId);
	    // Cell position uses view.pos[0] as row width, and each cell is 20 pixels.
	    int px = (triggerCells[zone][ci] % view.pos[0]) * 20;
	    int py = (triggerCells[zone][ci] / view.pos[0]) * 20;

	    if (objId >= 88 && objId <= 91) {
		// Switch entry needs screen 14, no wave battle (blocked), positive hp, player 0
		// standing on this very cell, and state 9 or 14.
		if (14 == GameCore.screenId
			&& !GameCore.battleState.blocked
			&& GameCore.playerData.actorStats[0].hp > 0
			&& GameCore.playerData.actors[0].attackStats[0] / 20 == triggerCells[zone][ci] % view.pos[0]
			&& GameCore.playerData.actors[0].attackStats[1] / 20 == triggerCells[zone][ci] / view.pos[0]
			&& (9 == GameCore.playerData.actors[0].hp || 14 == GameCore.playerData.actors[0].hp)) {

		    int slot = objId - 88;
		    if (GameCore.screen.unsignedShortAt(StageData.slotIds[view.state], slot) > 0) {
			// The player's facing must equal the slot's id for this view state, and the quest
			// step must not consume the action. Then the slot's three stats are copied into pendingIds
			// 0 to 2, and pendingIds[3] is set so the next loadStage loads objects.
			if (GameCore.playerData.actors[0].inventory[0] == GameCore.screen.unsignedShortAt(StageData.slotIds[view.state], slot)
				&& !GameScreen.advanceMission(4, objId)) {
			    if (GameCore.screen.unsignedShortAt(StageData.slotStats[view.state], slot * 3) > 0) {
				GameCore.battleState.pendingIds[0] = GameCore.screen.unsignedShortAt(StageData.slotStats[view.state], slot * 3);
				GameCore.battleState.pendingIds[1] = GameCore.screen.unsignedShortAt(StageData.slotStats[view.state], slot * 3 + 1);
				GameCore.battleState.pendingIds[2] = GameCore.screen.unsignedShortAt(StageData.slotStats[view.state], slot * 3 + 2);
				GameCore.battleState.pendingIds[3] = 1;
				GameCore.playerData.setState(0, 8);
			    }
			}
		    }
		}
	    } else if (184 == objId || 185 == objId) {
		GameWorld player = GameCore.playerData;
		int x = px;
		int y = py;
		int level = objId;

		int[] rect = new int[4];
		int amount = 0;
		// Hazard cells 184 and 185 hurt only player 0 in a state above 6 whose hit box overlaps this
		// 20x20 cell. The damage is a fifth of the player's hp.
		if (player.actors[0].hp > 6) {
		    rect[0] = y;
		    rect[1] = y + 20;
		    rect[2] = x;
		    rect[3] = x + 20;
		    if (GameWorld.rectsOverlap(rect, player.actors[0].defenseStats, 0)) {
			switch (level) {
			    case 184:
			    case 185:
				// With 47 hp, the damage is 47 / 5 = 9.
				amount = player.actorStats[0].hp / 5;
				break;
			    default:
				break;
			}
			player.applyDamage(0, amount, 0, false);
			switch (level) {
			    case 184:
			    case 185:
				// State 6 is not above 6, so the same hazard cannot hit again until the player's
				// state rises above 6.
				if (player.actorStats[0].hp > 0) {
				    player.setState(0, 6);
				}
				break;
			    default:
				break;
			}
		    }
		}
	    }
	    // Chooses images by object id. Most images are loaded on demand here, since
	    // loadObjectImage only filled slot objId.
	    switch (objId) {
		case 49:
		case 50:
		    // Ids 49 and 50 draw image 187 under the object image, and 51 below uses 188. Both
		    // branches of the isNearPlayer test draw the same image.
		    if (GameCore.screen.imageCache[2][187] == null) {
			GameCore.screen.imageCache[2][187] = GameCore.loadImage("/img/ImgObject[" + 187 + "].png");
		    }
		    GameScreen.drawImageAt(GameCore.screen.imageCache[2][187], px, py, 0, GameCore.screen.getTable(2, 187));
		    if (!isNearPlayer(px, py)) {
			GameScreen.drawImageAt(GameCore.screen.imageCache[2][objId], px, py, 0, GameCore.screen.getTable(2, objId));
			break;
		    } else {
			GameScreen.drawImageAt(GameCore.screen.imageCache[2][objId], px, py, 0, GameCore.screen.getTable(2, objId));
			break;
		    }
		case 51:
		    if (GameCore.screen.imageCache[2][188] == null) {
			GameCore.screen.imageCache[2][188] = GameCore.loadImage("/img/ImgObject[" + 188 + "].png");
		    }
		    GameScreen.drawImageAt(GameCore.screen.imageCache[2][188], px, py, 0, GameCore.screen.getTable(2, 188));
		    if (!isNearPlayer(px, py)) {
			GameScreen.drawImageAt(GameCore.screen.imageCache[2][objId], px, py, 0, GameCore.screen.getTable(2, objId));
			break;
		    } else {
			GameScreen.drawImageAt(GameCore.screen.imageCache[2][objId], px, py, 0, GameCore.screen.getTable(2, objId));
			break;
		    }
		case 52:
		    // View index 0 alternates images 52 and 175 on even and odd turns. Indexes 1 to 3 use
		    // 176 + 2 * (index - 1) + turn parity, and higher indexes draw nothing.
		    if (view.index == 0) {
			if (GameCore.battleState.turnCount % 2 == 0) {
			    if (GameCore.screen.imageCache[2][52] == null) {
				GameCore.screen.imageCache[2][52] = GameCore.loadImage("/img/ImgObject[" + 52 + "].png");
			    }
			    GameScreen.drawImageAt(GameCore.screen.imageCache[2][52], px, py, 0, GameCore.screen.getTable(2, 52));
			    break;
			} else {
			    if (GameCore.screen.imageCache[2][175] == null) {
				GameCore.screen.imageCache[2][175] = GameCore.loadImage("/img/ImgObject[" + 175 + "].png");
			    }
			    GameScreen.drawImageAt(GameCore.screen.imageCache[2][175], px, py, 0, GameCore.screen.getTable(2, 175));
			    break;
			}
		    } else if (view.index <= 3) {
			// For view index 2 on an odd turn, the image is 176 + 2 + 1 = 179.
			if (GameCore.screen.imageCache[2][176 + (view.index - 1 << 1) + GameCore.battleState.turnCount % 2] == null) {
			    GameCore.screen.imageCache[2][176 + (view.index - 1 << 1) + GameCore.battleState.turnCount % 2]
				    = GameCore.loadImage("/img/ImgObject[" + (176 + (view.index - 1 << 1) + GameCore.battleState.turnCount % 2) + "].png");
			}
			GameScreen.drawImageAt(GameCore.screen.imageCache[2][176 + (view.index - 1 << 1) + GameCore.battleState.turnCount % 2],
				px, py, 0, GameCore.screen.getTable(2, 176 + (view.index - 1 << 1) + GameCore.battleState.turnCount % 2));
			break;
		    } else {
			break;
		    }
		case 66:
		    // Id 66 draws image 39 eleven pixels right of the cell, with mode 1.
		    if (GameCore.screen.imageCache[2][39] == null) {
			GameCore.screen.imageCache[2][39] = GameCore.loadImage("/img/ImgObject[" + 39 + "].png");
		    }
		    GameScreen.drawImageAt(GameCore.screen.imageCache[2][39], px + 11, py, 1, GameCore.screen.getTable(2, 39));
		    break;
		case 80:
		    GameScreen.drawImageAt(GameCore.screen.imageCache[2][objId], px, py, 0, GameCore.screen.getTable(2, objId));
		    break;
		case 88:
		case 89:
		case 90:
		case 91:
		    // A clear move bit shows the slot marker at the frameTable position, not at this cell.
		    // A set bit shows a three-frame animation, and only while blocked is set.
		    if (getMoveBit(triggerCells[zone][ci]) == 0) {
			int slot = objId - 88;
			if (GameCore.screen.unsignedShortAt(StageData.slotStats[view.state], slot * 3) > 0) {
			    // The marker alternates images 192 and 193 by turn parity.
			    if (GameCore.screen.imageCache[2][192 + GameCore.battleState.turnCount % 2] == null) {
				GameCore.screen.imageCache[2][192 + GameCore.battleState.turnCount % 2]
					= GameCore.loadImage("/img/ImgObject[" + (192 + GameCore.battleState.turnCount % 2) + "].png");
			    }
			    GameScreen.drawImageAt(GameCore.screen.imageCache[2][192 + GameCore.battleState.turnCount % 2],
				    view.frameTable[slot << 1], view.frameTable[(slot << 1) + 1],
				    0, GameCore.screen.getTable(2, 192 + GameCore.battleState.turnCount % 2));
			}
		    } else if (GameCore.battleState.blocked) {
			// The blocked animation cycles images 189, 190 and 191 on turnCount % 3.
			if (GameCore.screen.imageCache[2][189 + GameCore.battleState.turnCount % 3] == null) {
			    GameCore.screen.imageCache[2][189 + GameCore.battleState.turnCount % 3]
				    = GameCore.loadImage("/img/ImgObject[" + (189 + GameCore.battleState.turnCount % 3) + "].png");
			}
			GameScreen.drawImageAt(GameCore.screen.imageCache[2][189 + GameCore.battleState.turnCount % 3],
				px, py, 0, GameCore.screen.getTable(2, 189 + GameCore.battleState.turnCount % 3));
		    }
		    break;
		case 93:
		case 95:
		case 97:
		case 99:
		case 101:
		case 109:
		case 111:
		case 113:
		case 115:
		case 117:
		case 119:
		case 121:
		case 123:
		case 125:
		case 127:
		case 129:
		case 155:
		case 157:
		    // This group is drawn only while view.looping is set, and otherwise leaves the cell
		    // blank.
		    if (view.looping) {
			// Id 157 draws images 155 and 156 at px + 20 with mode 1, the same way as the 133
			// group below.
			if (157 == objId) {
			    if (GameCore.screen.imageCache[2][objId - 2] == null) {
				GameCore.screen.imageCache[2][objId - 2] = GameCore.loadImage("/img/ImgObject[" + (objId - 2) + "].png");
			    }
			    GameScreen.drawImageAt(GameCore.screen.imageCache[2][objId - 2], px + 20, py, 1, GameCore.screen.getTable(2, objId - 2));
			    if (GameCore.screen.imageCache[2][objId - 2 + 1] == null) {
				GameCore.screen.imageCache[2][objId - 2 + 1] = GameCore.loadImage("/img/ImgObject[" + (objId - 2 + 1) + "].png");
			    }
			    // (turnCount >> 1) % 2 bobs the top image by one pixel every two frames.
			    GameScreen.drawImageAt(GameCore.screen.imageCache[2][objId - 2 + 1], px + 20, py + (GameCore.battleState.turnCount >> 1) % 2, 1, GameCore.screen.getTable(2, objId - 2 + 1));
			} else {
			    // Other ids draw their own image plus image objId + 1 above it, bobbing one pixel.
			    // Ids 94, 126, 128 and 130 share image 108, and the odd-numbered next ids listed
			    // share 124.
			    GameScreen.drawImageAt(GameCore.screen.imageCache[2][objId], px, py, 0, GameCore.screen.getTable(2, objId));
			    if (GameCore.screen.imageCache[2][objId + 1] == null && (objId + 1 == 94 || objId + 1 == 126 || objId + 1 == 128 || objId + 1 == 130)) {
				GameCore.screen.imageCache[2][objId + 1] = GameCore.loadImage("/img/ImgObject[" + 108 + "].png");
			    }
			    if (GameCore.screen.imageCache[2][objId + 1] == null && (objId + 1 == 96 || objId + 1 == 98 || objId + 1 == 100 || objId + 1 == 102 || objId + 1 == 104)) {
				GameCore.screen.imageCache[2][objId + 1] = GameCore.loadImage("/img/ImgObject[" + 124 + "].png");
			    }
			    if (GameCore.screen.imageCache[2][objId + 1] == null && (objId + 1 == 110 || objId + 1 == 112 || objId + 1 == 114 || objId + 1 == 116 || objId + 1 == 118 || objId + 1 == 120 || objId + 1 == 122)) {
				GameCore.screen.imageCache[2][objId + 1] = GameCore.loadImage("/img/ImgObject[" + 124 + "].png");
			    }
			    if (GameCore.screen.imageCache[2][objId + 1] == null) {
				GameCore.screen.imageCache[2][objId + 1] = GameCore.loadImage("/img/ImgObject[" + (objId + 1) + "].png");
			    }
			    GameScreen.drawImageAt(GameCore.screen.imageCache[2][objId + 1], px, py + (GameCore.battleState.turnCount >> 1) % 2, 0, GameCore.screen.getTable(2, objId + 1));
			}
			drawStatusIcons(px, py);
		    }
		    break;
		case 103:
		case 107:
		case 131:
		case 135:
		case 139:
		case 143:
		case 147:
		case 151:
		case 159:
		case 163:
		case 167:
		    // Each id draws its own image plus objId + 1 bobbing on top. Next ids 136 and 152
		    // share image 132.
		    GameScreen.drawImageAt(GameCore.screen.imageCache[2][objId], px, py, 0, GameCore.screen.getTable(2, objId));
		    if (GameCore.screen.imageCache[2][objId + 1] == null && (objId + 1 == 136 || objId + 1 == 152)) {
			GameCore.screen.imageCache[2][objId + 1] = GameCore.loadImage("/img/ImgObject[" + 132 + "].png");
		    }
		    if (GameCore.screen.imageCache[2][objId + 1] == null) {
			GameCore.screen.imageCache[2][objId + 1] = GameCore.loadImage("/img/ImgObject[" + (objId + 1) + "].png");
		    }
		    GameScreen.drawImageAt(GameCore.screen.imageCache[2][objId + 1], px, py + (GameCore.battleState.turnCount >> 1) % 2, 0, GameCore.screen.getTable(2, objId + 1));
		    break;
		case 105:
		    // Like the group above, but without shared images, and the status icons are added.
		    GameScreen.drawImageAt(GameCore.screen.imageCache[2][objId], px, py, 0, GameCore.screen.getTable(2, objId));
		    if (GameCore.screen.imageCache[2][objId + 1] == null) {
			GameCore.screen.imageCache[2][objId + 1] = GameCore.loadImage("/img/ImgObject[" + (objId + 1) + "].png");
		    }
		    GameScreen.drawImageAt(GameCore.screen.imageCache[2][objId + 1], px, py + (GameCore.battleState.turnCount >> 1) % 2, 0, GameCore.screen.getTable(2, objId + 1));
		    drawStatusIcons(px, py);
		    break;
		case 133:
		case 137:
		case 141:
		case 145:
		case 149:
		case 153:
		case 161:
		case 165:
		case 169:
		    // Draws images objId - 2 and objId - 1 at px + 20 with mode 1, so id 137 shows images
		    // 135 and 136.
		    if (GameCore.screen.imageCache[2][objId - 2] == null) {
			GameCore.screen.imageCache[2][objId - 2] = GameCore.loadImage("/img/ImgObject[" + (objId - 2) + "].png");
		    }
		    GameScreen.drawImageAt(GameCore.screen.imageCache[2][objId - 2], px + 20, py, 1, GameCore.screen.getTable(2, objId - 2));
		    if (GameCore.screen.imageCache[2][objId - 2 + 1] == null) {
			GameCore.screen.imageCache[2][objId - 2 + 1] = GameCore.loadImage("/img/ImgObject[" + (objId - 2 + 1) + "].png");
		    }
		    GameScreen.drawImageAt(GameCore.screen.imageCache[2][objId - 2 + 1], px + 20, py + (GameCore.battleState.turnCount >> 1) % 2, 1, GameCore.screen.getTable(2, objId - 2 + 1));
		    break;
		case 182:
		    // Draws image 81 with image 38 + view.index from cache 11 offset by 8 and 3 pixels.
		    if (GameCore.screen.imageCache[2][81] == null) {
			GameCore.screen.imageCache[2][81] = GameCore.loadImage("/img/ImgObject[" + 81 + "].png");
		    }
		    GameScreen.drawImageAt(GameCore.screen.imageCache[2][81], px, py, 0, GameCore.screen.getTable(2, 81));
		    GameScreen.drawImageAt(GameCore.screen.imageCache[11][38 + view.index], px + 8, py + 3, 0, GameCore.screen.getTable(11, 38 + view.index));
		    break;
		case 185:
		    // Id 185 alternates images 185 and 186 by turn parity.
		    if (GameCore.screen.imageCache[2][objId + GameCore.battleState.turnCount % 2] == null) {
			GameCore.screen.imageCache[2][objId + GameCore.battleState.turnCount % 2]
				= GameCore.loadImage("/img/ImgObject[" + (objId + GameCore.battleState.turnCount % 2) + "].png");
		    }
		    GameScreen.drawImageAt(GameCore.screen.imageCache[2][objId + GameCore.battleState.turnCount % 2],
			    px, py, 0, GameCore.screen.getTable(2, objId + GameCore.battleState.turnCount % 2));
		    break;
		default:
		    // Other ids draw the image that loadObjectImage placed in their slot.
		    GameScreen.drawImageAt(GameCore.screen.imageCache[2][objId], px, py, 0, GameCore.screen.getTable(2, objId));
		    break;
	    }
	}
    }

    /**
     * Returns true when player 0's cell is within one column of the object's cell and on its row
     * or up to two rows above.
     */
    private static boolean isNearPlayer(int x, int y) {
	int cx = x / 20, cy = y / 20;
	int px = GameCore.playerData.actors[0].attackStats[0] / 20, py = GameCore.playerData.actors[0].attackStats[1] / 20;

	// For an object at cell (5,7), player cells from (4,5) to (6,7) return true.
	for (int dy = -2; dy <= 0; dy++) {
	    for (int dx = -1; dx <= 1; dx++) {
		if (cx + dx == px && cy + dy == py) {
		    return true;
		}
	    }
	}
	return false;
    }

    /**
     * Advances each kind 0 or 1 event by one tick. When the timer reaches the event's limit, it
     * swaps the object at the event's cell and sets a new limit. Other kinds are skipped.
     */
    final void updateEvents() {
	short[] cells;

	int timer;
	for (int kind, ei = 0; ei < eventCount; ei++) {
	    switch (kind = GameCore.screen.unsignedShortAt(objectEvents[ei], 0)) {
		case 0:
		case 1:
		    // The timer is compared after incrementing, so a limit of 60 fires on the 60th call
		    // after a reset.
		    if ((timer = GameCore.screen.unsignedShortAt(objectEvents[ei], 3) + 1) >= GameCore.screen.unsignedShortAt(objectEvents[ei], 4)) {
			int x = GameCore.screen.unsignedShortAt(objectEvents[ei], 1);
			int y = GameCore.screen.unsignedShortAt(objectEvents[ei], 2);
			// Kind 0, seeded with 92, cycles 92, 183, 184, 92. Kind 1, seeded empty, cycles empty,
			// 78, 185, empty. The stored values are these ids plus one.
			switch (GameCore.screen.unsignedShortAt(cellObjects, x + y * stageWidth) - 1) {
			    // An empty cell becomes 78 only for kind 1. Both kinds get a short limit of 13.
			    case -1:
				if (1 == kind) {
				    {
					short[] alias;
					(alias = cells = cellObjects)[x + y * stageWidth] = (short) 79;
				    }
				}
				objectEvents[ei][4] = 13;
				break;
			    // 78 becomes hazard 185 for a random time.
			    case 78:
				{
				    short[] alias;
				    (alias = cells = cellObjects)[x + y * stageWidth] = (short) 186;
				}
				objectEvents[ei][4] = (short) GameCore.screen.randomInRange(52, 104);
				break;
			    // 92 becomes 183 with a short limit of 13.
			    case 92:
				{
				    short[] alias;
				    (alias = cells = cellObjects)[x + y * stageWidth] = (short) 184;
				}
				objectEvents[ei][4] = (short) 13;
				break;
			    // 183 becomes hazard 184 for a random time.
			    case 183:
				{
				    short[] alias;
				    (alias = cells = cellObjects)[x + y * stageWidth] = (short) 185;
				}
				objectEvents[ei][4] = (short) GameCore.screen.randomInRange(52, 104);
				break;
			    // Hazard 184 returns to 92, which closes the kind 0 cycle.
			    case 184:
				{
				    short[] alias;
				    (alias = cells = cellObjects)[x + y * stageWidth] = (short) 93;
				}
				objectEvents[ei][4] = (short) GameCore.screen.randomInRange(52, 104);
				break;
			    // Hazard 185 empties the cell, which closes the kind 1 cycle.
			    case 185:
				{
				    short[] alias;
				    (alias = cells = cellObjects)[x + y * stageWidth] = (short) 0;
				}
				objectEvents[ei][4] = (short) GameCore.screen.randomInRange(52, 104);
				break;
			    default:
				break;
			}
			// The timer restarts even when the cell held an id not listed above and nothing was
			// swapped.
			timer = 0;
		    }
		    objectEvents[ei][3] = (short) timer;
		    break;
		default:
		    break;
	    }
	}
    }

    /**
     * Places object value at (x, y), storing value + 1, and always sets the cell's move bit.
     */
    final void setCell(int x, int y, int value) {
	int idx = x + y * stageWidth;
	{
	    short[] alias;
	    (alias = cellObjects)[idx] = (short) (value + 1);
	}
	setMoveBit(idx, 1);
    }

    /**
     * Empties the cell. The move bit is cleared only when flag is true, so a false flag keeps the
     * bit as it was.
     */
    final void clearCell(int x, int y, boolean flag) {
	int idx = x + y * stageWidth;
	{
	    short[] alias;
	    (alias = cellObjects)[idx] = (short) 0;
	}
	if (flag) {
	    setMoveBit(idx, 0);
	}
    }

    /**
     * Empties matching cells on the view grid and clears their move bits. id is compared with the
     * stored value, so it must be the object id plus one.
     */
    final void removeObjectId(int id) {
	for (int y = 0; y < view.pos[1]; y++) {
	    for (int x = 0; x < view.pos[0]; x++) {
		if (GameCore.screen.unsignedShortAt(cellObjects, y * view.pos[0] + x) == id) {
		    clearCell(x, y, true);
		    // The break leaves only the inner loop, so at most the first match in each row is
		    // cleared.
		    break;
		}
	    }
	}
    }

    /**
     * Draws one status icon 10 pixels right of and 15 pixels above an object, chosen from the
     * entry that findMatchingIndex returns for the object's cell. A negative result draws nothing.
     */
    private static void drawStatusIcons(int px, int py) {
	int c = GameScreen.findMatchingIndex(px / 20, py / 20);
	int variant = 0;
	// Results of 11 or more map to entry c - 11 with variant 1, so 13 becomes entry 2, variant 1.
	if (c >= 11) {
	    c -= 11;
	    variant = 1;
	}
	if (c < 0) {
	    return;
	}
	// Icons 194 to 196 are loaded together before any of them is drawn.
	for (int id = 194; id < 197; id++) {
	    if (GameCore.screen.imageCache[2][id] == null) {
		GameCore.screen.imageCache[2][id] = GameCore.loadImage("/img/ImgObject[" + id + "].png");
	    }
	}
	// spriteSizes value 0 shows icon 194 only for variant 0. Value 1 picks between 195 and 196,
	// and any other value draws nothing.
	switch (GameCore.screen.unsignedShortAt(GameData.spriteSizes, c)) {
	    case 0:
		if (variant == 0) {
		    GameScreen.drawImageAt(GameCore.screen.imageCache[2][194], px + 10, py - 15, 0, GameCore.screen.getTable(2, 194));
		}
		break;
	    case 1:
		// When the npcTable entry's first word is not 3, hasFlag picks 196 over 195. When it is 3,
		// only variant 1 draws 196.
		if (3 != GameCore.screen.unsignedShortAt(GameData.npcTable[c], 0)) {
		    if (GameScreen.hasFlag(c)) {
			GameScreen.drawImageAt(GameCore.screen.imageCache[2][196], px + 10, py - 15, 0, GameCore.screen.getTable(2, 196));
		    } else {
			GameScreen.drawImageAt(GameCore.screen.imageCache[2][195], px + 10, py - 15, 0, GameCore.screen.getTable(2, 195));
		    }
		} else if (variant != 0) {
		    GameScreen.drawImageAt(GameCore.screen.imageCache[2][196], px + 10, py - 15, 0, GameCore.screen.getTable(2, 196));
		}
		break;
	    default:
		break;
	}
    }
}

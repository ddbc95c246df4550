#!/usr/bin/env python3
"""Writes the program's data files into src/main/resources/ (layouts: FORMATS.md beside this file).

Files: SPriteData.dat, SPriteInfo.dat, AnimationInfo.dat, AnimationData.dat, MapData0-8.dat,
Map_MoveInfo.dat, Map_Object0-8.dat, Event_Script.dat (all little-endian signed 16-bit words),
Talk_String.txt (UTF-8).
"""
import os
import struct
import sys

OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
SEP = -999  # page / script separator used by every split loop


def write_words(name, words):
    data = b"".join(struct.pack("<h", w) for w in words)
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)
    return len(words)


def paged(pages):
    """Pages joined by -999, plus one pad word: the split loops stop one word short of the end."""
    out = []
    for i, p in enumerate(pages):
        assert len(p) >= 1, "an empty page would make two -999 in a row (the second is read as data)"
        assert SEP not in p
        if i:
            out.append(SEP)
        out.extend(p)
    out.append(0)  # never stored
    return out


# ---------------------------------------------------------------- sprites and animations
# Sprite pieces use format 1 (kind, image, dx, dy): drawn at (x - dx*signs[side], y + dy) with
# signs = {-1, 1}; dx = -w/2 centres an image of width w on x, flipped or not.
HERO_W, HERO_H = 20, 32      # hero is drawn at (feet x, feet y - 16): dy = 16 - H
MON_W, MON_H = 24, 24        # monsters are drawn at (feet x, feet y): dy = -H
FX_W, FX_H = 16, 16

sprites = [
    # (format, [pieces]) piece = (kind, image, dx, dy); kind 0 = bank 3 ImgDamAct,
    # kind 2 = bank 8 ImgEtcEffect, kind 4 = bank 6 ImgMonNormal
    (1, [(0, 0, -HERO_W // 2, 16 - HERO_H)]),   # 0 hero stand / walk frame A  ImgDamAct[0]
    (1, [(0, 1, -HERO_W // 2, 16 - HERO_H)]),   # 1 hero walk frame B          ImgDamAct[1]
    (1, [(0, 2, -HERO_W // 2, 16 - HERO_H)]),   # 2 hero attack                ImgDamAct[2]
    (1, [(4, 0, -MON_W // 2, -MON_H)]),         # 3 monster frame A            ImgMonNormal[0]
    (1, [(4, 1, -MON_W // 2, -MON_H)]),         # 4 monster frame B            ImgMonNormal[1]
    (1, [(2, 0, -FX_W // 2, -FX_H // 2)]),      # 5 effect                     ImgEtcEffect[0]
]
PAIR_SIZES = [2, 4]  # GameTables.pairSizes

sprite_data, sprite_info = [], []
for fmt, pieces in sprites:
    sprite_info += [fmt, len(sprite_data), len(pieces)]
    for p in pieces:
        assert len(p) == PAIR_SIZES[fmt]
        sprite_data += list(p)

# Frame runs in AnimationData (frame kind 0: one word per frame, the sprite id).
runs = {
    "stand": [0, 0],
    "walk": [0, 1, 0, 1],
    "attack": [2, 2, 2, 2, 2, 0],
    "hero": [0, 0, 0, 0],
    "monster": [3, 4, 3, 4],
    "effect": [5, 5, 5, 5],
}
anim_data, run_start = [], {}
for key, frames in runs.items():
    run_start[key] = len(anim_data)
    anim_data += frames

N_ANIM = 300  # ids 0..299: the highest id the drawing code names is 281 (843 / 3)
EFFECT_IDS = {180, 183, 189, 190, 192, 218, 279}


def anim_class(a):
    if a in EFFECT_IDS:
        return "effect"
    if 54 <= a <= 132 or 160 <= a <= 171:  # getFrameId's monster ids, death 64/107+/127, hurt 128+
        return "monster"
    if a <= 11:        # standing: min(2, facing - 1) + weaponLevel * 3
        return "stand"
    if a <= 23:        # walking: min(14, facing + 11) + weaponLevel * 3
        return "walk"
    if a <= 53:        # attacks (priceTable gives 36..40 for weapon level 2)
        return "attack"
    return "hero"


anim_info = []
for a in range(N_ANIM):
    c = anim_class(a)
    anim_info += [0, run_start[c], len(runs[c])]   # kind 0, start, frame count

# ---------------------------------------------------------------- stage 6 (the town a new game enters)
STAGE = 6
W, H = 20, 15
FLOOR, WALL = 0, 63


def walled(w, h, top):
    """Floor inside a wall round the map (the top `top` rows are wall); returns tiles and move bits."""
    tiles = [[FLOOR] * w for _ in range(h)]
    block = [[0] * w for _ in range(h)]
    for y in range(h):
        for x in range(w):
            if x in (0, w - 1) or y < top or y == h - 1:
                tiles[y][x] = WALL
                block[y][x] = 1
    return tiles, block


tiles, block = walled(W, H, 2)
for x in range(2, 8):          # a fence in the middle of the town
    tiles[8][x] = WALL
    block[8][x] = 1
# Doors (objects 88-91 = door slots 0-3, StageData.slotStats/slotIds): a gap in the wall. enterLevel
# clears the move bit of every door cell (toggleSwitchCells(1, 1)) and closes slots 89 and 90 on
# stage 6 before chapter 5 (and 88 in chapter 2), so stage 6 uses slot 0.
# A hero pushing into a wall slides toward a free cell up to five cells along it (GameWorld.moveActor
# detours), so the door keeps away from row 4, where NewGameTest walks into the east wall.
DOOR = (88, 19, 11)            # east wall -> stage 7, entered facing right
tiles[11][19] = FLOOR
block[11][19] = 0

objects = [  # (type, x, y); every one of them blocks (tryInteract needs move bit 1 there)
    (95, 3, 2),    # interaction type 52 "配饰老板"  -> openItemMenu (shopType 1)
    (97, 7, 2),    # interaction type 53 "装备老板"  -> openSkillMenu (shopType 0)
    (99, 11, 2),   # interaction type 54 "道具老板"  -> openForgeMenu (shopType 2)
    (101, 15, 2),  # interaction type 55 "铁匠"      -> screen 18 (smithy)
    (139, 4, 5),   # interaction type 72 NPC        -> loadEvent(5, 5) while chapter < 3
    (46, 15, 10),  # interaction type 48 chest (no lock)
    (46, 17, 12),  # interaction type 48 chest (lock pins: needs the master key)
    (46, 17, 5),   # interaction type 48 chest (empty: ChestData contents kind 0)
    DOOR,
]

START = (9, 5, 2)          # hero tile x, y, facing (2 = down)
MONSTER = (5, 10, 11, 1)   # actor type 5 (野狼, main quest 0's prey), tile x, y, direction


def pages(w, h, tiles, block, objects):
    """The stage's MapData, Map_MoveInfo and Map_Object pages."""
    for t, x, y in objects:
        assert block[y][x] == 0
        block[y][x] = 1
    move = [0] * ((w * h + 7) // 8)
    for y in range(h):
        for x in range(w):
            c = x + y * w
            if block[y][x]:
                move[c // 8] |= 1 << (c % 8)
    assert len(move) <= 210
    return [tiles[y][x] for y in range(h) for x in range(w)], move, [v for o in objects for v in o]


# ---------------------------------------------------------------- stage 7 (the smallest map: one screen)
STAGE2 = 7
W2, H2 = 16, 12
tiles2, block2 = walled(W2, H2, 1)
DOOR2 = (88, 0, 6)             # west wall -> back to stage 6, entered facing left
tiles2[6][0] = FLOOR
block2[6][0] = 0

stages = {STAGE: pages(W, H, tiles, block, objects), STAGE2: pages(W2, H2, tiles2, block2, [DOOR2])}

# ---------------------------------------------------------------- talk strings
texts = {}
# event 0, group 0 (lines = texts[0..17])
texts[0] = "清晨，村子里很安静。"
texts[1] = "今天也要好好练功！"
texts[2] = "先去和村里人打个招呼吧。"
# event 5, group 5 (lines = texts[192..203])
texts[192] = "你好，年轻人。"
texts[193] = "村外有怪物出没，要小心。"
texts[194] = "知道了，谢谢！"
n_texts = max(texts) + 1
for t in texts.values():
    assert "#" not in t

# ---------------------------------------------------------------- event scripts
N_SCRIPTS = 394  # EventScript.loadEvent: short[394][589] (was [98] in the first commit)
END = [255]
scripts = [list(END) for _ in range(N_SCRIPTS)]
scripts[0] = [
    42, 0,                                    # 42: story crawl of EventScript.storyText[0] (OK held: faster, RSOFT: skip)
    0, STAGE + 1, START[0], START[1], 0,      # 0: pendingIds = (stage+1, x, y, 1); enterLevel(false)
    26, 0, START[0], START[1], START[2],      # 26: placePlayer(x, y, facing)
    22, MONSTER[0], MONSTER[1], MONSTER[2], MONSTER[3],  # 22: spawnActor(type, x, y, dir)
    21, 41, 0, 0,                             # 21: talk, speaker 41 (no name box), line 0
    21, 0, 0, 1,                              # 21: talk, speaker 0 (monsterNames[0]), line 1
    21, 0, 0, 2,
    32, 0, 0,                                 # 32: main quest 0 (chapterTitles/chapterTexts[0]); OK closes the panel
    255,                                      # end: back to the field (screen 14)
]
scripts[1] = [                                # the hero killed while the main quest is 0 (GameWorld.applyDamage)
    16,                                       # 16: HP and MP refilled
    255,
]
scripts[2] = [                                # main quest 0 finished: two 野狼 killed (GameScreen.advanceMission)
    34, 0, 0,                                 # 34: rewards of GameData.eventTable[0] (panel; OK closes it); main quest -1
    255,
]
scripts[5] = [
    21, 72, 0, 0,                             # speaker 72 = npcNames[30], the NPC's own name
    21, 72, 0, 1,
    21, 0, 0, 2,
    255,
]
scripts[56] = [                               # level change through a door (GameScreen.update)
    3, 1, 8,                                  # fade out (mode 1) over 8 updates
    5,                                        # wait for the fade
    55,                                       # enterLevel(true) from pendingIds
    4, 1, 8,                                  # fade in
    5,
    255,
]
ARG_COUNTS = [5, 1, 2, 3, 3, 1, 2, 1, 3, 1, 3, 2, 2, 2, 2, 1, 1, 4, 2, 2, 2, 4, 5, 3, 5, 4, 5, 3,
              3, 4, 4, 3, 3, 2, 3, 3, 3, 3, 2, 2, 1, 1, 2, 2, 2, 3, 2, 2, 1, 4, 3, 2, 1, 1, 2, 1,
              1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1]


def check_script(s):
    i = 0
    while True:
        op = s[i]
        assert all(0 <= v <= 255 for v in s), "script words are read as their low byte"
        if op == 255:
            assert i == len(s) - 1
            return
        i += ARG_COUNTS[op]
        assert i < len(s)


for s in scripts:
    check_script(s)
    assert len(s) <= 589
# talk lines used exist
assert all(texts.get(i) for i in (0, 1, 2, 192, 193, 194))


def main():
    os.makedirs(OUT, exist_ok=True)
    write_words("SPriteData.dat", sprite_data)
    write_words("SPriteInfo.dat", sprite_info)
    write_words("AnimationInfo.dat", anim_info)
    write_words("AnimationData.dat", anim_data)

    # MapData0..7 hold ten stage pages each, MapData8 thirteen (stages 80..92).
    for f in range(9):
        n = 13 if f == 8 else 10
        tpages = [[0] for _ in range(n)]
        opages = [[0] for _ in range(n)]
        for st, (stage_tiles, _, stage_objects) in stages.items():
            if f == st // 10:
                tpages[st % 10] = stage_tiles
                opages[st % 10] = stage_objects
        write_words("MapData%d.dat" % f, paged(tpages))
        write_words("Map_Object%d.dat" % f, paged(opages))

    # Map_MoveInfo: one page per stage id 0..92, indexed by stage number.
    mpages = [[0] for _ in range(93)]
    for st, (_, move_words, _) in stages.items():
        mpages[st] = move_words
    write_words("Map_MoveInfo.dat", paged(mpages))

    write_words("Event_Script.dat", paged(scripts))

    # Talk_String.txt: one skipped first character (a BOM), then lines each ended by "#\r\n";
    # splitStrings skips two characters after every '#'.
    parts = [texts.get(i, "") for i in range(n_texts)]
    body = "\ufeff" + "".join(p + "#\r\n" for p in parts)
    with open(os.path.join(OUT, "Talk_String.txt"), "wb") as f:
        f.write(body.encode("utf-8"))

    print("stage %d: %dx%d, %d objects, start %s, monster %s" % (STAGE, W, H, len(objects), START, MONSTER))
    for y in range(H):
        row = ""
        for x in range(W):
            ch = "#" if tiles[y][x] == WALL else "."
            for t, ox, oy in objects:
                if (ox, oy) == (x, y):
                    ch = {95: "A", 97: "E", 99: "I", 101: "S", 139: "N", 46: "C", 88: "D"}[t]
            if (x, y) == START[:2]:
                ch = "@"
            if (x, y) == MONSTER[1:3]:
                ch = "M"
            row += ch
        print("  %2d %s" % (y, row))


if __name__ == "__main__":
    main()

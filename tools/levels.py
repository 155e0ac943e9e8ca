#!/usr/bin/env python3
"""Writes the level resources into src/main/resources, named by decimal resource id.

Every file: four ints, a short count, entries starting with a version byte 0 (big-endian, as
DataInputStream reads). Formats: TileCache.java, LevelConfig.java, BlockData.java, DataChunk.java.
Run from the project root: python3 tools/levels.py
"""
import os
import struct

OUT = 'src/main/resources'
TILE_CACHE = 458975
LEVEL_FILES = [458766, 458770, 458776, 458781, 458786, 458791, 458797, 458802, 458807, 458813,
               458818, 458823, 458828, 458834, 458839, 458844, 458849, 458855, 458860, 458865,
               458870, 458875, 458881, 458886, 458891, 458899, 458905, 458910, 458920, 458925,
               458930, 458935, 458940, 458945, 458950, 458955, 458960, 458965, 458970, 458915,
               458896]  # GameData.levelFiles
REWARD_LEVELS = [5, 10, 15, 19, 23, 27]  # GameData.rewardLevels

FLOOR_COLORS = {0: 0x88bbee, 9: 0x3a2a1a, 23: 0x606060, 30: 0x2f6f2f, 57: 0xdd2200}
KIND_COLORS = {1: 0x8b5a2b, 2: 0x6e4520, 3: 0xa0522d, 4: 0x808080, 5: 0x303030, 7: 0xb08040,
               8: 0x6a5a4a, 11: 0xffd700, 12: 0x00c0c0, 13: 0x4060ff, 14: 0x8040ff, 24: 0x3399ff,
               26: 0xc8a060, 27: 0xd8b070, 28: 0xe8c080, 49: 0xff00ff, 50: 0xd2691e, 51: 0x228b22,
               52: 0xffee55, 53: 0x400000, 54: 0xa0a060}
for k in range(31, 39):
    KIND_COLORS[k] = 0xc0a000 + (k - 31) * 0x080800

# map character: (cell kind, floor tile or None for the default: sky above row 4, else 9)
CHARS = {'.': (-1, None), 'a': (1, None), 'b': (2, None), 'c': (3, None), 'R': (4, None),
         '#': (5, None), 't': (7, None), 'C': (11, None), 'E': (12, None), 'S': (13, None),
         'T': (14, None), 's': (24, None), 'w': (26, None), 'v': (27, None), 'u': (28, None),
         'W': (49, None), 'X': (50, None), 'h': (51, None), 'n': (52, None), 'x': (53, None),
         'L': (54, None), '~': (-1, 57), '=': (-1, 23), '%': (1, 30), 'm': (-1, 30)}
for d in range(1, 9):
    CHARS[str(d)] = (30 + d, None)

MAPS = {
    'tutorial': """..........|..........|..........|.C..E..S..|#aaa.aaaa#|#aa1.aaaa#|#aaa.a2aa#|#aaaaaaaa#|
                #a3aaaRaa#|#aaaaaaaa#|#aa4aaaaa#|#aaaaaa5a#|#aaaaaaaa#|##########""",
    'plain': """............|............|............|..S..E...C..|#aaaa.aaaaa#|#aa1a.aaRaa#|#aaaatttaaa#|
             #a2aaaaaa3a#|#aaaRaaaaaa#|#aaaaaa4aaa#|#aRaaaaaaaa#|#aa5aauaaRa#|#aaaaavaaaa#|
             #a6aaawaa7a#|#aaaaaaaaaa#|############""",
    'reward': """............|............|............|..S..E...C..|#aaaa.aaaaa#|#aa1a.aaRaa#|#aaaatttaaa#|
              #a2aaaaaa3a#|#aaaRaaaaaa#|#aaaaaa4aaa#|#aRaaaaaaaa#|#aa5aaaaaRa#|#aaaaaaaaaa#|
              #a6aaaaaa7a#|#aaaaaaaaWa#|############""",
    'hazard': """............|............|............|.T...E..C...|#aaaaLaaaaa#|#aaaaLa6aaa#|#ahhaLaaaRa#|
              #ahaa.aaaaa#|#aaa...aa7a#|#a8a.~.aaaa#|#aaa===aaha#|#aRaaaaaaaa#|#aa%%%aa8aa#|
              #aamm.saaaa#|#axaaaaaa1a#|#aaaRaaaaaa#|#aaaaa2aaaa#|############""",
    'narrow': """.......|.......|.......|.E..S..|#a.aaa#|#a.a1a#|#a.aaa#|#aaa2a#|#aRaaa#|#a3aaa#|#aaaCa#|
              #a4aaa#|#aaaaa#|#######""",
    'deep': """............|............|............|..C..E..S...|#aaaaaaaaaa#|#aa1aaaaRaa#|#aaaaa2aaaa#|
            #aRaaaaaaaa#|#aaaa3aaaaa#|#a4aaaaaaRa#|#aaaaaaa5aa#|#aaRaaaaaaa#|#a6aaaaaaaa#|
            #aaaaaRaaaa#|#aaa7aaaaaa#|#aaaaaaa8aa#|#aaaa...aaa#|#aaaa..T.aa#|#aaaa...aaa#|############""",
    # Bonus shaft: rows 0-1 columns 0-3 are the obstacle tiles of kinds 0-3, row 2 column 0 the
    # kind-6 tile and column 1 the kind-7 tile (GameScreen.loadLevel); row 10 repeats below.
    'bonus': """bR1X...|cR2X...|n8.....|#..E..#|#a...a#|#aaaaa#|#aa1aa#|#aaaaa#|#a2aaa#|#aaaaa#|#a%a%a#|
             #aaaaa#""",
}

# per map: start, spawns (col, row, kind), pickups (col, row), triggers (col, row, kind, text id,
# movement tier 0-6, 1 = starts off). Triggers are reached in order; tier 4 allows down only.
EXTRAS = {
    'tutorial': dict(start=(4, 3), pickups=[(2, 9)],
                     triggers=[(4, 3, 0, 328, 4, 0), (4, 4, 0, 329, 4, 0), (4, 5, 3, 330, 4, 0),
                               (4, 6, 0, 331, 6, 0)]),
    'plain': dict(start=(5, 3), spawns=[(10, 14, 50), (5, 5, 52)]),
    'reward': dict(start=(5, 3), spawns=[(2, 12, 50)], triggers=[(5, 5, 2, 332, 6, 0)]),
    'hazard': dict(start=(5, 3), spawns=[(5, 8, 50)], pickups=[(5, 13)],
                   triggers=[(5, 7, 0, 331, 6, 1), (5, 9, 1, 331, 6, 1)]),  # the warning, then the pool
    'narrow': dict(start=(2, 4), spawns=[(2, 12, 50)], pickups=[(5, 12), (1, 7)],
                   triggers=[(2, 5, 0, 328, 6, 0), (2, 6, 0, 330, 6, 0)]),
    'deep': dict(start=(5, 16), spawns=[(9, 16, 50)], pickups=[(7, 18)]),
    'bonus': dict(start=(3, 4)),
}

SLOTS = [1, 1, 2, 2, 3, 3, 4, 1, 1, 2, 2, 3, 3, 0, 1, 2, 3, 1, 4]  # LevelConfig.itemSlot0..18


def head(a=0, b=0, c=0, d=0, count=0):
    return struct.pack('>iiiih', a, b, c, d, count)


files = {}  # content -> id, so that levels share identical layer resources
next_id = [TILE_CACHE + 1]


def resource(data):
    if data not in files:
        files[data] = next_id[0]
        next_id[0] += 1
    return files[data]


def grids(name):
    rows = [r.strip() for r in MAPS[name].split('|')]
    w = len(rows[0])
    assert all(len(r) == w for r in rows), name
    kinds, floors = b'', b''
    for y, r in enumerate(rows):
        kinds += b'\0' + bytes(CHARS[ch][0] & 255 for ch in r)
        floors += b'\0' + bytes((CHARS[ch][1] if CHARS[ch][1] is not None else 0 if y < 4 else 9)
                                for ch in r)
    h = len(rows)
    return resource(head(w, h, 0, 0, h) + floors), resource(head(w, h, 0, 0, h) + kinds)


def layers(name, with_rates):
    floor, kinds = grids(name)
    x = EXTRAS[name]
    out = [(0, floor), (1, kinds)]
    if with_rates:
        out.append((3, resource(struct.pack('>iiiih', 3, 5, 250, 60, 3)
                                + b''.join(b'\0' + struct.pack('>i', r) for r in (20, 30, 40))
                                + struct.pack('>ii', 1, 4))))
    for kind, key, fmt in ((6, 'spawns', 'BBB'), (7, 'pickups', 'BB'), (8, 'triggers', '>BBBhBB')):
        if x.get(key):
            out.append((kind, resource(head(count=len(x[key]))
                                       + b''.join(b'\0' + struct.pack(fmt, *e) for e in x[key]))))
    return out


def level(n):
    if n == len(LEVEL_FILES) - 1:
        name = 'bonus'
    elif n == 0:
        name = 'tutorial'
    elif n in REWARD_LEVELS:
        name = 'reward'
    else:
        name = ['plain', 'hazard', 'narrow', 'deep'][(n - 1) // 3 % 4]
    x = EXTRAS[name]
    flags = (0 if n == 0 else 0xff) | (0x100 if name == 'deep' else 0)
    data = head(n % 3, 0, 0 if n == 0 else 24 + n, flags)[:-2]
    entries = layers(name, name not in ('tutorial', 'bonus'))
    data += struct.pack('>h', len(entries)) + b''.join(struct.pack('>BBi', 0, k, i) for k, i in entries)
    # GameScreen does not shift the start by the centring pad (as it does pickups, triggers and
    # spawns), so it is stored in the columns of the widened map (240-px screen: 9 columns).
    w = len(MAPS[name].split('|')[0])
    data += struct.pack('>BBB', x['start'][0] + (max(w, 240 // 28 + 1) - w) // 2, x['start'][1],
                        5 if n == 0 else 3)
    data += struct.pack('>iii', 4000 + 1000 * n, 9000 + 2000 * n, 16000 + 3000 * n)
    count_a, count_b = (0, 0) if n < 2 else (2, 0) if n < 6 else (2, 1)
    data += struct.pack('>BiiBii', count_a, 30, 80, count_b, 60, 120)
    data += bytes(SLOTS) + bytes([3 if n == 0 else 2, 1, 1, 1, 1])
    return data, name


def main():
    os.makedirs(OUT, exist_ok=True)
    for f in os.listdir(OUT):  # level data are the type-7 resources: (7 << 16) | index
        if f.isdigit() and int(f) >> 16 == 7:
            os.remove(os.path.join(OUT, f))
    rows = [sorted(FLOOR_COLORS.items()), sorted(KIND_COLORS.items())]
    cache = head(count=len(rows)) + b''.join(
        b'\0' + bytes([len(r)]) + b''.join(struct.pack('>Bi', i, c) for i, c in r) for r in rows)
    out = {TILE_CACHE: cache}
    for n, res in enumerate(LEVEL_FILES):
        out[res], name = level(n)
        print(n, res, name)
    for data, res in files.items():
        out[res] = data
    for res, data in out.items():
        with open(os.path.join(OUT, str(res)), 'wb') as f:
            f.write(data)


main()

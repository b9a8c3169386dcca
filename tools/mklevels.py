#!/usr/bin/env python3
"""Writes the level files /l0 .. /l5 (levels 3 and 4 share /l3) for GameCanvas.loadLevelStep.

write_levels(outdir) is called by mkdata.py; run on its own it writes into src/main/resources.
Block layout (see the comment above loadLevelStep):
  0  map width, map height, back map width, then (sprite slot, block) pairs of the banks
  1  front tile ids (255 empty)   2  back tile ids   3  tile types, two nibbles a byte, low first
  4  front tile bank   5  back tile bank   6  cutscene scripts   7  text table 2
  8+ one block per level of the file: level id, mode, wave scene, wave size, overlay count,
     overlays (column, row, tile), actors (kind u32, slot s8, x u16, y u16, n u8, n props s16)
  then the sprite banks. Positions are in units of 16 to a tile; sizes in props are in map
  pixels, 11 to a tile.
"""
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
from mkdata import pack_blocks, pack_sprite, sprite_bank, text_table  # noqa: E402

# ---------------------------------------------------------------- sprite banks of actor slots
# slot: (size w, h, colour); every bank has 12 frames and 120 animations (the highest id the
# code asks is 119), so setAnim, drawSpriteFrame and isLastFrame always find what they look for.
BANKS = {
    2: ((10, 22), 0xFC33),   # guard 10027014 (spawned in slot 2)
    3: ((10, 22), 0xF4AF),   # player A 196608
    5: ((7, 7), 0xFAAF),     # falling drop 9 (spawned in slot 5)
    6: ((10, 22), 0xF4F8),   # player B 458754
    7: ((14, 24), 0xFF44),   # boss 327683
    8: ((9, 18), 0xFC6C),    # walker 8912930 (spawned in slot 8)
    9: ((10, 20), 0xFC84),   # patrol 851972
    10: ((10, 20), 0xFFC8),  # 65537
    11: ((11, 11), 0xF963),  # pushable block 65568
    12: ((8, 8), 0xF8CF),    # 29
    13: ((11, 3), 0xFAA4),   # floor switch 31
    14: ((3, 3), 0xFFF4),    # shots 40 (spawned in slot 14)
    15: ((5, 5), 0xFFA4),    # effects 40 / 41 (spawned in slot 15)
    16: ((3, 5), 0xFBBB),    # chain 25
    17: ((8, 8), 0xF6CF),    # 52
    18: ((4, 4), 0xF666),    # guard spawner 8 (hidden)
    19: ((8, 8), 0xFF66),    # 36 (hidden)
    20: ((8, 12), 0xFEE8),   # 37
    21: ((6, 6), 0xFFFF),    # flashing 4194318
    22: ((11, 11), 0xF7A7),  # decorations 10
}


# The actors move by their animations (applyCellOffset): each cell's (dx, dy) from where the
# animation started, in 1/16 tiles; the last cell's offset stays when the animation loops or
# changes. A third value 12 shows the blow's frame, wider by the bank's reach ahead, whose box is
# what the blows test against the other's (performAttack, handleAttackEvent).
BLOW = (0, 0, 12)
MOVES_A = {
    6: [(8, 0), (16, 0), (24, 0), (32, 0)],         # walk, half a tile a tick
    8: [(4, 0), (8, 0)], 9: [(4, 0), (8, 0)], 10: [(4, 0), (8, 0)],  # run-up of the jump
    12: [(2, 8), (4, 16), (6, 23)],                  # landing: down the 5888 handlePlayerAHit lifts
    14: [(0, 0), (0, 0)],                            # climbing up: reach, then onto the ledge
    15: [(8, -24), (16, -48)], 16: [(8, -16), (16, -32)],  # 2 tiles on, 5 up
    20: [(4, 0), (8, 0)],                            # a step toward a foe
    21: [BLOW] * 2, 22: [BLOW] * 2,                  # blows
    26: [(0, -4), (0, -8)], 28: [(0, 4), (0, 8)],    # ladder up, down
    32: [(16, 8), (32, 32)], 34: [(16, -24), (32, -32)],  # over a ledge to hang, back up
}
MOVES = {3: (MOVES_A, 20),
         2: ({4: [(4, 0), (8, 0)], 6: [(4, 0), (8, 0)],  # guard: walk, approach;
              11: [BLOW] * 7, 17: [BLOW] * 7, 18: [BLOW] * 5}, 24),  # blows land on cells 2-6
         9: ({97: [(4, 0), (8, 0)], 37: [(0, 0)] * 8}, 0)}  # patrol: walk; it shoots on cell 6
# player B and the boss: walk 19 (the boss 111, 112); the climb onto a ledge: 58 lifts, 22 steps
# up onto it (at once, as the hang's climb plays only its first cell)
CLIMB = {58: [(0, -8), (0, -8)], 22: [(16, -40), (16, -40)]}
# the block: 99 pushes it a tile on, 102 pulls it a tile back, 67 climbs from 7424 behind it
# onto it at once (updatePushPull, tryClimbOntoBlock; state 4 plays only its first cell); the jump of
# both (updateLeap: 25-28) rises half a tile in 26 before the arc of subState 3, which only
# falls, and the landing 29 steps down the half tile handlePlayerBHit(2) lifts
JUMP = {26: [(0, -4), (0, -8)], 29: [(0, 4), (0, 8)]}
MOVES[6] = ({**CLIMB, **JUMP, 19: [(0, 0), (8, 0)], 99: [(8, 0), (16, 0)], 102: [(-8, 0), (-16, 0)],
             67: [(29, -16)] * 2}, 0)
MOVES[7] = ({**CLIMB, **JUMP, 111: [(0, 0), (6, 0)], 112: [(0, 0), (12, 0)]}, 0)
# the companion (updateCompanion state 6): walks with 10, crosses the loose floor slower with 14
MOVES[10] = ({10: [(4, 0), (8, 0), (12, 0), (16, 0)], 14: [(1, 0), (2, 0), (3, 0), (4, 0)]}, 0)


def actor_bank(size, colour, moves={}, reach=0):
    """12 frames (and the blow's frame 12) and 120 animations of two colours and two palettes."""
    w, h = size
    frames = [[(i % 2, -(w // 2), -h, 0)] for i in range(12)] + [[(2, -(w // 2), -h, 0)]]
    anims = [[(c[2] if len(c) > 2 else a % 12, 2, c[0], c[1]) for c in moves.get(a, [(0, 0)] * 2)]
             for a in range(120)]
    pal = [colour, colour & 0xFBBB | 0x0444]
    return pack_sprite([(w, h, 0), (w, h, 1), (w + reach, h, 1)], frames, anims, [pal, pal])


# ---------------------------------------------------------------- tiles
# front tiles: 0 ground top, 1 ground, 2 ladder, 3 loose floor, 4 open column, 5 ledge, 6 window
FRONT_PAL = [0xF000, 0xF863, 0xF642, 0xF4A4, 0xFBA6, 0xF999, 0xF555, 0xF48C]


def tile(rows):
    return (11, 11, [int(c) for r in rows for c in r])


def front_tiles():
    solid = lambda top, body: [top * 11] * 2 + [body * 11] * 8 + ['2' * 11]
    mods = [
        tile(solid('3', '1')),
        tile(solid('1', '1')),
        tile(['52222222225', '50000000005', '55555555555', '50000000005', '50000000005',
              '55555555555', '50000000005', '50000000005', '55555555555', '50000000005',
              '50000000005']),
        tile(['44444444444', '41111111114', '41111111114', '41111111114', '41111111114',
              '41111111114', '41111111114', '41111111114', '41111111114', '41111111114',
              '22222222222']),
        tile(['00000300000'] * 11),
        tile(['66666666666', '55555555555'] + ['00000000000'] * 9),
        tile(['00000000000', '07777777770'] + ['07700000770'] * 7 + ['07777777770', '00000000000']),
    ]
    return pack_sprite(mods, [], [], [FRONT_PAL])


def back_tiles():
    mods = [tile(['0' * 11] * 11),
            tile(['11111011111', '11111011111', '00000000000'] * 3 + ['11111011111'] * 2)]
    return pack_sprite(mods, [], [], [[0xF112, 0xF223]])


# map characters: type, front tile
CELLS = {'.': (0, 255), '#': (2, 1), 'H': (4, 2), '=': (3, 3), '|': (1, 4), 'L': (5, 5),
         'w': (0, 6)}


def build_map(rows):
    h, w = len(rows), len(rows[0])
    assert all(len(r) == w for r in rows)
    types, front = [], []
    for y, r in enumerate(rows):
        for x, c in enumerate(r):
            t, f = CELLS[c]
            if c == '#' and (y == 0 or rows[y - 1][x] not in '#'):
                f = 0
            types.append(t)
            front.append(f)
    if len(types) & 1:
        types.append(0)
    nib = bytes(types[i] | types[i + 1] << 4 for i in range(0, len(types), 2))
    back = bytes((0 if y < h // 2 else 1) for y in range(h) for x in range(w))
    return w, h, bytes(front), back, nib


# ---------------------------------------------------------------- actors
def stand(col, row):
    """Units of an actor standing on the floor below row: centre of the tile, feet low in it."""
    return col * 16 + 8, row * 16 + 15


def actor(kind, slot, xy, props=()):
    x, y = xy
    return (struct.pack('<IbHHB', kind & 0xffffffff, slot, x, y, len(props))
            + b''.join(struct.pack('<h', p) for p in props))


def zone(kind, col, row, w, h, props):
    """A box actor of kind 0x400000: at the tile's corner, size w by h tiles given in pixels."""
    return actor(kind, -1, (col * 16, row * 16), [w * 11, h * 11] + list(props))


PLAYER_A, PLAYER_B, BOSS = 196608, 458754, 327683


def exit_zone(col, row, target, level):
    # 6291467: when the player (id target) enters, event 255 (level cleared, next level) fires
    return zone(6291467, col, row, 2, 3, [255, level, 0, 5, target])


def message_zone(col, row, text):
    # 6291469: shows text table 2 entry `text` while the player is inside (50 ticks at most)
    return zone(6291469, col, row, 2, 3, [0, text, 0])


def checkpoint_zone(col, row):
    # 6291468: the respawn point (standing at this tile, facing right), a checkpoint of the actors
    return zone(6291468, col, row - 2, 1, 3, [col * 11 + 5, row * 11 + 10, 0, 2])


def level_block(level, mode, actors, wave=(255, 0), overlays=()):
    out = bytes([level, mode, wave[0], wave[1], len(overlays)])
    out += b''.join(bytes(o) for o in overlays)
    return out + b''.join(actors)


# ---------------------------------------------------------------- scripts
def u16(v):
    return [v & 255, v >> 8 & 255]


def bind(slot, ident):
    return [34, slot, ident]


def camera(x, y, steps=0):
    return [11] + u16(max(x, 0)) + u16(max(y, 0)) + [steps]


def wait(n):
    return [42, n]


def show(slot, mask):
    """Clears flags of the actor in slot (0x800000: shows a hidden actor)."""
    return [24, slot] + list(struct.pack('<I', mask))


def event(t, a):
    return [43, t, a]


def spawn(slot, bank, x, y):
    return [21, slot, bank] + u16(x) + u16(y)


def move(slot, dx, dy):
    return [31, slot] + u16(dx & 0xffff) + u16(dy & 0xffff)


def view_on(col, row):
    """Cutscene camera (units) with the tile in the middle of the space between the bars."""
    return camera(col * 16 - 88, row * 16 - 64)


def entry(body, tail=()):
    """Script entry: the fire key skips to `tail`, which still runs."""
    body, tail = list(body), list(tail)
    if not body and not tail:
        return bytes(2)
    return bytes(u16(len(body) + len(tail)) + u16(len(body)) + body + tail)


def scripts(entries):
    return bytes([0]) + b''.join(entries)


def menu_entry(col, row, figures):
    """Entry 0, the main menu's looping background: figures walk while the camera pans."""
    body = []
    for i, (bank, c, dx) in enumerate(figures):
        x, y = stand(col + c, row)
        body += spawn(i, bank, x, y) + move(i, dx, 0)
    body += camera(col * 16 - 40, row * 16 - 96) + wait(90)
    body += camera(col * 16 + 24, row * 16 - 96, 40) + wait(120)
    return entry(body)


def intro_entry(col, row, ident, lines, tail=()):
    body = bind(0, ident) + view_on(col, row) + wait(12)
    for text in lines:
        body += event(2, text) + wait(36)
    return entry(body, tail)


# ---------------------------------------------------------------- texts (table 2 of each file)
# 1 and 2 are asked by the code itself: player A's lift (gauge, then balance) and player B's
# boss fight warning; the others are this file's hints and cutscene lines.
TEXT_A = ['', 'TAP FIRE TO\nLIFT IT!', 'KEEP IT LEVEL WITH\nLEFT AND RIGHT!']
TEXT_B = ['', 'YOU CANNOT AIM HERE.', 'STAY AWAY\nFROM THE EDGE!']


def level_file(rows, texts, script_entries, levels):
    w, h, front, back, nib = build_map(rows)
    slots = sorted(BANKS)
    first_bank = 8 + len(levels)
    head = bytes([w, h, w]) + b''.join(bytes([s, first_bank + i]) for i, s in enumerate(slots))
    blocks = [head, front, back, nib, front_tiles(), back_tiles(), scripts(script_entries),
              text_table(texts)] + levels
    blocks += [actor_bank(*BANKS[s], *MOVES.get(s, ())) for s in slots]
    return pack_blocks(blocks)


def flat(w, h, floor=2, extra=None):
    """Rows of air over `floor` rows of ground, with walls at both ends; extra: (row, col, str)."""
    rows = [['.'] * w for _ in range(h)]
    for y in range(h - floor, h):
        rows[y] = ['#'] * w
    for y in range(h):
        rows[y][0] = rows[y][w - 1] = '#'
    for (y, x, s) in extra or ():
        for i, c in enumerate(s):
            rows[y][x + i] = c
    return [''.join(r) for r in rows]


# ---------------------------------------------------------------- the six files
def file0():
    # level 0, player A, scrolling: walk right past a patrol to the gate
    # a ladder (updateLadder) hangs under the ledge it leads to: its top is capped by the ledge,
    # its foot is two rows above the floor, as the step off its foot drops 2.5 rows
    rows = flat(48, 10, extra=[(2, 12, '######'), (3, 12, 'H'), (4, 12, 'H'), (5, 12, 'H'),
                               (3, 30, 'w'), (3, 34, 'w'), (4, 20, '||'), (5, 20, '||'),
                               (6, 20, '||'), (7, 20, '||'), (2, 19, '####')])
    A = 197
    acts = [
        actor(PLAYER_A, 3, stand(2, 7)),
        message_zone(5, 5, 3),
        actor(10, 22, stand(8, 7), [22, 0, 0, 0, 0]),          # a crate, static frame 0
        actor(4194318, 21, stand(10, 7), [1]),                  # a flashing light
        actor(37, 20, stand(1, 7), [40]),                        # a barrier by the left wall
        actor(52, 17, stand(21, 7), [41, 1]),                    # dust by the open column
        checkpoint_zone(24, 7),
        actor(851972, 9, stand(32, 7), [28 * 11, 38 * 11, 20, 20, 0, 0, 0]),
        message_zone(40, 5, 4),
        exit_zone(43, 5, A, 1),
    ]
    texts = TEXT_A + ['WALK WITH LEFT AND RIGHT.', 'THE GATE IS AHEAD.', 'FIND THE WAY IN.',
                      'A GUARD WALKS THE WALL.']
    ents = [menu_entry(3, 7, [(3, 0, 1), (9, 5, -1)]),
            intro_entry(2, 7, A, [5, 6])]
    return level_file(rows, texts, ents, [level_block(0, 2, acts, overlays=[(30, 4, 6)])])


def file1():
    # level 1, player B, fixed screens of 11 x 11 tiles, with the boss
    rows = flat(33, 11, extra=[(6, 4, '###'), (6, 26, '###'), (4, 15, 'w')])
    B = 198
    acts = [
        actor(PLAYER_B, 6, stand(2, 8)),
        actor(BOSS, 7, stand(27, 8), [0]),
        message_zone(4, 6, 1),
        # a patrol, facing left: its shots (kind 40 mode 0) hit player B and the boss
        actor(851972, 9, stand(19, 8), [16 * 11, 21 * 11, 20, 20, 1, 0, 0]),
        actor(40, 14, stand(9, 8), [9 * 16 + 8, 8 * 16 + 15, 256, 0, 112, 32000, 0, 8]),  # params[5]: the curve divides by it
        exit_zone(30, 6, B, 2),
    ]
    texts = TEXT_B + ['GET PAST THE SENTRY.', 'WATCH THE SKY.', 'THE ROOFTOPS.']
    ents = [menu_entry(2, 8, [(6, 0, 1), (7, 6, 0)]),
            intro_entry(2, 8, B, [3, 4])]
    return level_file(rows, texts, ents, [level_block(1, 1, acts)])


def file2():
    # level 2, player A, scrolling: a block, a switch, guards from a gate
    rows = flat(48, 10, extra=[(8, 26, '=='), (2, 8, '######'), (3, 13, 'H'), (4, 13, 'H'),
                               (5, 13, 'H'), (3, 36, 'w')])
    A = 197
    acts = [
        actor(PLAYER_A, 3, stand(2, 7)),
        # a trap (id 32) where player A stands against the left wall, at his chest; before the
        # block, whose tryGrab leaves player A's box a line at his x
        actor(36, 19, (1 * 16 + 8, 7 * 16 - 5), [32, 0, 0]),
        actor(65568, 11, stand(9, 1), [30, 0, 0, 0]),              # a block, on the ledge
        actor(31, 13, stand(12, 7), [1, 3, 255]),                   # a switch: message 3
        actor(29, 12, stand(11, 1), [0, 31]),                       # on the ledge: it blocks
        actor(20, 24, stand(18, 7), []),                            # sparkles
        actor(10027014, 2, stand(30, 7), [28 * 11, 34 * 11, 20, 20, 0, 0, 3020, 2030, 24576]),
        actor(8, 18, stand(40, 7), [33, 2, 36 * 11, 42 * 11, 0, 0, 1, 0, 3020, 2030, 24576, 0, 0]),
        zone(6291467, 35, 5, 1, 3, [6, 33, 0, 8, A]),                 # wakes the gate (id 33)
        zone(6291467, 1, 5, 1, 3, [6, 32, 0, 9, A]),                  # arms the trap (id 32)
        exit_zone(43, 5, A, 3),
    ]
    texts = TEXT_A + ['THE SWITCH CLICKS.', 'MORE GUARDS COME\nFROM THE GATE.', 'THE YARD IS QUIET.',
                      'GET ACROSS THE YARD.']
    # an armed trap runs the entry last loaded again each frame (runScript), and play has no
    # actor slots: the scenes end by loading entry 3, which is empty
    ents = [menu_entry(3, 7, [(3, 0, 1), (2, 6, -1)]),
            intro_entry(2, 7, A, [6, 4], tail=event(4, 3)),
            entry(view_on(40, 7) + event(2, 5) + wait(30), event(4, 3)),  # 2: both gate guards are down
            entry([])]
    return level_file(rows, texts, ents, [level_block(2, 2, acts, wave=(2, 2))])


def file3():
    # levels 3 (player A, scrolling) and 4 (player B with the boss, fixed screens) on one map
    # the loose floor (14, 15) the companion crosses while player A holds the lift
    rows = flat(44, 11, extra=[(3, 13, '######'), (4, 13, 'H'), (5, 13, 'H'), (6, 13, 'H'),
                               (4, 24, 'w'), (5, 36, '###'), (9, 14, '==')])
    A, B = 197, 198
    lv3 = [
        actor(PLAYER_A, 3, stand(2, 8)),
        zone(6291467, 3, 6, 2, 3, [251, 4, 0, 6, A]),               # phase 4: the pickup opens
        actor(65537, 10, stand(12, 8), [0]),                         # the companion
        actor(10, 22, stand(18, 8), [22, 1, 0, 0, 0]),               # the box to lift
        # the lift: fire inside the box (column 17) puts player A 2.25 tiles left of its x
        actor(2097175, -1, (17 * 16 + 8 + 36, 8 * 16 + 15), [17 * 11, 7 * 11, 11, 22, 3]),
        zone(6291467, 15, 2, 2, 3, [5, 3, 0, 7, A]),                  # on the roof: outcome 3
        actor(10027014, 2, stand(30, 8), [28 * 11, 33 * 11, 20, 20, 1, 0, 3020, 2030, 24576]),
        actor(37, 20, stand(37, 4), [42]),                            # a barrier on the ledge
        exit_zone(39, 6, A, 4),
    ]
    lv4 = [
        actor(PLAYER_B, 6, stand(24, 8)),
        actor(BOSS, 7, stand(40, 8), [0]),
        message_zone(26, 6, 7),
        exit_zone(42, 6, B, 5),
    ]
    # 2 serves both levels: player A's balance and the boss's edge warning
    texts = TEXT_A[:2] + ['CAREFUL, KEEP\nYOUR BALANCE!', 'LIFT THE BOX BY THE WALL.',
                          'THE TOWER DOOR OPENS.', 'CLIMB THE TOWER.', 'DOWN TO THE HARBOUR.',
                          'THE SHIPS ARE\nBEYOND HIM.']
    ents = [menu_entry(3, 8, [(3, 0, 1), (10, 4, 0)]),
            # the companion shown, and waiting to cross (event 7) once player A holds the lift
            intro_entry(2, 8, A, [5, 3], tail=bind(1, 199) + show(1, 0x800000) + event(7, 199)),
            entry([]), entry([]), entry([]), entry([]),
            intro_entry(24, 8, B, [6])]
    return level_file(rows, texts, ents, [level_block(3, 0, lv3), level_block(4, 1, lv4)])


def file4():
    # level 5, player A, scrolling: guards and a patrol, a checkpoint, the harbour gate
    rows = flat(56, 12, extra=[(4, 10, '########'), (5, 10, 'H'), (6, 10, 'H'), (7, 10, 'H'), (4, 40, 'w'),
                               (6, 30, '###')])
    A = 197
    acts = [
        actor(PLAYER_A, 3, stand(2, 9)),
        actor(851972, 9, stand(14, 3), [11 * 11, 16 * 11, 10, 10, 1, 5, 3]),  # its fall: outcome 3
        checkpoint_zone(22, 9),
        actor(10027014, 2, stand(34, 9), [30 * 11, 38 * 11, 20, 20, 1, 0, 3020, 2030, 24576]),
        actor(37, 20, stand(31, 5), [43]),                            # a barrier on the ledge
        actor(10, 22, stand(46, 9), [22, 2, 0, 0, 0]),
        # past the guard, player A's hazards: a drop falling at the start, 12 drops around him
        # (cause 13; the view's top is a row above the map's, so they reach his head), walkers
        # from the screen's edge whose shots hit with cause 16, one standing
        actor(9, 5, (41 * 16 + 8, 2 * 16), [1, 20]),
        zone(4194354, 39, 7, 5, 3, [21, 3, 20, 30, 0, 0, 12, 0]),
        zone(4194355, 44, 7, 5, 3, [20, 20, 9 * 11 + 10, 9 * 11 + 10, 3, 0, 0]),
        actor(8912930, 8, stand(50, 9), [1, 22, 0, 0, 0]),
        message_zone(48, 7, 3),
        exit_zone(51, 7, A, 6),
    ]
    texts = TEXT_A + ['THE WAY OUT IS CLOSE.', 'FIND THE WAY OUT.']
    ents = [menu_entry(3, 9, [(3, 0, 1), (2, 5, 0)]),
            intro_entry(2, 9, A, [4])]
    return level_file(rows, texts, ents, [level_block(5, 2, acts)])


def file5():
    # level 6, player B with the boss, fixed screens, against the clock
    rows = flat(22, 11, extra=[(4, 3, 'w')])
    B = 198
    acts = [
        actor(65568, 11, stand(2, 8), [30, 0, 0, 0]),              # a block to push and pull
        actor(PLAYER_B, 6, stand(4, 8)),
        actor(BOSS, 7, stand(16, 8), [0]),
        # a chain from the beam (8 links, hanging down): walking into it he takes hold
        actor(25, 16, (9 * 16 + 8, 3 * 16), [8, 0, 0, 0]),
        exit_zone(19, 6, B, 255),
    ]
    texts = TEXT_B + ['THE LAST FOE WAITS.', 'BE QUICK!']
    ents = [menu_entry(2, 8, [(6, 0, 1), (7, 8, 0)]),
            intro_entry(2, 8, B, [3, 4], tail=event(3, 2))]       # the countdown starts (shown while even)
    return level_file(rows, texts, ents, [level_block(6, 1, acts)])


FILES = [file0, file1, file2, file3, file4, file5]


def write_levels(outdir):
    os.makedirs(outdir, exist_ok=True)
    for n, make in enumerate(FILES):
        with open(os.path.join(outdir, 'l%d' % n), 'wb') as f:
            f.write(make())


if __name__ == '__main__':
    write_levels(sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, '..', 'src', 'main', 'resources'))

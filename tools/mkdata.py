#!/usr/bin/env python3
"""Writes the game's resources /d1 and /d2 (and the level files, through mklevels.py when it
is beside this file) into src/main/resources, or into the folder given as first argument.

All art is placeholder: flat blocks of one colour, and a 3x5 pixel font.
"""
import math
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))


def pack_blocks(blocks):
    """Resource file: a count byte, then each block as a little-endian 16-bit length and its bytes."""
    out = bytearray([len(blocks)])
    for b in blocks:
        out += struct.pack('<H', len(b)) + bytes(b)
    return bytes(out)


def text_table(strings):
    """Text table for loadTextTable: each string followed by a zero byte."""
    return b''.join(s.encode('ascii') + b'\0' for s in strings)


def pack_sprite(modules, frames, anims, palettes):
    """Sprite bank for loadSprite.
    modules: (w, h, pixels), pixels a list of w*h palette indexes or one index for a flat block;
    frames: lists of (module, x, y, flags); anims: lists of (frame, ticks, dx, dy);
    palettes: lists of 0xARGB colours, all of one length."""
    assert len(modules) < 256 and len(anims) < 256
    out = bytearray([len(modules)])
    for w, h, _ in modules:
        out += bytes([w, h])
    cells = [c for f in frames for c in f]
    out += struct.pack('<H', len(cells))
    for i in range(4):
        out += bytes(c[i] & 0xff for c in cells)
    out += struct.pack('<H', len(frames)) + bytes(len(f) for f in frames)
    seq = [c for a in anims for c in a]
    out += struct.pack('<H', len(seq))
    out += bytes(c[0] & 0xff for c in seq)
    # flag plane: bits 2-3 extend the frame index, the high nibble is the cell's ticks
    out += bytes((c[0] >> 8 & 3) << 2 | c[1] << 4 for c in seq)
    out += bytes(c[2] & 0xff for c in seq) + bytes(c[3] & 0xff for c in seq)
    out += bytes([len(anims)]) + bytes(len(a) for a in anims)
    ncol = len(palettes[0])
    out += bytes([len(palettes), ncol])
    for p in palettes:
        out += b''.join(struct.pack('<H', c) for c in p)
    # run-length pixels: colour index in the high bits, run in the low `shift` bits
    shift = 8 - (ncol - 1).bit_length()
    runs = []
    for w, h, px in modules:
        if isinstance(px, int):
            px = [px] * (w * h)
        data = bytearray()
        i = 0
        while i < len(px):
            n = 1
            while i + n < len(px) and px[i + n] == px[i] and n < (1 << shift) - 1:
                n += 1
            data.append(px[i] << shift | n)
            i += n
        runs.append(bytes(data))
    out += b''.join(struct.pack('<H', len(r)) for r in runs) + b''.join(runs)
    return bytes(out)


def sprite_bank(frames, anims=0, size=(8, 8), colors=(0xF888,), palettes=1, cells=2, ticks=2,
                sizes=None, offset=None, seqs=None):
    """Placeholder bank: frame i is one flat block of sizes[i] (a list; else size; (0, 0) gives an
    empty frame) in colour colors[i % len(colors)], centred on the anchor and standing on it, or
    at offset (dx, dy) from it. Animation a shows frame a % frames for `cells` cells of `ticks`
    ticks each (1 to 15), or the frame list seqs[a]. `palettes` copies of the colours.
    encodePng's 2048-byte buffer holds a module of w * h + h up to about 1900."""
    modules, frame_list = [], []
    for i in range(frames):
        w, h = sizes[i] if sizes else size
        if w == 0 or h == 0:
            frame_list.append([])
            continue
        m = (w, h, i % len(colors))
        if m not in modules:
            modules.append(m)
        dx, dy = offset if offset else (-(w // 2), -h)
        frame_list.append([(modules.index(m), dx, dy, 0)])
    anim_list = []
    for a in range(anims):
        fs = seqs[a] if seqs and a < len(seqs) and seqs[a] is not None else [a % frames] * cells
        anim_list.append([(f, ticks, 0, 0) for f in fs])
    return pack_sprite(modules, frame_list, anim_list, [list(colors)] * palettes)


# 3x5 glyphs for ASCII 32..126, one octal digit per row (4 = left pixel); lowercase letters
# draw as capitals, except 'a' and 'b', the menu's right and left arrows.
GLYPHS = ('00000 22202 55000 57575 36236 51245 25253 22000 12221 42224 05250 02720 00024 00700 '
          '00002 11244 75557 26227 71747 71317 55711 74717 74757 71122 75757 75717 02020 02024 '
          '12421 07070 42124 71302 75747 25755 65656 34443 65556 74647 74644 34553 55755 72227 '
          '11152 55655 44447 57755 65555 25552 65644 25563 65655 34216 72222 55557 55552 55775 '
          '55255 55222 71247 64446 44211 31113 25000 00007 42000 46764 13731').split()
GLYPHS += GLYPHS[35:59] + '32623 22222 62326 03600'.split()


def font_bank():
    """Font for drawText: cell ch - 32 of frame 0 draws code ch; palette 1 is the highlight. drawText lifts each line by module 1's width (4), so every glyph sits 4 lower."""
    modules, cells = [], []
    for g in GLYPHS:
        px = [int(d) >> (2 - x) & 1 if x < 3 else 0 for d in g for x in range(4)]
        m = (4, 5, px)
        if m not in modules:
            modules.append(m)
        cells.append((modules.index(m), 0, 4, 0))
    return pack_sprite(modules, [cells], [], [[0x0000, 0xFFFF], [0x0000, 0xFFD2]])


LEVELS = ['THE GATE', 'THE ROOFTOPS', 'THE COURTYARD', 'THE TOWER', 'THE HARBOUR',
          'THE TUNNELS', 'THE KEEP']

TEXT0 = ['NEW GAME', 'CONTINUE', 'PLAY', 'HELP', 'ABOUT', 'EXIT'] + LEVELS + [
    'SOUND: ON', 'SOUND: OFF', 'RESUME', 'RESTART', 'MAIN MENU',
    'EXIT GAME?', 'YES', 'NO', 'QUIT TO MENU?', 'YES', 'NO', 'ENABLE SOUND?', 'YES', 'NO',
    'BACK', 'SELECT', 'NEXT', 'OK', '', 'MENU', '', '', '', '', 'READY!']

TEXT1 = ['YOU LOST.\nTRY AGAIN?', 'TIME IS UP.\nTRY AGAIN?', 'YOU FAILED.\nTRY AGAIN?',
         'YOU FELL.\nTRY AGAIN?', 'TRY AGAIN?', 'TRY AGAIN?', 'TRY AGAIN?',
         'FIND THE WAY IN.', 'CROSS THE ROOFTOPS.', 'GET ACROSS THE YARD.', 'CLIMB THE TOWER.',
         'REACH THE SHIPS.', 'FIND THE WAY OUT.', 'FACE THE LAST FOE.',
         'THE END.\nTHANK YOU FOR PLAYING!', 'LEVEL COMPLETE!', 'A PERFECT RUN!',
         'ON TO THE NEXT LEVEL.', 'LOADING', 'FIRE: SKIP', 'PRESS ANY KEY',
         'LIFE', 'YOU', 'BOSS', 'ALL LEVELS\nARE OPEN.', '',
         # help, five pages (main-menu entry 3)
         'HELP\n\nMOVE WITH THE ARROWS\nOR WITH 2 4 6 AND 8.',
         'PRESS FIRE OR 5\nTO ATTACK AND TO USE\nTHINGS NEAR YOU.',
         'JUMP, CLIMB LADDERS\nAND HANG FROM LEDGES\nTO REACH THE END.',
         'THE RED BAR IS YOUR LIFE.\nTHE BLUE BAR FILLS\nAS YOU FIGHT.',
         'THE RIGHT SOFT KEY\nOPENS THE PAUSE MENU.',
         # about, ten pages (main-menu entry 4); '*' becomes the version
         'ABOUT\n\nVERSION *', 'A PLATFORM GAME\nFOR JAVA PHONES.', 'SEVEN LEVELS\nAND TWO HEROES.',
         'ART AND SOUND HERE\nARE PLACEHOLDERS.', 'PROGRESS IS SAVED\nAFTER EACH LEVEL.',
         'CLEAR A LEVEL\nTO OPEN THE NEXT ONE.', 'LEFT AND RIGHT\nTURN THE PAGES.',
         'THE PAUSE MENU CAN\nRESTART A LEVEL.', 'SOUND CAN BE SWITCHED\nIN THE MENUS.',
         'THANK YOU\nFOR PLAYING!'] + ['LEVEL %d OF 7' % (i + 1) for i in range(7)]


def build_d1():
    blocks = [b''] * 16
    blocks[0] = bytes(128)  # codes 128..255 all fall back to glyph 0
    blocks[1] = font_bank()
    blocks[2] = sprite_bank(1, size=(40, 30), colors=(0xF468,), offset=(-20, -15))
    blocks[3] = sprite_bank(1, size=(40, 20), colors=(0xF864,), offset=(-20, 6))
    blocks[4] = b'A PLATFORM GAME'
    blocks[5] = b'PLACEHOLDER ART AND SOUND'
    blocks[6] = b'PRESENTS'
    blocks[7] = text_table(TEXT0)
    blocks[8] = text_table(TEXT1)
    # PNG pieces encodePng copies: chunk types at 0, 4, 8, 12 (IHDR, PLTE, tRNS, IDAT), IHDR's
    # depth/colour/compression/filter/interlace at 20, the signature at 25, the IEND chunk at 33
    blocks[15] = (b'IHDRPLTEtRNSIDATIEND' + bytes([8, 3, 0, 0, 0]) + b'\x89PNG\r\n\x1a\n'
                  + bytes(4) + b'IEND\xaeB`\x82')
    return pack_blocks(blocks)


# /d2 sprite slots loaded by state 2: (slot, block), one 3-byte record each (slot, block, 0)
D2_SLOTS = [(24, 17), (25, 18), (26, 19), (27, 20)]


def build_d2(collision=b'', level=b''):
    cos = [round(256 * math.cos(math.radians(a))) for a in range(91)]
    blocks = [b''] * 21
    blocks[4] = bytes((cos[a] - cos[a + 1]) & 0xff for a in range(90))
    blocks[5], blocks[6] = collision, level
    blocks[7] = b''.join(bytes([s, b, 0]) for s, b in D2_SLOTS)
    for i in range(9):
        blocks[8 + i] = bytes([i]) * 4  # sound clips: the stand-in plays nothing
    # 24: particles (kind 20, anims 0 and 1, removed at their end)
    blocks[17] = sprite_bank(4, 4, size=(3, 3), colors=(0xFEEE, 0xFCA4), cells=3)
    # 25: icons (frames 8, 9 the falling-drop warning, 10, 11 the edge arrow)
    blocks[18] = sprite_bank(12, 12, size=(7, 7), colors=(0xFFD2, 0xFF82))
    # 26: menu window pieces (frame 0 above the top line, frame 1 below the bottom)
    blocks[19] = sprite_bank(2, 2, colors=(0xF864,), sizes=[(60, 20), (24, 4)])
    # 27: HUD banners 0-7 (anim a blinks frame a with the empty frame 9), frame 8 the gauge
    blocks[20] = sprite_bank(10, 8, size=(56, 8), colors=(0xF46A,), sizes=[(56, 8)] * 8 + [(7, 30), (0, 0)],
                             seqs=[[a, 9] for a in range(8)])
    return pack_blocks(blocks)


def main():
    out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, '..', 'src', 'main', 'resources')
    os.makedirs(out, exist_ok=True)
    for name, data in (('d1', build_d1()), ('d2', build_d2())):
        with open(os.path.join(out, name), 'wb') as f:
            f.write(data)
    if os.path.exists(os.path.join(HERE, 'mklevels.py')):
        import mklevels
        mklevels.write_levels(out)


if __name__ == '__main__':
    main()

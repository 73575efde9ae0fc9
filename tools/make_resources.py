#!/usr/bin/env python3
"""Writes blank placeholder resources into src/main/resources.

Every file is in the format the game code reads:
  * resource packs (/p, /gl, /f, ...): u16 offset count, u32 offsets, then the blocks;
  * sprite and font blocks as SpriteFont.load decodes them (one plain colour per sprite);
  * string tables (*_7.str): u16 count, then u16 length and Latin-1 bytes per entry;
  * PNG images (/endemol.png, /rai.png, /logo.png, /tick.png) of one colour;
  * MIDI tracks /0 .. /12, each a one-note type-0 file.
All integers are little-endian except inside PNG and MIDI.

Usage: python3 tools/make_resources.py [output directory]
"""
import os
import struct
import sys
import zlib

OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(
    os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# Charsets the code passes to the SpriteFont constructor.
CS_F = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()"
        "\u00c1\u00c4\u00c8\u00c9\u00cd\u00d3\u00d6\u00da\u00dd\u00c7\u00d0\u00ca\u00d1\u00ae\u00dc\u00a6\u00db$")
CS_MF = CS_F + '"'
CS_IG = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_"
         "\u00c1\u00c4\u00c8\u00c9\u00cd\u00d3\u00d6\u00da\u00dd\u00c7\u00d0\u00ca\u00d1\u00ae\u00dc\u00a6\u00db$/")
CS_M = "\u00a30123456789,P."

RLE = 0x27F1


# ---------------------------------------------------------------- sprite / font blocks

def u16(v):
    return struct.pack('<H', v)


def rle(pixels):
    """Code > 127 repeats the next byte (code - 128) times; code <= 127 is a literal index."""
    out = bytearray()
    i = 0
    while i < len(pixels):
        run = 1
        while i + run < len(pixels) and pixels[i + run] == pixels[i] and run < 127:
            run += 1
        if run > 1:
            out += bytes((128 + run, pixels[i]))
        else:
            out.append(pixels[i])
        i += run
    return bytes(out)


def sprite(modules, frames, palette, pixels, anims=None):
    """modules: [(w, h)]; frames: [[(module, x, y, flags)]]; palette: [ARGB4444];
    pixels: one index list per module; anims: [[(frame, duration)]]."""
    faces = [fm for fr in frames for fm in fr]
    b = bytearray(6)
    b += u16(len(modules))
    for w, h in modules:
        b += bytes((w, h))
    b += u16(len(faces))
    b += bytes(fm[0] for fm in faces)
    b += bytes(fm[1] & 0xff for fm in faces)
    b += bytes(fm[2] & 0xff for fm in faces)
    b += bytes(fm[3] for fm in faces)
    b += u16(len(frames))
    start = 0
    for fr in frames:
        b += u16(start)
        start += len(fr)
    atoms = [a for an in (anims or []) for a in an]
    b += u16(len(atoms))
    b += bytes(a[0] & 0xff for a in atoms)
    b += bytes(a[1] for a in atoms)
    b += bytes(len(atoms))  # x offsets
    b += bytes(len(atoms))  # y offsets
    b += bytes((a[0] >> 8) << 6 for a in atoms)
    b += u16(len(anims or []))
    start = 0
    for an in anims or []:
        b += u16(start)
        start += len(an)
    b += bytes(2)
    b += bytes((1, len(palette)))
    for c in palette:
        b += u16(c)
    b += u16(RLE)
    for data in pixels:
        enc = rle(data)
        b += u16(len(enc)) + enc
    return bytes(b)


def all_orientations(n):
    """A frame that is never drawn: it uses every module with flags 0-3, so the loader builds
    all four mirrored images and any key the code passes to drawCell or drawGroup finds one."""
    return [(m, 0, 0, f) for m in range(n) for f in range(4)]


def gfx(colour, parts, frame_count):
    """Plain sprite of one colour. parts: [(w, h, x, y)], one module and one frame entry each;
    frames 0 .. frame_count - 1 all hold every part."""
    modules = [(w, h) for w, h, _, _ in parts]
    frames = [[(m, x, y, 0) for m, (_, _, x, y) in enumerate(parts)] for _ in range(frame_count)]
    frames.append(all_orientations(len(modules)))
    return sprite(modules, frames, [colour], [[0] * (w * h) for w, h in modules])


def font(colour, charset, w=5, h=7):
    """Font: module i is the glyph of charset[i], a block w-1 wide with a transparent last column.
    Frame 0 holds glyph i as entry i (drawText draws frame 0 entry i); frame 1 holds modules 0-4,
    used as menu and scroll markers."""
    n = len(charset)
    glyph = ([1] * (w - 1) + [0]) * h
    frames = [[(i, 0, 0, 0) for i in range(n)],
              [(i, 0, 0, 0) for i in range(5)],
              all_orientations(n)]
    return sprite([(w, h)] * n, frames, [0x0000, colour], [glyph] * n)


def animated(colour):
    """/s block 0: two frames and animation 0 = frame 0 then frame 1, three ticks each."""
    modules = [(16, 16)]
    frames = [[(0, -8, -16, 0)], [(0, -8, -20, 0)]]
    return sprite(modules, frames, [colour], [[0] * 256], anims=[[(0, 3), (1, 3)]])


def tiles(w, h, cols, rows, x0, y0):
    return [(w, h, x0 + c * w, y0 + r * h) for r in range(rows) for c in range(cols)]


def pack(blocks):
    offsets = [0]
    for blk in blocks:
        offsets.append(offsets[-1] + len(blk))
    return u16(len(offsets)) + b''.join(struct.pack('<I', o) for o in offsets) + b''.join(blocks)


# PNG template read by the PNG builder: chunk types at 0 (IHDR), 4 (PLTE), 8 (tRNS), 12 (IDAT),
# 16 unused, IHDR tail (8-bit, indexed) at 20, signature at 25, IEND chunk at 33.
PNG_TEMPLATE = (b'IHDR' b'PLTE' b'tRNS' b'IDAT' b'IEND' b'\x08\x03\x00\x00\x00'
                b'\x89PNG\r\n\x1a\n' b'\x00\x00\x00\x00IEND\xaeB`\x82')
assert len(PNG_TEMPLATE) == 45

PACKS = {
    '/p': [PNG_TEMPLATE],
    # loader sprite, frame 0 at (64, 80)
    '/gl': [gfx(0xFF80, [(48, 24, -24, -12)], 1)],
    # board backdrop, frame 0 at (64, 80)
    '/sb': [gfx(0xF4A4, tiles(48, 40, 2, 1, -48, -20), 1)],
    '/s': [animated(0xFFF0)],
    '/f': [font(0xFFFF, CS_F), font(0xFCFF, CS_F)],
    '/igms': [font(0xFFF8, CS_IG)],
    # menu icon: frame 0 entries 0 and 1
    '/igp': [gfx(0xF8F8, [(8, 8, -12, 0), (8, 8, 4, 0)], 1)],
    '/sf': [font(0xFFD0, CS_M), font(0xF8FF, CS_M)],
    # 0 desk at (64, 100), 1 backdrop at (64, 80), 2 presenter at (64, 96): frames 0-16 of four
    # entries (frames 12, 14 and 16 are drawn entry by entry)
    '/w': [gfx(0xF864, [(64, 16, -32, -8)], 1),
           gfx(0xF468, tiles(56, 32, 2, 2, -56, -32), 1),
           gfx(0xFF6A, tiles(12, 16, 2, 2, -12, -32), 17)],
    # 26-case board: frames 0-59 (overlays 2-7, cases 8-33 and 34-59)
    '/b': [gfx(0xFC84, [(14, 10, 0, 0)], 60)],
    # case-opening panel: frames 0-119 (6-11 and 94-119 are drawn)
    '/cb': [gfx(0xF6C6, [(22, 16, 0, 0)], 120)],
    # 0 money font, 1 price-table cell (frame 0 entries 0 and 1), 2 kerned money font
    '/pt': [font(0xFFC8, CS_M), gfx(0xF4CC, [(20, 8, 0, 0), (20, 8, 0, 0)], 1),
            font(0xFFE0, CS_M)],
    # studio background at (64, 80), frames 0-2
    '/ab': [gfx(0xF248, tiles(64, 40, 2, 3, -64, -60), 3)],
    # 0 text-box border: module 0 top/bottom edge, 1 side edge, 2 corner; 1 box icon
    '/d': [gfx(0xFC60, [(8, 3, 0, 0), (3, 8, 0, 0), (6, 6, 0, 0)], 1),
           gfx(0xF0C0, [(8, 8, 0, 0)], 1)],
    # 0 offer buttons, frames 0-13; 1 offer money font
    '/bo': [gfx(0xF0AF, [(40, 14, 0, 0)], 14), font(0xFFA0, CS_M)],
    # result prompt, frames 0-2 centred on x
    '/c': [gfx(0xFA0A, [(80, 14, -40, 0)], 3)],
    '/cf': [font(0xFF40, CS_M)],
    # quiz font: frame 1 entries 0 and 1 are the scroll arrows
    '/mf': [font(0xFDFD, CS_MF)],
    # quiz: frame 0 is a band under the question box drawn at (0, 2), frames 2-5 the pointer
    '/qu': [sprite([(128, 4), (8, 8)],
                   [[(0, 0, 48, 0)]] + [[(1, 0, 0, 0)]] * 5 + [all_orientations(2)],
                   [0xF0CF], [[0] * 512, [0] * 64])],
}


# ---------------------------------------------------------------- string tables

def strings_table():
    s = {}
    for i in range(1, 9):
        s[i] = 'MENU ITEM %d' % i
    s[4] = 'STATS (MENU 4)'
    s[5] = 'HEADING 5'
    s[6] = 'HEADING 6'
    s[7] = 'ABOUT (MENU 7)'
    s.update({9: 'MUSIC', 10: 'OPTION 10', 11: 'ON', 12: 'OFF',
              13: 'HELP', 14: 'CONTROLS'})
    for i in range(15, 20):
        s[i] = 'GAME MENU %d' % i
    s[16] = 'MUSIC'
    s.update({20: 'TEXT 20, WRAPPED ON A FULL SCREEN.',
              21: 'QUESTION 21?', 22: 'TITLE QUESTION?',
              24: 'STATS', 25: 'LINE',
              26: 'BEST %N', 27: 'WORST %N', 30: 'STAT 30', 31: 'STAT 31', 33: 'OFFER'})
    for i in range(34, 43):
        s[i] = 'KEY %d' % i
    s.update({40: '', 41: 'YES', 42: 'NO',
              43: 'ENTER NAME', 44: 'LINE 44', 45: 'LETTERS, 0 SPACE',
              46: 'CHOOSE', 47: 'LINE 47',
              48: 'PRESS A KEY', 49: 'LOADING...',
              50: 'HELP TEXT 50, WRAPPED TO THE SCREEN WIDTH.',
              51: 'INFO TEXT 51, WRAPPED TO THE SCREEN WIDTH.',
              53: 'UP', 54: 'LEFT', 55: 'RIGHT', 56: 'DOWN',
              58: 'KEYS TITLE', 59: 'KEYS SUBTITLE', 60: 'KEYS LINE 60', 61: 'KEYS LINE 61'})
    for i in range(62, 70):
        s[i] = 'INTRO LINE %d' % i
    for i in range(70, 74):
        s[i] = 'GAME OVER %d, %%S.' % i
    s.update({74: 'PICK A CARD (TEXT 74).',
              75: 'ROUND %N: %S',
              76: 'ROUND', 77: ' CASE TO OPEN', 78: ' CASES TO OPEN', 79: ' CASES TO OPEN!',
              80: 'YOU PICKED CASE %N.', 81: 'PICK 81'})
    for i in range(82, 88):
        s[i] = 'PICK COMMENT %d' % i
    s.update({88: '%N CASES LEFT', 89: ' (ONE)', 90: ' (FEW)', 91: ' (MANY)'})
    for i in range(93, 123):
        s[i] = 'HOST LINE %d' % i
    s.update({123: 'HEADER 123', 124: 'TEXT 124'})
    for i in range(125, 143):
        s[i] = 'HOST LINE %d' % i
    s[143] = 'MESSAGE 143'
    for i in range(145, 154):
        s[i] = 'RESULT %d' % i
    s[163] = 'PRESS A KEY'
    s.update({174: 'SCORES', 175: 'TABLE', 176: 'BEST', 177: 'GAMES'})
    for i in range(178, 188):
        s[i] = 'CASE OPENED %d' % i
    s.update({188: 'END TEXT 188, WRAPPED.', 189: 'END TEXT 189, WRAPPED.'})
    for i in range(190, 195):
        s[i] = 'HELP PAGE %d TEXT, WRAPPED TO THE SCREEN WIDTH.' % (i - 189)
    s.update({195: 'HISTORY', 196: 'TOTAL', 197: 'QUIZ LINE 1^QUIZ LINE 2',
              198: 'QUIZ LINE 3', 199: 'QUIZ LINE 4', 200: 'QUIZ LINE 5',
              201: 'QUIZ INFO', 202: 'OF', 203: 'QUESTIONS',
              204: 'ONE CASE', 205: 'CASES',
              210: 'YOU WIN', 211: ' IN THE QUIZ', 212: 'QUESTION', 213: 'LOCKED ROW',
              214: 'MESSAGE 214', 215: 'TOP'})
    return [s.get(i, 'TEXT %d' % i) for i in range(216)]


def about_table(name):
    return ['%s TITLE' % name] + ['%s LINE %d' % (name, i) for i in range(1, 34)]


def minigame_table():
    t = []
    for blk in range(8):
        t += ['BLOCK %d QUESTION %d?' % (blk, q) for q in range(25)]
        for q in range(25):
            key = q % 4 + 1
            t += ['ANSWER %d%s' % (a, ' (RIGHT)' if a == key else '') for a in range(1, 5)]
            t.append(str(key))
    t.append('QUIZ TITLE')
    t += ['QUIZ LEVEL %d' % lv for lv in range(1, 21)]
    assert len(t) == 1221
    return t


def str_table(entries):
    out = bytearray(u16(len(entries)))
    for e in entries:
        data = e.encode('latin-1')
        out += u16(len(data)) + data
    return bytes(out)


# ---------------------------------------------------------------- PNG and MIDI

def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = (b'\x00' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def midi(note):
    track = (b'\x00\x90' + bytes((note, 80)) + b'\x60\x80' + bytes((note, 0)) + b'\x00\xff\x2f\x00')
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {}
    for name, blocks in PACKS.items():
        files[name] = pack(blocks)
    files['/strings_7.str'] = str_table(strings_table())
    files['/aboutmaster_7.str'] = str_table(about_table('ABOUT'))
    files['/aboutport_7.str'] = str_table(about_table('PORT'))
    # the quiz intro page is longer than the 13 lines it shows at once, so it scrolls
    files['/introminigame_7.str'] = str_table(['QUIZ INTRO: ANSWER THE QUESTIONS WITH KEYS 1 TO 4.'
                                               + ''.join('^INTRO LINE %d' % i for i in range(3, 17))])
    files['/minigame_7.str'] = str_table(minigame_table())
    files['/endemol.png'] = png(96, 48, (200, 60, 60))
    files['/rai.png'] = png(96, 48, (60, 120, 200))
    files['/logo.png'] = png(112, 64, (230, 180, 40))
    files['/tick.png'] = png(9, 7, (60, 200, 90))
    for track in range(13):
        files['/%d' % track] = midi(60 + track)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name[1:]), 'wb') as f:
            f.write(data)
    print('%d files written to %s' % (len(files), os.path.normpath(OUT)))


if __name__ == '__main__':
    main()

#!/usr/bin/env python3
"""Builds src/main/resources from the text sources beside this script.

  placeholder PNGs  (flat colours, sizes from the design's resource inventory)
  font0.png, font1.png  from font5x7.txt
  /l0_0 .. /l13_1   level files from levels.txt
  language.<locale> from language.<locale>.txt

Standard library only. Run: python3 src/main/data/make_resources.py
"""
import os
import struct
import sys
import zlib

DATA = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(DATA, '..', 'resources')
LOCALES = ['en-GB', 'fr-FR', 'de-DE', 'it-IT', 'es-ES']


# ---------------------------------------------------------------- PNG

def write_png(name, w, h, pix):
    """pix: bytearray of w*h RGBA pixels."""
    raw = b''.join(b'\0' + bytes(pix[y * w * 4:(y + 1) * w * 4]) for y in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    png = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
           + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(png)


def rgba(c, a=255):
    return bytes([c >> 16 & 255, c >> 8 & 255, c & 255, a])


def image(w, h, colour, rects=(), alpha=255):
    """A flat image; rects = (x, y, w, h, colour or None for transparent) painted over it."""
    pix = bytearray(rgba(colour, alpha) * (w * h))
    for rx, ry, rw, rh, c in rects:
        px = rgba(0, 0) if c is None else rgba(c)
        for y in range(ry, ry + rh):
            pix[(y * w + rx) * 4:(y * w + rx + rw) * 4] = px * rw
    return w, h, pix


def frames(w, h, size, colours):
    """Sprite sheet: colours[row][col] fills each size x size frame (None = transparent)."""
    rects = [(c * size, r * size, size, size, col)
             for r, row in enumerate(colours) for c, col in enumerate(row)]
    return image(w, h, 0, rects)


CELL_COLOURS = [0x303030,   # kind 0: gap (dark square)
                0xE02020, 0x20C040, 0x2060FF, 0xFFE020,   # kinds 1-4
                0xE040E0, 0x40E0E0,   # kinds 5, 6 (special)
                0xFFFFFF]   # row 7: burst frames


def path_sheet(track, mouth, marker):
    # row 0: the 8 track pieces; row 1: tunnel mouths 27/28/34/35, then markers 36-39
    return frames(192, 48, 24, [[track] * 8, [mouth] * 4 + [marker] * 4])


def placeholder_images():
    imgs = {
        'title': image(200, 100, 0x3070C0),
        'lsyringe': image(70, 25, 0xA0A0A0),
        'bg00': image(176, 208, 0x182030),   # must be 176 wide: scaleFactor
        'bg01': image(176, 208, 0x301820),
        'bg02': image(176, 208, 0x183020),
        'bg03': image(176, 208, 0x282040),
        'biocell0': image(128, 32, 0x5080C0),
        'biocell1': image(128, 32, 0xC05080),
        'biocell2': image(128, 32, 0x50C080),
        'biocell3': image(96, 24, 0xA0A040),
        'menubg2': image(352, 416, 0x102040),
        'sfill': image(9, 9, 0x202020, [(0, 0, 4, 9, 0xE03030)]),   # filled cols 0-3, empty 4-8
        'syringe': image(90, 20, 0xC0C0C0, [(11, 4, 65, 9, None)]),  # window over x 15..79, y 8..16
        'avatar': image(60, 60, 0xB0B0B0, alpha=96),   # see-through: the cells beside it stay visible
        'lives': image(23, 15, 0xFF4040),
        'pu0': image(192, 24, 0xFF9020),
        'organs': image(400, 336, 0x903040),
        'handsonlogo': image(200, 100, 0x2060A0),
        'marvel': image(200, 100, 0xA02020),
        'sbuygame': image(352, 416, 0x103020),
        'paths': path_sheet(0x8C7850, 0x505050, 0xC0C040),
        'paths2': path_sheet(0x5C7890, 0x404048, 0xC0C040),
        'cells': frames(96, 192, 24, [[c] * 4 for c in CELL_COLOURS]),
    }
    for i, c in enumerate([0x2A1030, 0x102A30, 0x2A2A10, 0x10302A]):
        imgs['bodymap%d' % i] = image(352, 416, c)
    for i, c in enumerate([0xC08060, 0x80A0C0, 0xA0C080, 0xC0A0E0]):
        imgs['head%d' % i] = image(48, 64, c)
    for name, (w, h, pix) in sorted(imgs.items()):
        write_png(name + '.png', w, h, pix)


# ---------------------------------------------------------------- fonts

def read_glyphs():
    cells = {}
    for line in open(os.path.join(DATA, 'font5x7.txt'), encoding='utf-8'):
        tok = line.split()
        if len(tok) != 8 or line.startswith('--'):
            continue
        ch = ' ' if tok[0] == 'SP' else tok[0]
        cell = {'¿': 59, '¡': 60}.get(ch, ord(ch) - 32)
        assert 0 <= cell < 64 and ch not in '[\\', ch
        cells[cell] = tok[1:]
    assert sorted(cells) == list(range(64)), 'font5x7.txt must define all 64 cells'
    return cells


def fonts():
    glyphs = read_glyphs()
    # font0: 7-px cells, glyph in cols 0-4, rows 3-9 (accents go in rows 0-2)
    # font1: 12-px cells, the same glyph doubled (10x14) in rows 1-14
    for name, w, h, cell_w, scale, top in [('font0', 448, 10, 7, 1, 3), ('font1', 768, 16, 12, 2, 1)]:
        pix = bytearray(w * h * 4)
        for c, rows in glyphs.items():
            for r, row in enumerate(rows):
                for col, ch in enumerate(row):
                    if ch == '#':
                        for dy in range(scale):
                            for dx in range(scale):
                                i = ((top + r * scale + dy) * w + c * cell_w + col * scale + dx) * 4
                                pix[i:i + 4] = rgba(0xFFFFFF)
        write_png(name + '.png', w, h, pix)


# ---------------------------------------------------------------- levels

def read_levels():
    """Returns [(name, [(records, (startIndex, speed, startY)), ...])]."""
    levels = []
    for n, line in enumerate(open(os.path.join(DATA, 'levels.txt')), 1):
        tok = line.split('#')[0].split()
        if not tok:
            continue
        if tok[0] == 'level':
            levels.append((tok[1], []))
        elif tok[0] == 'lane':
            levels[-1][1].append(([], tuple(int(v) for v in tok[1:4])))
        elif tok[0] == 'tile':
            t, x, y = (int(v) for v in tok[1:4])
            levels[-1][1][-1][0].append((t, x, y, int(tok[4]) if len(tok) > 4 else 0))
        elif tok[0] == 'run':
            t, x, y, count, dx, dy = (int(v) for v in tok[1:7])
            levels[-1][1][-1][0].extend((t, x + i * dx, y + i * dy, 0) for i in range(count))
        else:
            sys.exit('levels.txt:%d: unknown line' % n)
    return levels


def write_level(name, lanes):
    data = struct.pack('>h', len(lanes) - 1)
    for recs, _ in lanes:
        data += struct.pack('>h', 4 * len(recs)) + b''.join(struct.pack('>4h', *r) for r in recs)
    for _, trailer in lanes:
        data += struct.pack('>3h', *trailer)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
    return len(data)


def levels():
    done = set()
    for name, lanes in read_levels():
        size = write_level(name, lanes)
        done.add(name)
        print('%-6s %4d bytes' % (name, size))
    missing = {'l%d_%d' % (l, s) for l in range(14) for s in range(2)} - done
    assert not missing, 'levels.txt lacks %s' % sorted(missing)


# ---------------------------------------------------------------- language files

def modified_utf8(text):
    out = bytearray()
    units = text.encode('utf-16-be')
    for i in range(0, len(units), 2):
        u = units[i] << 8 | units[i + 1]
        if 0 < u < 0x80:
            out.append(u)
        elif u < 0x800:
            out += bytes([0xC0 | u >> 6, 0x80 | u & 63])
        else:
            out += bytes([0xE0 | u >> 12, 0x80 | u >> 6 & 63, 0x80 | u & 63])
    return bytes(out)


def build_language(src, dst):
    """src: lines '<id>\\t<text>' (backslash-n = newline). Returns the number of words."""
    words = {}
    for n, line in enumerate(open(src, encoding='utf-8-sig'), 1):
        line = line.rstrip('\r\n')
        if '\t' not in line or not line.split('\t', 1)[0].strip().isdigit():
            continue   # blank lines and comments
        wid, text = line.split('\t', 1)
        words[int(wid)] = text.replace('\\n', '\n')
    count = max(max(words, default=0) + 1, 209)
    records = []
    for w in range(count):
        utf = modified_utf8(words.get(w, ''))
        assert len(utf) < 65536
        records.append(struct.pack('>HH', w, len(utf)) + utf)
    index, pos = b'', 4 * count   # R[0] = 4N; o[w] = R[w] - 4w - 4
    for w, rec in enumerate(records):
        index += struct.pack('>i', pos - 4 * w - 4)
        pos += len(rec)
    payload = index + b''.join(records)
    with open(dst, 'wb') as f:
        f.write(struct.pack('>i', len(payload)) + payload)
    return count


def languages():
    for loc in LOCALES:
        src = os.path.join(DATA, 'language.%s.txt' % loc)
        print('language.%s: %d words' % (loc, build_language(src, os.path.join(OUT, 'language.' + loc))))


def main():
    os.makedirs(OUT, exist_ok=True)
    placeholder_images()
    fonts()
    levels()
    languages()


if __name__ == '__main__':
    main()

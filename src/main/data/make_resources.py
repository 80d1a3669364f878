#!/usr/bin/env python3
"""Builds src/main/resources from the text sources beside this script.

  placeholder PNGs  (flat colours, sizes from the design's resource inventory)
  font0.png, font1.png  from font5x7.txt
  /l0_0 .. /l13_1   level files from levels.txt (checked by a walk like Track.buildTrack)
  language.<locale> from language.<locale>.txt (skipped when the .txt is missing)

Standard library only. Run: python3 src/main/data/make_resources.py
"""
import math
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
        'ingame': image(16, 16, 0x808080),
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


# --- self-check: the draft tables and the walk of Track.buildTrack / GameCanvas.loadLevel

Q = [int(math.floor(4096 * math.cos(math.radians(k)) + 0.5)) for k in range(91)]
COS, SIN = [0] * 360, [0] * 360
for i in range(90):
    COS[i], COS[i + 270], COS[i + 180], COS[i + 90] = Q[i], Q[90 - i], -Q[i], -Q[90 - i]
    SIN[i], SIN[i + 90], SIN[i + 180], SIN[i + 270] = Q[90 - i], Q[i], -Q[90 - i], -Q[i]
ACOS = [int(math.floor(math.degrees(math.acos(r / 1000)) + 0.5)) for r in range(1001)] + [0]
JOINTS = {0: (0, 6, 6, 6, 12, 6), 1: (6, 0, 6, 6, 6, 12), 2: (0, 6, 4, 8, 6, 12), 3: (0, 6, 4, 4, 6, 0),
          4: (12, 6, 8, 8, 6, 12), 5: (12, 6, 8, 4, 6, 0), 6: (0, 0, 6, 6, 12, 12), 7: (0, 12, 6, 6, 12, 0)}
CELL_STEP = 114688


def joints(t):
    if t in (27, 28):
        return JOINTS[0]
    if t in (34, 35):
        return JOINTS[1]
    return (6, 6, 6, 6, 6, 6) if 36 <= t <= 39 else JOINTS[t % 8]


def i32(v):
    return (v + 2 ** 31) % 2 ** 32 - 2 ** 31


def isqrt(v):   # GameCanvas.isqrt with the draft sqrtTable (exact below its overflow point)
    return 0 if v < 0 else 46341 if v >= 2147441940 else math.isqrt(v)


def distance(x1, y1, x2, y2):
    dx, dy = i32((x1 << 7) - (x2 << 7)), i32((y1 << 7) - (y2 << 7))
    return isqrt(i32(i32(dx * dx) + i32(dy * dy)))


def jdiv(a, b):
    q = abs(a) // abs(b)
    return q if (a < 0) == (b < 0) else -q


def angle_between(x1, y1, x2, y2):
    dx, dy = (x1 - x2) << 8, (y1 - y2) << 8
    length = max(isqrt(i32(dx * dx + dy * dy)), 1)
    if abs(dx) < abs(dy):
        ratio = jdiv(dx * 1000, length)
        flip = ratio < 0
        ratio = abs(ratio)
        if ratio >= len(ACOS):
            ratio -= len(ACOS)
        a = ACOS[ratio]
        a = 90 - a if flip else 270 + a if dx >= 0 else a
        if dy < 0:
            a = 180 - a
    else:
        ratio = jdiv(dy * 1000, length)
        flip = ratio < 0
        a = ACOS[abs(ratio)]
        if flip:
            a = 180 - a
        if dx > 0:
            a = 360 - a
    return a % 360


def unit(a):
    a = (a - 90) % 360
    return COS[a], SIN[a]


def build_track(recs, lane, mouths):
    """Track.buildTrack: returns the stored path points, scaled x2 to screen px."""
    track = [r for r in recs if not 36 <= r[0] <= 39]
    assert len(track) >= 2, 'fewer than 2 track tiles'
    for r in track[:-1]:
        if r[0] in (27, 28, 34, 35):
            mouths.append([r[0], lane, 2 * (r[1] - 13 if r[0] == 28 else r[1]),
                           2 * (r[2] + 13 if r[0] == 35 else r[2]), 0])
    w = []
    for i in range(len(track) - 1):
        (ta, xa, ya, _), (tb, xb, yb, _) = track[i], track[i + 1]
        ja, jb = joints(ta), joints(tb)
        ea = [(xa + ja[0], ya + ja[1]), (xa + ja[4], ya + ja[5])]
        eb = [(xb + jb[0], yb + jb[1]), (xb + jb[4], yb + jb[5])]
        d = [distance(*ea[0], *eb[0]), distance(*ea[1], *eb[1]), distance(*ea[0], *eb[1]), distance(*ea[1], *eb[0])]
        # computeTrailJoint's four branches: (probe, edgeA, far)
        if d[0] < min(d[1], d[2], d[3]):
            probe, edge, far = ea[1], ea[0], eb[1]
        elif d[1] < min(d[0], d[2], d[3]):
            probe, edge, far = ea[0], ea[1], eb[0]
        elif d[2] < min(d[0], d[1], d[3]):
            probe, edge, far = ea[1], ea[0], eb[0]
        else:
            probe, edge, far = ea[0], ea[1], eb[1]
        assert min(d) == 0 and sorted(d)[1] > 0, 'tiles %d,%d do not join end to end' % (i, i + 1)
        if i == 0:
            w += probe
        w += [xa + ja[2], ya + ja[3]] + list(edge)
        if i == len(track) - 2:
            w += [xb + jb[2], yb + jb[3]] + list(far)
    c, s = unit(angle_between(w[-4], w[-3], w[-2], w[-1]))
    w += [w[-4] + (c >> 6), w[-3] + (s >> 6)] * 2
    c, s = unit(angle_between(w[2], w[3], w[0], w[1]))
    px, py = (w[0] + (c >> 5)) << 12, (w[1] + (s >> 5)) << 12
    pts, step, k, guard = [], 0, 0, 0
    while k < len(w) - 4 and len(pts) < 256:
        if step == 0:
            pts.append((px >> 12, py >> 12))
        c, s = unit(angle_between(px >> 12, py >> 12, w[k + 2], w[k + 3]))
        px, py = px + c, py + s
        step = (step + 1) & 7
        if distance(px >> 12, py >> 12, w[k + 2], w[k + 3]) == 0:
            k += 2
        guard += 1
        assert guard < 100000, 'walk does not converge'
    pts.append((px >> 12, py >> 12))
    assert len(pts) <= 256, 'path has %d points (pathCoords holds 256)' % len(pts)
    return [(2 * x, 2 * y) for x, y in pts]


def probe(pts, pos):
    i = pos >> 16
    assert i + 1 < len(pts), 'scan runs past the end of the path'
    (x0, y0), (x1, y1) = pts[i], pts[i + 1]
    f = pos & 0xffff
    return x0 + ((x1 - x0) * f >> 16), y0 + ((y1 - y0) * f >> 16)


def check_level(name, lanes):
    """Mimics loadLevel; returns a one-line summary or raises AssertionError."""
    assert len(lanes) in (1, 2)
    mouths, paths, notes = [], [], []
    markers = [r for recs, _ in lanes for r in recs if 36 <= r[0] <= 39]
    assert len(markers) <= 8, 'more than 8 markers'
    for lane, (recs, (start, speed, _)) in enumerate(lanes):
        assert len(recs) <= 128 and 0 <= start <= 4 and 1 <= speed <= 8
        track = [r for r in recs if not 36 <= r[0] <= 39]
        inside = [0 < r[1] + 12 and r[1] < 176 and 0 < r[2] + 12 and r[2] < 208 for r in track]
        fx, fy = track[0][1], track[0][2]
        assert fx <= 0 or fy <= 0 or fx + 12 >= 176 or fy + 12 >= 208, 'first tile not at an edge'
        tail = len(inside) - 1 - max(i for i, v in enumerate(inside) if v)
        assert tail >= 3, 'only %d tiles outside at the end' % tail
        pts = build_track(recs, lane, mouths)
        paths.append(pts)
        on = lambda p: 0 <= p[0] <= 352 and 0 <= p[1] <= 416
        pos = 0
        while not on(probe(pts, pos)):
            pos += 4096
        entry = pos
        while on(probe(pts, pos)):
            pos += 4096
        after = ((len(pts) - 1) << 16) - pos
        assert after >= 6 * CELL_STEP, 'path ends %.1f segments after the exit' % (after / 65536.0)
        notes.append('lane %d: %d tiles, %d points, %s..%s, entry %.1f exit %.1f'
                     % (lane, len(track), len(pts), pts[0], pts[-1], entry / 65536.0, pos / 65536.0))
    # tunnel mouths: pairs in path order, each box met by its lane's path
    assert len(mouths) <= 12 and len(mouths) % 2 == 0
    for i, (kind, lane, bx, by, _) in enumerate(mouths):
        assert kind == [27, 28, 34, 35][(i % 2) + (2 if kind >= 34 else 0)], 'mouths out of order'
        top, bottom = (-13, 0) if kind == 35 else (0, 13)
        pos = 0
        while mouths[i][4] == 0:
            x, y = probe(paths[lane], pos)
            if bx < x < bx + 13 and by + top <= y < by + bottom:
                mouths[i][4] = pos
            pos += 4096
        if i % 2:
            assert kind == mouths[i - 1][0] + 1 and mouths[i - 1][4] < mouths[i][4], 'bad mouth pair'
    for i, (kind, lane, bx, by, pos) in enumerate(mouths):
        recs = [r for r in lanes[lane][0] if not 36 <= r[0] <= 39]
        j = [k for k, r in enumerate(recs) if r[0] == kind and 2 * r[2] + (26 if kind == 35 else 0) == by][0]
        straight = (0, 27, 28) if kind < 34 else (1, 34, 35)
        near = [recs[k][0] for k in (j - 2, j - 1, j + 1, j + 2)]
        assert j >= 2 and all(t in straight or t % 8 == straight[0] and t < 27 for t in near), 'mouth %d needs straights' % i
        notes.append('mouth %d at segment %.1f' % (kind, pos / 65536.0))
    # junction markers: nearest non-zero path point to each corner (loadLevel, hitTargets)
    for t, x, y, _ in markers:
        if t not in (36, 37):
            continue
        corners = [(x, y + 3), (x + 17, y + 3)] if t == 37 else [(x + 3, y), (x + 3, y + 17)]
        hits = []
        for cx, cy in corners:
            best, hit = 1000000, None
            for lane, pts in enumerate(paths):
                for k, (px, py) in enumerate(pts):
                    d = distance(2 * cx, 2 * cy, px, py)
                    if d != 0 and d < best:
                        best, hit = d, (lane, k, px, py)
            hits.append(hit)
            assert best <= 16 * 128, 'corner %s is %d px from the path' % ((cx, cy), best >> 7)
        assert len(paths) == 2 and hits[0][0] != hits[1][0], 'junction corners hit the same lane'
        notes.append('marker %d at (%d,%d): corners -> lane %d point %d %s, lane %d point %d %s'
                     % (t, x, y, hits[0][0], hits[0][1], hits[0][2:], hits[1][0], hits[1][1], hits[1][2:]))
    return '; '.join(notes)


def levels():
    done = set()
    for name, lanes in read_levels():
        try:
            summary = check_level(name, lanes)
        except AssertionError as e:
            sys.exit('level %s: %s' % (name, e))
        size = write_level(name, lanes)
        done.add(name)
        print('%-6s %4d bytes  %s' % (name, size, summary))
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
        if os.path.exists(src):
            print('language.%s: %d words' % (loc, build_language(src, os.path.join(OUT, 'language.' + loc))))
        else:
            print('language.%s: no %s, skipped' % (loc, os.path.basename(src)))


def main():
    os.makedirs(OUT, exist_ok=True)
    placeholder_images()
    fonts()
    levels()
    languages()


if __name__ == '__main__':
    main()

"""Stand-in model generator: the trained OMR weights can't be had here, so this writes two small
ONNX graphs that do real work on the input pixels, as the assets the plugin loads:
  - omr/models/best.onnx: finds filled noteheads (solid blobs, one box each), time signatures
    (stacked hollow digits, one box around both) and barlines (thin strokes from staff line to
    staff line) in the letterboxed 960x960 RGB image, in the detector layout [1, 4+nc, N] as
    "notehead_filled", "time_sig" and "barline"; every other class row is 0.
  - omr/models/meter_digit.onnx: scores a 56x40 digit patch against one template per digit
    (cosine similarity, scaled), giving 10 logits; templates are rendered from DejaVu Sans Bold.
Run with Debian's python3 (python3-onnx, python3-numpy, python3-pil):
  /usr/bin/python3 stubs/models/make_models.py"""
import os
import numpy as np
import onnx
from onnx import helper as h, numpy_helper as nh, TensorProto as T
from PIL import Image, ImageDraw, ImageFont

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "assets", "omr", "models")
S, CELL, NC, FILLED, TIME_SIG, BARLINE = 960, 4, 24, 1, 16, 23  # input size, grid cell, classes, class rows
FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf"


def const(name, arr):
    return nh.from_array(np.asarray(arr, dtype=np.float32), name)


def save(nodes, inits, inp, out, path):
    g = h.make_graph(nodes, os.path.basename(path), [inp], [out], inits)
    m = h.make_model(g, opset_imports=[h.make_opsetid("", 13)])
    m.ir_version = 8
    onnx.checker.check_model(m)
    onnx.save(m, path)


def detector():
    """Blob detector. Ink is eroded twice (3x3) so staff lines, stems and other thin strokes drop
    out. Every blob learns its own bounding box, its deepest point (chessboard depth from repeated
    erosion), its longest vertical run and its largest key y*S+x by masked max-propagation. A solid
    blob (depth >= 0.2 of its width) with one column running through its whole height is one
    filled head, or n heads stacked over staff lines when it is n heads high; each head is
    reported from its centre, so once. Blobs closed vertically (11 px) join stacked digits; one
    2-4 times as high as wide, not solid and holding no head is a time signature, reported by
    the pixel holding its key. Thin vertical strokes that end on a staff line at both ends, with
    no solid ink near either end, are barlines."""
    nodes, inits, ids = [], [], iter(range(10 ** 6))

    def op(kind, ins, **kw):
        out = f"t{next(ids)}"
        nodes.append(h.make_node(kind, ins, [out], **kw))
        return out

    def c(v):
        name = f"c{next(ids)}"
        inits.append(const(name, v))
        return name

    def c64(v):
        name = f"c{next(ids)}"
        inits.append(nh.from_array(np.asarray(v, dtype=np.int64), name))
        return name

    def pool(kind, x, kh, kw, stride=1):
        pads = [kh // 2, kw // 2, kh // 2, kw // 2] if stride == 1 else [0, 0, 0, 0]
        return op(kind, [x], kernel_shape=[kh, kw], strides=[stride, stride], pads=pads)

    def erode(x, kh=3, kw=3):
        return op("Neg", [pool("MaxPool", op("Neg", [x]), kh, kw)])

    def between(x, lo, hi):
        return op("And", [op("Greater", [x, c(lo)]), op("Less", [x, c(hi)])])

    ink = op("Cast", [op("Less", [op("Conv", ["images", c(np.array([0.299, 0.587, 0.114]).reshape(1, 3, 1, 1))]),
                                  c(0.3)])], to=T.FLOAT)
    ero = erode(ink)
    core = erode(ero)  # heads touching across a staff line part here
    depth, cur = op("Add", [ero, core]), core
    for _ in range(14):
        cur = erode(cur)
        depth = op("Add", [depth, cur])
    closed = erode(pool("MaxPool", ero, 11, 1), 11, 1)
    # thin vertical strokes: ink outside horizontal runs of 7 px (staff lines, heads), closed over
    # the line crossings; a barline meets a staff line at both ends and no solid ink near either
    lines = pool("MaxPool", erode(ink, 1, 7), 1, 7)
    thin = op("Mul", [ink, op("Sub", [c(1.0), lines])])
    bars = erode(pool("MaxPool", thin, 9, 1), 9, 1)
    near = pool("MaxPool", lines, 7, 1)

    def shift(x, kh, kw, at):
        k = np.zeros((1, 1, kh, kw))
        k.flat[at] = 1.0
        return op("Conv", [x, c(k)], pads=[kh // 2, kw // 2, kh // 2, kw // 2])

    sides = op("Mul", [shift(near, 1, 9, 0), shift(near, 1, 9, 8)])
    top = op("Mul", [bars, op("Sub", [c(1.0), shift(bars, 3, 1, 0)])])
    bottom = op("Mul", [bars, op("Sub", [c(1.0), shift(bars, 3, 1, 2)])])
    solid = pool("MaxPool", op("Cast", [op("Greater", [depth, c(1.5)])], to=T.FLOAT), 17, 17)
    ends = [op("Mul", [top, sides]), op("Mul", [bottom, sides]),
            op("Mul", [op("Max", [top, bottom]), solid])]
    xs, ys = np.arange(S, dtype=np.float32), np.arange(S, dtype=np.float32)
    keys = [c((xs + 1).reshape(1, 1, 1, S)), c((S - xs).reshape(1, 1, 1, S)),
            c((ys + 1).reshape(1, 1, S, 1)), c((S - ys).reshape(1, 1, S, 1)),
            op("Add", [c((ys * S).reshape(1, 1, S, 1)), c((xs + 1).reshape(1, 1, 1, S))])]

    def all_of(*xs):
        out = xs[0]
        for x in xs[1:]:
            out = op("And", [out, x])
        return out

    def blobs(mask, extra, f, iters, cls, grow, keep, stack=False):
        """mask at 960 px, propagated at 960/f px, reported on the output grid of CELL px."""
        v = pool("MaxPool", op("Concat", [op("Mul", [mask, k]) for k in keys + extra], axis=1), f, f, f)
        m = pool("MaxPool", mask, f, f, f)
        k0 = op("Slice", [v, c64([4]), c64([5]), c64([1])])
        for _ in range(iters):
            v = op("Mul", [pool("MaxPool", v, 3, 3), m])
        xr, xl, yb, yt, kmax, *ex = [op("Slice", [v, c64([i]), c64([i + 1]), c64([1])])
                                     for i in range(5 + len(extra))]
        we = op("Sub", [op("Add", [xr, xl]), c(S)])
        he = op("Sub", [op("Add", [yb, yt]), c(S)])
        # box: centre from the extent, size grown back by what erosion took off
        cx = op("Div", [op("Add", [op("Sub", [xr, xl]), c(S)]), c(2.0)])
        cy = op("Div", [op("Add", [op("Sub", [yb, yt]), c(S)]), c(2.0)])
        bw, bh = op("Add", [we, c(grow)]), op("Add", [he, c(grow)])
        if stack:
            # a solid blob as high as n heads is n heads touching over staff lines: each is
            # reported from the pixel at its own centre
            n = op("Clip", [op("Round", [op("Div", [bh, op("Mul", [bw, c(0.72)])])]), c(1.0), c(4.0)])
            bh = op("Div", [bh, n])
            at = (np.arange(S // f, dtype=np.float32) + 0.5) * f
            top = op("Sub", [op("Sub", [c(S), yt]), c(grow / 2)])
            k = op("Floor", [op("Div", [op("Sub", [c(at.reshape(1, 1, -1, 1)), top]), bh])])
            cy = op("Add", [top, op("Mul", [op("Add", [k, c(0.5)]), bh])])
            hit = all_of(op("Greater", [m, c(0.5)]), op("Less", [k, n]), op("Greater", [k, c(-0.5)]),
                         op("Not", [op("Greater", [op("Abs", [op("Sub", [cx, c(at.reshape(1, 1, 1, -1))])]), c(f / 2)])]),
                         op("Not", [op("Greater", [op("Abs", [op("Sub", [cy, c(at.reshape(1, 1, -1, 1))])]), c(f / 2)])]))
        else:
            hit = op("And", [op("Equal", [kmax, k0]), op("Greater", [m, c(0.5)])])
        hit = op("Cast", [op("And", [hit, keep(bw, bh, he, op("Max", [bw, c(1.0)]), ex)])], to=T.FLOAT)
        vals = [cx, cy, bw, bh]
        found = hit
        p = CELL // f
        if p > 1:
            cnt = op("Add", [op("AveragePool", [hit], kernel_shape=[p, p], strides=[p, p]), c(1e-6)])
            vals = [op("Div", [op("AveragePool", [op("Mul", [hit, x])], kernel_shape=[p, p], strides=[p, p]), cnt])
                    for x in vals]
            hit = op("MaxPool", [hit], kernel_shape=[p, p], strides=[p, p])
        none = op("Mul", [hit, c(0.0)])
        rows = vals + [none] * cls + [hit] + [none] * (NC - cls - 1)
        return op("Reshape", [op("Concat", rows, axis=1), c64([1, 4 + NC, g * g])]), found

    g = S // CELL
    # longest vertical run through each pixel of the cores (up to 128 px each way)
    gap = op("Sub", [c(1.0), core])
    above = op("MaxPool", [op("Mul", [gap, keys[2]])], kernel_shape=[129, 1], pads=[128, 0, 0, 0])
    below = op("MaxPool", [op("Mul", [gap, keys[3]])], kernel_shape=[129, 1], pads=[0, 0, 128, 0])
    run = op("Sub", [op("Sub", [c(S), below]), above])
    heads, head_at = blobs(core, [depth, run], 2, 48, FILLED, 4.0, lambda w, hh, he, wp, ex: all_of(
        between(w, 11.0, 45.0), between(op("Div", [hh, wp]), 0.45, 1.2),
        op("Greater", [op("Div", [ex[0], wp]), c(0.2)]), op("Greater", [ex[1], op("Sub", [he, c(3.0)])])),
        stack=True)
    head_at = op("Resize", [head_at, "", c([1.0, 1.0, 2.0, 2.0])], mode="nearest")
    times, _ = blobs(closed, [depth, head_at], 4, 96, TIME_SIG, 2.0, lambda w, hh, he, wp, ex: all_of(
        between(w, 7.0, 120.0), between(op("Div", [hh, wp]), 2.0, 4.0),
        op("Less", [op("Div", [ex[0], wp]), c(0.35)]), op("Less", [ex[1], c(0.5)])))
    barlines, _ = blobs(bars, ends, 2, 64, BARLINE, 0.0, lambda w, hh, he, wp, ex: all_of(
        op("Less", [w, c(7.0)]), op("Greater", [hh, c(20.0)]), op("Greater", [ex[0], c(0.5)]),
        op("Greater", [ex[1], c(0.5)]), op("Less", [ex[2], c(0.5)])))
    nodes.append(h.make_node("Concat", [heads, times, barlines], ["output0"], axis=2))
    save(nodes, inits, h.make_tensor_value_info("images", T.FLOAT, [1, 3, S, S]),
         h.make_tensor_value_info("output0", T.FLOAT, [1, 4 + NC, 3 * g * g]),
         os.path.join(OUT, "best.onnx"))


def digit_template(d, cw=40, ch=56, thr=110):
    """Renders digit d and fits it into cw x ch like MeterOcr.norm: aspect kept, 2 px margin."""
    img = Image.new("L", (200, 200), 0)
    ImageDraw.Draw(img).text((40, 20), str(d), fill=255, font=ImageFont.truetype(FONT, 120))
    glyph = img.crop(img.getbbox())
    bw, bh = glyph.size
    scale = min((cw - 4) / bw, (ch - 4) / bh)
    nw, nh_ = max(1, round(bw * scale)), max(1, round(bh * scale))
    small = np.asarray(glyph.resize((nw, nh_), Image.BOX)) > thr
    out = np.zeros((ch, cw), dtype=np.float32)
    ox, oy = (cw - nw) // 2, (ch - nh_) // 2
    out[oy:oy + nh_, ox:ox + nw] = small
    return out.ravel() / np.linalg.norm(out)


def meter_digit():
    n = h.make_node
    nodes = [
        n("Reshape", ["patch", "flat_shape"], ["flat"]),
        n("MatMul", ["flat", "templates"], ["dots"]),
        n("ReduceSumSquare", ["flat"], ["sq"], axes=[1], keepdims=1),
        n("Sqrt", ["sq"], ["norm0"]), n("Add", ["norm0", "eps"], ["norm"]),
        n("Div", ["dots", "norm"], ["cos"]), n("Mul", ["cos", "gain"], ["logits"]),
    ]
    inits = [
        nh.from_array(np.array([1, 56 * 40], dtype=np.int64), "flat_shape"),
        const("templates", np.stack([digit_template(d) for d in range(10)], axis=1)),
        const("eps", 1e-6), const("gain", 100.0),
    ]
    save(nodes, inits, h.make_tensor_value_info("patch", T.FLOAT, [1, 1, 56, 40]),
         h.make_tensor_value_info("logits", T.FLOAT, [1, 10]), os.path.join(OUT, "meter_digit.onnx"))


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    detector()
    meter_digit()

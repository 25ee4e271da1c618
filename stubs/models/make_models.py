"""Stand-in model generator: the trained OMR weights can't be had here, so this writes two small
ONNX graphs that do real work on the input pixels, as the assets the plugin loads:
  - omr/models/best.onnx: finds filled noteheads (dark solid blobs) in the letterboxed 960x960 RGB
    image and emits them as "notehead_filled" in the detector layout [1, 4+nc, N]; every other
    class row is 0.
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
S, CELL, NC, FILLED = 960, 4, 24, 1  # input size, output grid cell, classes, notehead_filled row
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
    n = h.make_node
    pool = lambda op, x, y, k, **kw: n(op, [x], [y], kernel_shape=[k, k], pads=[k // 2] * 4, **kw)
    nodes = [
        n("Conv", ["images", "rgb2gray"], ["gray"]),
        n("Less", ["gray", "ink_thr"], ["ink_b"]), n("Cast", ["ink_b"], ["ink"], to=T.FLOAT),
        # erosion (3x3) drops staff lines, stems and other thin strokes
        n("Neg", ["ink"], ["nink"]), pool("MaxPool", "nink", "nero", 3), n("Neg", ["nero"], ["ero"]),
        pool("AveragePool", "ero", "fill", 9),          # solidity around each pixel
        pool("AveragePool", "ero", "area_a", 15), n("Mul", ["area_a", "k225"], ["area"]),
        pool("MaxPool", "fill", "fill_max", 9),         # local peak of solidity
        n("Equal", ["fill", "fill_max"], ["is_max"]), n("Greater", ["fill", "fill_thr"], ["solid"]),
        n("And", ["is_max", "solid"], ["peak_b"]), n("Cast", ["peak_b"], ["peak"], to=T.FLOAT),
        n("Mul", ["fill", "k1_5"], ["conf0"]), n("Clip", ["conf0", "zero", "one"], ["conf1"]),
        n("Mul", ["conf1", "peak"], ["conf"]),
        # head size from the eroded area: h ~ sqrt(area / 1.02) + 2, w ~ 1.3 (h - 2) + 2
        n("Div", ["area", "k1_02"], ["a1"]), n("Sqrt", ["a1"], ["hm2"]),
        n("Add", ["hm2", "two"], ["hh"]), n("Mul", ["hm2", "k1_3"], ["w0"]), n("Add", ["w0", "two"], ["ww"]),
        n("Mul", ["peak", "xs"], ["px"]), n("Mul", ["peak", "ys"], ["py"]),
        n("Mul", ["peak", "hh"], ["ph"]), n("Mul", ["peak", "ww"], ["pw"]),
    ]
    # per grid cell: peak centroid and size, best score
    for v in ["peak", "px", "py", "pw", "ph"]:
        nodes.append(n("AveragePool", [v], [v + "_c"], kernel_shape=[CELL, CELL], strides=[CELL, CELL]))
    nodes.append(n("Add", ["peak_c", "eps"], ["cnt"]))
    for v in ["px", "py", "pw", "ph"]:
        nodes.append(n("Div", [v + "_c", "cnt"], [v + "_m"]))
    nodes += [
        n("MaxPool", ["conf"], ["score"], kernel_shape=[CELL, CELL], strides=[CELL, CELL]),
        n("Mul", ["score", "zero"], ["none"]),
        n("Concat", ["px_m", "py_m", "pw_m", "ph_m"] + ["none"] * FILLED + ["score"]
          + ["none"] * (NC - FILLED - 1), ["grid"], axis=1),
        n("Reshape", ["grid", "out_shape"], ["output0"]),
    ]
    g = S // CELL
    inits = [
        const("rgb2gray", np.array([0.299, 0.587, 0.114]).reshape(1, 3, 1, 1)),
        const("ink_thr", 0.3), const("fill_thr", 0.3), const("k225", 225.0), const("k1_5", 1.5),
        const("k1_02", 1.02), const("k1_3", 1.3), const("two", 2.0), const("zero", 0.0),
        const("one", 1.0), const("eps", 1e-6),
        const("xs", (np.arange(S) + 0.5).reshape(1, 1, 1, S)),
        const("ys", (np.arange(S) + 0.5).reshape(1, 1, S, 1)),
        nh.from_array(np.array([1, 4 + NC, g * g], dtype=np.int64), "out_shape"),
    ]
    save(nodes, inits, h.make_tensor_value_info("images", T.FLOAT, [1, 3, S, S]),
         h.make_tensor_value_info("output0", T.FLOAT, [1, 4 + NC, g * g]),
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

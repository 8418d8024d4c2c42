package de.garvenor.handy

// Stand-in for the vision engine's native library (JNI), which can't be had. A plain engine that
// computes every answer from the luminance frames it is given:
// - the board is a dark disc (the number ring ends at 225 mm) on a lighter wall: Otsu threshold,
//   rays from the image edge inwards to the first dark pixel, an ellipse fitted to those edges;
// - the 20 comes from a tap or the sensor's up angle, snapped to the dark/light sector pattern
//   (the 20 is a dark sector); board → image is then the affine map of that ellipse;
// - arming keeps the empty frame; while armed, changed pixels against it form blobs, a new still
//   blob is a dart (tip = its lowest pixel: the camera looks up at the board from below);
// - while armed, the board disc is found again every few frames (and on every frame that mostly
//   changed) and its shift and scale against the armed frame go out as registration.h;
// - frames and the board-warped view are drawn into bitmaps.
// Not modelled: a dart hidden behind another (hidden_pending is always false).
// Board mm: x right, y down, the 20 at (0, -r).

import android.graphics.Bitmap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

object NativeEngine {
    private val SECTORS = intArrayOf(20, 1, 18, 4, 13, 6, 10, 15, 2, 17, 3, 19, 7, 16, 8, 11, 14, 9, 12, 5)
    private val RINGS = doubleArrayOf(6.35, 16.0, 99.0, 107.0, 162.0, 170.0)
    private const val DISC_MM = 225.0
    private const val GRID = 2          // sample step for frame differences
    private const val DIFF = 30         // luminance change that counts
    private const val RAYS = 90

    fun abiInfo(): String = JSONObject()
        .put("engine", "stand-in")
        .put("abi", System.getProperty("os.arch") ?: "")
        .put("version", 1)
        .toString()

    /** Field label of a board point: "S20", "D16", "T20", "SB", "DB" or "MISS". */
    fun field(x: Double, y: Double): String {
        val r = hypot(x, y)
        if (r <= 6.35) return "DB"
        if (r <= 16.0) return "SB"
        if (r > 170.0) return "MISS"
        val n = SECTORS[sector(x, y)]
        return when { r > 162.0 -> "D$n"; r >= 99.0 && r <= 107.0 -> "T$n"; else -> "S$n" }
    }

    /** Sector index 0..19 clockwise from the 20. */
    fun sector(x: Double, y: Double): Int {
        val a = Math.toDegrees(atan2(y, x)) + 90.0 + 9.0
        return floor(((a % 360.0) + 360.0) % 360.0 / 18.0).toInt() % 20
    }

    // ---- homography helpers (row-major 3×3) ----

    fun invert(h: DoubleArray): DoubleArray {
        val a = h[4] * h[8] - h[5] * h[7]; val b = h[5] * h[6] - h[3] * h[8]; val c = h[3] * h[7] - h[4] * h[6]
        val det = h[0] * a + h[1] * b + h[2] * c
        return doubleArrayOf(
            a / det, (h[2] * h[7] - h[1] * h[8]) / det, (h[1] * h[5] - h[2] * h[4]) / det,
            b / det, (h[0] * h[8] - h[2] * h[6]) / det, (h[2] * h[3] - h[0] * h[5]) / det,
            c / det, (h[1] * h[6] - h[0] * h[7]) / det, (h[0] * h[4] - h[1] * h[3]) / det)
    }

    // ---- board disc ----

    /** Outer edge of the board: centre and the matrix taking the unit circle onto it. */
    private class Disc(val cx: Double, val cy: Double, val e: DoubleArray, val rms: Double,
                       val inliers: Double, val octants: Int, val luma: ByteArray, val w: Int, val h: Int) {
        val inv: DoubleArray = (e[0] * e[3] - e[1] * e[2]).let { d -> doubleArrayOf(e[3] / d, -e[1] / d, -e[2] / d, e[0] / d) }
        /** Unit-disc coordinates of an image point (1 = outer edge, 225 mm). */
        fun norm(u: Double, v: Double) = doubleArrayOf(inv[0] * (u - cx) + inv[1] * (v - cy), inv[2] * (u - cx) + inv[3] * (v - cy))
        fun lum(nx: Double, ny: Double): Int {
            val x = (cx + e[0] * nx + e[1] * ny).roundToInt(); val y = (cy + e[2] * nx + e[3] * ny).roundToInt()
            return if (x in 0 until w && y in 0 until h) luma[y * w + x].toInt() and 0xff else -1
        }
    }

    private fun otsu(luma: ByteArray): Int {
        val hist = IntArray(256)
        for (i in luma.indices step 3) hist[luma[i].toInt() and 0xff]++
        val total = hist.sum().toDouble()
        val sumAll = (0..255).sumOf { it.toDouble() * hist[it] }
        var best = 128; var bestVar = -1.0; var wB = 0.0; var sumB = 0.0
        for (t in 0..255) {
            wB += hist[t]; if (wB == 0.0 || wB == total) continue
            sumB += t * hist[t].toDouble()
            val mB = sumB / wB; val mF = (sumAll - sumB) / (total - wB)
            val v = wB * (total - wB) * (mB - mF) * (mB - mF)
            if (v > bestVar) { bestVar = v; best = t }
        }
        return best
    }

    private fun findDisc(luma: ByteArray, w: Int, h: Int): Disc? {
        val thr = otsu(luma)
        fun dark(x: Int, y: Int) = (luma[y * w + x].toInt() and 0xff) <= thr
        var sx = 0.0; var sy = 0.0; var n = 0
        for (y in 0 until h step 4) for (x in 0 until w step 4) if (dark(x, y)) { sx += x; sy += y; n++ }
        if (n < 200) return null
        var cx = sx / n; var cy = sy / n
        var disc: Disc? = null
        repeat(2) {
            val pts = ArrayList<DoubleArray>()
            for (i in 0 until RAYS) {
                val a = 2 * PI * i / RAYS; val dx = cos(a); val dy = sin(a)
                // Walks from the image edge towards the centre; a ray starting on dark is cut off.
                var t = listOf(if (dx > 1e-9) (w - 1 - cx) / dx else if (dx < -1e-9) -cx / dx else 1e9,
                    if (dy > 1e-9) (h - 1 - cy) / dy else if (dy < -1e-9) -cy / dy else 1e9).min()
                if (dark((cx + t * dx).toInt(), (cy + t * dy).toInt())) continue
                while (t > 0 && !dark((cx + t * dx).roundToInt(), (cy + t * dy).roundToInt())) t -= 1.0
                if (t > 5) pts += doubleArrayOf(cx + (t + 0.5) * dx, cy + (t + 0.5) * dy)
            }
            if (pts.size < RAYS / 3) return null
            var e = fitEllipse(pts) ?: return null
            // Refit on the points close to the first fit.
            val close = pts.filter { residual(e, it) < 3.0 }
            if (close.size >= RAYS / 3) e = fitEllipse(close) ?: e
            val res = pts.map { residual(e, it) }
            val inl = pts.indices.filter { res[it] < 2.0 }
            val rms = sqrt(inl.sumOf { res[it] * res[it] } / max(1, inl.size))
            val oct = inl.map { val p = pts[it]; (floor((atan2(p[1] - e[1], p[0] - e[0]) + PI) / (PI / 4)).toInt()) % 8 }.toSet().size
            disc = Disc(e[0], e[1], doubleArrayOf(e[2], e[3], e[4], e[5]), rms, inl.size.toDouble() / RAYS, oct, luma, w, h)
            cx = e[0]; cy = e[1]
        }
        return disc
    }

    /** Centre and mean radius of [d]. */
    private fun discSize(d: Disc) = doubleArrayOf(d.cx, d.cy, sqrt(abs(d.e[0] * d.e[3] - d.e[1] * d.e[2])))

    /** Distance in px of a point from the ellipse [cx, cy, E00, E01, E10, E11], along its ray. */
    private fun residual(e: DoubleArray, p: DoubleArray): Double {
        val d = e[2] * e[5] - e[3] * e[4]
        val dx = p[0] - e[0]; val dy = p[1] - e[1]
        val nx = (e[5] * dx - e[3] * dy) / d; val ny = (-e[4] * dx + e[2] * dy) / d
        val r = hypot(nx, ny)
        return abs(hypot(dx, dy) * (1 - 1 / r))
    }

    /** Least-squares conic a x² + b xy + c y² + d x + e y = 1 → [cx, cy, E] with E = M^(-1/2). */
    private fun fitEllipse(pts: List<DoubleArray>): DoubleArray? {
        val mx = pts.sumOf { it[0] } / pts.size; val my = pts.sumOf { it[1] } / pts.size
        val s = pts.sumOf { hypot(it[0] - mx, it[1] - my) } / pts.size
        val m = Array(5) { DoubleArray(6) }
        for (p in pts) {
            val x = (p[0] - mx) / s; val y = (p[1] - my) / s
            val row = doubleArrayOf(x * x, x * y, y * y, x, y)
            for (i in 0 until 5) { for (j in 0 until 5) m[i][j] += row[i] * row[j]; m[i][5] += row[i] }
        }
        for (c in 0 until 5) {
            val piv = (c until 5).maxByOrNull { abs(m[it][c]) }!!
            if (abs(m[piv][c]) < 1e-12) return null
            val t = m[c]; m[c] = m[piv]; m[piv] = t
            for (r in 0 until 5) if (r != c) {
                val f = m[r][c] / m[c][c]
                for (k in c..5) m[r][k] -= f * m[c][k]
            }
        }
        val q = DoubleArray(5) { m[it][5] / m[it][it] }
        val a = q[0]; val b = q[1] / 2; val c = q[2]
        val det = a * c - b * b
        if (det <= 0) return null
        // Centre from the gradient, then the quadratic form scaled to 1 at the edge.
        val x0 = (-q[3] * c + q[4] * b) / (2 * det); val y0 = (-q[4] * a + q[3] * b) / (2 * det)
        val k = 1 + a * x0 * x0 + 2 * b * x0 * y0 + c * y0 * y0
        val ma = a / k; val mb = b / k; val mc = c / k
        // Symmetric inverse square root of [[ma, mb], [mb, mc]] via its eigenvectors.
        val tr = (ma + mc) / 2; val df = sqrt(((ma - mc) / 2).let { it * it } + mb * mb)
        val l1 = tr + df; val l2 = tr - df
        if (l2 <= 0) return null
        val th = 0.5 * atan2(2 * mb, ma - mc)
        val co = cos(th); val si = sin(th)
        val r1 = s / sqrt(l1); val r2 = s / sqrt(l2)
        return doubleArrayOf(mx + x0 * s, my + y0 * s,
            r1 * co * co + r2 * si * si, (r1 - r2) * co * si,
            (r1 - r2) * co * si, r1 * si * si + r2 * co * co)
    }

    /** Angle (deg, unit-disc space) of the dark sector centre nearest [dirDeg]. */
    private fun snapToDark(d: Disc, dirDeg: Double): Double {
        var re = 0.0; var im = 0.0
        for (rmm in doubleArrayOf(60.0, 135.0)) for (i in 0 until 360) {
            val a = Math.toRadians(i.toDouble())
            val l = d.lum(cos(a) * rmm / DISC_MM, sin(a) * rmm / DISC_MM)
            if (l < 0) continue
            re += l * cos(10 * a); im -= l * sin(10 * a)
        }
        // Light sector centres at -arg/10 (period 36°); dark ones 18° on.
        val dark = Math.toDegrees(-atan2(im, re)) / 10 + 18.0
        return dark + 36.0 * Math.round((dirDeg - dark) / 36.0)
    }

    private fun calibration(d: Disc, dirDeg: Double, source: String, uncertainDeg: Double): String {
        val twenty = snapToDark(d, dirDeg)
        // Board angle -90° (the 20) lands on the dark centre found: rotate by twenty + 90°.
        val th = Math.toRadians(twenty + 90.0)
        val r = doubleArrayOf(cos(th), -sin(th), sin(th), cos(th))
        val e = d.e
        val s = 1.0 / DISC_MM
        val h = doubleArrayOf(
            (e[0] * r[0] + e[1] * r[2]) * s, (e[0] * r[1] + e[1] * r[3]) * s, d.cx,
            (e[2] * r[0] + e[3] * r[2]) * s, (e[2] * r[1] + e[3] * r[3]) * s, d.cy,
            0.0, 0.0, 1.0)
        val answer = JSONObject()
            .put("image_size", JSONArray().put(d.w).put(d.h))
            .put("orientation_source", source)
            .put("report", JSONObject()
                .put("rms_px", d.rms).put("inlier_fraction", d.inliers).put("octants", d.octants)
                .put("orientation_uncertain", abs(twenty - dirDeg) > uncertainDeg))
        if (d.inliers < 0.5 || d.octants < 6 || d.rms > 3.0)
            return answer.put("accepted", false).put("rejection", "CALIBRATION_QUALITY_BELOW_THRESHOLD").toString()
        return answer.put("accepted", true).put("board_to_image", JSONArray(h.toList())).toString()
    }

    private fun notFound(w: Int, h: Int) = JSONObject().put("accepted", false)
        .put("rejection", "BOARD_NOT_FOUND").put("image_size", JSONArray().put(w).put(h)).toString()

    /** Calibration from a tap on the 20 at image (u, v). */
    fun calibrate(luma: ByteArray, w: Int, h: Int, u: Double, v: Double): String {
        val d = findDisc(luma, w, h) ?: return notFound(w, h)
        val n = d.norm(u, v)
        val r = hypot(n[0], n[1])
        fun reject(code: String) = JSONObject().put("accepted", false).put("rejection", code)
            .put("image_size", JSONArray().put(w).put(h)).toString()
        if (r > 1.0) return reject("CLICK_OUTSIDE_BOARD")
        if (r < 16.0 / DISC_MM) return reject("CLICK_NOT_INSIDE_SECTOR_20")
        return calibration(d, Math.toDegrees(atan2(n[1], n[0])), "TAP", 9.0)
    }

    /** Calibration from the image-up angle of the motion sensors (the 20 hangs at the top). */
    fun calibrateUp(luma: ByteArray, w: Int, h: Int, upDeg: Double): String {
        val d = findDisc(luma, w, h) ?: return notFound(w, h)
        val a = Math.toRadians(upDeg)
        val dx = d.inv[0] * cos(a) + d.inv[1] * sin(a); val dy = d.inv[2] * cos(a) + d.inv[3] * sin(a)
        return calibration(d, Math.toDegrees(atan2(dy, dx)), "IMAGE_UP", 12.0)
    }

    /** Re-measures the board, keeping the 20 where [prior] (board → image) had it. */
    fun calibratePrior(luma: ByteArray, w: Int, h: Int, prior: JSONArray): String {
        val d = findDisc(luma, w, h) ?: return notFound(w, h)
        val p = BoardView.project(BoardView.homography(prior), 0.0, -135.0)
        val n = d.norm(p[0], p[1])
        return calibration(d, Math.toDegrees(atan2(n[1], n[0])), "PRIOR", 9.0)
    }

    // ---- play ----

    private class Dart(val json: JSONObject, val mask: IntArray)

    private class Session {
        var ref: ByteArray? = null
        var prev: ByteArray? = null
        var w = 0; var h = 0
        var b2i = DoubleArray(9); var i2b = DoubleArray(9)
        var pxPerMm = 1.0
        var missRadiusMm = 240.0; var shaftMinMm = 20.0; var missRequiresStrong = true
        val darts = ArrayList<Dart>()
        var round = 1; var event = 0; var nextId = 1
        var takeout = false; var emptyFrames = 0
        var diagnostics = false; var epoch = 0; var frames = 0L
        // Disc at arming (centre x, y, radius) and the last measured image → image drift.
        var armedDisc: DoubleArray? = null; var registration: DoubleArray? = null
    }

    private val sessions = HashMap<Long, Session>()
    private var nextHandle = 1L

    @Synchronized fun create(): Long { sessions[nextHandle] = Session(); return nextHandle++ }
    @Synchronized fun destroy(handle: Long) { sessions.remove(handle) }
    @Synchronized private fun session(handle: Long) = sessions.getValue(handle)

    fun setDiagnostics(handle: Long, on: Boolean) { session(handle).diagnostics = on }

    fun disarm(handle: Long) { session(handle).apply { ref = null; darts.clear(); takeout = false } }

    /** Keeps [luma] as the empty board; an error when the frame has too little structure. */
    fun arm(handle: Long, luma: ByteArray, w: Int, h: Int, b2i: JSONArray,
            missRadiusMm: Double, shaftMinMm: Double, missRequiresStrong: Boolean): String {
        var edges = 0; var n = 0
        for (y in 0 until h - GRID step 4) for (x in 0 until w - GRID step 4) {
            val l = luma[y * w + x].toInt() and 0xff
            val g = abs(l - (luma[y * w + x + GRID].toInt() and 0xff)) + abs(l - (luma[(y + GRID) * w + x].toInt() and 0xff))
            if (g > DIFF) edges++
            n++
        }
        val features = edges.toDouble() / max(1, n)
        if (features < 0.01) return JSONObject().put("error", "FEATURES_INSUFFICIENT (%.4f)".format(features)).toString()
        val s = session(handle)
        s.ref = luma; s.prev = luma; s.w = w; s.h = h
        s.b2i = BoardView.homography(b2i); s.i2b = invert(s.b2i)
        s.pxPerMm = sqrt(abs(s.b2i[0] * s.b2i[4] - s.b2i[1] * s.b2i[3]))
        s.missRadiusMm = missRadiusMm; s.shaftMinMm = shaftMinMm; s.missRequiresStrong = missRequiresStrong
        s.darts.clear(); s.round = 1; s.event = 0; s.nextId = 1; s.takeout = false; s.emptyFrames = 0; s.epoch++
        s.armedDisc = findDisc(luma, w, h)?.let(::discSize)
        s.registration = s.armedDisc?.let { doubleArrayOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0) }
        return result(s, "READY", "ARMED", false, false, true).put("features", features).toString()
    }

    private fun result(s: Session, status: String, reason: String, hand: Boolean, takeout: Boolean, unchanged: Boolean) =
        JSONObject().put("status", status).put("reason", reason).put("round", s.round)
            .put("entries", JSONArray(s.darts.map { it.json })).put("unchanged", unchanged)
            .put("engine_flags", JSONObject().put("takeout", takeout).put("hidden_pending", false).put("hand", hand))

    /** One frame: the gate, and while armed the round's result. */
    fun process(handle: Long, luma: ByteArray, w: Int, h: Int, tsNs: Long): String {
        val t0 = System.nanoTime()
        val s = session(handle)
        val gw = w / GRID; val gh = h / GRID
        fun at(a: ByteArray, i: Int) = a[(i / gw) * GRID * w + (i % gw) * GRID].toInt() and 0xff
        val prev = s.prev?.takeIf { it.size == luma.size }
        var moved = 0
        if (prev != null) for (i in 0 until gw * gh) if (abs(at(luma, i) - at(prev, i)) > DIFF) moved++
        val motion = if (prev == null) 1.0 else moved.toDouble() / (gw * gh)
        // Still when no more than a speck changed since the previous frame.
        val still = prev != null && moved < 8
        s.prev = luma
        s.frames++
        val step = JSONObject().put("ts_ns", tsNs)
            .put("gate", JSONObject().put("phase", if (still) "STABLE" else "MOTION").put("motion", motion))
        val ref = s.ref ?: return step.toString()
        if (w != s.w || h != s.h) return step.put("error", "FRAME_SIZE_CHANGED ${w}x$h").toString()

        // Changed samples against the empty board, counted in cells of 16×16 samples.
        val changed = BooleanArray(gw * gh) { abs(at(luma, it) - at(ref, it)) > DIFF }
        val cw = (gw + 15) / 16; val cells = IntArray(cw * ((gh + 15) / 16))
        for (i in changed.indices) if (changed[i]) cells[(i / gw / 16) * cw + (i % gw) / 16]++
        val result: JSONObject
        val rejected = cells.count { it > 12 } * 2 >= cells.size
        // Where the board is now against the armed frame: shift and scale of the disc.
        val armed = s.armedDisc
        if (armed != null && (rejected || s.frames % 5 == 0L)) findDisc(luma, w, h)?.let(::discSize)?.let { d ->
            val k = d[2] / armed[2]
            s.registration = doubleArrayOf(k, 0.0, d[0] - k * armed[0], 0.0, k, d[1] - k * armed[1], 0.0, 0.0, 1.0)
        }
        if (rejected) {
            result = result(s, "CALIBRATION_REJECTED", "CAMERA_MOVED_OR_VIEW_OBSCURED", false, s.takeout, false)
        } else {
            val known = BooleanArray(changed.size)
            val present = s.darts.map { d ->
                d.mask.forEach { known[it] = true }
                d.mask.isEmpty() || d.mask.count { changed[it] } * 2 >= d.mask.size
            }
            val blobs = blobs(changed, known, gw, gh)
            val hand = blobs.any { extentMm(s, it, gw) > 80.0 }
            if (s.darts.isNotEmpty() && (hand || present.any { !it })) s.takeout = true
            val candidate = if (still && !s.takeout && !hand && s.darts.size < 3) dart(s, blobs, gw) else null
            result = when {
                s.takeout -> {
                    if (still && blobs.isEmpty() && present.none { it }) s.emptyFrames++ else s.emptyFrames = 0
                    when {
                        s.emptyFrames >= 3 -> {
                            s.round++; s.darts.clear(); s.takeout = false; s.emptyFrames = 0
                            s.ref = luma; s.epoch++
                            result(s, "EMPTY_RESET", "BOARD_EMPTY", false, false, true)
                        }
                        s.emptyFrames > 0 -> result(s, "EMPTY_PENDING", "BOARD_EMPTY", false, true, false)
                        else -> result(s, "WAIT", if (hand) "LARGE_INTERACTION_OR_LIGHTING" else "TAKEOUT", hand, true, false)
                    }
                }
                hand -> result(s, "WAIT", "LARGE_INTERACTION_OR_LIGHTING", true, false, false)
                candidate != null -> {
                    s.darts += candidate
                    result(s, "DART_CANDIDATE", "NEW_DART", false, false, false).put("entry", candidate.json)
                }
                s.darts.size >= 3 -> result(s, "ROUND_FULL", "", false, false, still)
                else -> result(s, "READY", "", false, false, still && blobs.isEmpty())
            }
        }
        result.put("processMs", (System.nanoTime() - t0) / 1e6)
        step.put("result", result)
        s.registration?.let { step.put("registration", JSONObject().put("h", JSONArray(it.toList()))) }
        if (s.diagnostics) step.put("snapshot", JSONObject().put("epoch", s.epoch).put("frame", s.frames))
        return step.toString()
    }

    /** Connected blobs (8-neighbours) of changed samples not explained by known darts. */
    private fun blobs(changed: BooleanArray, known: BooleanArray, gw: Int, gh: Int): List<IntArray> {
        val seen = BooleanArray(changed.size)
        val out = ArrayList<IntArray>()
        val stack = IntArray(changed.size)
        for (start in changed.indices) {
            if (!changed[start] || known[start] || seen[start]) continue
            var top = 0; stack[top++] = start; seen[start] = true
            val blob = ArrayList<Int>()
            while (top > 0) {
                val i = stack[--top]; blob += i
                val x = i % gw; val y = i / gw
                for (dy in -1..1) for (dx in -1..1) {
                    val nx = x + dx; val ny = y + dy
                    if (nx !in 0 until gw || ny !in 0 until gh) continue
                    val j = ny * gw + nx
                    if (changed[j] && !known[j] && !seen[j]) { seen[j] = true; stack[top++] = j }
                }
            }
            if (blob.size >= 8) out += blob.toIntArray()
        }
        return out
    }

    private fun extentMm(s: Session, blob: IntArray, gw: Int): Double {
        val xs = blob.map { it % gw }; val ys = blob.map { it / gw }
        return hypot((xs.max() - xs.min()).toDouble(), (ys.max() - ys.min()).toDouble()) * GRID / s.pxPerMm
    }

    /** The largest blob long enough for a shaft, as a new entry at its tip. */
    private fun dart(s: Session, blobs: List<IntArray>, gw: Int): Dart? {
        for (blob in blobs.sortedByDescending { it.size }) {
            if (extentMm(s, blob, gw) < s.shaftMinMm) continue
            val bottom = blob.maxOf { it / gw }
            val tipX = blob.filter { it / gw == bottom }.map { it % gw }.average() * GRID
            val xy = BoardView.project(s.i2b, tipX, bottom * GRID + GRID / 2.0)
            val r = hypot(xy[0], xy[1])
            if (r > s.missRadiusMm) continue
            val label = field(xy[0], xy[1])
            val level = if (boundaryMm(xy[0], xy[1]) < 1.0) "weak" else "strong"
            if (label == "MISS" && level == "weak" && s.missRequiresStrong) continue
            s.event++
            val entry = JSONObject().put("id", s.nextId++).put("round", s.round).put("event", s.event)
                .put("board_xy_nominal_mm", JSONArray().put(xy[0]).put(xy[1]))
                .put("field", JSONObject().put("label", label).put("selected_field", label))
                .put("confidence", JSONObject().put("level", level))
                .put("method", "frame_difference")
            return Dart(entry, blob)
        }
        return null
    }

    /** Distance in mm from the nearest ring or wire. */
    private fun boundaryMm(x: Double, y: Double): Double {
        val r = hypot(x, y)
        var d = RINGS.minOf { abs(r - it) }
        if (r > 16.0) {
            val a = Math.toDegrees(atan2(y, x)) + 90.0 + 9.0
            val off = ((a % 18.0) + 18.0) % 18.0
            d = min(d, r * sin(Math.toRadians(min(off, 18.0 - off))))
        }
        return d
    }

    /** A dart reported only by the second camera, added to the round. */
    fun adopt(handle: Long, x: Double, y: Double, field: String, level: String): String {
        val s = session(handle)
        val step = JSONObject().put("second_camera", true)
        if (s.ref == null) return step.put("error", "NOT_ARMED").toString()
        s.event++
        val entry = JSONObject().put("id", s.nextId++).put("round", s.round).put("event", s.event)
            .put("board_xy_nominal_mm", JSONArray().put(x).put(y))
            .put("field", JSONObject().put("label", field).put("selected_field", field))
            .put("confidence", JSONObject().put("level", level))
            .put("method", "second_camera")
        s.darts += Dart(entry, IntArray(0))
        return step.put("result", result(s, "DART_CANDIDATE", "SECOND_CAMERA", false, false, false)
            .put("entry", entry)).toString()
    }

    // ---- drawing ----

    private fun grey(l: Int) = (0xff shl 24) or (l shl 16) or (l shl 8) or l

    /** The frame's luminance scaled into [bitmap]. */
    fun render(luma: ByteArray, w: Int, h: Int, bitmap: Bitmap): Boolean {
        val bw = bitmap.width; val bh = bitmap.height
        val px = IntArray(bw * bh)
        for (y in 0 until bh) {
            val row = (y * h / bh) * w
            for (x in 0 until bw) px[y * bw + x] = grey(luma[row + x * w / bw].toInt() and 0xff)
        }
        bitmap.setPixels(px, 0, bw, 0, 0, bw, bh)
        return true
    }

    /** The board seen from the front: its centre in the middle, [radiusMm] at the nearer edge. */
    fun renderBoard(luma: ByteArray, w: Int, h: Int, b2i: JSONArray, radiusMm: Double, bitmap: Bitmap): Boolean {
        val m = BoardView.homography(b2i)
        val bw = bitmap.width; val bh = bitmap.height
        val mmPerPx = radiusMm / (min(bw, bh) / 2.0)
        val px = IntArray(bw * bh)
        for (y in 0 until bh) for (x in 0 until bw) {
            val p = BoardView.project(m, (x + 0.5 - bw / 2.0) * mmPerPx, (y + 0.5 - bh / 2.0) * mmPerPx)
            val u = p[0].toInt(); val v = p[1].toInt()
            px[y * bw + x] = if (u in 0 until w && v in 0 until h) grey(luma[v * w + u].toInt() and 0xff) else grey(0)
        }
        bitmap.setPixels(px, 0, bw, 0, 0, bw, bh)
        return true
    }
}

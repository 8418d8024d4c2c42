/*
 * Grades a camera setup with traffic-light items, each carrying a level, a measured value and,
 * unless GREEN, a hint. evaluate reads the calibration report and the board-to-image homography h.
 * It projects circles of board points through BoardView.project and appends one Item per criterion
 * in a fixed order: fit, size, frame, angle, then orientation and light only when their inputs are
 * non-null. stability grades drift on its own, and evaluate never adds it. Result derives its
 * verdict, title and hints from the items, and toJson and fromJson convert it to and from JSON.
 */
package de.garvenor.handy

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Setup-Check: jedes Setup-Kriterium wird mit Ampel-Farbe, Messwert und –
 * falls nötig – einer konkreten Verbesserung bewertet.
 *
 * Kriterien:
 *  - Fit-Güte (RMS, Inlier-Anteil, Oktanten-Abdeckung) aus der Kalibrierung
 *  - Board-Größe/Zoom
 *  - Board voll im Bild
 *  - Blickwinkel (schmalstes Feld, Rundheit des Rings)
 *  - Ausrichtung (20 oben, Handy gerade)
 *  - Licht (Belichtung/ISO)
 *  - Handy-Ruhe (Drift in Pixeln, siehe [stability])
 */
object SetupCheck {

    /**
     * Declaration order GREEN < YELLOW < RED is what maxOfOrNull compares, so reordering the
     * constants changes every verdict.
     */
    enum class Level { GREEN, YELLOW, RED }

    data class Item(
        val key: String,
        val title: String,
        val level: Level,
        val value: String,
        val hint: String,       // leer bei GREEN
    )

    data class Result(val items: List<Item>) {
        /**
         * The verdict is the worst item level, e.g. GREEN, RED, YELLOW gives RED; an empty item
         * list yields YELLOW.
         */
        val verdict: Level get() = items.maxOfOrNull { it.level } ?: Level.YELLOW
        val title: String get() = when (verdict) {
            Level.GREEN -> "Perfekt kalibriert"
            Level.YELLOW -> "Gut"
            Level.RED -> "Verbesserbar"
        }
        /** Konkrete Verbesserungsvorschläge (alle Items, die nicht GREEN sind und einen Hinweis haben). */
        val hints: List<String> get() = items.filter { it.level != Level.GREEN && it.hint.isNotEmpty() }.map { it.hint }

        /**
         * verdict and title are computed at call time and written alongside the items; fromJson
         * ignores them and derives them again from the items.
         */
        fun toJson(): JSONObject = JSONObject()
            .put("verdict", verdict.name)
            .put("title", title)
            .put("items", JSONArray(items.map {
                JSONObject()
                    .put("key", it.key)
                    .put("title", it.title)
                    .put("level", it.level.name)
                    .put("value", it.value)
                    .put("hint", it.hint)
            }))
    }

    /**
     * Bewertet alle Kriterien.
     *
     * @param calibration Kalibrier-Antwort (enthält den Fit-Report unter "report").
     * @param h Board→Bild-Homographie der Kalibrierung.
     * @param width,height Bildgröße.
     * @param zoom,zoomMax aktueller/maximaler Kamera-Zoom.
     * @param upDeg Board-20-oben-Winkel aus der Kalibrierung (optional).
     * @param exposure (Belichtungszeit in ms, ISO) – optional.
     */
    fun evaluate(
        calibration: JSONObject,
        h: DoubleArray,
        width: Int,
        height: Int,
        zoom: Float,
        zoomMax: Float,
        upDeg: Double?,
        exposure: Pair<Double, Int>?,
    ): Result {
        val items = mutableListOf<Item>()
        // A missing report becomes an empty object, so rms and inliers read as NaN and octants as
        // 0.
        val report = calibration.optJSONObject("report") ?: JSONObject()
        val rms = report.optDouble("rms_px", Double.NaN)
        val inliers = report.optDouble("inlier_fraction", Double.NaN)
        val octants = report.optInt("octants", 0)

        // Samples 72 points, every 5 degrees, on the radius-170 circle and averages the projected
        // x and y extents, then divides by the diameter 340. Example: x-extent 700 px and y-extent
        // 500 px give a span of 600 and 600 / 340 ≈ 1.76 px per board unit.
        fun pxPerMm(): Double {
            val outer = (0 until 72).map {
                val a = it * Math.PI / 36
                BoardView.project(h, 170 * cos(a), 170 * sin(a))
            }
            val span = (outer.maxOf { it[0] }-outer.minOf { it[0] }
                    + outer.maxOf { it[1] }-outer.minOf { it[1] }) / 2
            return span / 340.0
        }

        // 1) Fit-Güte
        run {
            val ppm = pxPerMm()
            // Converts pixel RMS into board units. Example: rms 1.2 px at 2.0 px per unit is 0.6,
            // which is GREEN only if inliers ≥ 0.6 and octants ≥ 8.
            val rmsMm = rms / ppm
            val fit = when {
                // Only a NaN RMS gives this neutral YELLOW. A measured RMS with NaN inliers fails
                // both comparisons below and lands in RED.
                rmsMm.isNaN() -> Item("fit", "Kalibrierung", Level.YELLOW,
                    "nicht gemessen", "")
                rmsMm <= 0.6 && inliers >= 0.6 && octants >= 8 -> Item(
                    "fit", "Kalibrierung", Level.GREEN,
                    "Ringe und Drähte auf %.1f mm genau".format(rmsMm), "")
                // The YELLOW band does not look at octant coverage.
                rmsMm <= 0.9 && inliers >= 0.5 -> Item(
                    "fit", "Kalibrierung", Level.YELLOW,
                    "auf %.1f mm genau".format(rmsMm),
                    "Für eine perfekte Kalibrierung: gleichmäßiges Licht aufs Board, keine Pfeile, Handy ruhig.")
                else -> Item(
                    "fit", "Kalibrierung", Level.RED,
                    "nur auf %.1f mm genau".format(rmsMm),
                    "Kalibrierung ungenau – Licht verbessern, Board ganz ins Bild und neu kalibrieren.")
            }
            items.add(fit)
        }

        // Bildpunkte des Rings r=170 (für Größe und Blickwinkel)
        val outer = (0 until 72).map {
            val a = it * Math.PI / 36
            BoardView.project(h, 170 * cos(a), 170 * sin(a))
        }

        // 2) Größe / Zoom: Vertikale Boardausdehnung im Bild (Soll: 60–90 % der Bildhöhe)
        run {
            // Only the vertical extent counts. Example: 540 px of board in a 900 px tall image is
            // 60 %, inside the inclusive GREEN range.
            val heightFrac = (outer.maxOf { it[1] } - outer.minOf { it[1] }) / height.toDouble()
            val heightPct = heightFrac * 100
            items.add(when {
                heightPct in 60.0..90.0 -> Item("size", "Größe / Zoom", Level.GREEN,
                    "Board füllt %.0f %% der Bildhöhe".format(heightPct), "")
                // From 45 % up to below 60 % is YELLOW, below 45 % RED. The hint suggests zooming
                // only while zoom is more than 0.05 below zoomMax.
                heightPct < 60.0 -> Item("size", "Größe / Zoom",
                    if (heightPct >= 45) Level.YELLOW else Level.RED,
                    "Board füllt %.0f %% der Bildhöhe".format(heightPct),
                    if (zoom < zoomMax - 0.05f)
                        "Näher heranzoomen (Zwei-Finger-Geste oder +), bis das Board 60–90 % der Bildhöhe füllt."
                    else "Handy näher ans Board – maximaler Zoom erreicht.")
                else -> Item("size", "Größe / Zoom",
                    if (heightPct <= 95) Level.YELLOW else Level.RED,
                    "Board füllt %.0f %% der Bildhöhe".format(heightPct),
                    "Etwas herauszoomen, damit Pfeile im Zahlenring und außen sichtbar bleiben.")
            })
        }

        // 3) Board voll im Bild: Zahlenring (r=225) innerhalb des Bildes?
        run {
            // The number ring at radius 225 is sampled at the same 72 angles, so each sample
            // stands for 5 degrees of ring.
            val ring = (0 until 72).map {
                val a = it * Math.PI / 36
                BoardView.project(h, 225 * cos(a), 225 * sin(a))
            }
            // The border band is 1 % of the shorter image side, e.g. 10.8 px for 1080×1920.
            val margin = 0.01 * minOf(width, height)
            // Counts samples inside that band or beyond the image edge.
            val outside = ring.count {
                it[0] < margin || it[1] < margin || it[0] > width - margin || it[1] > height - margin
            }
            items.add(when {
                outside == 0 -> Item("frame", "Board im Bild", Level.GREEN,
                    "komplett mit Zahlenring", "")
                // Up to 12 of 72 samples, about 60 degrees of ring, is YELLOW.
                outside <= 12 -> Item("frame", "Board im Bild", Level.YELLOW,
                    "Zahlenring leicht angeschnitten",
                    "Etwas herauszoomen oder Handy mittiger ausrichten – Pfeile außerhalb des Doppels sollen sichtbar bleiben.")
                else -> Item("frame", "Board im Bild", Level.RED,
                    "Board deutlich angeschnitten",
                    "Handy mittig auf das Board richten und herauszoomen.")
            })
        }

        // 4) Blickwinkel: schmalstes Feld (Winkel zwischen benachbarten
        //    Feldmitten auf r=135) und Rundheit des Rings r=170
        run {
            val cx = BoardView.project(h, 0.0, 0.0)
            // Field f's centre lies at f·18 − 90 degrees on radius 135. The returned value is its
            // direction in the image, measured from the projected board centre.
            fun fieldAngle(f: Int): Double {
                val a = Math.toRadians(f * 18.0 - 90.0)
                val p = BoardView.project(h, 135 * cos(a), 135 * sin(a))
                return Math.toDegrees(atan2(p[1] - cx[1], p[0] - cx[0]))
            }
            // Wraps an absolute difference into 0..180, e.g. 350 and 10 give 340, then 20.
            fun diff(a: Double, b: Double): Double {
                var d = abs(a - b) % 360.0
                if (d > 180) d = 360 - d
                return d
            }
            var minOuter = 360.0
            // Compares all 20 neighbour pairs, including 19 with 0. A frontal view gives about 18
            // degrees each, and perspective shrinks some of them.
            for (f in 0 until 20) {
                minOuter = minOf(minOuter, diff(fieldAngle(f), fieldAngle((f + 1) % 20)))
            }
            // Bei frontaler Sicht erscheint der Ring als Kreis: kleinster / größter Abstand zur Mitte.
            val radii = outer.map { hypot(it[0] - cx[0], it[1] - cx[1]) }
            // The ratio is 1 for a perfect circle around the projected centre and falls as the
            // ring turns elliptical.
            val roundness = radii.min() / radii.max()
            items.add(when {
                // Roundness matters only for GREEN. A ring with fields of 12 degrees or more but
                // poor roundness is still YELLOW.
                minOuter >= 14 && roundness >= 0.75 -> Item(
                    "angle", "Blickwinkel", Level.GREEN,
                    "fast frontal (schmalstes Feld %.0f°)".format(minOuter), "")
                minOuter >= 12 -> Item("angle", "Blickwinkel", Level.YELLOW,
                    "schräg (schmalstes Feld %.0f°)".format(minOuter),
                    "Handy etwas weiter vor das Board stellen – schräge Sicht macht die Felder schmal.")
                else -> Item("angle", "Blickwinkel", Level.RED,
                    "sehr schräg (schmalstes Feld %.0f°)".format(minOuter),
                    "Zu flacher Blick: Handy deutlich weiter vor das Board, sonst werden Drahtfälle unsicher.")
            })
        }

        // 5) Ausrichtung (20 oben, Handy gerade) – NUR Gradzahl, KEINE Pixel
        upDeg?.let { up ->
            val orientation = Orientation.check(h, up)
            // −90 degrees is treated as straight up. Example: up = −94 gives deltaUp 4, which is
            // YELLOW when bestOffset is 0.
            val deltaUp = angleDiff(up, -90.0)   // Grad von senkrecht "oben"
            items.add(when {
                // A nonzero bestOffset is RED before any angle test runs.
                orientation.bestOffset != 0 -> Item("orientation", "Ausrichtung",
                    Level.RED, "20 nicht oben erkannt",
                    "Die Kalibrierung zeigt die 20 an der falschen Stelle – neu kalibrieren.")
                // errorDeg enters only the GREEN test. With deltaUp ≤ 3 but errorDeg > 3, the item
                // falls to YELLOW.
                deltaUp <= 3 && orientation.errorDeg <= 3 -> Item("orientation", "Ausrichtung",
                    Level.GREEN, "20 oben · Handy gerade (%.0f°)".format(deltaUp), "")
                deltaUp <= 8 -> Item("orientation", "Ausrichtung", Level.YELLOW,
                    "20 oben · Handy %.0f° schief".format(deltaUp),
                    "Handy gerade ausrichten (%.0f° schief).".format(deltaUp))
                else -> Item("orientation", "Ausrichtung", Level.RED,
                    "Handy %.0f° schief".format(deltaUp),
                    "Handy gerade ausrichten – so schief wird die 20 unsicher erkannt.")
            })
        }

        // 6) Licht (Belichtung/ISO)
        exposure?.let { (expMs, iso) ->
            val value = "%.1f ms · ISO %d".format(expMs, iso)
            items.add(when {
                // Both limits must hold. Example: 10 ms at ISO 800 passes the exposure limit but
                // not the ISO limit, so it is YELLOW.
                iso <= 400 && expMs <= 12.5 -> Item("light", "Licht", Level.GREEN, value, "")
                iso <= 1600 && expMs <= 20.5 -> Item("light", "Licht", Level.YELLOW, value,
                    "Mehr Licht aufs Board macht die Pfeile schärfer (kürzere Belichtung, weniger Rauschen).")
                else -> Item("light", "Licht", Level.RED, value,
                    "Zu dunkel – Board-Beleuchtung einschalten und neu kalibrieren.")
            })
        }

        return Result(items)
    }

    /** Kleinste Winkeldifferenz. */
    private fun angleDiff(a: Double, b: Double): Double {
        // Same wrap as the local diff in evaluate; the result is always in 0..180.
        var d = abs(a - b) % 360.0
        if (d > 180) d = 360 - d
        return d
    }

    /** Bewertet die Handy-Ruhe anhand der Drift in Pixeln. */
    fun stability(driftPx: Double): Item = when {
        // The bounds are strict, so exactly 3.0 px is YELLOW and exactly 15.0 px is RED.
        driftPx < 3 -> Item("steady", "Ruhe", Level.GREEN,
            "Handy ruhig (%.1f px)".format(driftPx), "")
        driftPx < 15 -> Item("steady", "Ruhe", Level.YELLOW,
            "Handy verrutscht leicht (%.0f px)".format(driftPx),
            "Halter prüfen – die App gleicht das aus, aber fester ist besser.")
        else -> Item("steady", "Ruhe", Level.RED,
            "Handy bewegt sich (%.0f px)".format(driftPx),
            "Halter fester stellen – bei starker Bewegung muss neu vermessen werden.")
    }

    /** Liest ein Ergebnis im Format von [Result.toJson] zurück; unbekannte Level werden YELLOW. */
    fun fromJson(o: JSONObject?): Result? {
        if (o == null) return null
        // Without an items array the result is null, not an empty Result.
        val arr = o.optJSONArray("items") ?: return null
        // getJSONObject throws if an element is not a JSON object, so one malformed entry makes
        // the whole read throw.
        val items = (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            Item(
                it.optString("key"), it.optString("title"),
                runCatching { Level.valueOf(it.optString("level")) }.getOrDefault(Level.YELLOW),
                it.optString("value"), it.optString("hint")
            )
        }
        return Result(items)
    }
}

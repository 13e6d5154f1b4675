package com.example.trocha

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Runtime view of a route asset: the path samples, the near terrain heightfield with its
 * forest density layer, the far terrain heightfield and the stream data.
 *
 * The accessors are written to be allocation-free where possible: they `coerceIn` local
 * floats and index the flat arrays directly.
 */
class RouteMap(bytes: ByteBuffer) {

    // ---- Provenance: geographic origin ---------------------------------------
    val lat0: Double
    val lon0: Double

    // ---- Path ------------------------------------------------------------------
    val base: Float
    val n: Int
    val px: FloatArray
    val py: FloatArray
    val pz: FloatArray           // negated second coordinate array of the file
    val dist: FloatArray         // cumulative horizontal distance along the path
    val length: Float

    // ---- Near terrain grid -------------------------------------------------------
    val gw: Int
    val gh: Int
    val gx0: Float
    val gy0: Float
    val cell: Float
    val heights: FloatArray

    // ---- Forest coverage density, 0..255 ----------------------------------------
    val forest: ByteArray

    // ---- Far terrain grid --------------------------------------------------------
    val fw: Int
    val fh: Int
    val fx0: Float
    val fy0: Float
    val fcell: Float
    val farHeights: FloatArray

    // ---- Stream data -------------------------------------------------------------
    val streams: FloatArray

    init {
        // Every multi-byte field in the asset is little-endian. This call also changes the byte
        // order of the caller's buffer.
        val buffer = bytes.order(ByteOrder.LITTLE_ENDIAN)
        val magic = ByteArray(4).also { buffer.get(it) }
        require(String(magic, Charsets.UTF_8) == "TRCH") { "Archivo de ruta no válido" }
        // This field is read and discarded only so that the reads after it stay aligned.
        buffer.int                                            // skipped header field
        lat0 = buffer.double
        lon0 = buffer.double
        base = buffer.float
        n = buffer.int
        px = FloatArray(n) { buffer.float }
        // The second stored coordinate is kept only to build pz. pz is its negation, so north lies
        // toward -Z.
        val northing = FloatArray(n) { buffer.float }
        py = FloatArray(n) { buffer.float }
        pz = FloatArray(n) { -northing[it] }
        dist = FloatArray(n)
        // Stations count only horizontal (x, z) distance. Climbing does not add to the length. An
        // empty path (n = 0) fails on dist[n - 1] below.
        for (i in 1 until n) dist[i] = dist[i - 1] + hypot(px[i] - px[i - 1], pz[i] - pz[i - 1])
        length = dist[n - 1]

        gw = buffer.int; gh = buffer.int
        gx0 = buffer.float; gy0 = buffer.float; cell = buffer.float
        // Near heights come in quarter-unit steps. For example, a stored 1000 reads as 250.0.
        heights = FloatArray(gw * gh) { buffer.short / 4f }  // stored as short / 4
        // The forest layer is one byte per near-grid cell. It uses the same row-major layout and
        // follows straight after the heights.
        forest = ByteArray(gw * gh).also { buffer.get(it) }

        fw = buffer.int; fh = buffer.int
        fx0 = buffer.float; fy0 = buffer.float; fcell = buffer.float
        // Far heights are whole units, without the /4 scaling used by the near grid.
        farHeights = FloatArray(fw * fh) { buffer.short.toFloat() }

        streams = FloatArray(buffer.int) { buffer.float }
    }

    // ---- Terrain lookups ------------------------------------------------------
    /** True when the near terrain grid covers `(x, z)`. */
    fun insideNear(x: Float, z: Float): Boolean {
        val gx = (x - gx0) / cell
        // Grid rows run along -z, which undoes the negation used to build pz.
        val gy = (-z - gy0) / cell
        return gx >= 0f && gy >= 0f && gx <= gw - 1 && gy <= gh - 1
    }

    /** Bilinear sample over a height grid. */
    private fun bilinear(h: FloatArray, w: Int, hh: Int, gx: Float, gy: Float): Float {
        // The 1.001 margin keeps x0 + 1 and y0 + 1 inside the grid at the far edge. A grid
        // narrower than 2 cells still goes out of range.
        val cx = gx.coerceIn(0f, w - 1.001f)
        val cy = gy.coerceIn(0f, hh - 1.001f)
        val x0 = cx.toInt(); val y0 = cy.toInt()
        val fx = cx - x0; val fy = cy - y0
        val a = h[y0 * w + x0];     val b = h[y0 * w + x0 + 1]
        val c = h[(y0 + 1) * w + x0]; val d = h[(y0 + 1) * w + x0 + 1]
        return (a * (1f - fx) + b * fx) * (1f - fy) + (c * (1f - fx) + d * fx) * fy
    }

    /** Terrain elevation at `(x, z)`. */
    fun ground(x: Float, z: Float): Float {
        // Points on the near grid's edges count as inside, so this sample is never clamped.
        if (insideNear(x, z)) return bilinear(heights, gw, gh, (x - gx0) / cell, (-z - gy0) / cell)
        // Beyond the near grid: fall back to the far terrain.
        return farGround(x, z)
    }

    /** Far-terrain elevation for the surroundings. */
    fun farGround(x: Float, z: Float): Float =
        bilinear(farHeights, fw, fh, (x - fx0) / fcell, (-z - fy0) / fcell)

    /** Forest coverage density at `(x, z)`: 0 outside the near grid. */
    fun forestAt(x: Float, z: Float): Float {
        if (!insideNear(x, z)) return 0f
        val col = ((x - gx0) / cell).toInt().coerceIn(0, gw - 1)
        val row = ((-z - gy0) / cell).toInt().coerceIn(0, gh - 1)
        // The stored byte is unsigned: -1 reads as 255 and gives 1.0.
        return (forest[row * gw + col].toInt() and 0xFF) / 255f
    }

    // ---- Path lookups ---------------------------------------------------------
    /** Index of the path sample starting the segment that contains station `s`, by binary search. */
    fun segment(s: Float): Int {
        var lo = 0; var hi = n - 1
        // Stations before the start or past the end snap to the first or last segment.
        val ss = s.coerceIn(0f, length)
        while (hi - lo > 1) {
            val mid = (lo + hi) ushr 1
            // This keeps the invariant dist[lo] <= ss < dist[hi]. Repeated samples at zero spacing
            // therefore resolve to the later index.
            if (dist[mid] <= ss) lo = mid else hi = mid
        }
        return lo
    }

    /** Writes the interpolated path point at station `s` into `out` (len 3). */
    fun point(s: Float, out: FloatArray) {
        val i = segment(s); val j = min(i + 1, n - 1)
        // The floor on span prevents division by zero when two samples coincide.
        val span = (dist[j] - dist[i]).coerceAtLeast(1e-4f)
        val t = ((s.coerceIn(0f, length) - dist[i]) / span).coerceIn(0f, 1f)
        out[0] = px[i] + (px[j] - px[i]) * t
        out[1] = py[i] + (py[j] - py[i]) * t
        out[2] = pz[i] + (pz[j] - pz[i]) * t
    }

    /** Horizontal unit tangent of the path at `s`, written into `out` as (x, z). */
    fun tangent(s: Float, out: FloatArray, span: Float = 4f) {
        // Each call allocates these temporaries, so unlike the grid accessors it is not
        // allocation-free.
        val a = FloatArray(3)
        val b = FloatArray(3)
        point(s - span, a)
        point(s + span, b)
        val tx = b[0] - a[0]
        val tz = b[2] - a[2]
        val len = hypot(tx, tz).coerceAtLeast(1e-4f)
        out[0] = tx / len
        out[1] = tz / len
    }

    /** World heading in radians. 0 points north (-Z), increasing to the right. */
    fun heading(s: Float, span: Float = 4f): Float {
        val t = FloatArray(2)
        tangent(s, t, span)
        // tangent stores (x, z). atan2(x, -z) gives 0 for -Z and π/2 for +X.
        return atan2(t[0], -t[1])
    }

    /** Along-route grade over ±3 m around `s`. */
    fun grade(s: Float): Float {
        val a = FloatArray(3)
        val b = FloatArray(3)
        point(s - 3f, a)
        point(s + 3f, b)
        // The run is clipped to the path ends to match the clamped points. At s = 0 the run is 3
        // m, not 6. The 0.5 floor guards very short paths.
        val run = (min(s + 3f, length) - max(s - 3f, 0f)).coerceAtLeast(0.5f)
        return (b[1] - a[1]) / run
    }

    /** Signed heading change across ±6 m around `s`, per metre. */
    fun curvature(s: Float): Float {
        val h0 = heading(s - 6f, 3f)
        val h1 = heading(s + 6f, 3f)
        var d = h1 - h0
        // Wrapping into [-π, π] stops a turn through ±π from reading as almost a full circle.
        while (d > PI) d -= (2f * PI).toFloat()
        while (d < -PI) d += (2f * PI).toFloat()
        // The 12 is the distance between the two sample stations, s ± 6.
        return d / 12f
    }

    /** Shortest horizontal distance from a point to the sampled path. */
    fun distanceToPath(x: Float, z: Float, step: Int = 2): Float {
        // Only every step-th sample is checked, so the result can overestimate the true distance.
        // The distance to segments between samples is never measured.
        var best = Float.MAX_VALUE
        var i = 0
        while (i < n) {
            val dx = px[i] - x
            val dz = pz[i] - z
            val d2 = dx * dx + dz * dz
            if (d2 < best) best = d2
            i += step
        }
        return sqrt(best)
    }

    val minY: Float
        get() = py.min()

    val maxY: Float
        get() = py.max()

    /**
     * A positive value means the path ends lower than it starts.
     */
    val descent: Float
        get() = py.first() - py.last()

    // ---- Small helpers --------------------------------------------------------
    companion object {
        fun fromBytes(data: ByteArray): RouteMap =
            RouteMap(ByteBuffer.wrap(data))

        // This rounds toward negative infinity, unlike toInt(), so -0.5 gives -1.
        fun floorDiv(v: Float): Int = kotlin.math.floor(v).toInt()
        fun absf(v: Float) = abs(v)

        fun hash(i: Int): Float {
            // The multiply-xorshift uses wrapping Int arithmetic and always gives the same value
            // for a given i.
            var h = i * 374761393 + 668265263
            h = h xor (h ushr 13); h *= 1274126177; h = h xor (h ushr 16)
            // The low 16 bits are mapped into [0, 1].
            return (h and 0xFFFF) / 65535f
        }
    }
}

package com.example.trocha

import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** CPU-side builder for indexed triangle meshes with interleaved
 *  pos(3) nrm(3) rgb(3) vertices. Upload produces a [GpuMesh]. */
class MeshBuilder {
    private var v = FloatArray(4096)
    private var vn = 0
    private var idx = IntArray(4096)
    private var inn = 0

    val vertexCount get() = vn / 9

    fun vertex(x: Float, y: Float, z: Float, nx: Float, ny: Float, nz: Float,
               r: Float, g: Float, b: Float): Int {
        // The array doubles when a vertex would overflow it, which keeps appends amortised
        // constant time.
        if (vn + 9 > v.size) v = v.copyOf(v.size * 2)
        v[vn++] = x; v[vn++] = y; v[vn++] = z
        v[vn++] = nx; v[vn++] = ny; v[vn++] = nz
        v[vn++] = r; v[vn++] = g; v[vn++] = b
        // Returns the index of the vertex just written, counted in 9-float vertices.
        return vn / 9 - 1
    }

    fun tri(a: Int, b: Int, c: Int) {
        if (inn + 3 > idx.size) idx = idx.copyOf(idx.size * 2)
        idx[inn++] = a; idx[inn++] = b; idx[inn++] = c
    }

    fun quad(a: Int, b: Int, c: Int, d: Int) { tri(a, b, c); tri(a, c, d) }

    /** Tube from (x0,y0,z0) to (x1,y1,z1) with radius r0 at the start and
     *  r1 at the end. The colour blends from col to col1 along the tube;
     *  caps close the ends (the end cap only when r1 > 0). */
    fun tube(x0: Float, y0: Float, z0: Float, x1: Float, y1: Float, z1: Float,
             r0: Float, r1: Float, seg: Int, col: Int, col1: Int = col, caps: Boolean = true) {
        var dx = x1 - x0
        var dy = y1 - y0
        var dz = z1 - z0
        // Clamping the length avoids dividing by zero for coincident endpoints; the direction is
        // then zero and the frame falls back to the x branch.
        val len = sqrt(dx * dx + dy * dy + dz * dz).coerceAtLeast(1e-5f)
        dx /= len; dy /= len; dz /= len
        // Frame
        val ux: Float; val uy: Float; val uz: Float
        // The side vector is the axis crossed with world up; when the axis is within about 25
        // degrees of vertical (or zero) that product gets too short, so world x is used instead,
        // minus its part along the axis so it stays perpendicular.
        if (dx * dx + dz * dz > 0.19f) { ux = -dz; uy = 0f; uz = dx }
        else { ux = 1f - dx * dx; uy = -dx * dy; uz = -dx * dz }
        val us = sqrt(ux * ux + uy * uy + uz * uz)
        val uxn = ux / us; val uyn = uy / us; val uzn = uz / us
        // f = d × u completes an orthonormal frame with u, so ring normals u·cos + f·sin are unit
        // length.
        val fx = dy * uzn - dz * uyn; val fy = dz * uxn - dx * uzn; val fz = dx * uyn - dy * uxn
        val (ra_, ga, ba) = MeshBuilder.rgb(col)
        val (rb_, gb, bb) = MeshBuilder.rgb(col1)
        val base = vertexCount
        // seg + 1 rings of two vertices are emitted, so the last pair duplicates the first at 2π
        // and the seam gets its own vertices; seg 8 gives 18 side vertices.
        for (i in 0..seg) {
            val t = (i.toFloat() / seg * 2.0 * PI).toFloat()
            val c = cos(t); val s = sin(t)
            val nx = uxn * c + fx * s; val ny = uyn * c + fy * s; val nz = uzn * c + fz * s
            vertex(x0 + nx * r0, y0 + ny * r0, z0 + nz * r0, nx, ny, nz, ra_, ga, ba)
            vertex(x1 + nx * r1, y1 + ny * r1, z1 + nz * r1, nx, ny, nz, rb_, gb, bb)
        }
        for (i in 0 until seg) {
            val a0 = base + i * 2
            quad(a0, a0 + 2, a0 + 3, a0 + 1)
        }
        if (caps) {
            // End caps as triangle fans around the ring centers
            val ca = vertex(x0, y0, z0, -dx, -dy, -dz, ra_, ga, ba)
            val cb = vertex(x1, y1, z1, dx, dy, dz, rb_, gb, bb)
            for (i in 0 until seg) {
                val t0 = (i.toFloat() / seg * 2.0 * PI).toFloat()
                val t1 = ((i + 1).toFloat() / seg * 2.0 * PI).toFloat()
                val c0 = cos(t0); val s0 = sin(t0); val c1 = cos(t1); val s1 = sin(t1)
                val a0 = vertex(x0 + (uxn * c0 + fx * s0) * r0, y0 + (uyn * c0 + fy * s0) * r0,
                    z0 + (uzn * c0 + fz * s0) * r0, -dx, -dy, -dz, ra_, ga, ba)
                val a1 = vertex(x0 + (uxn * c1 + fx * s1) * r0, y0 + (uyn * c1 + fy * s1) * r0,
                    z0 + (uzn * c1 + fz * s1) * r0, -dx, -dy, -dz, ra_, ga, ba)
                tri(ca, a1, a0)
                if (r1 > 0f) {
                    val b0 = vertex(x1 + (uxn * c0 + fx * s0) * r1, y1 + (uyn * c0 + fy * s0) * r1,
                        z1 + (uzn * c0 + fz * s0) * r1, dx, dy, dz, rb_, gb, bb)
                    val b1 = vertex(x1 + (uxn * c1 + fx * s1) * r1, y1 + (uyn * c1 + fy * s1) * r1,
                        z1 + (uzn * c1 + fz * s1) * r1, dx, dy, dz, rb_, gb, bb)
                    tri(cb, b0, b1)
                }
            }
        }
    }

    /** Ellipsoid built from latitude rings. [bumps] > 0 adds a
     *  deterministic hash-based radial relief seeded by [seed]; the colour
     *  blends from [colBottom] at the bottom to [col] at the top. */
    fun ellipsoid(cx: Float, cy: Float, cz: Float, rx: Float, ry: Float, rz: Float,
                  seg: Int, col: Int, bumps: Float = 0f, seed: Int = 0, colBottom: Int = col) {
        // With seg 16 there are 9 ring intervals, giving 10 latitude rows of 17 vertices each.
        val rings = seg / 2 + 1
        val base = vertexCount
        val (tr, tg, tb) = MeshBuilder.rgb(col)
        val (br, bgl, bbl) = MeshBuilder.rgb(colBottom)
        for (i in 0..rings) {
            val theta = (i.toFloat() / rings * PI).toFloat()
            for (j in 0..seg) {
                val phi = (j.toFloat() / seg * 2.0 * PI).toFloat()
                val st = sin(theta)
                var nx = st * cos(phi)
                val ny = cos(theta)
                var nz = st * sin(phi)
                val s: Float
                if (bumps > 0f) {
                    // Hash-seeded radial relief; the seam column reuses
                    // column 0 and the poles stay closed.
                    val jj = if (j == seg) 0 else j
                    // Poles get no relief because every vertex of a pole ring sits at one point;
                    // varying the scale would split it.
                    val cav = if (i == 0 || i == rings) 0f else 1f
                    // The hash uses jj, so the seam column at j == seg gets the same relief as
                    // column 0 and the surface stays closed there.
                    s = 1f + (RouteMap.hash(seed * 977 + i * 131 + jj * 17) - 0.5f) * bumps * cav
                    // Pole normals are forced onto the y axis since sin(theta) is only
                    // approximately zero in float.
                    if (i == 0 || i == rings) { nx = 0f; nz = 0f }
                } else s = 1f
                // k maps ny from −1..1 onto 0..1, so the bottom pole gets colBottom and the top
                // pole col.
                val k = (ny + 1f) / 2f
                val fr = br + (tr - br) * k
                val fg = bgl + (tg - bgl) * k
                val fb2 = bbl + (tb - bbl) * k
                vertex(cx + nx * rx * s, cy + ny * ry * s, cz + nz * rz * s,
                    nx / rx, ny / ry, nz / rz, fr, fg, fb2)
            }
        }
        for (i in 0 until rings) for (j in 0 until seg) {
            val a = base + i * (seg + 1) + j
            val b = a + seg + 1
            quad(a, b, b + 1, a + 1)
        }
    }

    /** Axis-aligned flat-shaded box with half-extents (hx, hy, hz). */
    fun box(cx: Float, cy: Float, cz: Float, hx: Float, hy: Float, hz: Float, col: Int) {
        val (r, g, b) = MeshBuilder.rgb(col)
        // 6 faces × 4 verts
        val faces = arrayOf(
            // face normals
            floatArrayOf(1f, 0f, 0f), floatArrayOf(-1f, 0f, 0f),
            floatArrayOf(0f, 1f, 0f), floatArrayOf(0f, -1f, 0f),
            floatArrayOf(0f, 0f, 1f), floatArrayOf(0f, 0f, -1f),
        )
        val corners = arrayOf(
            floatArrayOf(-1f, -1f), floatArrayOf(1f, -1f),
            floatArrayOf(1f, 1f), floatArrayOf(-1f, 1f))
        for (f in faces) {
            val nx = f[0]; val ny = f[1]; val nz = f[2]
            // tangent not parallel to the normal
            val tu: FloatArray
            // Top and bottom faces take world x as the first tangent and all other faces world y,
            // so the tangent is never parallel to the normal.
            if (ny == 0f) tu = floatArrayOf(0f, 1f, 0f) else tu = floatArrayOf(1f, 0f, 0f)
            val tvx = ny * tu[2] - nz * tu[1]
            val tvy = nz * tu[0] - tu[2] * nx
            val tvz = nx * tu[1] - ny * tu[0]
            val ids = IntArray(4)
            for (k in 0..3) {
                val su = corners[k][0]; val sv = corners[k][1]
                // Each corner is the normal plus ±tangents scaled by the half-extents, placing it
                // on the face at distance h along that axis.
                val px = cx + (nx + tu[0] * su + tvx * sv) * hx
                val py = cy + (ny + tu[1] * su + tvy * sv) * hy
                val pz = cz + (nz + tu[2] * su + tvz * sv) * hz
                ids[k] = vertex(px, py, pz, nx, ny, nz, r, g, b)
            }
            // Four vertices per face rather than eight shared corners, so each face keeps its own
            // flat normal.
            quad(ids[0], ids[1], ids[2], ids[3])
        }
    }

    /** Torus around the z axis with major radius [rMajor] and tube radius [r]. */
    fun torus(rMajor: Float, r: Float, seg: Int, side: Int, col: Int) {
        val (cr, cg, cb) = MeshBuilder.rgb(col)
        val base = vertexCount
        for (i in 0..seg) {
            val a = (i.toFloat() / seg * 2.0 * PI).toFloat()
            for (j in 0..side) {
                val bph = (j.toFloat() / side * 2.0 * PI).toFloat()
                val nx = (cos(a) * cos(bph)); val ny = sin(a) * cos(bph); val nz = sin(bph)
                val rr = rMajor + cos(bph) * r
                vertex(rr * cos(a), rr * sin(a), r * sin(bph),
                    nx, ny, nz, cr, cg, cb)
            }
        }
        for (i in 0 until seg) for (j in 0 until side) {
            val a = base + i * (side + 1) + j
            val bi = a + side + 1
            // The winding here is the reverse of ellipsoid's so faces point outward for this
            // parametrisation.
            quad(a, a + 1, bi + 1, bi)
        }
    }

    /** Smooth-shaded parametric surface: [pos] maps (u, v) in [0,1] to a
     *  position, sampled on a (rows+1)×(cols+1) grid with v wrapping
     *  around. Normals come from central-difference grid tangents and are
     *  turned away from each row's centroid; [color] is evaluated at the
     *  vertex position. */
    fun surface(rows: Int, cols: Int,
                pos: (u: Float, v: Float) -> FloatArray,
                color: (x: Float, y: Float, z: Float) -> Int) {
        val rowN = rows + 1; val colN = cols + 1
        // Column cols wraps to b % cols, so the last column samples the same point as column 0 and
        // the seam has no gap in position.
        val ps = Array(rowN) { a -> Array(colN) { b -> pos(a.toFloat() / rows, (b % cols).toFloat() / cols) } }
        val base = vertexCount
        // Row centroids, used to orient the normals outward.
        val ringC = Array(rowN) { a ->
            var sx = 0f; var sy = 0f; var sz = 0f
            // Only the first cols points are averaged, so the duplicated seam point is not counted
            // twice.
            for (k in 0 until cols) { val p = ps[a][k]; sx += p[0]; sy += p[1]; sz += p[2] }
            val n = cols.toFloat(); floatArrayOf(sx / n, sy / n, sz / n)
        }
        for (a in 0..rows) for (b in 0..cols) {
            val p = ps[a][b]
            // At the first and last rows the difference becomes one-sided, clamped to the grid
            // edge.
            val tu0 = ps[min(a + 1, rows)][b]; val tu1 = ps[max(a - 1, 0)][b]
            // The v neighbour wraps modulo cols, skipping the duplicated seam column, so both
            // seam sides get the same central difference.
            val tv0 = ps[a][(b + 1) % cols]; val tv1 = ps[a][(b - 1 + cols) % cols]
            var ux = tu0[0] - tu1[0]; var uy = tu0[1] - tu1[1]; var uz = tu0[2] - tu1[2]
            val vx = tv0[0] - tv1[0]; val vy = tv0[1] - tv1[1]; val vz = tv0[2] - tv1[2]
            // A degenerate u tangent, such as rows collapsing to a pole, is replaced by world x so
            // the cross product stays usable.
            if (ux * ux + uy * uy + uz * uz < 1e-10f) { ux = 1f; uy = 0f; uz = 0f }
            // normal = u × v
            val nx0 = uy * vz - uz * vy; val ny0 = uz * vx - ux * vz; val nz0 = ux * vy - uy * vx
            val cl = sqrt(nx0 * nx0 + ny0 * ny0 + nz0 * nz0).coerceAtLeast(1e-6f)
            var nx = nx0 / cl; var ny = ny0 / cl; var nz = nz0 / cl
            // outward by the row's centroid→vertex direction; vertices on
            // the centroid fall back to the middle row's centroid.
            val rc = ringC[a]; var ox = p[0] - rc[0]; var oy = p[1] - rc[1]; var oz = p[2] - rc[2]
            // A vertex sitting on its row centroid, such as a pole, is oriented against the middle
            // row's centroid instead.
            if (ox * ox + oy * oy + oz * oz < 1e-8f) {
                val rc2 = ringC[rows / 2]; ox = p[0] - rc2[0]; oy = p[1] - rc2[1]; oz = p[2] - rc2[2]
            }
            if (ox * nx + oy * ny + oz * nz < 0f) { nx = -nx; ny = -ny; nz = -nz }
            val (r, g, bl) = MeshBuilder.rgb(color(p[0], p[1], p[2]))
            vertex(p[0], p[1], p[2], nx, ny, nz, r, g, bl)
        }
        for (a in 0 until rows) for (b in 0 until cols) {
            val i0 = base + a * colN + b; val i1 = i0 + colN
            quad(i0, i0 + 1, i1 + 1, i1)
        }
    }

    /** Ellipsoidal blob built as a smooth [surface]; [bump] scales the
     *  radius per direction and [color] picks the colour from the vertex
     *  position. */
    fun blob(cx: Float, cy: Float, cz: Float, rx: Float, ry: Float, rz: Float, seg: Int,
             color: (x: Float, y: Float, z: Float) -> Int,
             bump: (nx: Float, ny: Float, nz: Float) -> Float = { _, _, _ -> 1f }) {
        // rows = seg / 2 + 1 mirrors ellipsoid's latitude ring count.
        surface(seg / 2 + 1, seg,
            pos = { u, v ->
                val theta = (u * PI).toFloat()
                val phi = (v * 2.0 * PI).toFloat()
                val st = sin(theta)
                val nx = st * cos(phi); val ny = cos(theta); val nz = st * sin(phi)
                val s = bump(nx, ny, nz)
                floatArrayOf(cx + nx * rx * s, cy + ny * ry * s, cz + nz * rz * s)
            },
            color = color,
        )
    }

    fun upload(): GpuMesh {
        val vaoA = IntArray(1); GLES30.glGenVertexArrays(1, vaoA, 0)
        val vao = vaoA[0]
        GLES30.glBindVertexArray(vao)
        val bufs = IntArray(2); GLES30.glGenBuffers(2, bufs, 0)
        // Direct, native-order buffers are required for the GL upload; position is reset to 0
        // after put so GL reads from the start.
        val vb = ByteBuffer.allocateDirect(vn * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(v, 0, vn).also { it.position(0) }
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, bufs[0])
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, vn * 4, vb, GLES30.GL_STATIC_DRAW)
        val stride = 9 * 4
        // Attribute 0 is position, 1 normal and 2 colour, at byte offsets 0, 12 and 24 within the
        // 36-byte stride.
        for ((a, off) in listOf(0 to 0, 1 to 3 * 4, 2 to 6 * 4)) {
            GLES30.glEnableVertexAttribArray(a)
            GLES30.glVertexAttribPointer(a, 3, GLES30.GL_FLOAT, false, stride, off)
        }
        // The index buffer is bound while the VAO is still bound, so the VAO records it.
        val ib = ByteBuffer.allocateDirect(inn * 4).order(ByteOrder.nativeOrder())
            .asIntBuffer().put(idx, 0, inn).also { it.position(0) }
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, bufs[1])
        GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, inn * 4, ib, GLES30.GL_STATIC_DRAW)
        // The VAO is unbound before returning so later buffer binds do not change its state.
        GLES30.glBindVertexArray(0)
        return GpuMesh(vao, inn, bufs[0], bufs[1])
    }

    companion object {
        // ── deterministic 3D value noise ─────────
        fun noise3(x: Float, y: Float, z: Float): Float {
            val xi = floor(x).toInt(); val yi = floor(y).toInt(); val zi = floor(z).toInt()
            // Smoothstep easing gives the interpolation a zero slope at cell boundaries, so the
            // noise has no creases.
            fun s(t: Float): Float = t * t * (3f - 2f * t)
            val fx = s(x - xi); val fy = s(y - yi); val fz = s(z - zi)
            fun h(a: Int, b: Int, c: Int): Float =
                RouteMap.hash(((a * 73856093) xor (b * 19349663) xor (c * 83492791)))
            fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t
            val a00 = lerp(h(xi, yi, zi), h(xi + 1, yi, zi), fx)
            val a10 = lerp(h(xi, yi + 1, zi), h(xi + 1, yi + 1, zi), fx)
            val a01 = lerp(h(xi, yi, zi + 1), h(xi + 1, yi, zi + 1), fx)
            val a11 = lerp(h(xi, yi + 1, zi + 1), h(xi + 1, yi + 1, zi + 1), fx)
            return lerp(lerp(a00, a10, fy), lerp(a01, a11, fy), fz)
        }
        /** Three-octave fractal sum of [noise3]. */
        fun fbm3(x: Float, y: Float, z: Float): Float =
            0.55f * noise3(x, y, z) + 0.30f * noise3(x * 2.1f, y * 2.1f, z * 2.1f) +
                0.15f * noise3(x * 4.3f, y * 4.3f, z * 4.3f)

        fun mix(a: Int, b: Int, t: Float): Int {
            // t is clamped, so values outside 0..1 return one endpoint colour.
            val k = t.coerceIn(0f, 1f)
            val (ar, ag, ab) = this.rgb(a); val (br, bg, bb) = this.rgb(b)
            // Channels are truncated, not rounded, and the result carries no alpha byte.
            val r = ((ar + (br - ar) * k) * 255).toInt()
            val g = ((ag + (bg - ag) * k) * 255).toInt()
            val bl = ((ab + (bb - ab) * k) * 255).toInt()
            return (r shl 16) or (g shl 8) or bl
        }

        /**
         * Alpha bits above bit 23 are ignored; each channel is scaled to 0..1.
         */
        fun rgb(c: Int) = Triple(
            ((c shr 16) and 0xFF) / 255f, ((c shr 8) and 0xFF) / 255f,
            (c and 0xFF) / 255f)
    }
}

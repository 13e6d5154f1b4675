/*
 * Loads a rigged, indexed mesh from a little-endian binary asset, uploads it into a vertex array
 * object with three textures per part, and draws it part by part. The companion's cargar parses
 * the header, the bone head and tail positions, the 80-byte vertices, the 32-bit indices and the
 * part records. It shares decoded textures through a cache for each load, and 1x1 fallback
 * textures through a static map. Posing writes one 4x4 column-major matrix per bone into piel
 * through hueso or poner, while giro and llevar compute rotations and moved points for chaining
 * joints. Every GL call needs a current GLES 3.0 context on the calling thread.
 */
package com.example.trocha

import android.content.res.AssetManager
import android.graphics.BitmapFactory
import android.opengl.GLES30
import android.opengl.GLUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Ciclista cargado desde los assets: malla indexada dividida en partes
 * (color y texturas por parte) más un esqueleto de huesos al que se ata la piel.
 */
class Ciclista private constructor(
    val nombre: String,
    private val vao: Int,
    private val partes: List<Parte>,
    val cabeza: Array<FloatArray>,
    val cola: Array<FloatArray>,
) {
    /**
     * inicio is the first index in the element buffer and cuenta is the number of indices;
     * texturas holds three texture ids that are bound to units 2, 3 and 4 when drawing.
     */
    class Parte(val inicio: Int, val cuenta: Int, val color: FloatArray, val texturas: IntArray)

    /** Matrices de hueso listas para subir a uBones (352 floats). */
    val piel = FloatArray(HUESOS * 16)

    /** Longitudes de los segmentos de pierna y brazo. */
    val muslo = largo(PIERNA_I, RODILLA_I)
    /**
     * Each length measures between the rest-pose heads of two bones, not head to tail; cabeza must
     * hold at least the indices used here.
     */
    val pierna = largo(RODILLA_I, PIE_I)
    val brazo = largo(BRAZO_I, CODO_I)
    val antebrazo = largo(CODO_I, MANO_I)
    /** Altura del extremo del hueso de la cabeza. */
    val alto = cola[CABEZA][1]

    /**
     * Scratch 3x3 matrices shared by base, hueso and giro, so that posing allocates nothing; r
     * carries hueso's result into poner.
     */
    private val ra = FloatArray(9)
    private val rb = FloatArray(9)
    private val r = FloatArray(9)

    private fun largo(i: Int, j: Int): Float =
        dist(cabeza[i], cabeza[j])

    /**
     * Base ortonormal por columnas: m[0..2] = dirección del hueso,
     * m[3..5] = lado ortogonalizado, m[6..8] = su producto vectorial.
     */
    private fun base(dx: Float, dy: Float, dz: Float, lado: FloatArray, m: FloatArray) {
        // The clamp on len stops a zero-length bone from dividing by zero; it yields a zero
        // direction instead.
        var ux = dx; var uy = dy; var uz = dz
        val len = sqrt(ux * ux + uy * uy + uz * uz).coerceAtLeast(1e-6f)
        ux /= len; uy /= len; uz /= len
        val px = lado[0]; val py = lado[1]; val pz = lado[2]
        // Gram-Schmidt step: removes from lado its component along u. For example, u=(0,1,0) and
        // lado=(1,1,0) give pd=1 and z=(1,0,0).
        val pd = px * ux + py * uy + pz * uz
        var zx = px - ux * pd; var zy = py - uy * pd; var zz = pz - uz * pd
        var zl = sqrt(zx * zx + zy * zy + zz * zz)
        if (zl < 1e-4f) {
            // lado casi paralelo al hueso: se usa otro eje de referencia
            val qx = if (abs(uy) < 0.9f) 0f else 1f
            val qy = if (qx == 0f) 1f else 0f
            val qd = qx * ux + qy * uy
            // The reference axis has no Z component, so only -qd·uz remains.
            zx = qx - ux * qd; zy = qy - uy * qd; zz = -qd * uz
            zl = sqrt(zx * zx + zy * zy + zz * zz)
        }
        zx /= zl; zy /= zl; zz /= zl
        // columnas: dirección, lado, dirección × lado
        m[0] = ux; m[1] = uy; m[2] = uz
        m[3] = zx; m[4] = zy; m[5] = zz
        // The third column is u × z, which makes m a right-handed rotation that sends X to the
        // bone direction and Y to the side axis.
        m[6] = uy * zz - uz * zy; m[7] = uz * zx - zz * ux; m[8] = ux * zy - uy * zx
    }

    /**
     * Construye rB a partir del esqueleto estándar, rA hacia la dirección
     * objetivo y escribe r = rA·rBᵀ, es decir: v la lleva a rA·rBᵀ·v.
     */
    fun hueso(i: Int, desde: FloatArray, hacia: FloatArray, lado: FloatArray) {
        // rb is the rest frame of the bone from head to tail; the same lado is used for both
        // frames, so the roll around the bone follows lado in both.
        base(
            cola[i][0] - cabeza[i][0], cola[i][1] - cabeza[i][1],
            cola[i][2] - cabeza[i][2], lado, rb,
        )
        base(hacia[0] - desde[0], hacia[1] - desde[1], hacia[2] - desde[2], lado, ra)
        for (c in 0..2) for (f in 0..2) {
            // In column-major storage r[c*3+f] = Σk ra[k][f]·rb[k][c], which is ra·rbᵀ: rbᵀ takes
            // the rest direction to X and ra takes X to the target direction.
            r[c * 3 + f] = ra[f] * rb[c] + ra[f + 3] * rb[c + 3] + ra[f + 6] * rb[c + 6]
        }
        poner(i, desde, r)
    }

    /** Fija la rotación de un hueso ([rot], 3x3 por columnas) y coloca su cabeza en [desde]. */
    fun poner(i: Int, desde: FloatArray, rot: FloatArray) {
        // Bone i occupies floats i*16 to i*16+15 of piel, as a column-major 4x4 matrix whose
        // fourth row is 0,0,0,1.
        val o = i * 16
        val cb = cabeza[i]
        for (c in 0..2) {
            piel[o + c * 4 + 0] = rot[c * 3 + 0]
            piel[o + c * 4 + 1] = rot[c * 3 + 1]
            piel[o + c * 4 + 2] = rot[c * 3 + 2]
            piel[o + c * 4 + 3] = 0f
        }
        // The translation is desde − rot·cabeza, so the rest-pose head maps exactly to desde:
        // rot·cb + desde − rot·cb = desde.
        piel[o + 12] = desde[0] - (rot[0] * cb[0] + rot[3] * cb[1] + rot[6] * cb[2])
        piel[o + 13] = desde[1] - (rot[1] * cb[0] + rot[4] * cb[1] + rot[7] * cb[2])
        piel[o + 14] = desde[2] - (rot[2] * cb[0] + rot[5] * cb[1] + rot[8] * cb[2])
        piel[o + 15] = 1f
    }

    /** Escribe en [sal] el giro que lleva la dirección de reposo de [deI] a [aI] hacia [dir]. */
    fun giro(deI: Int, aI: Int, dir: FloatArray, lado: FloatArray, sal: FloatArray) {
        // The rest direction runs between the heads of two bones, not from a head to its tail.
        base(
            cabeza[aI][0] - cabeza[deI][0], cabeza[aI][1] - cabeza[deI][1],
            cabeza[aI][2] - cabeza[deI][2], lado, rb,
        )
        base(dir[0], dir[1], dir[2], lado, ra)
        for (c in 0..2) for (f in 0..2) {
            // Same product as in hueso, but written into the caller's sal, leaving piel untouched.
            sal[c * 3 + f] = ra[f] * rb[c] + ra[f + 3] * rb[c + 3] + ra[f + 6] * rb[c + 6]
        }
    }

    /** Lleva [p], relativo a [ancla], girado por [rot] hasta [destino]. */
    fun llevar(p: FloatArray, ancla: FloatArray, rot: FloatArray, destino: FloatArray): FloatArray {
        // Result is destino + rot·(p − ancla), with rot read column-major; each call allocates a
        // new array.
        val x = p[0] - ancla[0]; val y = p[1] - ancla[1]; val z = p[2] - ancla[2]
        return floatArrayOf(
            destino[0] + rot[0] * x + rot[3] * y + rot[6] * z,
            destino[1] + rot[1] * x + rot[4] * y + rot[7] * z,
            destino[2] + rot[2] * x + rot[5] * y + rot[8] * z,
        )
    }

    fun dibujar(prog: Int, uColor: Int) {
        GLES30.glBindVertexArray(vao)
        for (p in partes) {
            for (u in 0..2) {
                // Each part rebinds units 2 to 4, so the three texture slots always match that
                // part.
                GLES30.glActiveTexture(GLES30.GL_TEXTURE2 + u)
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, p.texturas[u])
            }
            GLES30.glUniform4fv(uColor, 1, p.color, 0)
            // inicio is counted in indices; multiplying by 4 gives the byte offset of 32-bit
            // indices.
            GLES30.glDrawElements(GLES30.GL_TRIANGLES, p.cuenta,
                GLES30.GL_UNSIGNED_INT, p.inicio * 4)
        }
        GLES30.glBindVertexArray(0)
    }

    fun dibujarSombra() {
        GLES30.glBindVertexArray(vao)
        for (p in partes)
            // Parts with alpha at or below 0.01 are left out of the shadow pass; no textures or
            // color are set here.
            if (p.color[3] > 0.01f)
                GLES30.glDrawElements(GLES30.GL_TRIANGLES, p.cuenta,
                    GLES30.GL_UNSIGNED_INT, p.inicio * 4)
        GLES30.glBindVertexArray(0)
    }

    companion object {
        /**
         * Bone indices into cabeza, cola and piel; HUESOS=22 gives 22×16 = 352 floats in piel.
         */
        const val CADERA = 0; const val COLUMNA = 1; const val PECHO = 2
        const val PECHO_ALTO = 3; const val CUELLO = 4; const val CABEZA = 5
        const val HOMBRO_I = 6; const val BRAZO_I = 7; const val CODO_I = 8
        const val MANO_I = 9; const val HOMBRO_D = 10; const val BRAZO_D = 11
        const val CODO_D = 12; const val MANO_D = 13; const val PIERNA_I = 14
        const val RODILLA_I = 15; const val PIE_I = 16; const val DEDOS_I = 17
        const val PIERNA_D = 18; const val RODILLA_D = 19; const val PIE_D = 20
        const val DEDOS_D = 21; const val HUESOS = 22

        /**
         * Fallback textures keyed by slot 0 to 2 and shared by every loaded rider, so each is
         * created once.
         */
        private val vacias = HashMap<Int, Int>()

        private fun dist(a: FloatArray, b: FloatArray): Float {
            val dx = a[0] - b[0]; val dy = a[1] - b[1]
            val dz = a[2] - b[2]
            return sqrt(dx * dx + dy * dy + dz * dz)
        }

        /** Carga preparada desde assets/ciclistas/{nombre}.cic. */
        fun cargar(assets: AssetManager, nombre: String): Ciclista? {
            // A missing or unreadable asset yields null rather than an exception.
            val bytes = try {
                assets.open("ciclistas/$nombre.cic").use { it.readBytes() }
            } catch (e: Exception) { return null }
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val magia = ByteArray(4).also { buf.get(it) }
            // A wrong magic value yields null; truncated data past this point makes the buffer
            // reads throw instead.
            if (String(magia, Charsets.UTF_8) != "CIC1") return null
            val nv = buf.int
            val ni = buf.int
            val nh = buf.int
            val npart = buf.int
            val cabeza = Array(nh) { FloatArray(3) }
            val cola = Array(nh) { FloatArray(3) }
            // Each bone record holds six floats: head xyz, then tail xyz.
            for (i in 0 until nh) {
                for (c in 0..2) cabeza[i][c] = buf.float
                for (c in 0..2) cola[i][c] = buf.float
            }
            // 80 bytes = 20 floats per vertex; the little-endian file values are copied into a
            // direct native-order buffer, as glBufferData requires.
            val verts = ByteBuffer.allocateDirect(nv * 80)
                .order(ByteOrder.nativeOrder()).asFloatBuffer()
            for (i in 0 until nv * 20) verts.put(buf.float)
            verts.position(0)
            val idx = ByteBuffer.allocateDirect(ni * 4)
                .order(ByteOrder.nativeOrder()).asIntBuffer()
            for (i in 0 until ni) idx.put(buf.int)
            idx.position(0)

            val texCache = HashMap<String, Int>()
            val partes = ArrayList<Parte>()
            // Part record: inicio, cuenta, four color floats, then three UTF-8 file names, each
            // preceded by its byte length.
            for (p in 0 until npart) {
                val inicio = buf.int
                val cuenta = buf.int
                val color = floatArrayOf(buf.float, buf.float, buf.float, buf.float)
                val texts = IntArray(3)
                for (u in 0..2) {
                    val len = buf.int
                    val archivo = String(ByteArray(len).also { buf.get(it) }, Charsets.UTF_8)
                    // An empty name uses the slot's fallback. The cache is keyed by name alone, so
                    // a missing file cached in one slot reuses that slot's fallback in other
                    // slots.
                    texts[u] = if (archivo.isEmpty()) vacia(u) else
                        texCache.getOrPut(archivo) { textura(assets, "ciclistas/$archivo", u) }
                }
                partes.add(Parte(inicio, cuenta, color, texts))
            }

            val vao = IntArray(1)
            GLES30.glGenVertexArrays(1, vao, 0)
            GLES30.glBindVertexArray(vao[0])
            val vbo = IntArray(2)
            GLES30.glGenBuffers(2, vbo, 0)
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo[0])
            GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, nv * 80, verts, GLES30.GL_STATIC_DRAW)
            // Attribute layout as (location, floats, byte offset): 0/3/0, 1/3/12, 2/2/24, then 5,
            // 6 and 7 with four floats each at 32, 48 and 64, filling the 80-byte stride.
            listOf(Triple(0, 3, 0), Triple(1, 3, 12), Triple(2, 2, 24),
                Triple(5, 4, 32), Triple(6, 4, 48), Triple(7, 4, 64)).forEach { (loc, n, off) ->
                GLES30.glEnableVertexAttribArray(loc)
                GLES30.glVertexAttribPointer(loc, n, GLES30.GL_FLOAT, false, 80, off)
            }
            // The element buffer is bound while the VAO is bound, so the VAO records it for
            // dibujar.
            GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, vbo[1])
            GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, ni * 4, idx, GLES30.GL_STATIC_DRAW)
            GLES30.glBindVertexArray(0)
            return Ciclista(nombre, vao[0], partes, cabeza, cola)
        }

        /** Textura 1x1 por defecto: blanca, azulada (128,128,255) o gris oscuro. */
        private fun vacia(k: Int): Int = vacias.getOrPut(k) {
            val rgb = when (k) {
                0 -> intArrayOf(255, 255, 255)
                1 -> intArrayOf(128, 128, 255)
                else -> intArrayOf(40, 40, 40)
            }
            val id = IntArray(1)
            GLES30.glGenTextures(1, id, 0)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, id[0])
            val px = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder())
            // (-1).toByte() is 0xFF, so the alpha is fully opaque.
            px.put(rgb[0].toByte()).put(rgb[1].toByte()).put(rgb[2].toByte()).put((-1).toByte())
            px.position(0)
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA,
                1, 1, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, px)
            id[0]
        }

        private fun textura(assets: AssetManager, ruta: String, k: Int): Int {
            val bmp = try {
                assets.open(ruta).use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) { null } ?: return vacia(k)
            val id = IntArray(1)
            GLES30.glGenTextures(1, id, 0)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, id[0])
            GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bmp, 0)
            // The bitmap is recycled only after texImage2D has copied its pixels into GL.
            bmp.recycle()
            // Mipmaps are generated before the trilinear minification filter that needs them is
            // selected.
            GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER,
                GLES30.GL_LINEAR_MIPMAP_LINEAR)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER,
                GLES30.GL_LINEAR)
            return id[0]
        }
    }
}

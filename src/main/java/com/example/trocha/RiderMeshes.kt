package com.example.trocha

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin

/**
 * Mallas del ciclista: una malla por parte del cuerpo (torso, bandas, extremidades, cabeza, ojos,
 * casco, gafas y zapatilla), cada una con colores planos por vértice.
 */
class RiderMeshes {
    val torso: GpuMesh         // a lo largo de +Y
    val bandA: GpuMesh         // tramo u 0.42–0.53 del torso, inflado a 1.025
    val bandB: GpuMesh         // tramo u 0.33–0.42 del torso, inflado a 1.03
    val thigh: GpuMesh
    val calf: GpuMesh
    val upperArm: GpuMesh
    val forearm: GpuMesh
    val sleeve: GpuMesh        // manga blanca con borde gris arriba
    val head: GpuMesh
    val eyes: GpuMesh          // esclera + iris + pupila
    val helmet: GpuMesh        // casquete + visera + correas laterales
    val glasses: GpuMesh       // banda curvada a lo largo de +X
    val shoe: GpuMesh          // zapatilla a lo largo de +X

    companion object {
        // Interpolación suave (smoothstep) entre los valores del perfil para h en [0, 1].
        private fun profile(fs: FloatArray, h: Float): Float {
            // Maps h onto fs.size-1 segments; i is capped at fs.size-2 so h = 1 reads the last
            // pair with t = 1 instead of indexing past the end. Example with 9 values: h = 0.5
            // gives k = 4, i = 4, t = 0, so the result is fs[4]. Needs at least two values.
            val k = h.coerceIn(0f, 1f) * (fs.size - 1); val i = minOf(k.toInt(), fs.size - 2); val t = k - i
            return fs[i] + (fs[i + 1] - fs[i]) * (t * t * (3f - 2f * t))
        }
    }

    /**
     * Superficie del torso entre u0 y u1, escalada por [inflate]; [col] es el color base.
     */
    private fun torsoPart(b: MeshBuilder, u0: Float, u1: Float, inflate: Float, col: Int) =
        b.surface(10, 24, { i, j ->
            val u = u0 + (u1 - u0) * i; val a = j * 2f * PI.toFloat()
            // Front side (cos > 0) bulges up to 8% of the radius, at full strength only above u =
            // 0.6; the back side bulges up to 5% only for u between 0.55 and 0.85. Example: d = 1,
            // u = 0.7 gives dRel = 0.08.
            val d = cos(a); val dRel = if (d > 0f) 0.08f * d * (if (u > 0.6f) 1f else 0.3f) else 0.05f * d * d * (if (u > 0.55f && u < 0.85f) 1f else 0f)
            val rx = floatArrayOf(0.105f, 0.108f, 0.098f, 0.095f, 0.105f, 0.120f, 0.118f, 0.100f, 0.070f)
            val rz = floatArrayOf(0.16f, 0.168f, 0.155f, 0.148f, 0.16f, 0.182f, 0.198f, 0.190f, 0.11f)
            // Radius uses the torso's own u, so bandA and bandB follow the torso shape over their
            // span and only differ by the inflate factor.
            floatArrayOf(d * profile(rx, u) * (1f + dRel) * inflate, u, sin(a) * profile(rz, u) * inflate)
        }, { x, y, z ->
            when {
                // Colour tests use the final, already inflated vertex position, so bands can pick
                // different colours at the same u.
                y < 0.30f && x > 0.07f && z * z < 0.012f && y > 0.12f -> 0xD0D0D0
                x < -0.08f && z * z < 0.00008f && y > 0.55f -> 0xBDBDBD
                y > 0.93f -> 0xC8C8C8                                                // borde superior
                else -> col
            }
        })

    init {
        torso = MeshBuilder().apply { torsoPart(this, 0f, 1f, 1f, 0xFFFFFF) }.upload()
        bandA = MeshBuilder().apply { torsoPart(this, 0.42f, 0.53f, 1.025f, 0xFFFFFF) }.upload()
        bandB = MeshBuilder().apply { torsoPart(this, 0.33f, 0.42f, 1.03f, 0xFFFFFF) }.upload()

        // Muslo: se estrecha hacia la rodilla, con abultamientos en u≈0.35 y en u≈0.55 (este solo del lado cos(a) > 0)
        thigh = limb(
            r = { t, a ->
                1.04f - 0.36f * t * t + bump(t, 0.35f, 0.25f) * 0.08f + bump(t, 0.55f, 0.22f) * 0.16f * maxOf(0f, cos(a)).let { it * it }
            },
            col = { t, a, _ -> when {
                t > 0.9f -> 0x2A2A2A
                a > 0.6f -> 0x252525
                else -> 0x1C1C1C
            } }
        )
        // Pantorrilla: abultamiento marcado en u≈0.27 del lado cos(a) < 0, se estrecha hacia el tobillo
        calf = limb(
            r = { t, a -> 1.08f - t * 0.42f + bump(t, 0.10f, 0.10f) * 0.06f + bump(t, 0.27f, 0.20f) * 0.42f * maxOf(0f, -cos(a)).let { it * it } + maxOf(0f, cos(a)) * -0.08f },
            col = { _, _, _ -> 0xFFFFFF }
        )
        // Brazo: abultamiento en u≈0.45 del lado cos(a) > 0
        upperArm = limb(
            r = { t, a -> 0.98f - t * 0.20f + bump(t, 0.45f, 0.22f) * 0.18f * maxOf(0f, cos(a)) + bump(t, 0.20f, 0.15f) * 0.10f },
            col = { _, _, _ -> 0xFFFFFF }
        )
        forearm = limb(r = { t, _ -> 1.12f - 0.40f * t + bump(t, 0.18f, 0.15f) * 0.12f }, col = { _, _, _ -> 0xFFFFFF })
        sleeve = limb(r = { t, _ -> 1f + t * 0.05f }, col = { t, _, _ -> if (t > 0.86f) 0xD8D8D8 else 0xFFFFFF })

        head = MeshBuilder().apply {
            blob(0f, 0f, 0f, 0.098f, 0.118f, 0.088f, 22, { px, py, pz ->
                when { py > 0.035f && px < 0.04f -> 0x4A3A30 // pelo
                       px < -0.060f && py > -0.040f -> 0x5A463A
                       py < -0.045f && px > -0.020f && pz * pz < 0.0040f -> 0xD8CFCB
                       else -> 0xFFFFFF }
            }, { nx, ny, nz ->
                // Deforma la forma del cráneo: estrecha la parte inferior, aplana arriba delante,
                // ensancha abajo delante y adelgaza hacia los lados en z.
                var m = 1f
                // Only below ny = -0.20 and more strongly toward the back (nx < 0): at ny = -1, nx
                // = 0 the radius is 1 - 0.8·0.18 = 0.856.
                if (ny < -0.20f) m *= 1f - (-ny - 0.20f) * 0.18f * (1f - nx * 0.4f)
                if (nx > 0.7f && ny > 0.1f) m *= 0.97f
                if (nx > 0.4f && ny < -0.4f) m *= 1.04f
                m *= (1f - 0.04f * nz * nz)
                m
            })
            // Nariz
            blob(0.093f, -0.012f, 0f, 0.026f, 0.034f, 0.016f, 12, { _, py, _ -> if (py < -0.035f) 0xE8D2CC else 0xFFFFFF }, { nx, ny, _ -> if (nx < 0f) 0.6f else 1f + maxOf(0f, -ny) * 0.15f })
            // Orejas
            for (s in listOf(-1f, 1f)) blob(-0.005f, 0f, s * 0.086f, 0.024f, 0.034f, 0.011f, 10, { _, _, _ -> 0xF2DCD6 })
            // Cejas
            for (s in listOf(-1f, 1f)) blob(0.083f, 0.036f, s * 0.034f, 0.014f, 0.006f, 0.024f, 8, { _, _, _ -> 0x3A2C24 })
            // Boca: labio superior e inferior con tonos distintos
            blob(0.084f, -0.058f, 0f, 0.014f, 0.008f, 0.030f, 10, { _, py, _ -> if (py > -0.058f) 0xB8857A else 0xC8958A })
            // Relieves sobre los ojos
            for (s in listOf(-1f, 1f)) blob(0.082f, 0.024f, s * 0.034f, 0.010f, 0.006f, 0.019f, 8, { _, _, _ -> 0xE6CCC4 })
        }.upload()

        // Ojos: esclera clara, iris y pupila en la parte delantera de cada ojo.
        eyes = MeshBuilder().apply {
            for (s in listOf(-1f, 1f)) blob(0.079f, 0.012f, s * 0.034f, 0.012f, 0.011f, 0.016f, 10, { px, _, pz ->
                val dz = pz - s * 0.034f // distancia en z al centro del ojo
                when {
                    // Pupil is tested before iris so the smaller disc is drawn over the larger
                    // one.
                    px > 0.088f && dz * dz < 0.00004f -> 0x2A1A10 // pupila
                    px > 0.086f && dz * dz < 0.00010f -> 0x5B3A22 // iris
                    else -> 0xF0EEEA // esclera
                }
            })
        }.upload()

        // Casco: casquete con nervios oscuros y borde inferior oscuro, visera delante y correas laterales.
        helmet = MeshBuilder().apply {
            // th runs to 0.56·π, so the cap closes at the top and ends a little past the equator
            // instead of forming a full sphere.
            surface(12, 28, { i, j ->
                val th = i * 0.56f * PI.toFloat(); val ph = j * 2f * PI.toFloat()
                val sx = sin(th) * cos(ph)
                // Only the back (sx < 0) is stretched, up to 22% at sx = -1; the whole cap is then
                // shifted 0.012 back.
                val px = sx * 0.128f * (if (sx < 0f) 1f + 0.22f * sx * sx else 1f) - 0.012f
                val py = 0.035f + 0.100f * cos(th); val pz = sin(th) * sin(ph) * 0.112f
                floatArrayOf(px, py, pz)
            }, { px, py, pz ->
                val rib = sin(atan2(pz, px) * 6f) > 0.55f && py > 0.075f && py < 0.125f
                when {
                    // The dark lower rim is tested first, so it wins over ribs and the light
                    // crest.
                    py < 0.045f -> 0x303030
                    rib -> 0x1E1E1E
                    pz * pz < 0.0006f && py > 0.12f -> 0xD8D8D8
                    else -> 0xFFFFFF
                }
            })
            blob(0.110f, 0.070f, 0f, 0.035f, 0.008f, 0.085f, 12, { _, _, _ -> 0x2A2A2A }) // visera
            for (s in listOf(-1f, 1f)) blob(0.020f, -0.045f, s * 0.083f, 0.008f, 0.060f, 0.004f, 6, { _, _, _ -> 0x202020 }) // correas laterales
        }.upload()

        // Gafas: banda curvada alrededor de la cara, centrada en +X.
        glasses = MeshBuilder().apply {
            surface(4, 18, { i, j ->
                val u = i - 0.5f; val a = PI.toFloat() * (j * 0.84f - 0.42f)
                val sa = sin(a); val ca = cos(a)
                // Radius shrinks toward the top and bottom edges: u = ±0.5 gives 0.105 - 0.006 =
                // 0.099.
                val r2 = 0.105f - 0.006f * u * u * 4f
                floatArrayOf(-0.012f + r2 * ca, 0.003f + 0.032f * u, r2 * sa * 0.92f)
            }, { _, _, _ -> 0x1A2228 })
        }.upload()

        // Zapatilla: suela oscura, parte trasera superior, franja clara y cuerpo oscuro.
        shoe = MeshBuilder().apply { blob(0.035f, 0.010f, 0f, 0.130f, 0.048f, 0.048f, 16,
            { px, py, pz -> when {
                py < -0.022f -> 0x151515   // suela
                px > 0.050f && py > 0.015f -> 0x2C2C2C
                abs(px + 0.010f) < 0.012f -> 0xEEEEEE // franja clara
                else -> 0x262626
            } },
            { nx, ny, _ -> (if (nx > 0.5f && ny > 0f) 0.85f else 1f) * (if (ny < -0.7f) 0.90f else 1f) })
        }.upload()
    }

    // Extremidad a lo largo de +Y: 10×16 divisiones. t = posición a lo largo del eje, a = ángulo;
    // r(t, a) escala el radio. col recibe (y, x, z) del vértice.
    private fun limb(r: (Float, Float) -> Float, col: (Float, Float, Float) -> Int): GpuMesh {
        val b = MeshBuilder()
        b.surface(10, 16, { t, j ->
            val a = j * 2f * PI.toFloat()
            val rr = r(t, a)
            floatArrayOf(rr * cos(a), t, rr * sin(a))
        }, { x, y, z -> col(y, x, z) })
        return b.upload()
    }

    // Campana gaussiana centrada en c con ancho w.
    private fun bump(t: Float, c: Float, w: Float): Float { val q = (t - c) / w; return exp(-q * q) }
}

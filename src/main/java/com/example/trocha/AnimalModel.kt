/*
 * Builds low-poly 3D meshes for cows and goats. Each model has a body, a head, one leg mesh and a
 * tail, plus attachment points for the neck, four legs and tail. The breed chooses the
 * proportions, the extra parts (udder, hump, horns, beard) and a local coat function that turns a
 * vertex position into a packed 0xRRGGBB colour, mostly from MeshBuilder's noise helpers. Parts
 * are built from surface for swept shapes, blob for ellipsoids and tube for tapered cylinders.
 * Each factory call returns a fresh AnimalModel, and both factories get their leg mesh from limb.
 */
package com.example.trocha

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin

/**
 * Modelo 3D de animales (vacas y cabras): cuerpo, cabeza, pata y cola, con sus
 * pivotes. Cada raza tiene su propio color procedural (manchas de Holstein,
 * sombreado de Cebú, pelaje moteado de Criolla).
 */
class AnimalModel(
    val body: MeshBuilder,
    val head: MeshBuilder,
    val leg: MeshBuilder,
    val tail: MeshBuilder,
    val neckPivot: FloatArray,
    val legPivots: Array<FloatArray>,
    val tailPivot: FloatArray,
) {
    companion object {
        fun cow(breed: Breed): AnimalModel {
            // This seed shifts only the Holstein noise sampling along x, so each breed ordinal
            // samples a different patch; ordinal 0 gives 3 and ordinal 1 gives 20.
            val s = breed.ordinal * 17 + 3
            // This extra height is non-zero only for Cebu. It raises the withers bump in the body
            // profile and the neck pivot, which goes to 1.18 + 0.20*0.4 = 1.26.
            val hump = if (breed == Breed.CEBU) 0.20f else 0f
            val black = 0x1B1A1A
            val white = 0xF0EEE6
            val cebuLight = 0xDCD8CF
            val cebuDark = 0x8F8A82
            val criollo = 0x84492A
            val criolloDark = 0x4E2A18

            // Pelaje según raza; la semilla s desplaza las manchas de Holstein.
            fun coat(x: Float, y: Float, z: Float): Int = when (breed) {
                // Fbm values above 0.52 give a black patch and anything else gives white; the 2.3
                // scale sets the patch size.
                Breed.HOLSTEIN -> if (MeshBuilder.fbm3(x * 2.3f + s, y * 2.3f, z * 2.3f) > 0.52f) black else white
                // The Cebu shading darkens toward the front. The blend factor is 0 for x ≤ 0.2 and
                // 0.8 from x = 0.825, plus a small jitter of (noise - 0.5)*0.15.
                Breed.CEBU -> MeshBuilder.mix(
                    cebuLight, cebuDark,
                    ((x - 0.2f) * 1.6f).coerceIn(0f, 1f) * 0.8f + (MeshBuilder.noise3(x * 6f, y * 6f, z * 6f) - 0.5f) * 0.15f
                )
                else -> MeshBuilder.mix(criollo, criolloDark, (MeshBuilder.fbm3(x * 3f, y * 3f, z * 3f) - 0.35f) * 1.2f)
            }

            val body = MeshBuilder()
            // The body is a tube swept along x from -0.95 to 0.85 as t goes from 0 to 1, while v
            // goes round the cross-section. The rear is at negative x, near the tail pivot.
            body.surface(22, 20, { t, v ->
                val x = -0.95f + t * 1.8f
                // Sección corporal elíptica: la barriga cuelga un poco más y el
                // lomo se eleva sobre la cadera y la cruz (giba del Cebú).
                val s = sin(PI.toFloat() * t).pow(0.55f)
                // The inner s shadows the seed and here is the girth profile: 0 at both ends and 1
                // at t = 0.5. That gives a mid-body half-height of 0.40 and a half-width of 0.35.
                var yb = 0.24f + 0.16f * s
                val zb = 0.21f + 0.14f * s
                val ang = (v * 2f * PI).toFloat()
                val sv = sin(ang)
                val cv = cos(ang)
                // Only the underside gets this extra drop, which reaches 0.06 at mid-body.
                if (sv < 0f) yb += s * 0.06f  // barriga más colgada hacia abajo
                // Bumps are added only on the upper arc (sin > 0.6), faded in by a, which reaches
                // 1 at the spine. There are two Gaussian bumps: one at t = 0.1 (x ≈ -0.77, the
                // hip), 0.05 high; one at t = 0.8 (x ≈ 0.49, the withers), hump + 0.04 high, which
                // is 0.24 for Cebu.
                val yt = if (sv > 0.6f) {
                    val a = (sv - 0.6f) / 0.4f
                    yb + a * (0.05f * exp(-((t - 0.1f) / 0.07f).pow(2f)) + (hump + 0.04f) * exp(-((t - 0.8f) / 0.08f).pow(2f)))
                } else yb
                // The cross-section is centred at height 1.02; y comes from the vertical radius
                // and z from the horizontal one.
                floatArrayOf(x, 1.02f + sv * yt, cv * zb)
            }, { x, y, z ->
                coat(x, y, z)
            })

            // Ubre y pezones bajo el vientre trasero.
            if (breed == Breed.HOLSTEIN || breed == Breed.CRIOLLA) {
                // The udder is a fixed pink blob. Four teats sit at ±0.07 in x and ±0.06 in z,
                // each a thin tube pointing down from 0.60 to 0.52.
                body.blob(-0.45f, 0.66f, 0f, 0.17f, 0.11f, 0.14f, 14, { _, _, _ -> 0xE7B3A8 })
                listOf(-0.07f, 0.07f).forEach { dx ->
                    listOf(-0.06f, 0.06f).forEach { dz ->
                        body.tube(-0.45f + dx, 0.60f, dz, -0.45f + dx, 0.52f, dz, 0.018f, 0.012f, 6, 0xD99A90)
                    }
                }
            }
            if (breed == Breed.CEBU) {
                // giba del cebú sobre la cruz
                body.blob(0.78f, 0.82f, 0f, 0.16f, 0.20f, 0.05f, 12, { _, _, _ -> cebuDark })
            }

            // Cabeza
            val head = MeshBuilder()
            // The head is built in its own local frame: a cone 0.48 long in x that narrows from
            // radius 0.20 to 0.13, rises 0.12, and is 1.1 times taller than wide.
            head.surface(10, 14, { t, v ->
                val x = 0.48f * t
                val w = 0.20f - 0.07f * t
                val ang = (v * 2f * PI).toFloat()
                val yoff = 0.12f * t
                floatArrayOf(x, yoff + sin(ang) * w * 1.1f, cos(ang) * w)
            }, { x, y, z ->
                coat(x + 0.8f, y + 1.15f, z)
            })
            // Head colours shift the local points by (0.8, 1.15, 0) before sampling the coat. That
            // places them in the Cebu darkening band, where the blend is already (0.6*1.6)*0.8 ≈
            // 0.77 at head x = 0. For Holstein, skull points with |z| < 0.05 and x > 0.60 are
            // forced white as a blaze.
            head.blob(0.55f, 0.10f, 0f, 0.20f, 0.17f, 0.15f, 16, { x, y, z ->
                if (breed == Breed.HOLSTEIN && abs(z) < 0.05f && x > 0.60f) white
                else coat(x + 0.8f, y + 1.15f, z)
            })
            // hocico/morro más definido
            head.blob(0.76f, -0.02f, 0f, 0.21f, 0.12f, 0.115f, 16, { x, y, z ->
                if (breed == Breed.HOLSTEIN && abs(z) < 0.05f) white else coat(x + 0.8f, y + 1.15f, z)
            })
            // The nose pad is pink for Holstein and dark brown for other breeds.
            head.blob(0.94f, -0.07f, 0f, 0.07f, 0.085f, 0.105f, 12, { _, _, _ -> if (breed == Breed.HOLSTEIN) 0xC98C86 else 0x3A302C })
            // fosas nasales
            listOf(-0.045f, 0.045f).forEach { z ->
                head.blob(0.99f, -0.05f, z, 0.012f, 0.018f, 0.018f, 6, { _, _, _ -> 0x1A1414 })
            }
            // ojos con brillo
            listOf(-0.135f, 0.135f).forEach { z ->
                head.blob(0.63f, 0.11f, z, 0.03f, 0.026f, 0.02f, 8, { _, _, _ -> 0x120D0B })
                // The highlight sits slightly forward and higher than the eye, and z*1.07 pushes
                // it outward so it rests on the eye's surface.
                head.blob(0.645f, 0.12f, z * 1.07f, 0.008f, 0.008f, 0.006f, 4, { _, _, _ -> 0xFFFFFF })
            }
            // orejas
            listOf(-1f, 1f).forEach { side ->
                if (breed == Breed.CEBU) {
                    // Cebu ears hang down: tall in y and thin in z. Other breeds' ears stick out
                    // sideways along z.
                    head.blob(0.48f, 0.0f, side * 0.22f, 0.06f, 0.14f, 0.025f, 10, { _, _, _ -> cebuDark })
                } else {
                    head.blob(0.47f, 0.14f, side * 0.24f, 0.05f, 0.035f, 0.11f, 10, { x, y, z ->
                        coat(x + 0.8f, y + 1.15f, z)
                    })
                }
                // cuernos
                if (breed == Breed.CRIOLLA) {
                    // Criolla horns have two segments that meet at (0.52, 0.30, ±0.20), with a
                    // pale base and a dark narrowing tip. Holstein horns are short pale stubs, and
                    // Cebu horns are smaller and dark.
                    head.tube(0.50f, 0.22f, side * 0.08f, 0.52f, 0.30f, side * 0.20f, 0.035f, 0.020f, 7, 0xD8CDB0)
                    head.tube(0.52f, 0.30f, side * 0.20f, 0.56f, 0.42f, side * 0.24f, 0.020f, 0.006f, 6, 0x6A5A48)
                } else if (breed == Breed.HOLSTEIN) {
                    head.tube(0.50f, 0.21f, side * 0.08f, 0.50f, 0.26f, side * 0.15f, 0.025f, 0.012f, 6, 0xD8CDB0)
                } else {
                    head.tube(0.50f, 0.20f, side * 0.06f, 0.48f, 0.27f, side * 0.10f, 0.022f, 0.010f, 6, 0x5A5048)
                }
            }

            // Patas
            val leg = limb(0.88f, 0.12f, 0.055f) { x, y, z ->
                if (y < -0.80f) 0x262220
                else if (breed == Breed.HOLSTEIN && y < -0.45f) white
                else if (breed == Breed.CEBU) MeshBuilder.mix(cebuLight, cebuDark, 0.30f)
                else if (breed == Breed.HOLSTEIN) (coat(x, y + 1.0f, z))
                else MeshBuilder.mix(criollo, criolloDark, 0.5f)
            }

            // Cola
            val tail = MeshBuilder()
            // The tail hangs 0.7 below its pivot and ends in a tuft blob at -0.8; its colour
            // depends on the breed.
            tail.tube(0f, 0f, 0f, -0.05f, -0.7f, 0f, 0.030f, 0.016f, 7,
                if (breed == Breed.CEBU) cebuDark else if (breed == Breed.HOLSTEIN) white else criollo)
            tail.blob(-0.05f, -0.8f, 0f, 0.05f, 0.12f, 0.05f, 10, { _, _, _ -> if (breed == Breed.CRIOLLA) criolloDark else 0x2A2420 })

            // Pivots use body coordinates. The legs are listed as the front pair (x 0.62) then the
            // rear pair (x -0.70), each -z side before +z, just under the body's centre height.
            // The tail pivot is just behind the rear end, at x -0.97.
            val neck = floatArrayOf(0.72f, 1.18f + hump * 0.4f, 0f)
            val legs = arrayOf(
                floatArrayOf(0.62f, 0.90f, -0.17f), floatArrayOf(0.62f, 0.90f, 0.17f),
                floatArrayOf(-0.70f, 0.92f, -0.17f), floatArrayOf(-0.70f, 0.92f, 0.17f),
            )
            return AnimalModel(body, head, leg, tail, neck, legs, floatArrayOf(-0.97f, 1.20f, 0f))
        }

        fun maxf(a: Float, b: Float): Float = max(a, b)

        /**
         * This Float wrapper over kotlin.math.exp is used by the body's top bumps.
         */
        private fun exp(x: Float): Float = kotlin.math.exp(x)

        /** Cabra: cuerpo más chico, barba y cuernos curvados hacia atrás. */
        fun goat(breed: Breed): AnimalModel {
            // Only GOAT_WHITE and GOAT_BLACK have their own base colour; every other breed, Alpine
            // included, gets the brown.
            val base = when (breed) {
                Breed.GOAT_WHITE -> 0xEDE8DC
                Breed.GOAT_BLACK -> 0x24201E
                else -> 0x9B6A3F
            }
            val stripe = 0x1E1A18

            // Pelaje moteado; la Alpina lleva además una raya dorsal oscura.
            fun coat(x: Float, y: Float, z: Float): Int {
                // Goats other than Alpine get mottling from a noise*0.5 blend: toward beige-grey
                // for the white goat and toward dark grey for the others.
                if (breed != Breed.GOAT_ALPINE) {
                    return MeshBuilder.mix(base, if (breed == Breed.GOAT_WHITE) 0xC9C0AE else 0x3A3430,
                        MeshBuilder.noise3(x * 8f, y * 8f, z * 8f) * 0.5f)
                }
                // The Alpine dorsal stripe covers points within 0.03 of the centreline and above y
                // 0.62. On the body, whose centre is at 0.6, that is the top of the back.
                if (abs(z) < 0.03f && y > 0.62f) return stripe
                return MeshBuilder.mix(base, 0x7A4E2C, MeshBuilder.noise3(x * 7f, y * 7f, z * 7f) * 0.6f)
            }

            val body = MeshBuilder()
            // The goat body is half as long as the cow's (x from -0.45 to 0.45), centred at height
            // 0.6. At mid-body its half-height is 0.21 (plus 0.03 under the belly) and its
            // half-width is 0.17.
            body.surface(18, 16, { t, v ->
                val x = -0.45f + t * 0.90f
                val s = sin(PI.toFloat() * t).pow(0.60f)
                var yb = 0.12f + 0.09f * s
                val zb = 0.10f + 0.07f * s
                val ang = (v * 2f * PI).toFloat()
                val sv = sin(ang)
                val cv = cos(ang)
                if (sv < 0f) yb += s * 0.03f
                floatArrayOf(x, 0.6f + sv * yb, zb * cv)
            }, { x, y, z ->
                coat(x, y, z)
            })
            // Goat head: tapered cone elongated along X.
            val head = MeshBuilder()
            // The goat head cone is 0.2 long, narrows in radius from 0.09 to 0.06, and rises 0.18,
            // so it tilts up steeply.
            head.surface(8, 12, { t, v ->
                val x = 0.2f * t
                val w = 0.09f - 0.03f * t
                val ang = (v * 2f * PI).toFloat()
                val yoff = 0.18f * t
                floatArrayOf(x, yoff + sin(ang) * w, cos(ang) * w)
            }, { x, y, z -> coat(x + 0.4f, y + 0.68f, z) })
            // Big fore-and-aft skull — accentuates the goat's broad head
            head.blob(0.27f, 0.20f, 0f, 0.13f, 0.08f, 0.075f, 14, { x, y, z ->
                if (breed == Breed.GOAT_ALPINE && abs(z) > 0.035f && x > 0.25f) stripe
                else coat(x + 0.4f, y + 0.68f, z)
            })
            // Distinct muzzle — gives the head real depth
            head.blob(0.39f, 0.16f, 0f, 0.06f, 0.05f, 0.05f, 10, { _, _, _ -> if (breed == Breed.GOAT_BLACK) 0x2A2422 else 0x6E5A50 })
            // Beard
            head.tube(0.36f, 0.11f, 0f, 0.33f, 0.00f, 0f, 0.022f, 0.005f, 6, if (breed == Breed.GOAT_WHITE) 0xDAD3C4 else stripe)
            // Eyes, ears and horns on both sides
            listOf(-1f, 1f).forEach { side ->
                head.blob(0.30f, 0.23f, side * 0.068f, 0.014f, 0.014f, 0.010f, 6, { _, _, _ -> 0x2A2010 })
                // Ear — sits up and back on the skull
                head.blob(0.20f, 0.22f, side * 0.110f, 0.030f, 0.018f, 0.075f, 8, { x, y, z ->
                    coat(x + 0.4f, y + 0.68f, z)
                })
                // Horn: two tapering tube segments curving backwards
                val tip = side * 0.06f
                // The first segment ends exactly where the second begins, at (0.18, 0.37, tip), so
                // the horn is continuous. It tapers from 0.018 to 0.004.
                head.tube(0.24f, 0.27f, side * 0.035f, 0.18f, 0.37f, tip, 0.018f, 0.014f, 6, 0x6F6455)
                head.tube(0.18f, 0.37f, tip, 0.08f, 0.40f, side * 0.075f, 0.014f, 0.004f, 6, 0x6F6455)
            }
            // The goat leg is 0.50 long and gets hoof colour below -0.46. Alpine legs use the dark
            // stripe colour; all others use the base colour.
            val leg = limb(0.50f, 0.045f, 0.022f) { x, y, z ->
                if (y < -0.46f) 0x1E1A16
                else if (breed == Breed.GOAT_ALPINE) stripe
                else base
            }
            val tail = MeshBuilder()
            // The goat tail points up and slightly back, 0.10 high.
            tail.tube(0f, 0f, 0f, -0.05f, 0.10f, 0f, 0.025f, 0.012f, 6, base)
            // The goat pivots follow the same order as the cow's: front pair, then rear pair, -z
            // side first.
            val neck = floatArrayOf(0.38f, 0.66f, 0f)
            val legs = arrayOf(
                floatArrayOf(0.30f, 0.52f, -0.07f), floatArrayOf(0.30f, 0.52f, 0.07f),
                floatArrayOf(-0.33f, 0.53f, -0.07f), floatArrayOf(-0.33f, 0.53f, 0.07f),
            )
            return AnimalModel(body, head, leg, tail, neck, legs, floatArrayOf(-0.45f, 0.68f, 0f))
        }

        /** Patas cónicas: más anchas arriba (muslo, ancho x1.25 en X) que en el
         *  tobillo (t≈0.45), con un bulto en la rodilla y un ligero ensanchado
         *  hacia el casco. */
        private fun limb(len: Float, top: Float, bot: Float, color: (Float, Float, Float) -> Int): MeshBuilder {
            val builder = MeshBuilder()
            // The leg hangs from its pivot at the origin down to y = -len. With the cow values
            // (top 0.12, bot 0.055), the radius tapers from 0.12 at t = 0 to 0.0715 at t = 0.45.
            // The knee sine peaks at 1.55*bot = 0.085 at t = 0.5 and is back to 0.0715 at t =
            // 0.55. After that the shin is 0.055, then 0.069 from t = 0.86 and 0.074 from t =
            // 0.92. The cow's hoof colour below -0.80 covers t above about 0.91.
            builder.surface(16, 10, { t, v ->
                val ang = (v * 2f * PI).toFloat()
                val y = -len * t
                val thickMuslo = 1.25f
                val w = when {
                    t < 0.45f -> top - (top - bot * 1.3f) * (t / 0.45f)
                    t < 0.55f -> bot * 0.25f * sin((t - 0.45f) / 0.10f * PI.toFloat()) + 1.3f * bot
                    t < 0.86f -> bot
                    t < 0.92f -> bot * 1.25f
                    else -> bot * 1.35f
                }
                // Stretching x by 1.25 only while t < 0.45 gives the thigh an oval cross-section;
                // below that the section is round.
                floatArrayOf(sin(ang) * w * (if (t < 0.45f) thickMuslo else 1f), y, cos(ang) * w)
            }, color)
            return builder
        }
    }
}

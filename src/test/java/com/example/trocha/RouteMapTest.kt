/*
 * Checks RouteMap in two ways: against a tiny route that straight() builds byte by byte, where
 * each expected value can be worked out by hand, and against each bundled trail loaded through
 * loadRoute. The hand-built map exercises the path queries (point, segment, heading, grade,
 * curvature, distance) and the terrain queries, which use the near grid and fall back to the far
 * grid outside it. The trail test ties each file to its Routes definition: length from par and
 * pace, an origin inside a fixed latitude and longitude box, a path lying on the terrain, and
 * streams and forest cover that match the biome.
 */
package com.example.trocha

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouteMapTest {
    /** Ruta recta al norte de 20 m que sube 2 m; grilla cercana 3x3 de 10 m y lejana 2x2 de 100 m. */
    private fun straight(): RouteMap {
        val b = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN)
        b.put("TRCH".toByteArray()).putInt(1).putDouble(4.6).putDouble(-74.1).putFloat(2600f).putInt(3)
        floatArrayOf(0f, 0f, 0f, 0f, 10f, 20f, 0f, 1f, 2f).forEach { b.putFloat(it) }
        b.putInt(3).putInt(3).putFloat(-10f).putFloat(0f).putFloat(10f)
        // Near-grid heights, which the terrain test reads back divided by 4: the centre value 8
        // becomes 2 m at (0, -10).
        shortArrayOf(0, 0, 0, 4, 8, 12, 8, 16, 24).forEach { b.putShort(it) }
        // Forest bytes: only the centre one is -1, that is 0xFF, which forestAt reports as 1 at
        // (0, -10).
        b.put(byteArrayOf(0, 0, 0, 0, -1, 0, 0, 0, 0))
        b.putInt(2).putInt(2).putFloat(-100f).putFloat(-100f).putFloat(100f)
        shortArrayOf(50, 50, 50, 50).forEach { b.putShort(it) }
        // One stream, 15 m along the route.
        b.putInt(1).putFloat(15f)
        return RouteMap.fromBytes(b.array())
    }

    @Test
    fun refusesBytesWithoutTrch() {
        val e = assertThrows(IllegalArgumentException::class.java) {
            RouteMap.fromBytes("NOPE".toByteArray() + ByteArray(64))
        }
        assertEquals("Archivo de ruta no válido", e.message)
    }

    /** Metros por segundo de par de cada ruta, los de tools/rutas.py. */
    private val ritmo = mapOf("tatacoa" to 9.34f, "barichara" to 9.48f, "candelaria" to 9.46f, "minca" to 5.48f,
        "cocora" to 7.11f, "patios" to 6.47f, "oceta" to 5.19f, "nevados" to 8.15f)

    @Test
    fun eachTrailFileFitsItsParPlaceAndTerrain() {
        for (def in Routes.all) {
            val m = loadRoute(def)
            // Length must be within 5 m of par times the trail's pace, and getValue throws if a
            // file has no entry in ritmo.
            assertEquals(def.file, def.par * ritmo.getValue(def.file), m.length, 5f)
            assertTrue(def.file, m.lat0 in -4.3..12.5 && m.lon0 in -79.0..-66.8)
            val p = FloatArray(3)
            var s = 0f
            // Samples every 25 m: each point must fall on the near grid and sit within 1 m of the
            // terrain height there.
            while (s < m.length) {
                m.point(s, p)
                assertTrue(def.file, m.insideNear(p[0], p[2]))
                assertEquals(def.file, p[1], m.ground(p[0], p[2]), 1.0f)
                s += 25f
            }
            val wet = def.biome in setOf(Biome.JUNGLE, Biome.PALMS, Biome.FOREST, Biome.PARAMO)
            assertEquals(def.file, wet, m.streams.isNotEmpty())
            assertTrue(m.streams.all { it > 0f && it < m.length })
            // Mean forest byte, masked to 0..255 and averaged by integer division; for the desert
            // to give exactly 0, every byte there must be 0.
            val forest = m.forest.sumOf { it.toInt() and 0xFF } / m.forest.size
            if (def.biome == Biome.JUNGLE || def.biome == Biome.FOREST) assertTrue(def.file, forest > 100)
            if (def.biome == Biome.DESERT) assertEquals(0, forest)
        }
    }

    @Test
    fun pathQueriesInterpolateAlongTheSamples() {
        val m = straight()
        assertEquals(20f, m.length, 0f)
        assertEquals(2600f, m.base, 0f)
        val p = FloatArray(3)
        // s = 5 is halfway through the first 10 m step, so the height is 0.5 and z is -5, since
        // north runs along negative z.
        m.point(5f, p)
        assertEquals(0f, p[0], 1e-5f); assertEquals(0.5f, p[1], 1e-5f); assertEquals(-5f, p[2], 1e-5f)
        m.point(99f, p)                                   // pasado el final se queda en el final
        assertEquals(-20f, p[2], 1e-5f)
        // s = 10 is the second sample, so it starts segment 1.
        assertEquals(1, m.segment(10f))
        assertEquals(0f, m.heading(10f), 1e-5f)          // al norte
        // A 1 m rise over a 10 m step gives a grade of 0.1.
        assertEquals(0.1f, m.grade(10f), 1e-5f)
        assertEquals(0.1f, m.grade(0f), 1e-5f)           // tramo recortado en la punta
        assertEquals(0f, m.curvature(10f), 1e-5f)
        // descent comes out as -2 here, so the 2 m climb gives a negative value.
        assertEquals(2f, m.descent + 4f, 1e-5f)
        // (3, -10) is 3 m east of the line x = 0.
        assertEquals(3f, m.distanceToPath(3f, -10f, 1), 1e-5f)
        assertEquals(15f, m.streams[0], 0f)
    }

    @Test
    fun terrainQueriesUseNearGridThenFarGrid() {
        val m = straight()
        assertTrue(m.insideNear(0f, -10f))
        assertEquals(2f, m.ground(0f, -10f), 1e-4f)      // 8 / 4
        // (5, -15) is the centre of the cell whose corners are 2, 3, 4 and 6 m, so the result is
        // their mean, 15/4.
        assertEquals(3.75f, m.ground(5f, -15f), 1e-3f)   // bilineal entre 2, 3, 4 y 6
        // x = 60 is past the near grid's edge at x = 10, so the far grid's uniform 50 applies.
        assertEquals(50f, m.ground(60f, -10f), 1e-4f)    // fuera: terreno lejano
        assertEquals(1f, m.forestAt(0f, -10f), 0f)       // byte 0xFF = 1
        assertEquals(0f, m.forestAt(60f, -10f), 0f)
        // floorDiv rounds toward negative infinity, so -0.5 gives -1 and not 0.
        assertEquals(-1, RouteMap.floorDiv(-0.5f))
        assertEquals(RouteMap.hash(7), RouteMap.hash(7), 0f)
        // hash must repeat for the same input and stay within 0..1 for every integer from 0 to
        // 1000.
        assertTrue((0..1000).all { RouteMap.hash(it) in 0f..1f })
    }
}

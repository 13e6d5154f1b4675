/*
 * Builds a World for every trail and checks mesh sizes that follow from the RouteMap grids and
 * route length. It also checks that vegetation exists, keeps clear of the track and is denser in
 * the jungle than in the desert, and that each biome's look has its own rock colour. Further tests
 * pin puddle meshes, obstacle meshes and the MeshBuilder primitives by vertex and index counts.
 * They pin the colour helpers by exact values and check normals by reading the builder's private
 * vertex array, which has 9 floats per vertex.
 */
package com.example.trocha

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorldTest {
    @Test
    fun eachTrailBuildsTerrainTrackAndVegetation() {
        for (def in Routes.all) {
            val m = loadRoute(def)
            val w = World(m, def).also { it.build() }
            // Each grid cell gives two triangles of 6 indices, over (gw-1)*(gh-1) cells, and the
            // far grid follows the same rule.
            assertEquals(def.file, (m.gw - 1) * (m.gh - 1) * 6, w.near.count)
            assertEquals((m.fw - 1) * (m.fh - 1) * 6, w.far.count)
            // 36 indices for each 2 m of route length: a 1000 m route gives 500 steps and 18000
            // indices.
            assertEquals(((m.length / 2f).toInt() + 1 - 1) * 6 * 6, w.track.count)
            assertTrue(def.file, w.plants.isNotEmpty() || w.textured.isNotEmpty())
            for (mesh in w.plants.values) assertTrue(mesh.instances > 0)
            // Each textured instance takes 8 floats.
            for (inst in w.textured.values) assertEquals(0, inst.size % 8)
            assertEquals(Look.of(def.biome).rockColor, w.look.rockColor)
            w.delete()
        }
        // No two biomes share a rock colour.
        assertEquals(Biome.entries.size, Biome.entries.map { Look.of(it).rockColor }.toSet().size)
    }

    @Test
    fun plantsKeepClearOfTheTrackAndForestBiomesGrowMore() {
        val jungle = Routes.all.first { it.biome == Biome.JUNGLE }
        val desert = Routes.all.first { it.biome == Biome.DESERT }
        val mj = loadRoute(jungle)
        val wj = World(mj, jungle).also { it.build() }
        val wd = World(loadRoute(desert), desert).also { it.build() }
        // Counts plant mesh instances plus textured instances at 8 floats each.
        fun total(w: World) = w.plants.values.sumOf { it.instances } + w.textured.values.sumOf { it.size / 8 }
        assertTrue(total(wj) > total(wd))
        for ((_, inst) in wj.textured) for (k in 0 until inst.size / 8)
            // Floats 0 and 2 of each instance are passed as x and z, and must lie at least 2.4 m
            // from the path.
            assertTrue(mj.distanceToPath(inst[k * 8], inst[k * 8 + 2], 4) >= 2.4f)
    }

    @Test
    fun puddleAndObstacleMeshesFollowTheirShape() {
        val def = Routes.all[3]
        // build() is not called here, because puddle and obstacle meshes are made directly from
        // the obstacle.
        val w = World(loadRoute(def), def)
        val mud = Obstacle(ObstacleKind.MUD, 120f, 0f, 1.6f, 0f, 10f)
        val b = w.puddleMesh(mud)
        // 10 m of puddle in 0.5 m steps gives 21 rows of 9 vertices, 189 in all, and 20 × 8 quads
        // of 6 indices, 960 in all.
        assertEquals(21 * 9, b.vertexCount)                   // 20 tramos de 0,5 m, 9 por fila
        assertEquals(20 * 8 * 6, b.upload().count)
        // Building the mesh again gives the same count.
        assertEquals(b.vertexCount, w.puddleMesh(mud).vertexCount)
        for (k in ObstacleKind.entries) assertTrue(k.name, w.obstacleMesh(k, 1).vertexCount > 0)
        // Obstacles that differ in their arguments get different seeds.
        assertNotEquals(Obstacle(ObstacleKind.MUD, 50f, 0f, 1f, 0f, 5f).seed, mud.seed)
        assertEquals(18, w.obstacleMesh(ObstacleKind.WATER, 0).vertexCount)
    }

    @Test
    fun meshBuilderGeometryAndColours() {
        val b = MeshBuilder()
        b.tube(0f, 0f, 0f, 0f, 1f, 0f, 0.5f, 0.5f, 8, 0xFF0000, caps = false)
        // 8 sides with the seam vertex repeated give 9 vertices per ring, and two rings give 18; 8
        // quads of 6 indices give 48.
        assertEquals(18, b.vertexCount)
        assertEquals(8 * 6, b.upload().count)
        val c = MeshBuilder()
        c.box(0f, 0f, 0f, 1f, 1f, 1f, 0x00FF00)
        // Six faces of two triangles each give 36 indices.
        assertEquals(36, c.upload().count)
        val e = MeshBuilder()
        e.ellipsoid(0f, 0f, 0f, 1f, 1f, 1f, 16, 0xFFFFFF)
        assertEquals(10 * 17, e.vertexCount)
        // The top byte is ignored, so 0x7FFF0000 reads as pure red.
        assertEquals(Triple(1f, 0f, 0f), MeshBuilder.rgb(0x7FFF0000))
        // 255 × 0.503 ≈ 128.3 gives 0x80 per channel; masking each channel's low bit allows for
        // rounding either way.
        assertEquals(0x808080, MeshBuilder.mix(0x000000, 0xFFFFFF, 0.503f) and 0xFEFEFE)
        // A t above 1 clamps to the second colour.
        assertEquals(0xFFFFFF, MeshBuilder.mix(0x000000, 0xFFFFFF, 2f))
        // Each channel is scaled by 0.6: 0xFF becomes 0x99 (153), 0xAA becomes 0x66 (102), and 0
        // stays 0.
        assertEquals(0x996600, darkenC(0xFFAA00, 0.6f))
        // Tubo casi vertical con x: el anillo es perpendicular al eje y sus normales unitarias.
        val t = MeshBuilder().also { it.tube(0f, 0f, 0f, 0.3f, 1f, 0f, 0.2f, 0.2f, 8, 0xFF0000, caps = false) }
        val tv = verts(t)
        for (k in 0 until 18) {
            // The normal is stored at floats 3..5 of each 9-float vertex.
            val n = FloatArray(3) { tv[k * 9 + 3 + it] }
            assertEquals(1f, n[0] * n[0] + n[1] * n[1] + n[2] * n[2], 1e-4f)
            assertEquals(0f, n[0] * 0.3f + n[1], 1e-4f)
        }
        // Esfera: en la costura (primera y última columna) la normal también es radial.
        val s = MeshBuilder().also { it.blob(0f, 0f, 0f, 1f, 1f, 1f, 16, { _, _, _ -> 0 }) }
        val sv = verts(s)
        // On a unit sphere at the origin, position·normal is 1 exactly when the normal is radial;
        // the first 17 vertices are skipped.
        for (k in 17 until 9 * 17) assertEquals(1f, sv[k * 9] * sv[k * 9 + 3] + sv[k * 9 + 1] * sv[k * 9 + 4] + sv[k * 9 + 2] * sv[k * 9 + 5], 1e-4f)
        val mesh = MeshBuilder().also { it.tri(0, 1, 2) }.upload()
        // 24 floats at 8 per instance give 3 instances.
        mesh.setInstances(FloatArray(24))
        assertEquals(3, mesh.instances)
    }

    /**
     * Reads the private field v by reflection, so renaming that field breaks these tests.
     */
    private fun verts(b: MeshBuilder) =
        MeshBuilder::class.java.getDeclaredField("v").apply { isAccessible = true }.get(b) as FloatArray
}

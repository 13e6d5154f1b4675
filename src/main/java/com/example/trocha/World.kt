/*
 * Builds the GPU geometry for one route: a near terrain grid, a coarser far terrain, a strip mesh
 * along the track, and instanced vegetation. build() fills pathDist first; buildNear reads it for
 * a per-vertex path factor, and placePlants reads it to accept and thin candidates. The lateinit
 * meshes exist only after build(), and delete() releases them. Every placement choice comes from
 * hash of a seed and a cell index, so the same map and biome give the same layout. Obstacle,
 * puddle and arch builders return unuploaded MeshBuilders for the caller to upload.
 */
package com.example.trocha

import com.example.trocha.RouteMap.Companion.hash
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** Mundo jugable: construye las mallas de terreno cercano y lejano y la de la pista, y planta la vida.
 *  Toda la colocación de props se hace aquí, determinista por hash (sin azar). */
class World(val map: RouteMap, val def: RouteDef) {

    /**
     * Biome colours; its rockColor feeds both the procedural boulder mesh and the ROCK obstacle.
     */
    val look = Look.of(def.biome)
    lateinit var near: GpuMesh
    lateinit var far: GpuMesh
    lateinit var track: GpuMesh
    /**
     * Procedural plant meshes that already carry their instance data. placePlants fills this only
     * for plants that have no textured model.
     */
    val plants = HashMap<Plant, GpuMesh>()
    /** Instancias de props con textura, agrupadas por id de modelo. */
    val textured = HashMap<String, FloatArray>()
    /**
     * placePlants adds only procedurally meshed plants here, and leaves TUFT and SHRUB out.
     */
    val casters = HashSet<Plant>()   // los que proyectan sombra

    /**
     * One entry per near-grid cell, starting at 1e9. While computePathDistance runs it holds
     * squared distances, and after its final pass it holds metres. A cell never reached by the
     * scan ends at sqrt(1e9) ≈ 31623 m, which fails every maxDist test in specs.
     */
    private val pathDist = FloatArray(map.gw * map.gh) { 1e9f }

    fun build() {
        computePathDistance()
        near = buildNear()
        far = buildFar()
        track = buildTrack()
        placePlants()
    }

    /**
     * Valid only after build(), because reading an uninitialised lateinit mesh throws. The arrays
     * in textured are plain FloatArrays and are not released here.
     */
    fun delete() { near.delete(); far.delete(); track.delete(); plants.values.forEach { it.delete() } }

    // --- distancia a la trocha (para dejar claros los caminos) ---

    private fun computePathDistance() {
        // The scan window radius in cells. With a 10 m cell, r is 30, so each sampled route point
        // updates a block of up to 61×61 cells, clipped at the grid edges.
        val r = (300f / map.cell).toInt()   // mapear distancias hasta 300 m
        var i = 0
        while (i < map.n) {
            // Route z is negated to match the grid's north-positive y axis, the same flip
            // buildNear applies with z = -(gy0 + j*c).
            val px = map.px[i]; val pz = -map.pz[i]
            val cx = ((px - map.gx0) / map.cell).toInt()
            val cy = ((pz - map.gy0) / map.cell).toInt()
            for (yy in (cy - r).coerceAtLeast(0)..(cy + r).coerceAtMost(map.gh - 1)) {
                val dy = map.gy0 + yy * map.cell - pz
                for (xx in (cx - r).coerceAtLeast(0)..(cx + r).coerceAtMost(map.gw - 1)) {
                    val dx = map.gx0 + xx * map.cell - px
                    val d2 = dx * dx + dy * dy
                    val idx = yy * map.gw + xx
                    // Keeps the smallest squared distance over all sampled points, so the square
                    // root is taken once per cell at the end rather than on every comparison.
                    if (d2 < pathDist[idx]) pathDist[idx] = d2
                }
            }
            // Only even-indexed route points are sampled, so a cell's distance is measured to the
            // nearest sampled point rather than to the whole route.
            i += 2   // uno de cada dos puntos de la ruta
        }
        for (k in pathDist.indices) pathDist[k] = sqrt(pathDist[k])
    }

    /**
     * Looks up the cell that contains world (x, z), clamping to the grid edge. A point outside the
     * near grid therefore reads the value of the nearest border cell.
     */
    private fun pathDistAt(x: Float, z: Float): Float {
        val gx = ((x - map.gx0) / map.cell).toInt().coerceIn(0, map.gw - 1)
        val gy = ((-z - map.gy0) / map.cell).toInt().coerceIn(0, map.gh - 1)
        return pathDist[gy * map.gw + gx]
    }

    // --- mallas ---

    private fun buildNear(): GpuMesh {
        // Emits one vertex per height sample in row-major order, so vertex index j*w+i matches the
        // heights, forest and pathDist index that the quads below rely on.
        val b = MeshBuilder()
        val w = map.gw; val h = map.gh; val c = map.cell
        for (j in 0 until h) for (i in 0 until w) {
            val x = map.gx0 + i * c; val z = -(map.gy0 + j * c)   // negativa: Norte = -Z
            // normal por diferencias de altura
            val hL = map.heights[j * w + max(i - 1, 0)]
            val hR = map.heights[j * w + min(i + 1, w - 1)]
            val hN = map.heights[max(j - 1, 0) * w + i]
            val hS = map.heights[min(j + 1, h - 1) * w + i]
            // Central differences over 2c give the slope. At an edge the clamped neighbour turns
            // this into a one-sided difference that is still divided by 2c. Example: hL=10, hR=12,
            // c=5 gives nx=-0.2 and len≈1.02.
            val nx = (hL - hR) / (2 * c); val nz = (hS - hN) / (2 * c)
            val len = sqrt(nx * nx + 1f + nz * nz)
            // Reads the forest byte as unsigned through and 0xff, so a stored -1 becomes 255 and
            // maps to 1.0.
            val forest = (map.forest[j * w + i].toInt() and 0xff) / 255f
            val nearPath = min(pathDist[j * w + i], 50f)
            // The distance is clamped at 50 m and then scaled: a point 20 m from the path gives
            // 0.4, and anything at 50 m or more gives 1.
            val pathF = (nearPath / 50f)            // 0 = sobre la trocha, 1 = lejos
            // The three extras are the forest factor, the path factor and 0; buildFar passes 1 in
            // that last slot.
            b.vertex(x, map.heights[j * w + i], z, nx / len, 1f / len, nz / len, forest, pathF, 0f)
        }
        // Builds (w-1)×(h-1) quads; i0+w+1 and i0+w are the corners in the next row.
        for (j in 0 until h - 1) for (i in 0 until w - 1) {
            val i0 = j * w + i
            b.quad(i0, i0 + 1, i0 + w + 1, i0 + w)
        }
        return b.upload()
    }

    private fun buildFar(): GpuMesh {
        val b = MeshBuilder()
        val w = map.fw; val h = map.fh; val c = map.fcell
        for (j in 0 until h) for (i in 0 until w) {
            val x = map.fx0 + i * c; val z = -(map.fy0 + j * c)
            var y = map.farHeights[j * w + i]
            // bajo la cercana para no taparla
            if (map.insideNear(x, z)) y = map.ground(x, z) - 12f
            val hL = map.farHeights[j * w + max(i - 1, 0)]
            val hR = map.farHeights[j * w + min(i + 1, w - 1)]
            val hN = map.farHeights[max(j - 1, 0) * w + i]
            val hS = map.farHeights[min(j + 1, h - 1) * w + i]
            val nx = (hL - hR) / (2 * c); val nz = (hS - hN) / (2 * c)
            val len = sqrt(nx * nx + 1f + nz * nz)
            // Bosque lejano por bioma: selva, bosque y palmas lo llevan; el resto no.
            val jungle = if (def.biome == Biome.JUNGLE || def.biome == Biome.FOREST ||
                def.biome == Biome.PALMS) 0.7f else 0f
            // Far vertices pass 1 as the path factor, which is the same value buildNear gives to
            // anything 50 m or more from the track.
            b.vertex(x, y, z, nx / len, 1f / len, nz / len, jungle, 1f, 1f)   // terreno lejano
        }
        for (j in 0 until h - 1) for (i in 0 until w - 1) {
            val i0 = j * w + i
            b.quad(i0, i0 + 1, i0 + w + 1, i0 + w)
        }
        return b.upload()
    }

    /**
     * Samples the route every 2 m from s=0 while s ≤ length, so the last row can fall up to 2 m
     * short of the end. Each row has 7 vertices, and row r occupies indices r*7 to r*7+6.
     */
    private fun buildTrack(): GpuMesh {
        val b = MeshBuilder()
        // perfil transversal: 7 puntos de -2.2m a +2.2m
        val offs = floatArrayOf(-2.2f, -1.4f, -0.6f, 0f, 0.6f, 1.4f, 2.2f)
        var rows = 0
        val p = FloatArray(3); val t = FloatArray(2)
        var s = 0f
        while (s <= map.length) {
            map.point(s, p); map.tangent(s, t, 3f)
            // normal a la tangente en XZ
            val nx = -t[1]; val nz = t[0]
            for (k in offs.indices) {
                val o = offs[k]
                val wx = p[0] + nx * o; val wz = p[2] + nz * o
                // canal recortado: el borde no baja más de 0.25m bajo el centro
                val gy = map.ground(wx, wz)
                // The three inner points (|o| < 1) sit at route height. The outer points take the
                // higher of the ground and route height minus 0.25, so they rise freely with the
                // ground: ground 1 m below the route gives p[1]-0.25, while ground 0.5 m above
                // gives gy.
                val base = if (abs(o) < 1f) p[1] else max(gy, p[1] - 0.25f)
                // The vertex is lifted 0.06 m above base. The o and s extras carry each vertex's
                // cross-track offset and its distance along the route.
                b.vertex(wx, base + 0.06f, wz, 0f, 1f, 0f, o, s, 0f)
            }
            rows++; s += 2f
        }
        for (r in 0 until rows - 1) for (k in 0 until 6) {
            val i0 = r * 7 + k
            // Joins column k of row r to the same column (i0+7) and the next column (i0+8) of row
            // r+1, giving 6 quads for the 7 columns.
            b.quad(i0, i0 + 1, i0 + 8, i0 + 7)
        }
        return b.upload()
    }

    // --- plantación de vida ---

    private fun specs(): List<Spec> = when (def.biome) {
        // Spec arguments in order are plant, base density, extra density scaled by the forest
        // factor, minimum and maximum scale, maximum path distance in metres, and tint. List order
        // sets the seed sequence in placePlants, so reordering entries changes the layout.
        Biome.DESERT -> listOf(
            Spec(Plant.CACTUS, 0.05f, 0f, 1.6f, 3.2f, 260f, 0x6E8B4A),
            Spec(Plant.SHRUB, 0.1f, 0f, 0.7f, 1.4f, 200f, 0x8C8A55),
            Spec(Plant.BOULDER, 0.04f, 0f, 0.6f, 2.0f, 260f, 0xA0462A),
            Spec(Plant.TUFT, 0.25f, 0f, 0.5f, 0.9f, 90f, 0xB8A060))
        Biome.DRY -> listOf(
            Spec(Plant.ACACIA, 0.05f, 0.2f, 3.5f, 6.5f, 300f, 0x6E8040),
            Spec(Plant.SHRUB, 0.18f, 0.2f, 0.8f, 1.6f, 220f, 0x6F7A3E),
            Spec(Plant.CACTUS, 0.02f, 0f, 1.3f, 2.4f, 200f, 0x6E8B4A),
            Spec(Plant.BOULDER, 0.04f, 0f, 0.5f, 1.6f, 220f, 0xA8987C),
            Spec(Plant.TUFT, 0.3f, 0f, 0.5f, 0.9f, 90f, 0xA49A58))
        Biome.HIGHLAND -> listOf(
            Spec(Plant.EUCALYPTUS, 0.015f, 0.5f, 14f, 24f, 400f, 0x6F8A5E),
            Spec(Plant.SHRUB, 0.14f, 0.1f, 0.7f, 1.5f, 220f, 0x7B8448),
            Spec(Plant.BOULDER, 0.05f, 0f, 0.5f, 1.8f, 240f, 0xAD9A7E),
            Spec(Plant.TUFT, 0.3f, 0f, 0.5f, 0.9f, 90f, 0xB0A06A))
        Biome.JUNGLE -> listOf(
            Spec(Plant.FERN, 0.35f, 0.5f, 0.7f, 1.3f, 70f, 0xFFFFFF),
            Spec(Plant.STUMP, 0.02f, 0.05f, 0.5f, 0.8f, 90f, 0xFFFFFF),
            Spec(Plant.FALLEN_LOG, 0.012f, 0.03f, 0.6f, 1.0f, 90f, 0xFFFFFF),
            Spec(Plant.ROOT_CLUSTER, 0.01f, 0.03f, 0.9f, 1.4f, 90f, 0xFFFFFF),
            Spec(Plant.BROADLEAF, 0.18f, 0.7f, 9f, 18f, 420f, 0x3F7A2E),
            Spec(Plant.JUNGLE_PALM, 0.06f, 0.15f, 5f, 10f, 360f, 0x4C8A35),
            Spec(Plant.SHRUB, 0.45f, 0.4f, 0.9f, 2.2f, 200f, 0x3D7A2C),
            Spec(Plant.TUFT, 0.4f, 0f, 0.6f, 1.1f, 80f, 0x4F8A32))
        Biome.PALMS -> listOf(
            Spec(Plant.FERN, 0.05f, 0.4f, 0.6f, 1.1f, 70f, 0xFFFFFF),
            Spec(Plant.STUMP, 0.01f, 0.04f, 0.5f, 0.8f, 90f, 0xFFFFFF),
            Spec(Plant.BOULDER, 0.02f, 0f, 0.6f, 1.8f, 260f, 0xFFFFFF),
            Spec(Plant.WAX_PALM, 0.022f, 0.06f, 28f, 46f, 600f, 0x3E6A34),
            Spec(Plant.BROADLEAF, 0.01f, 0.65f, 8f, 15f, 420f, 0x3E7230),
            Spec(Plant.SHRUB, 0.08f, 0.35f, 0.8f, 1.8f, 200f, 0x4B7E33),
            Spec(Plant.TUFT, 0.35f, 0f, 0.5f, 0.9f, 80f, 0x6E9A3C))
        Biome.FOREST -> listOf(
            Spec(Plant.FERN, 0.2f, 0.5f, 0.7f, 1.3f, 70f, 0xFFFFFF),
            Spec(Plant.STUMP, 0.02f, 0.06f, 0.5f, 0.9f, 90f, 0xFFFFFF),
            Spec(Plant.FALLEN_LOG, 0.012f, 0.04f, 0.7f, 1.1f, 90f, 0xFFFFFF),
            Spec(Plant.ROOT_CLUSTER, 0.008f, 0.03f, 0.9f, 1.5f, 90f, 0xFFFFFF),
            Spec(Plant.PINE, 0.03f, 0.45f, 9f, 18f, 420f, 0x2F5530),
            Spec(Plant.EUCALYPTUS, 0.02f, 0.25f, 15f, 25f, 420f, 0x6F8A5E),
            Spec(Plant.BROADLEAF, 0.02f, 0.35f, 7f, 13f, 420f, 0x3C6630),
            Spec(Plant.SHRUB, 0.2f, 0.4f, 0.8f, 1.8f, 200f, 0x456E32),
            Spec(Plant.TUFT, 0.3f, 0f, 0.5f, 0.9f, 80f, 0x5E8338))
        Biome.PARAMO -> listOf(
            Spec(Plant.FRAILEJON, 0.55f, 0f, 1.0f, 2.6f, 260f, 0xA7B49C),
            Spec(Plant.TUFT, 0.8f, 0f, 0.7f, 1.3f, 140f, 0xB8A85E),
            Spec(Plant.BOULDER, 0.06f, 0f, 0.6f, 2.2f, 300f, 0x7E7C75),
            Spec(Plant.SHRUB, 0.06f, 0f, 0.6f, 1.2f, 200f, 0x6E7448))
        Biome.VOLCANIC -> listOf(
            Spec(Plant.BOULDER, 0.12f, 0f, 0.5f, 2.6f, 320f, 0x45403D),
            Spec(Plant.TUFT, 0.06f, 0f, 0.5f, 0.9f, 100f, 0x9A9060),
            Spec(Plant.FRAILEJON, 0.015f, 0f, 0.8f, 1.6f, 200f, 0xA7B49C))
    }

    /** Modelo con textura que reemplaza a la malla
     *  procedural del `Plant`; null = plantar malla procedural. */
    private fun texturedModel(p: Plant): String? = when (p) {
        Plant.STUMP -> "tocon"
        Plant.FALLEN_LOG -> "tronco2"
        Plant.ROOT_CLUSTER -> "raices"
        Plant.FERN -> "helecho"
        Plant.BOULDER -> "roca1"
        Plant.TUFT -> "pasto"
        Plant.SHRUB -> "arbusto"
        else -> null
    }

    /** Catálogo de rocas con textura propia — cada instancia toma una
     *  según un hash. */
    fun rockModels(): List<String> = when (def.biome) {
        Biome.JUNGLE, Biome.PALMS -> listOf("roca1", "roca2", "roca_musgo")
        Biome.FOREST, Biome.PARAMO -> listOf("roca1", "roca2", "roca_musgo")
        else -> listOf("roca1", "roca2")
    }

    /** Color multiplicador por bioma para la roca con textura. */
    fun rockTint(): Int = when (def.biome) {
        Biome.DESERT -> 0xFFA585
        Biome.DRY, Biome.HIGHLAND -> 0xF5DEC0
        Biome.VOLCANIC -> 0x77726E
        else -> 0xFFFFFF              // neutro
    }

    /**
     * Runs one full pass over the near grid per spec and appends 8 floats per accepted instance
     * (x, y, z, scale, yaw, r, g, b) to that plant's list. It then thins the spec's new instances
     * down to its cap, and finally turns each list into a textured instance array or a procedural
     * mesh.
     */
    private fun placePlants() {
        val lists = HashMap<Plant, ArrayList<Float>>()
        // seed advances once for every cell that passes the maxDist test, across all specs. A
        // spec's hashes therefore depend on how many cells the earlier specs tested, so changing
        // an earlier maxDist or the spec order shifts every later placement.
        var seed = 1
        for (sp in specs()) {
            val arr = lists.getOrPut(sp.plant) { ArrayList() }
            leafColor[sp.plant] = sp.tint
            // Marks where this spec's additions begin, so the capping below touches only its own
            // instances.
            val baseLen = arr.size
            // tope de instancias por tipo (más bajo si el modelo lleva textura)
            val maxInst = if (texturedModel(sp.plant) != null) when (sp.plant) {
                Plant.TUFT -> 2200; Plant.SHRUB -> 1400; Plant.FERN -> 1300
                Plant.BOULDER -> 900; else -> 500
            } else when (sp.plant) {
                Plant.TUFT -> 9000; Plant.SHRUB -> 6000; else -> 4000
            }
            var placed = 0
            for (j in 0 until map.gh) for (i in 0 until map.gw) {
                // break leaves only the inner i loop. Once 9000 instances are placed, each
                // remaining row breaks on its first cell, so placement stops for this spec.
                if (placed >= 9000) break
                val cidx = j * map.gw + i
                val pd = pathDist[cidx]
                if (pd > sp.maxDist) continue
                val forestF = (map.forest[cidx].toInt() and 0xff) / 255f
                // Example: FERN in JUNGLE has density 0.35 + 0.5·forest. A fully forested cell
                // gives 0.85, and within 60 m of the path that is multiplied by 1.3 to give 1.105.
                val localDensity = sp.density + sp.forestDensity * forestF
                // pegado a la trocha crece aún más denso
                val near = if (pd < 60f) 1.3f else 1f
                // A candidate is kept only when the hash is at or below localDensity×near. The
                // seed, the plant ordinal (times 7919) and the cell index all enter the hash
                // input, so different plants on the same cell draw separately.
                if (hash(++seed * 31 + sp.plant.ordinal * 7919 + cidx) > localDensity * near)
                    continue
                // Offsets the position by (hash-0.5) cells on each axis, using a different seed
                // multiplier (3, 5, 11, 13, 17) for each attribute.
                val x = map.gx0 + (i + hash(seed * 3 + cidx) - 0.5f) * map.cell
                val zNorth = map.gy0 + (j + hash(seed * 5 + cidx) - 0.5f) * map.cell
                val z = -zNorth
                // margen del camino: holgura extra para troncos caídos y raíces
                val scale = sp.minScale + (sp.maxScale - sp.minScale) * hash(seed * 11 + cidx)
                // Path clearance is 2.4 m for TUFT and 3.2+0.25·scale for everything else, so a 24
                // m eucalyptus needs 9.2 m. FALLEN_LOG and ROOT_CLUSTER add 2.6 m on top.
                val margin = (if (sp.plant == Plant.TUFT) 2.4f else 3.2f + 0.25f * scale) +
                             (if (sp.plant == Plant.FALLEN_LOG || sp.plant == Plant.ROOT_CLUSTER)
                                 2.6f else 0f)
                // Two tests must both pass: the coarse grid distance, which has cell resolution
                // and uses only every other route point, and map.distanceToPath called with 4.
                if (pathDistAt(x, z) < margin) continue
                if (map.distanceToPath(x, z, 4) < margin) continue
                val y = map.ground(x, z)
                // no plantamos sobre laderas muy empinadas (salvo rocas)
                val gx1 = map.ground(x + 2, z); val gx2 = map.ground(x - 2, z)
                val gz1 = map.ground(x, z + 2); val gz2 = map.ground(x, z - 2)
                // Adds the height differences across ±2 m in x and in z. For example, differences
                // of 3 m and 3 m sum to 6, which is above 5.5, so the candidate is rejected.
                // BOULDER skips this test.
                if (abs(gx1 - gx2) + abs(gz1 - gz2) > 5.5f && sp.plant != Plant.BOULDER)
                    continue
                // Yaw in radians, hash scaled by 6.283 (about 2π).
                val yaw = hash(seed * 17 + cidx) * 6.283f
                // brillo por instancia para romper la repetición
                val bright = 0.82f + 0.36f * hash(seed * 13 + cidx)
                // The instance sits 0.1 m below the ground height. Brightness goes into all three
                // colour slots, so it stays grey until tintList multiplies in a tint.
                arr.add(x); arr.add(y - 0.1f); arr.add(z)
                arr.add(scale); arr.add(yaw)
                arr.add(bright); arr.add(bright); arr.add(bright)
                placed++
            }
            // Tope conservando el reparto espacial: se toma la selección
            // k → floor(k·n/cap), repartida por toda la malla, en vez de
            // cortar las últimas filas.
            val added = (arr.size - baseLen) / 8
            if (added > maxInst) {
                val stride = 8
                val kept = ArrayList<Float>(maxInst * stride)
                for (k in 0 until maxInst) {
                    val idx = (k.toLong() * added / maxInst).toInt()
                    val off = baseLen + idx * stride
                    for (q in 0 until stride) kept.add(arr[off + q])
                }
                // Clears this spec's range and appends the kept copies, leaving instances from
                // earlier specs untouched.
                arr.subList(baseLen, arr.size).clear()
                arr.addAll(kept)
            }
        }
        for ((plant, list) in lists) {
            if (list.isEmpty()) continue
            val modelId = texturedModel(plant)
            if (modelId != null) {
                if (plant == Plant.BOULDER) {
                    // Repartir las instancias entre todas las variantes
                    // con textura según un hash del índice.
                    val models = rockModels()
                    val buckets = models.map { ArrayList<Float>() }
                    val per = list.size / 8
                    for (k in 0 until per) {
                        // The bucket is chosen from a hash of the instance index k rather than its
                        // position, so rock variants follow list order. coerceIn keeps the index
                        // valid if hash·size reaches size.
                        val b = buckets[(hash(k * 13 + 7) * models.size)
                            .toInt().coerceIn(0, models.size - 1)]
                        for (q in 0 until 8) b.add(list[k * 8 + q])
                    }
                    for ((mi, m) in models.withIndex()) {
                        if (buckets[mi].isNotEmpty())
                            // Appends to any array already stored under that model id instead of
                            // replacing it.
                            textured[m] = (textured[m] ?: FloatArray(0)) +
                                tintList(buckets[mi], plant)
                    }
                } else {
                    // Modelo con textura propia: sus instancias se dibujan
                    // aparte, con posición/escala/yaw/color (igual que las
                    // mallas procedurales).
                    textured[modelId] = (textured[modelId] ?: FloatArray(0)) +
                        tintList(list, plant)
                }
            } else {
                val mesh = plantMesh(plant, def.biome, leafColor[plant] ?: 0x55803A,
                    look.rockColor).upload()
                // The procedural mesh receives the list in the same 8-float layout used for the
                // textured arrays.
                mesh.setInstances(list.toFloatArray())
                plants[plant] = mesh
                if (plant !in setOf(Plant.TUFT, Plant.SHRUB)) casters.add(plant)
            }
        }
    }

    /** Multiplica el color (floats 5..7 de cada grupo de 8) por el tinte
     *  del bioma y devuelve las instancias listas para el lote con textura. */
    private fun tintList(list: List<Float>, plant: Plant): FloatArray {
        val tint = when (plant) {
            Plant.TUFT, Plant.SHRUB -> when (def.biome) {
                Biome.DESERT, Biome.DRY -> 0xE8C890
                Biome.PARAMO, Biome.HIGHLAND -> 0xF0DC98
                Biome.VOLCANIC -> 0xC8B888
                else -> 0xFFFFFF
            }
            Plant.BOULDER -> rockTint()
            else -> 0xFFFFFF
        }
        // Each tint component is multiplied into the r, g, b slots. For example, 0xE8C890 gives
        // about 0.91, 0.78 and 0.56, so a brightness of 1.0 becomes those values.
        val (tr, tg, tb) = MeshBuilder.rgb(tint)
        val arr = list.toFloatArray()
        // Only whole 8-float groups are processed; the colour sits at offsets 5 to 7 of each
        // group.
        for (k in 0 until arr.size / 8) {
            val b = k * 8
            arr[b + 5] *= tr; arr[b + 6] *= tg; arr[b + 7] *= tb
        }
        return arr
    }

    /**
     * Per-biome placement rule for one plant; placePlants reads its fields as described where
     * specs builds them.
     */
    private class Spec(val plant: Plant, val density: Float, val forestDensity: Float,
                       val minScale: Float, val maxScale: Float, val maxDist: Float, val tint: Int)

    /** Color de hoja por tipo de planta. */
    private val leafColor = HashMap<Plant, Int>()

    // --- modelos de obstáculo ---

    /** Modelo según tipo; `variant` varía la forma de la roca. */
    fun obstacleMesh(k: ObstacleKind, variant: Int): MeshBuilder {
        /**
         * Returns an unuploaded builder in the obstacle's local frame, with y measured up from the
         * ground. MUD returns straight after adding its single flat ellipsoid.
         */
        val b = MeshBuilder()
        when (k) {
            ObstacleKind.ROCK -> {
                b.ellipsoid(0f, 0.22f, 0f, 0.5f, 0.42f, 0.55f, 12, look.rockColor, 0.5f, variant + 11, darken(look.rockColor))
                b.ellipsoid(0.32f, 0.1f, 0.35f, 0.22f, 0.16f, 0.2f, 8, look.rockColor, 0.4f, variant + 12)
            }
            ObstacleKind.LOG -> {
                // tronco grueso caído (a lo largo de Z, diámetro ~0.45m)
                b.tube(0f, 0.22f, -2.4f, 0.05f, 0.24f, 2.4f, 0.22f, 0.20f, 12, 0x5B4330, 0x6A4E36)
                // rama
                b.tube(0f, 0.30f, 1.2f, 0.25f, 0.65f, 1.5f, 0.05f, 0.02f, 5, 0x5B4330)
                // anillos claros en las puntas
                b.ellipsoid(0f, 0.22f, -2.41f, 0.17f, 0.17f, 0.01f, 10, 0xC9A27A)
                b.ellipsoid(0.05f, 0.24f, 2.41f, 0.16f, 0.16f, 0.01f, 10, 0xC9A27A)
            }
            ObstacleKind.ROOTS -> {
                // raíces gruesas saliendo del barro
                for (i in 0 until 4) {
                    val tx = -0.9f + i * 0.6f
                    b.tube(tx, 0f, -1.9f, tx + 0.25f, 0.08f, 0f, 0.07f, 0.06f, 6, 0x5A3F2A, caps = false)
                    b.tube(tx + 0.25f, 0.08f, 0f, tx - 0.1f, 0f, 1.9f, 0.06f, 0.04f, 6, 0x5A3F2A, caps = false)
                }
            }
            ObstacleKind.MUD -> {
                b.ellipsoid(0f, 0f, 0f, 4.8f, 0.04f, 1.9f, 16, 0x3A2A1C)
                return b
            }
            ObstacleKind.WATER -> {
                // banda plana de agua
                for (i in 0..8) for (j in 0..1) b.vertex(-2.2f + j * 4.4f, 0f, -6f + i * 1.5f, 0f, 1f, 0f, 0.3f, 0.5f, 0.55f)
                // Makes 8 quads, each joining row i (p, p+1) to row i+1 (p+2, p+3).
                for (i in 0..7) { val p = i * 2; b.quad(p, p + 1, p + 3, p + 2) }
            }
            ObstacleKind.RAMP -> {
                // tablones de madera en pendiente
                for (i in 0 until 6) {
                    // Lays six planks from z=-0.75 to 0.75 in 0.30 m steps. Each plank rises from
                    // y=0.02 at x=-1.1 to 0.62 at x=1.1, and the colours alternate.
                    val z = -0.75f + i * 0.30f
                    b.tube(-1.1f, 0.02f, z, 1.1f, 0.62f, z, 0.13f, 0.13f, 4, if (i % 2 == 0) 0x9C7A52 else 0x8A6A44, caps = true)
                }
                // Two posts stand under the high end of the planks at x=1.1, on the first and last
                // plank lines.
                b.tube(1.1f, 0f, -0.75f, 1.1f, 0.60f, -0.75f, 0.06f, 0.06f, 5, 0x6A4E36)
                b.tube(1.1f, 0f, 0.75f, 1.1f, 0.60f, 0.75f, 0.06f, 0.06f, 5, 0x6A4E36)
            }
            ObstacleKind.COW -> cow(b, 0xF2F0EA, 0x1E1E1E)
            ObstacleKind.GOAT -> goat(b)
            ObstacleKind.CACTUS -> {
                // cactus saguaro: tronco + brazo
                b.tube(0f, 0f, 0f, 0f, 1.8f, 0f, 0.17f, 0.15f, 10, 0x5E7E3E)
                b.tube(0f, 0.8f, 0f, 0.4f, 0.8f, 0f, 0.10f, 0.10f, 8, 0x5E7E3E)
                b.tube(0.4f, 0.75f, 0f, 0.4f, 1.4f, 0f, 0.10f, 0.09f, 8, 0x5E7E3E)
            }
        }
        return b
    }

    /**
     * The body is centred 1.05 m up with the head toward +x. Each leg is a white tube with a short
     * black band at its foot.
     */
    private fun cow(b: MeshBuilder, white: Int, black: Int) {
        b.ellipsoid(0f, 1.05f, 0f, 0.95f, 0.42f, 0.38f, 14, white)            // cuerpo
        b.ellipsoid(0.25f, 1.2f, 0.25f, 0.35f, 0.25f, 0.18f, 10, black)       // manchas
        b.ellipsoid(-0.45f, 1.1f, -0.22f, 0.3f, 0.28f, 0.2f, 10, black)
        b.ellipsoid(1.05f, 1.15f, 0f, 0.28f, 0.22f, 0.2f, 10, white)          // cabeza
        b.ellipsoid(1.25f, 1.08f, 0f, 0.14f, 0.13f, 0.15f, 8, 0xD9A0A0)       // hocico rosa
        b.tube(1.0f, 1.32f, -0.12f, 0.98f, 1.42f, -0.3f, 0.03f, 0.01f, 5, 0xE8E0C8)  // cuernos
        b.tube(1.0f, 1.32f, 0.12f, 0.98f, 1.42f, 0.3f, 0.03f, 0.01f, 5, 0xE8E0C8)
        listOf(0.6f to 0.22f, 0.6f to -0.22f, -0.6f to 0.22f, -0.6f to -0.22f).forEach { (x, z) ->   // patas
            b.tube(x, 0f, z, x, 0.85f, z, 0.08f, 0.10f, 6, white)
            b.tube(x, 0f, z, x, 0.12f, z, 0.085f, 0.085f, 6, black)
        }
        b.tube(-0.95f, 1.2f, 0f, -1.1f, 0.6f, 0f, 0.025f, 0.02f, 4, white)    // cola
    }

    /**
     * Smaller than the cow, with the head and beard toward +x and four legs 0.5 m tall.
     */
    private fun goat(b: MeshBuilder) {
        b.ellipsoid(0f, 0.6f, 0f, 0.5f, 0.24f, 0.2f, 12, 0x8B6A48)            // cuerpo
        b.ellipsoid(0.55f, 0.78f, 0f, 0.16f, 0.13f, 0.11f, 10, 0xEDE5D8)      // cabeza
        b.tube(0.55f, 0.88f, -0.05f, 0.45f, 1.02f, -0.1f, 0.025f, 0.008f, 5, 0x4A3C30) // cuernos
        b.tube(0.55f, 0.88f, 0.05f, 0.45f, 1.02f, 0.1f, 0.025f, 0.008f, 5, 0x4A3C30)
        b.tube(0.66f, 0.68f, 0f, 0.66f, 0.58f, 0f, 0.02f, 0.005f, 4, 0xEDE5D8)       // barba
        listOf(0.32f to 0.1f, 0.32f to -0.1f, -0.32f to 0.1f, -0.32f to -0.1f).forEach { (x, z) ->
            b.tube(x, 0f, z, x, 0.5f, z, 0.035f, 0.045f, 5, 0x8B6A48)
        }
    }

    /**
     * Darkens to 60% per channel through darkenC; the ROCK obstacle uses it as its second colour.
     */
    private fun darken(c: Int): Int = darkenC(c, 0.6f)

    private fun darkenUnused(c: Int): Int {
        val (r, g, bl) = MeshBuilder.rgb(c)
        return (((r * 0.6f * 255f).toInt() shl 16) or ((g * 0.6f * 255f).toInt() shl 8) or (bl * 0.6f * 255f).toInt())
    }

    /** Charca plana, segmentada a lo largo del arco. */
    fun puddleMesh(o: Obstacle): MeshBuilder {
        // Builds (segments+1)×9 vertices along the route from o.s-length/2 to o.s+length/2, with
        // roughly one segment per 0.5 m and at least 2. A length of 6 gives 12 segments and 13
        // rows.
        val b = MeshBuilder()
        val isWater = o.kind == ObstacleKind.WATER
        val p = FloatArray(3); val t = FloatArray(2)
        val segments = (o.length / 0.5f).toInt().coerceAtLeast(2)
        val col = if (isWater) 0x3E6E78 else 0x3A2A1C
        val (cr, cg, cb) = MeshBuilder.rgb(col)
        for (sIdx in 0..segments) {
            val sRel = sIdx.toFloat() / segments
            val s = o.s - o.length / 2f + o.length * sRel
            map.point(s, p); map.tangent(s, t, 3f)
            // barro: ancho en elipse a lo largo del tramo, con variación por hash
            val halfW = if (isWater) o.halfWidth else {
                // Mud width follows the ellipse sqrt(1-u²), where u runs from -1 to 1 along the
                // patch, with a floor of sqrt(0.05) ≈ 0.22 at the ends. It is then scaled by
                // 0.85+0.3·hash per row. At sRel=0.25, u is -0.5, giving a factor of about 0.866.
                val ellipse = kotlin.math.sqrt(max(0.05f, 1f - (sRel * 2f - 1f).let { it * it }))
                o.halfWidth * ellipse * (0.85f + hash(o.seed + sIdx) * 0.3f)
            }
            for (cIdx in 0..8) {
                // Spreads 9 columns evenly from -halfW to +halfW.
                val cRel = -halfW + 2f * halfW * cIdx / 8f
                // Uses the same side convention as buildTrack, offsetting along (-t[1], t[0]).
                val wx = p[0] - t[1] * cRel
                val wz = p[2] + t[0] * cRel
                // por lo menos a ras de la trocha
                val y = max(p[1], if (kotlin.math.abs(cRel) > 1.3f)
                    map.ground(wx, wz) else p[1]) +
                    if (isWater) 0.10f else 0.11f
                b.vertex(wx, y, wz, 0f, 1f, 0f, cr, cg, cb)
            }
        }
        for (sIdx in 0 until segments) for (cIdx in 0 until 8) {
            val i0 = sIdx * 9 + cIdx
            // With 9 vertices per row, i0+9 is the same column in the next row.
            b.quad(i0, i0 + 1, i0 + 10, i0 + 9)
        }
        return b
    }

    /** Arco cruzando la trocha; tablero a cuadros solo en el arco final. */
    fun archMesh(finish: Boolean): MeshBuilder {
        // Two 3.6 m posts stand at z=±span, 6.4 m apart, and the banners span the width between
        // them.
        val b = MeshBuilder()
        val wood = 0xEEEEEE
        val span = 3.2f   // medio ancho (cruza la trocha de orilla a orilla)
        b.tube(0f, 0f, -span, 0f, 3.6f, -span, 0.12f, 0.10f, 8, wood)
        b.tube(0f, 0f, span, 0f, 3.6f, span, 0.12f, 0.10f, 8, wood)
        if (finish) {
            // tablero a cuadros en dos filas
            val n = 12
            for (i in 0 until n) {
                // Cell centres are spaced 2·span/n ≈ 0.533 m apart, starting at -span+span/n ≈
                // -2.93, and span/n is half that spacing.
                val z = -span + i * (2f * span / n) + span / n
                val col = if (i % 2 == 0) 0x111111 else 0xF5F5F5
                b.box(0f, 3.6f, z, 0.08f, 0.35f, span / n, col)
                // The second row sits above the first with its colours swapped, so the pattern
                // alternates vertically as well.
                b.box(0f, 4.2999997f, z, 0.08f, 0.35f, span / n, if (i % 2 == 1) 0x111111 else 0xF5F5F5)
            }
        } else {
            b.box(0f, 3.8999999f, 0f, 0.07f, 0.3f, span, 0xFCD116)
            b.box(0f, 3.4499998f, 0f, 0.07f, 0.15f, span, 0x003893)
            b.box(0f, 3.1499999f, 0f, 0.07f, 0.15f, span, 0xCE1126)
        }
        return b
    }

    fun hypotf(a: Float, b: Float): Float = kotlin.math.hypot(a, b)
    fun sinf(a: Float): Float = sin(a)
    fun pi(): Double = Math.PI

    companion object {
        // --- generación de modelos de plantas (ellipsoid/tube) ---

        fun plantMesh(p: Plant, biome: Biome, leaf: Int, rockColor: Int): MeshBuilder {
            // Lives in the companion so it can be built without a World. leafDark is the leaf
            // colour at 72% brightness and serves as the second colour for tubes and ellipsoids.
            val b = MeshBuilder()
            val leafDark = darkenC(leaf, 0.72f)
            when (p) {
                Plant.TUFT -> {
                    // Seven blades 0.9 rad apart, with heights cycling through 0.6, 0.8 and 1.0.
                    for (i in 0 until 7) {
                        val h = 0.6f + (i % 3) * 0.2f
                        val ang = i * 0.9f
                        b.tube(cos(ang) * 0.03f, 0f, sin(ang) * 0.03f,
                               cos(ang) * 0.22f, h, sin(ang) * 0.22f, 0.025f, 0.002f, 3, leafDark, leaf, false)
                    }
                }
                Plant.ACACIA -> {
                    // tronco, dos ramas y copa aplanada
                    val trunk = 0x5E4A38
                    b.tube(0f, 0f, 0f, 0.05f, 0.45f, 0f, 0.05f, 0.03f, 6, trunk)
                    b.tube(0.05f, 0.4f, 0f, 0.25f, 0.62f, 0.05f, 0.025f, 0.015f, 5, trunk)
                    b.tube(0.04f, 0.42f, 0f, -0.20f, 0.6f, -0.05f, 0.025f, 0.015f, 5, trunk)
                    b.ellipsoid(0.02f, 0.68f, 0f, 0.50f, 0.13f, 0.45f, 12, leaf, 0.35f, 9, leafDark)
                }
                Plant.WAX_PALM -> {
                    // palma de cera: fuste alto y delgado con anillos y un
                    // penacho de frondas en la punta
                    b.tube(0f, 0f, 0f, 0f, 0.93f, 0f, 0.008f, 0.006f, 8, 0xD8D2C4)
                    // anillos del fuste
                    for (i in 0 until 4) {
                        val y = i * 0.18f
                        b.tube(0f, y + 0.2f, 0f, 0f, y + 0.205f, 0f, 0.0085f, 0.0085f, 8, 0x9A9284, caps = false)
                    }
                    // bandas finas
                    for (i in 0 until 14) {
                        val y = i * 0.06f
                        b.tube(0f, y + 0.08f, 0f, 0f, y + 0.083f, 0f, 0.0083f, 0.0083f, 8,
                            0x8E877A, caps = false)
                    }
                    // cogollo
                    b.tube(0f, 0.90f, 0f, 0f, 0.935f, 0f, 0.0075f, 0.009f, 8, 0x5E7A4A)
                    // penacho: 11 frondas
                    for (i in 0 until 11) {
                        // Eleven fronds 0.571 rad apart cover about 2π. Every third frond is
                        // lifted and the rest droop slightly.
                        val ang = i * 0.571f
                        val lift = if (i % 3 == 0) 0.05f else -0.025f
                        b.tube(0f, 0.935f, 0f, cos(ang) * 0.08f, lift + 0.95f, sin(ang) * 0.08f,
                            0.0035f, 0.001f, 4, 0x6E8A4A)
                        b.ellipsoid(cos(ang) * 0.05f, lift * 0.6f + 0.943f, sin(ang) * 0.05f, 0.045f, 0.004f, 0.014f,
                            6, leaf, 0f, 0, leafDark)
                    }
                }
                Plant.JUNGLE_PALM -> {
                    // palmera de selva: tronco + 8 hojas en corona
                    b.tube(0f, 0f, 0f, 0.05f, 0.85f, 0f, 0.04f, 0.03f, 7, 0x8A7A60)
                    for (i in 0 until 8) {
                        // 0.785 is about π/4, so the 8 leaves fill the full circle.
                        val ang = i * 0.785f
                        b.ellipsoid(cos(ang) * 0.22f + 0.05f, 0.86f, sin(ang) * 0.22f, 0.24f, 0.025f, 0.07f, 8, leaf, 0f, 0, leafDark)
                    }
                }
                Plant.FRAILEJON -> {
                    // tallo grueso + roseta de hojas + cogollo
                    b.tube(0f, 0f, 0f, 0f, 0.78f, 0f, 0.09f, 0.08f, 9, 0x5E5240, 0x7A6C58)
                    for (i in 0 until 14) {
                        val h = 0.1f + (i % 3) * 0.05f
                        // Fourteen leaves 0.449 rad apart cover about 2π, at three heights that
                        // cycle.
                        val ang = i * 0.449f
                        b.ellipsoid(cos(ang) * 0.12f, h * 0.4f + 0.84f, sin(ang) * 0.12f, 0.13f, 0.035f, 0.05f, 6, leaf, 0f, 0, leafDark)
                    }
                    b.ellipsoid(0f, 0.86f, 0f, 0.08f, 0.06f, 0.08f, 8, 0xC8D0B8)
                }
                Plant.BROADLEAF -> {
                    // tronco con dos ramas y copa de cinco grumos del mismo color
                    b.tube(0f, 0f, 0f, 0.02f, 0.5f, 0.01f, 0.05f, 0.03f, 7, 0x5E4A38)
                    b.tube(0.02f, 0.4f, 0.01f, 0.16f, 0.62f, 0.05f, 0.022f, 0.012f, 5, 0x5E4A38)
                    b.tube(0.01f, 0.42f, 0f, -0.14f, 0.6f, -0.06f, 0.022f, 0.012f, 5, 0x5E4A38)
                    val blobs = arrayOf(
                        floatArrayOf(0f, 0.72f, 0f, 0.30f),
                        floatArrayOf(0.17f, 0.62f, 0.08f, 0.22f),
                        floatArrayOf(-0.16f, 0.63f, -0.07f, 0.23f),
                        floatArrayOf(0.05f, 0.82f, -0.12f, 0.20f),
                        floatArrayOf(-0.06f, 0.60f, 0.17f, 0.20f))
                    for (i in blobs.indices) {
                        val bb = blobs[i]
                        b.ellipsoid(bb[0], bb[1], bb[2], bb[3], 0.80f * bb[3], bb[3],
                            10, leaf, 0.3f, i + 3, leafDark)
                    }
                }
                Plant.EUCALYPTUS -> {
                    b.tube(0f, 0f, 0f, 0f, 0.75f, 0f, 0.025f, 0.012f, 6, 0xC8BBA8)
                    // esferas del mismo color apiladas en espiral
                    for (i in 0 until 6) {
                        val ang = 1.1f * i
                        val yy = i * 0.06f + 0.62f
                        b.ellipsoid(cos(ang) * 0.07f, yy, sin(ang) * 0.07f,
                                    0.13f, 0.12f, 0.13f, 8, leaf, 0.35f, i, leafDark)
                    }
                }
                Plant.PINE -> {
                    b.tube(0f, 0f, 0f, 0f, 0.35f, 0f, 0.035f, 0.025f, 6, 0x5E4A38)
                    for (i in 0 until 4) {
                        val ty = i * 0.18f + 0.22f
                        // Stacks four cones whose base radius shrinks from 0.32 by 0.065 per tier
                        // to 0.125, each with a top radius of 0.
                        b.tube(0f, ty, 0f, 0f, ty + 0.36f, 0f, 0.32f - i * 0.065f, 0f, 9, leafDark, leaf, true)
                    }
                }
                Plant.CACTUS -> {
                    // cactus saguaro: tronco con domo + 2 brazos
                    b.tube(0f, 0f, 0f, 0f, 1.00f, 0f, 0.09f, 0.08f, 8, leaf)
                    b.ellipsoid(0f, 1.00f, 0f, 0.08f, 0.05f, 0.08f, 8, leaf)
                    b.tube(0f, 0.45f, 0f, 0.22f, 0.45f, 0f, 0.06f, 0.06f, 7, leaf)
                    b.tube(0.22f, 0.42f, 0f, 0.22f, 0.80f, 0f, 0.06f, 0.055f, 7, leaf)
                    b.tube(0f, 0.60f, 0f, -0.18f, 0.60f, 0.02f, 0.05f, 0.05f, 7, leaf)
                    b.tube(-0.18f, 0.57f, 0.02f, -0.18f, 0.85f, 0.02f, 0.05f, 0.045f, 7, leaf)
                }
                Plant.SHRUB -> {
                    // arbusto redondeado: esferas apiladas
                    b.ellipsoid(0f, 0.35f, 0f, 0.55f, 0.40f, 0.50f, 9, leaf, 0.4f, 1, leafDark)
                    b.ellipsoid(0.30f, 0.30f, 0.20f, 0.35f, 0.30f, 0.35f, 8, leaf, 0.4f, 2, leafDark)
                    b.ellipsoid(-0.25f, 0.28f, -0.20f, 0.32f, 0.28f, 0.30f, 8, leaf, 0.4f, 3, leafDark)
                }
                Plant.BOULDER -> {
                    b.ellipsoid(0f, 0.25f, 0f, 0.6f, 0.45f, 0.5f, 10, leaf, 0.45f, 5, leafDark)
                }
                else -> {
                    b.ellipsoid(0f, 0.3f, 0f, 0.4f, 0.3f, 0.4f, 8, leaf)
                }
            }
            return b
        }
    }
}

/**
 * Scales each channel by f and repacks the result as 0xRRGGBB. With f ≤ 1 every channel stays
 * within 0–255; for example, 0x808080 at 0.6 becomes 0x4C4C4C.
 */
fun darkenC(c: Int, f: Float): Int {
    val (r, g, b) = MeshBuilder.rgb(c)
    return (r * f * 255).toInt() shl 16 or ((g * f * 255).toInt() shl 8) or (b * f * 255).toInt()
}

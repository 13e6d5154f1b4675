/*
 * Runs a cycling race as a state machine advanced by update(dt) through TITLE, COUNTDOWN, RIDING,
 * PAUSED and FINISH. It reads controls from Input and appends effects to the sounds and splashes
 * lists for the caller to read. selectRoute loads a map through the injected loader and calls
 * resetRide, which places three checkpoints and rebuilds obstacles from a seed that depends only
 * on the route index. While riding, ride moves the Rider along the track (s), across it (u) and up
 * (h), tests the sorted obstacle list, records splits and calls finish at the end. finish updates
 * best times, medals and the unlocked count, then calls onSave and onFinish.
 */
package com.example.trocha

import kotlin.math.sign
import kotlin.math.sin
import kotlin.random.Random

/**
 * Logica de la carrera sin dependencias de Android: estado, fisica del jinete,
 * obstaculos y progreso.
 */
class Game(val input: Input, private val loader: (RouteDef) -> RouteMap) {

    // Estado de carrera
    var state = State.TITLE
        private set
    val rider = Rider()
    var route = Routes.all[0]
        private set
    /**
     * Replaced together with route in selectRoute; every s on the rider, the obstacles and the
     * checkpoints is a distance along this map.
     */
    var map = loader(route)
        private set
    var routeIndex = 0
        private set
    val obstacles = ArrayList<Obstacle>()
    val checkpoints = FloatArray(3)      // s de los 3 controles (cuartos de la ruta)
    /**
     * Each entry is totalTime, penalties included, when that checkpoint was passed; resetRide does
     * not clear it, so earlier values remain until overwritten.
     */
    val splits = FloatArray(3)           // tiempos en cada control
    /**
     * Ranges 0..3, where 3 means all checkpoints have been passed.
     */
    var nextCheckpoint = 0
        private set
    var raceTime = 0f
        private set
    var penalty = 0f
        private set
    /**
     * Crash penalties are added to the clock, so medals, records and splits all use this sum.
     */
    val totalTime: Float get() = raceTime + penalty
    var stateTime = 0f
        private set
    private var pausedFrom = State.RIDING   // a donde vuelve la pausa (la cuenta regresiva empieza de nuevo)
    /**
     * Unlike raceTime, this advances in every state; it stamps splash particles and throttles dust
     * emission.
     */
    var time = 0f
        private set
    var newRecord = false
        private set
    var lastMedal: Medal = Medal.NONE
        private set
    var message = ""
        private set
    /**
     * Set to 2 s by showMessage and reduced every update with no clamp, so it goes negative after
     * the message expires.
     */
    var messageTime = 0f
        private set
    val parTime: Float get() = route.par

    /** Medalla segun tiempo total vs el tiempo par de la ruta. */
    fun medalFor(total: Float): Medal {
        val par = parTime
        return when {
            // With par 100: a total of 108 gives GOLD, 130 SILVER, 160 BRONZE and 161 NONE.
            total <= par * 1.08f -> Medal.GOLD
            total <= par * 1.3f -> Medal.SILVER
            total <= par * 1.6f -> Medal.BRONZE
            else -> Medal.NONE
        }
    }

    // Progreso (persistido externamente)
    val best = FloatArray(Routes.COUNT)               // mejor tiempo por ruta, 0 = sin record
    /**
     * finish only raises an entry, comparing Medal ordinals.
     */
    val medals = Array(Routes.COUNT) { Medal.NONE }   // mejor medalla por ruta
    /**
     * A count, not an index: route i can start only while i < unlocked.
     */
    var unlocked = 1                                  // rutas desbloqueadas
    @Volatile
    var rankText = ""

    // Salida al mundo
    val sounds = ArrayList<Sound>()
    val splashes = ArrayList<FloatArray>()   // x,y,z,tipo(0 polvo,1 barro,2 agua),tiempo nacimiento

    var autopilot = false    // el jinete se conduce solo (drive)
    var invincible = false   // sin caidas
    var onFinish: (() -> Unit)? = null   // al terminar una carrera
    var onSave: (() -> Unit)? = null
    /**
     * Scratch arrays reused for map point and tangent lookups in dust and riderWorld.
     */
    private val tmp = FloatArray(3)
    private val tan = FloatArray(2)

    init { selectRoute(0) }

    /**
     * Out-of-range indexes are clamped rather than wrapped, so -1 selects route 0. This resets the
     * ride but leaves state unchanged.
     */
    fun selectRoute(i: Int) {
        routeIndex = i.coerceIn(0, Routes.COUNT - 1)
        route = Routes.all[routeIndex]
        map = loader(route)
        resetRide()
    }

    /**
     * Puts the rider 2 m into the track with all motion and crash values zeroed. With a map length
     * of 800, checkpoints land at 200, 400 and 600.
     */
    private fun resetRide() {
        rider.s = 2f; rider.u = 0f; rider.v = 0f; rider.lv = 0f
        rider.h = 0f; rider.vy = 0f; rider.airborne = false
        rider.lean = 0f; rider.crashed = 0f; rider.crashes = 0
        rider.offTrack = false
        raceTime = 0f; penalty = 0f; nextCheckpoint = 0
        for (i in 0..2) checkpoints[i] = map.length * (i + 1) / 4f
        // New Obstacle objects replace those whose hit flags were set during the previous ride.
        buildObstacles()
        splashes.clear()
    }

    /**
     * Clearing input drops presses made on the title or result screens. The first COUNT sound
     * plays here and later ones play in update.
     */
    fun startRide() {
        resetRide()
        state = State.COUNTDOWN; stateTime = 0f
        input.clear()
        sounds.add(Sound.COUNT)
    }

    // --- Obstaculos: ubicacion procedural determinista (misma ruta = mismas trampas) ---

    private fun buildObstacles() {
        // Stream water goes in first, so the 22 m spacing check below also keeps random obstacles
        // away from streams.
        obstacles.clear()
        // Semilla reproducible por ruta
        val rnd = Random(routeIndex * 7919 + 13)
        // Cauces de la ruta: agua
        for (sm in map.streams) obstacles.add(
            Obstacle(ObstacleKind.WATER, sm, 0f, 2.8f, 0f, 4f)
        )
        // Perfiles de obstaculos por bioma
        val kinds = when (route.biome) {
            // Repeated entries weight the random pick: in DESERT, ROCK fills 2 of the 5 slots.
            Biome.DESERT   -> listOf(ObstacleKind.ROCK, ObstacleKind.CACTUS, ObstacleKind.RAMP, ObstacleKind.GOAT, ObstacleKind.ROCK)
            Biome.DRY      -> listOf(ObstacleKind.ROCK, ObstacleKind.ROCK, ObstacleKind.GOAT, ObstacleKind.RAMP, ObstacleKind.ROOTS)
            Biome.HIGHLAND -> listOf(ObstacleKind.ROCK, ObstacleKind.RAMP, ObstacleKind.COW, ObstacleKind.ROOTS)
            Biome.JUNGLE   -> listOf(ObstacleKind.LOG, ObstacleKind.ROOTS, ObstacleKind.MUD, ObstacleKind.ROCK, ObstacleKind.WATER)
            Biome.PALMS    -> listOf(ObstacleKind.MUD, ObstacleKind.ROOTS, ObstacleKind.COW, ObstacleKind.ROCK, ObstacleKind.LOG)
            Biome.FOREST   -> listOf(ObstacleKind.LOG, ObstacleKind.ROOTS, ObstacleKind.MUD, ObstacleKind.ROCK)
            Biome.PARAMO   -> listOf(ObstacleKind.ROCK, ObstacleKind.MUD, ObstacleKind.WATER, ObstacleKind.COW)
            Biome.VOLCANIC -> listOf(ObstacleKind.ROCK, ObstacleKind.ROCK, ObstacleKind.RAMP, ObstacleKind.WATER)
        }
        // Separacion ~ cada 34 m bajando con cada ruta
        val gap = 34f - routeIndex * 1.4f
        // Placement starts at s = 70 and stops 50 m before the end. Each step is gap times a
        // factor in [0.75, 1.35), so on route 0 (gap 34) steps span 25.5 to 45.9 m.
        var s = 70f
        while (s < map.length - 50f) {
            // no poner obstaculos a menos de 22 m de otro
            val tooClose = obstacles.any { kotlin.math.abs(it.s - s) < 22f }
            // A rejected spot still advances s, but it draws no kind, which shifts every later
            // random draw.
            if (!tooClose) {
                val kind = kinds[rnd.nextInt(kinds.size)]
                // En curva, la rampa se cambia por una piedra
                val k = if (kind == ObstacleKind.RAMP && kotlin.math.abs(map.curvature(s)) > 0.02f)
                    ObstacleKind.ROCK else kind
                val u = when (k) {
                    ObstacleKind.LOG, ObstacleKind.MUD, ObstacleKind.WATER -> 0f
                    ObstacleKind.ROOTS -> 0f                 // cruza todo el ancho
                    // Cacti sit at 0.7 to 1.0 toward a randomly chosen side.
                    ObstacleKind.CACTUS -> (if (rnd.nextBoolean()) 1f else -1f) * (0.7f + rnd.nextFloat() * 0.3f)
                    ObstacleKind.RAMP -> 0f
                    else -> (rnd.nextFloat() * 2f - 1f) * 0.75f
                }
                obstacles.add(makeObstacle(k, s, u, rnd))
            }
            s += gap * (0.75f + rnd.nextFloat() * 0.6f)
        }
        // The order matters: ride and drive both stop scanning at the first obstacle beyond their
        // window.
        obstacles.sortBy { it.s }
    }

    // Obstacle(tipo, s, u, medio ancho, altura, largo)
    private fun makeObstacle(kind: ObstacleKind, s: Float, u: Float, rnd: Random, stream: Boolean = false): Obstacle =
        when (kind) {
            ObstacleKind.LOG -> Obstacle(kind, s, 0f, 1.9f, 0.42f, 0.5f)
            // MUD length varies from 7 to 12 m and takes one extra random draw, which changes
            // later placements.
            ObstacleKind.MUD -> Obstacle(kind, s, 0f, 1.5999999f, 0f, 7f + rnd.nextFloat() * 5f)
            ObstacleKind.WATER -> Obstacle(kind, s, 0f, 2.8f, 0f, if (stream) 4f else 5f)
            ObstacleKind.ROOTS -> Obstacle(kind, s, 0f, TRACK_HALF, 0.12f, 2.5f)   // bajito: se salta
            ObstacleKind.RAMP -> Obstacle(kind, s, 0f, 0.9f, 0.6f, 2.2f)
            ObstacleKind.CACTUS -> Obstacle(kind, s, u, 0.45f, 1.8f, 0.8f)
            ObstacleKind.ROCK -> Obstacle(kind, s, u, 0.45f + rnd.nextFloat() * 0.2f, 0.55f, 0.9f)
            ObstacleKind.COW -> Obstacle(kind, s, u.coerceIn(-0.7f, 0.7f), 0.75f, 1.4f, 2.2f)
            ObstacleKind.GOAT -> Obstacle(kind, s, u.coerceIn(-0.8f, 0.8f), 0.45f, 0.8f, 1.1f)
        }

    // --- Update ---

    fun update(dt: Float) {
        // Both clocks advance even while PAUSED.
        time += dt; stateTime += dt
        messageTime -= dt
        // Pause is checked before the dispatch so it also works in COUNTDOWN; resuming resets
        // stateTime, so the 3 s count restarts.
        if (input.consumePause() && (state == State.RIDING || state == State.COUNTDOWN)) {
            pausedFrom = state; state = State.PAUSED; stateTime = 0f; input.clear()
        }

        when (state) {
            State.TITLE -> {
                // El jinete avanza solo detras del titulo
                rider.s = (rider.s + dt * 9f) % (map.length - 10f)
                rider.v = 9f
                animate(dt)
                val nav = input.consumeNav()
                if (nav != 0) {
                    // Adding COUNT before the modulo keeps the index non-negative: nav -1 from
                    // route 0 gives COUNT - 1.
                    selectRoute((routeIndex + nav + Routes.COUNT) % Routes.COUNT)
                    sounds.add(Sound.SELECT)
                }
                if (input.consumeStart() || input.consumeJump()) {
                    if (routeIndex < unlocked) startRide()
                    else showMessage("Termina la ruta anterior para desbloquearla")
                }
            }
            State.COUNTDOWN -> {
                // Fires on the frame where the whole-second part of stateTime changes, so COUNT
                // plays at 1 s and 2 s; crossing 3 s plays GO instead.
                if (stateTime.toInt() != (stateTime - dt).toInt() && stateTime < 3f)
                    sounds.add(Sound.COUNT)
                if (stateTime >= 3f) {
                    state = State.RIDING; stateTime = 0f; input.clear()
                    sounds.add(Sound.GO)
                    showMessage("¡VAMOS!")
                }
            }
            State.RIDING -> {
                raceTime += dt
                // The return skips ride and the splash trim for this frame, but raceTime has
                // already advanced by dt.
                if (input.consumeStart()) { pausedFrom = State.RIDING; state = State.PAUSED; stateTime = 0f; input.clear(); return }
                // drive runs first so that ride reads its steer, pedal, brake and jump values in
                // the same frame.
                if (autopilot) drive()
                ride(dt)
            }
            State.PAUSED -> {
                // Both checks run; if resume and nav arrive together, nav runs second and wins,
                // going to TITLE without resetRide.
                if (input.consumeStart() || input.consumeJump()) { state = pausedFrom; stateTime = 0f; input.clear() }
                if (input.consumeNav() != 0) { state = State.TITLE; stateTime = 0f; input.clear() }
            }
            State.FINISH -> {
                // El jinete frena hasta detenerse mientras se ve el resultado
                rider.v = (rider.v - 6f * dt).coerceAtLeast(0f)
                // Slowing at 6 m/s², a rider at 12 m/s stops in 2 s.
                rider.s = (rider.s + rider.v * dt).coerceAtMost(map.length)
                animate(dt)
                // For the first 1.5 s input is discarded, so presses made at the finish do not
                // skip the result. Nav right advances only to an unlocked route.
                if (stateTime > 1.5f) {
                    if (input.consumeStart() || input.consumeJump()) startRide()
                    val nav = input.consumeNav()
                    if (nav > 0 && routeIndex + 1 < unlocked) { selectRoute(routeIndex + 1); startRide() }
                    if (nav < 0) { state = State.TITLE; stateTime = 0f; input.clear(); resetRide() }
                } else input.clear()
            }
        }

        // Drops the oldest entries from the front, keeping the newest 200.
        if (splashes.size > 200) splashes.subList(0, splashes.size - 200).clear()
    }

    private fun showMessage(m: String) { message = m; messageTime = 2f }

    private fun ride(dt: Float) {
        val r = rider
        // While crashed the rider ignores input and slows at 12 m/s². When the 1.8 s timer ends,
        // the rider resumes centred on the ground at 2.5 m/s, 3 m further along.
        if (r.crashed > 0f) {
            r.crashed -= dt
            r.v = (r.v - 12f * dt).coerceAtLeast(0f)
            if (r.crashed <= 0f) {
                // Se levanta en el carril y sigue
                r.u = 0f; r.lv = 0f; r.h = 0f; r.vy = 0f
                r.airborne = false
                r.v = 2.5f
                r.s = (r.s + 3f).coerceAtMost(map.length - 1f)
            }
            animate(dt); return
        }

        // --- Longitudinal ---
        val steerIn = input.steer.coerceIn(-1f, 1f)
        // First-order smoothing: at dt = 0.016 steer closes 16% of the gap per frame, and at dt ≥
        // 0.1 it snaps to the input.
        r.steer += (steerIn - r.steer) * (dt * 10f).coerceAtMost(1f)
        r.pedaling = input.pedal
        // Plays BRAKE only on the frame braking starts, above 5 m/s and on the ground.
        if (input.brake && !r.braking && !r.airborne && r.v > 5f) sounds.add(Sound.BRAKE)
        r.braking = input.brake

        // Inclinacion de la pista: subir frena, bajar acelera.
        val grade = map.grade(r.s)
        // A grade of 0.1 becomes an angle through atan and gives about -0.98 m/s².
        val slopeAccel = -GRAVITY * sin(kotlin.math.atan(grade))
        // At 10 m/s pedalling adds 460 / 850 ≈ 0.54 m/s². Below 2.2 m/s the divisor is held at
        // 2.2, capping the force at about 2.46 m/s².
        val drive = if (r.pedaling && !r.airborne) {
            // Potencia constante: la aceleracion cae con la velocidad; a baja velocidad se acota.
            slopeAccel + POWER / (maxOf(r.v, 2.2f) * MASS)
        } else slopeAccel
        // At 10 m/s this is 0.42 m/s².
        val drag = -DRAG * r.v * r.v
        // The constant 0.22 m/s² does not scale with speed. It becomes four times larger off the
        // track and drops to zero in the air.
        val roll = if (r.airborne) 0f
                   else -ROLLING * (if (r.offTrack) 4f else 1f)
        val brake = if (r.braking && !r.airborne) -BRAKE else 0f
        var accel = drive + drag + roll + brake
        // Lodo: frena en proporcion a la velocidad. Agua: limita la velocidad.
        if (r.inMud) accel -= 2.2f * r.v
        // inMud and inWater still hold the previous frame's collision results, since they are
        // reset and set again further down.
        r.v = (r.v + accel * dt).coerceIn(0f, 22f)
        if (r.inWater && !r.airborne) r.v = r.v.coerceAtMost(3.8f)

        // --- Lateral ---
        val k = map.curvature(r.s)
        // Fuera de la pista hay menos adherencia
        val grip = if (r.offTrack) 0.6f else 1f
        // Fuerza centrifuga ~ k * v^2 empuja hacia afuera
        val centrifugal = k * r.v * r.v * 0.55f
        val steerGain = (r.v * 0.25f + 3.2f) * grip
        // lv settles at (steer·steerGain - centrifugal) / 3.5; at 10 m/s on a straight with full
        // steer that is 5.7 / 3.5 ≈ 1.63 m/s.
        r.lv += (r.steer * steerGain - r.lv * 3.5f - centrifugal) * dt * 4f
        r.u += r.lv * dt
        // Above 1.3 m the rider is off the track with less grip; above 3.6 m it crashes, unless
        // invincible, which holds it within 3.5 m.
        r.offTrack = kotlin.math.abs(r.u) > TRACK_HALF
        if (kotlin.math.abs(r.u) > EDGE && !invincible) { crash("¡Te saliste de la trocha!"); return }
        if (invincible) r.u = r.u.coerceIn(-3.5f, 3.5f)

        // Salto
        if (input.consumeJump() && !r.airborne) {
            // The jump press is consumed even in the air and then lost. A 4.3 m/s jump peaks near
            // 0.94 m after about 0.44 s.
            r.vy = JUMP_V; r.airborne = true
            sounds.add(Sound.JUMP)
        }
        if (r.airborne) {
            r.vy -= GRAVITY * dt
            r.h += r.vy * dt
            // LAND plays only for descents faster than 4 m/s.
            if (r.h <= 0f) { r.h = 0f; r.airborne = false; if (r.vy < -4f) sounds.add(Sound.LAND); r.vy = 0f }
        }

        // The swept span prevS..s lets a fast frame still hit obstacles that it fully passed over.
        val prevS = r.s
        r.s += r.v * dt
        if (r.s >= map.length) r.s = map.length
        animate(dt)

        // --- Colisiones con obstaculos ---
        r.inMud = false; r.inWater = false
        for (o in obstacles) {
            // Scans only obstacles whose extent touches [prevS - 1, s + 1].
            if (o.s - o.length / 2 > r.s + 1f) break
            if (o.s + o.length / 2 < prevS - 1f) continue
            collide(o, prevS)
            if (r.crashed > 0f) return
        }

        // Control de tiempo
        if (nextCheckpoint < 3 && r.s >= checkpoints[nextCheckpoint]) {
            splits[nextCheckpoint] = totalTime
            nextCheckpoint++
            sounds.add(Sound.CHECKPOINT)
            showMessage("Control $nextCheckpoint/3 · ${fmt(totalTime)}")
        }

        // Checkpoints are evaluated before finishing, so a final frame that crosses both still
        // records the split.
        if (r.s >= map.length - 0.5f) finish()

        // Polvo de llantas en frenada/derrape
        if (!r.airborne && r.v > 5f && (r.braking || kotlin.math.abs(r.lv) > 1.6f)
            && (time * 20f).toInt() % 2 == 0) dust(0)
    }

    private fun collide(o: Obstacle, prevS: Float) {
        val r = rider
        // Widening the half width by 0.3 accounts for the rider's own width.
        val overlapS = r.s >= o.s - o.length / 2 && prevS <= o.s + o.length / 2
        val overlapU = kotlin.math.abs(r.u - o.u) < o.halfWidth + 0.3f
        if (!overlapS || !overlapU) return

        when (o.kind) {
            ObstacleKind.MUD -> if (!r.airborne) {
                r.inMud = true
                // Emits mud in one of every three 1/15 s slots.
                if ((time * 15f).toInt() % 3 == 0) dust(1)
            }
            ObstacleKind.WATER -> if (!r.airborne) {
                // Splash effects fire once per stream, on entry.
                if (!r.inWater && !o.hit) { o.hit = true; sounds.add(Sound.SPLASH)
                    repeat(6) { dust(2) } }
                r.inWater = true
            }
            ObstacleKind.ROOTS -> if (!r.airborne && !o.hit) {
                // Las raices dan un brinco segun la velocidad
                o.hit = true; r.vy = r.v * 0.08f + 1.6f; r.airborne = true
                sounds.add(Sound.BUMP)
            }
            ObstacleKind.RAMP -> if (!r.airborne && !o.hit) {
                // At 10 m/s the ramp launches at 6.7 m/s, peaking near 2.29 m.
                o.hit = true; r.vy = r.v * 0.42f + 2.5f; r.airborne = true
                sounds.add(Sound.JUMP); showMessage("¡Salto!")
            }
            else -> if (r.h < o.height * 0.85f) {
                // A solid is cleared only at 85% of its height, so a 0.55 m rock needs h ≥ 0.4675.
                // hit is set even when invincible, so each obstacle counts once.
                if (!o.hit) {
                    o.hit = true
                    // La vaca muge al toparte
                    if (o.kind == ObstacleKind.COW) sounds.add(Sound.MOO)
                    if (!invincible) crash(
                        when (o.kind) {
                            ObstacleKind.CACTUS -> "¡Ay, un cactus!"
                            ObstacleKind.COW -> "¡Una vaca en el camino!"
                            ObstacleKind.GOAT -> "¡Cuidado con los chivos!"
                            ObstacleKind.LOG -> "¡Tronco! Salta para pasarlo"
                            else -> "¡Piedra! Esquívala o salta"
                        }
                    )
                }
            }
        }
    }

    /** Autopiloto: frena antes de las curvas, esquiva obstaculos y salta. */
    fun drive() {
        val r = rider
        // Velocidad segura para la curva que viene
        val kA = map.curvature(r.s + r.v * 0.6f)
        val gain = r.v * 0.25f + 3.2f
        val vSafe = if (kotlin.math.abs(kA) < 0.001f) 30f
                    else kotlin.math.sqrt(gain * 0.7f / (kotlin.math.abs(kA) * 0.55f))
        var target = 0f; var needJump = false
        for (o in obstacles) {
            val d = o.s - r.s
            // Looks from 1 m behind to 18 m ahead; a later obstacle overwrites target.
            if (d < -1f) continue
            if (d > 18f) break
            when (o.kind) {
                ObstacleKind.MUD -> {
                    if (d < r.v * 0.3f + 0.8f) needJump = true
                }
                ObstacleKind.LOG, ObstacleKind.ROCK, ObstacleKind.COW, ObstacleKind.GOAT -> {
                    // carril libre al costado del obstaculo
                    if (kotlin.math.abs(o.u) + o.halfWidth < 2.5f)
                        target = if (o.u > 0f) o.u - o.halfWidth - 0.8f else o.u + o.halfWidth + 0.8f
                    if (o.kind == ObstacleKind.ROCK && kotlin.math.abs(r.u - o.u) < o.halfWidth + 0.35f
                        && d < r.v * 0.3f + 0.8f) needJump = true
                }
                else -> {}
            }
        }
        // Controlador lateral en la curva
        val aLat = map.curvature(r.s) * r.v * r.v * 0.55f
        // Feedback on the offset error and on lv, plus aLat/gain to counter the curve.
        input.steer = ((target - r.u) * 1.4f - r.lv * 0.7f + aLat / gain).coerceIn(-1f, 1f)
        // Velocidad
        val vMax = vSafe.coerceAtMost(12f)
        // Between 90% and 105% of vMax it neither pedals nor brakes.
        input.pedal = r.v < vMax * 0.9f
        input.brake = r.v > vMax * 1.05f
        if (needJump && !r.airborne) input.pressJump()
    }

    /**
     * Gives 1.8 s of recovery in ride and adds a 5 s penalty.
     */
    private fun crash(why: String) {
        val r = rider
        r.crashed = 1.8f; r.crashes++
        penalty += CRASH_PENALTY
        sounds.add(Sound.CRASH)
        showMessage("$why  +${CRASH_PENALTY.toInt()} s")
        repeat(8) { dust(0) }
    }

    private fun finish() {
        val t = totalTime
        lastMedal = medalFor(t)
        // A stored best of 0 means no record, so any time sets one.
        newRecord = best[routeIndex] == 0f || t < best[routeIndex]
        if (newRecord) best[routeIndex] = t
        // La medalla guardada es la mejor histórica (nunca se degrada)
        if (lastMedal.ordinal > medals[routeIndex].ordinal) medals[routeIndex] = lastMedal
        // Finishing route i unlocks route i + 1, capped at the route count; replays never lower
        // unlocked.
        if (routeIndex + 1 >= unlocked) unlocked = (routeIndex + 2).coerceAtMost(Routes.COUNT)
        // onSave runs after best, medals and unlocked are updated.
        onSave?.invoke()
        rankText = ""
        onFinish?.invoke()
        sounds.add(Sound.FINISH)
        state = State.FINISH; stateTime = 0f; input.clear()
    }

    private fun animate(dt: Float) {
        val r = rider
        // Wheel angle advances by the distance travelled divided by 0.36.
        r.wheel += r.v * dt / 0.36f
        if (r.pedaling && !r.airborne && r.crashed <= 0f) r.crank += (2.5f + r.v * 0.55f) * dt
        else if (r.v > 0.5f && r.crashed <= 0f) r.crank += 0.3f * dt
        val targetLean = (r.lv * 0.16f + map.curvature(r.s) * r.v * r.v * 0.012f)
            .coerceIn(-0.55f, 0.55f)
        // Lean eases toward a target clamped to ±0.55.
        r.lean += (targetLean - r.lean) * (dt * 6f).coerceAtMost(1f)
    }

    /** Emite una nube de polvo (0), barro (1) o agua (2) en la posicion del jinete. */
    private fun dust(kind: Int) {
        val r = rider
        map.point(r.s, tmp); map.tangent(r.s, tan)
        // (-tan[1], tan[0]) is perpendicular to the tangent, so u offsets across the track; jitter
        // adds up to ±0.3 m.
        val x = tmp[0] + (-tan[1]) * r.u
        val z = tmp[2] + tan[0] * r.u
        splashes.add(floatArrayOf(x + (Random.nextFloat() - 0.5f) * 0.6f, tmp[1] + 0.1f,
            z + (Random.nextFloat() - 0.5f) * 0.6f, kind.toFloat(), time))
    }

    /** Punto (x,y,z) mundo donde va el jinete (y incluye la altura del salto). */
    fun riderWorld(out: FloatArray) {
        // Uses the same perpendicular offset as dust, plus the jump height.
        val r = rider
        map.point(r.s, out)
        map.tangent(r.s, tan)
        out[0] += -tan[1] * r.u
        out[2] += tan[0] * r.u
        out[1] += r.h
    }

    companion object {
        const val MASS = 85f       // kg (vehiculo + jinete)
        const val POWER = 460f     // W equivalentes
        const val DRAG = 0.0042f   // 0.5·rho·Cd·A / masa
        const val ROLLING = 0.22f  // m/s²
        const val BRAKE = 6.5f     // m/s²
        const val TRACK_HALF = 1.3f
        const val EDGE = 3.6f
        const val JUMP_V = 4.3f
        const val GRAVITY = 9.81f
        const val CRASH_PENALTY = 5f
        fun signf(x: Float) = sign(x)

        /**
         * 65.25 formats as "1:05.25".
         */
        fun fmt(t: Float): String = "%d:%05.2f".format((t / 60).toInt(), t - (t / 60).toInt() * 60)
    }
}

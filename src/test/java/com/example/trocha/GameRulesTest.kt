/*
 * Drives Game directly with its own Input and loadRoute, with no activity or renderer, and moves
 * time forward only through update with chosen steps. Helpers put the game in a known spot:
 * riding() runs the countdown out and swaps in the test's obstacles, at() sets the rider's s, v
 * and u by hand, and finishNow() pushes the rider over the line. Each test then checks one rule by
 * reading state, messages, sounds and progress arrays right after the steps that should change
 * them.
 */
package com.example.trocha

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Reglas de Game que sostienen la carrera: medallas, récords, obstáculos, controles y estados. */
@RunWith(RobolectricTestRunner::class)
class GameRulesTest {
    private val input = Input()
    /**
     * Routes load from assets the same way MainActivity loads them, so maps and obstacles match
     * what the app uses.
     */
    private val game = Game(input, ::loadRoute)

    /**
     * pressStart is only consumed inside update, so update(0f) turns it into the countdown and one
     * 3 s step runs the countdown out. Clearing sounds afterwards leaves only what the rule under
     * test produces.
     */
    private fun riding(vararg obstacles: Obstacle) {
        input.pressStart(); game.update(0f)
        game.update(3f)
        assertEquals(State.RIDING, game.state)
        game.obstacles.clear(); game.obstacles.addAll(obstacles)
        game.sounds.clear()
    }

    /**
     * Sets position, speed and lateral offset directly, skipping the physics that would carry the
     * rider there.
     */
    private fun at(s: Float, v: Float, u: Float = 0f) { game.rider.s = s; game.rider.v = v; game.rider.u = u }

    /**
     * Puts the rider 0.6 m before map.length at 5 m/s and runs one 0.05 s step; callers expect
     * FINISH right after it.
     */
    private fun finishNow() { at(game.map.length - 0.6f, 5f); game.update(0.05f) }

    @Test
    fun medalThresholdsFollowPar() {
        // For a par of 100 s the ratios give 108 s gold, 110 s silver, 150 s bronze and 170 s
        // none, so each medal limit lies between two of these times.
        val par = game.parTime
        assertEquals(Medal.GOLD, game.medalFor(par * 1.08f))
        assertEquals(Medal.SILVER, game.medalFor(par * 1.1f))
        assertEquals(Medal.BRONZE, game.medalFor(par * 1.5f))
        assertEquals(Medal.NONE, game.medalFor(par * 1.7f))
    }

    @Test
    fun countdownBeepsThreeTimesThenGo() {
        input.pressStart(); game.update(0f)
        // 61 steps of 0.05 s make 3.05 s, just past the three beeps, so the last sound is GO and
        // the rider is already riding.
        repeat(61) { game.update(0.05f) }
        assertEquals(3, game.sounds.count { it == Sound.COUNT })
        assertEquals(Sound.GO, game.sounds.last())
        assertEquals(State.RIDING, game.state)
    }

    @Test
    fun finishKeepsRecordAndBestMedalAndUnlocksNextOnce() {
        var saved = 0
        game.onSave = { saved++ }
        riding(); finishNow()
        assertEquals(State.FINISH, game.state)
        // The ride took almost no clock time because the rider was placed at the end, so this
        // first finish sets a record and earns gold.
        val first = game.best[0]
        assertTrue(game.newRecord && first > 0f)
        assertEquals(Medal.GOLD, game.medals[0])
        assertEquals(2, game.unlocked)
        // Start is ignored for the first 1.5 s on the finish screen, so this 2 s step is long
        // enough for the retry to be taken.
        input.pressStart(); game.update(2f)                  // reintento tras 1,5 s
        assertEquals(State.COUNTDOWN, game.state)
        // Letting the clock run for twice the par before finishing gives a slower time. Best and
        // medals[0] keep the first run, only lastMedal drops to NONE, and unlocked stays at 2.
        game.update(3f); game.update(game.parTime * 2f)     // más lento: sin récord ni medalla peor
        finishNow()
        assertFalse(game.newRecord)
        assertEquals(first, game.best[0], 0f)
        assertEquals(Medal.GOLD, game.medals[0])
        assertEquals(Medal.NONE, game.lastMedal)
        assertEquals(2, game.unlocked)
        // Two finishes, two saves.
        assertEquals(2, saved)
    }

    @Test
    fun finishScreenIgnoresInputThenNavGoesToNextTrailOrTitle() {
        riding(); finishNow()
        input.pressNav(1); game.update(0.5f)
        assertEquals(State.FINISH, game.state)                // antes de 1,5 s se descarta
        // After 2 s in all, nav +1 moves to the next route and starts its countdown at once. Route
        // 1 can be chosen because the first finish unlocked it.
        game.update(1.5f); input.pressNav(1); game.update(0.05f)
        assertEquals(1, game.routeIndex)
        assertEquals(State.COUNTDOWN, game.state)
        // Finishing route 1 raises unlocked to 3. Nav −1 from the finish screen goes back to the
        // title, not to the previous route.
        game.update(3f); finishNow(); game.update(2f)
        input.pressNav(-1); game.update(0.05f)
        assertEquals(State.TITLE, game.state)
        assertEquals(3, game.unlocked)
    }

    @Test
    fun pauseStopsTheClockAndNavQuitsToTitle() {
        riding(); at(10f, 5f)
        // While riding, a start press pauses the race just as pressPause does.
        input.pressStart(); game.update(0.05f)
        assertEquals(State.PAUSED, game.state)
        val s = game.rider.s
        game.update(1f)
        assertEquals(s, game.rider.s, 0f)
        // A jump press is enough to resume from pause.
        input.pressJump(); game.update(0.05f)
        assertEquals(State.RIDING, game.state)
        input.pressPause(); game.update(0.05f)
        // Nav from pause quits to the title and leaves routeIndex at 0.
        input.pressNav(1); game.update(0.05f)
        assertEquals(State.TITLE, game.state)
        assertEquals(0, game.routeIndex)
    }

    @Test
    fun solidObstacleCrashesOnceUnlessJumpedOrInvincible() {
        // A rock 0.5 m half wide sits at s 100. One 0.1 s step at 8 m/s from 99 m must reach it
        // and cost one crash plus a 5 s penalty.
        val rock = Obstacle(ObstacleKind.ROCK, 100f, 0f, 0.5f, 0.55f, 0.9f)
        riding(rock); at(99f, 8f)
        game.update(0.1f)
        assertEquals(1, game.rider.crashes)
        assertEquals(5f, game.penalty, 0f)
        assertTrue(game.message.startsWith("¡Piedra!"))
        assertTrue(Sound.CRASH in game.sounds)

        val cow = Obstacle(ObstacleKind.COW, 200f, 0.5f, 0.75f, 1.4f, 2.2f)
        game.obstacles.clear(); game.obstacles.add(cow)
        // crashed is cleared so the rider is not still down from the rock when the cow comes up.
        game.invincible = true; game.rider.crashed = 0f
        // While invincible, passing through the cow marks it hit and plays MOO but adds no crash.
        at(198f, 8f, 0.5f); repeat(6) { game.update(0.05f) }
        assertEquals(1, game.rider.crashes)
        assertTrue(cow.hit && Sound.MOO in game.sounds)

        game.invincible = false
        val log = Obstacle(ObstacleKind.LOG, 300f, 0f, 1.9f, 0.42f, 0.5f)
        game.obstacles.clear(); game.obstacles.add(log)
        // The rider is 0.5 m up and rising over a log 0.42 m tall, so the jump clears it and
        // crashes stay at 1.
        at(299f, 8f); game.rider.h = 0.5f; game.rider.airborne = true; game.rider.vy = 2f
        game.update(0.1f)
        assertEquals(1, game.rider.crashes)
    }

    @Test
    fun mudSlowsWaterCapsSpeedAndSplashesOnce() {
        val mud = Obstacle(ObstacleKind.MUD, 100f, 0f, 1.6f, 0f, 10f)
        val water = Obstacle(ObstacleKind.WATER, 200f, 0f, 2.8f, 0f, 5f)
        riding(mud, water)
        // Speed after four steps on clear track is the baseline that the mud run is compared with.
        at(40f, 10f); repeat(4) { game.update(0.05f) }
        val clear = game.rider.v
        at(97f, 10f); repeat(4) { game.update(0.05f) }
        assertTrue(game.rider.inMud)
        assertTrue(game.rider.v < clear - 0.5f)
        // Ten steps of at most 0.5 m each from 197 m keep the rider in the 5 m of water for
        // several frames. Speed must still end capped at 3.8 m/s, with only one splash.
        at(197f, 10f); repeat(10) { game.update(0.05f) }
        assertTrue(game.rider.v <= 3.8f)
        assertEquals(1, game.sounds.count { it == Sound.SPLASH })
        assertTrue(game.splashes.any { it[3] == 2f })
    }

    @Test
    fun rampAndRootsLaunchTheRider() {
        val ramp = Obstacle(ObstacleKind.RAMP, 100f, 0f, 0.9f, 0.6f, 2.2f)
        val roots = Obstacle(ObstacleKind.ROOTS, 200f, 0f, 1.3f, 0.12f, 2.5f)
        riding(ramp, roots)
        // A ramp launches the rider with vertical speed above 6 m/s and shows its own message.
        at(99f, 10f); game.update(0.05f)
        assertTrue(game.rider.airborne && game.rider.vy > 6f)
        assertEquals("¡Salto!", game.message)
        // The rider is put back on the ground so the roots launch starts from level riding.
        game.rider.airborne = false; game.rider.h = 0f; game.rider.vy = 0f
        // Roots launch the rider too, with a BUMP sound, and do not count as a crash.
        at(199f, 10f); game.update(0.05f)
        assertTrue(game.rider.airborne)
        assertTrue(Sound.BUMP in game.sounds)
        assertEquals(0, game.rider.crashes)
    }

    @Test
    fun checkpointsAtQuartersRecordSplitsWithPenalty() {
        // The rider starts 0.2 m before the first checkpoint at 8 m/s, so one 0.05 s step (0.4 m)
        // crosses it.
        riding(); at(game.checkpoints[0] - 0.2f, 8f)
        game.update(0.05f)
        assertEquals(1, game.nextCheckpoint)
        assertEquals(game.totalTime, game.splits[0], 0f)
        // Checkpoint 0 sits at a quarter of map.length, and its message numbers it 1 of 3.
        assertEquals(game.map.length / 4f, game.checkpoints[0], 0.01f)
        assertTrue(game.message.startsWith("Control 1/3"))
    }

    @Test
    fun obstaclesAreTheSameForTheSameTrailAndSortedAlongIt() {
        val a = game.obstacles.map { it.kind to it.s }
        // Switching to route 1 and back rebuilds route 0's obstacles; the equal lists show the
        // layout does not change between selections.
        game.selectRoute(1); game.selectRoute(0)
        assertEquals(a, game.obstacles.map { it.kind to it.s })
        assertEquals(a.sortedBy { it.second }, a)
        // Every obstacle lies between 70 m from the start and 50 m before the end.
        assertTrue(a.isNotEmpty() && a.all { it.second >= 70f && it.second < game.map.length - 50f })
    }
}

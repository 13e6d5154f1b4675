/*
 * Runs the game the way a player does. App launches MainActivity under Robolectric, taps at
 * fractions of the view, sends Back through dispatchKeyEvent and advances the renderer in 50 ms
 * frames. Each test starts a new App and reads Game and renderer state afterwards. The last test
 * builds a second App to read back the progress the first one saved to SharedPreferences.
 */
package com.example.trocha

import android.opengl.GLSurfaceView
import android.view.KeyEvent
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Los trabajos del juego tal como los usa el jugador: MainActivity, toques, Back y frames. */
@RunWith(RobolectricTestRunner::class)
class GameTest {
    /**
     * A centre tap is start on the title; 4 s of frames leave room for the countdown to reach
     * RIDING.
     */
    private fun startRide(app: App) {
        app.tap(0.5f)
        assertTrue(app.until(4f) { app.game.state == State.RIDING })
    }

    @Test
    fun startShowsTitleWithRiderRollingOnRouteZero() {
        val app = App()
        val content = app.activity.findViewById<ViewGroup>(android.R.id.content)
        assertTrue(content!!.getChildAt(0) is GLSurfaceView)
        assertEquals(State.TITLE, app.game.state)
        assertEquals(0, app.game.routeIndex)
        // The renderer's world must hold the very same RouteMap object as the game.
        assertSame(app.game.map, app.activity.renderer.world!!.map)
        // On the title screen the rider keeps moving along route 0, so frames alone raise s.
        val s = app.game.rider.s
        app.frames(1f)
        assertTrue(app.game.rider.s > s)
    }

    @Test
    fun browsingWrapsOverTheEightTrailsAndBuildsEachWorld() {
        val app = App()
        // Waiting for audio lets SoundPool record the SELECT sound that is checked at the end.
        app.waitAudio()
        // A tap at x 0.1 falls in the left third, which is nav −1; it wraps from route 0 to the
        // last route.
        app.tap(0.1f)
        app.frames(0.1f)
        assertEquals(Routes.COUNT - 1, app.game.routeIndex)
        for (i in 0 until Routes.COUNT) {
            // Each tap at x 0.9 is nav +1. The first wraps from the last route to 0, and the rest
            // walk from 1 to COUNT−1.
            app.tap(0.9f)
            app.frames(0.1f)
            assertEquals(i, app.game.routeIndex)
            assertSame(app.game.map, app.activity.renderer.world!!.map)
            assertEquals(loadRoute(Routes.all[i]).length, app.game.map.length, 0f)
        }
        assertTrue(app.played(Sound.SELECT))
    }

    @Test
    fun lockedTrailSaysSoAndDoesNotStart() {
        val app = App()
        // Fresh progress loads unlocked as 1, so route 1, reached with nav +1, is locked and the
        // centre tap only shows the message.
        app.tap(0.9f)
        app.frames(0.1f)
        app.tap(0.5f)
        app.frames(0.1f)
        assertEquals("Termina la ruta anterior para desbloquearla", app.game.message)
        assertEquals(State.TITLE, app.game.state)
    }

    @Test
    fun rideCountsDownAndAnswersPedalSteerBrakeAndJump() {
        val app = App()
        app.waitAudio()
        app.tap(0.5f)
        app.frames(0.05f)
        assertEquals(State.COUNTDOWN, app.game.state)
        assertTrue(app.until(4f) { app.game.state == State.RIDING })
        assertTrue(app.played(Sound.COUNT) && app.played(Sound.GO))
        val r = app.game.rider
        // Touch layout while racing: on the right half, y 0.9 is the bottom third (pedal), y 0.5
        // the middle third (brake) and y 0.1 the top third (jump). On the left half, x 0.05 gives
        // steer 0.05 / 0.5 × 2 − 1 = −0.8.
        app.press(0.9f, 0.9f)                         // pedal
        app.frames(5f)
        assertTrue(r.v > 5f)
        app.lift(0.9f, 0.9f)
        app.press(0.9f, 0.5f)                         // freno
        val v = r.v
        app.frames(0.3f)
        assertTrue(r.v < v - 1f)
        assertTrue(app.played(Sound.BRAKE))
        app.lift(0.9f, 0.5f)
        app.press(0.05f, 0.5f)                        // giro a la izquierda
        app.frames(0.3f)
        assertTrue(r.u < -0.1f)
        app.lift(0.05f, 0.5f)
        app.tap(0.9f, 0.1f)                           // salto
        app.frames(0.1f)
        assertTrue(r.airborne)
        assertTrue(app.played(Sound.JUMP))
    }

    @Test
    fun leavingTheTrackCrashesPenalisesAndStandsUpAhead() {
        val app = App()
        startRide(app)
        val r = app.game.rider
        // x 0 gives steer −1, held until the rider leaves the track and crashes.
        app.press(0.0f, 0.5f)
        assertTrue(app.until(10f) { r.crashed > 0f })
        app.lift(0.0f, 0.5f)
        assertEquals(1, r.crashes)
        assertEquals(Game.CRASH_PENALTY, app.game.penalty, 0f)
        assertTrue(app.game.message.startsWith("¡Te saliste de la trocha!"))
        val s = r.s
        // When the crash time runs out, the rider stands back up near the middle of the track, at
        // least 3 m ahead of where it fell.
        assertTrue(app.until(3f) { r.crashed <= 0f })
        app.frames(0.05f)
        assertEquals(0f, r.u, 0.1f)
        assertTrue(r.s >= s + 3f)
    }

    @Test
    fun backPausesTapsResumeAndQuitToTitle() {
        val app = App()
        startRide(app)
        // MainActivity turns Back into pressPause only while racing.
        app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        app.frames(0.1f)
        assertEquals(State.PAUSED, app.game.state)
        val t = app.game.raceTime
        // raceTime does not move during a second of paused frames.
        app.frames(1f)
        assertEquals(t, app.game.raceTime, 0f)
        app.tap(0.5f)
        app.frames(0.1f)
        assertEquals(State.RIDING, app.game.state)
        app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        app.frames(0.1f)
        // A tap at x 0.1 from pause is nav −1, which quits to the title.
        app.tap(0.1f)
        app.frames(0.1f)
        assertEquals(State.TITLE, app.game.state)
    }

    @Test
    fun autopilotFinishesWithMedalAndTheNextStartReadsProgressBack() {
        val app = App()
        app.waitAudio()
        // Autopilot rides on its own; up to 600 s of game time are allowed for the whole route.
        app.game.autopilot = true
        startRide(app)
        assertTrue(app.until(600f) { app.game.state == State.FINISH })
        val g = app.game
        assertEquals(3, g.nextCheckpoint)
        // The three checkpoints come in order, each split earlier than the next one and than the
        // total time.
        assertTrue(g.splits[0] < g.splits[1] && g.splits[1] < g.splits[2] && g.splits[2] < g.totalTime)
        assertNotEquals(Medal.NONE, g.lastMedal)
        assertTrue(g.newRecord)
        assertTrue(app.played(Sound.CHECKPOINT) && app.played(Sound.FINISH))

        // A second App reads the same SharedPreferences, so the best time, the medal and unlocked
        // 2 come back, while route 1 still has no best.
        val again = App().game
        assertEquals(g.best[0], again.best[0], 0f)
        assertEquals(g.lastMedal, again.medals[0])
        assertEquals(2, again.unlocked)
        assertFalse(again.best[1] > 0f)
    }
}

package com.example.trocha

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** La ruta tal como la carga MainActivity: de assets/rutas. */
fun loadRoute(def: RouteDef): RouteMap =
    RouteMap.fromBytes(RuntimeEnvironment.getApplication().assets.open("rutas/${def.file}.trch").use { it.readBytes() })

/** Lanza MainActivity como lo hace el teléfono y hace de hilo GL: llama al renderer cada 50 ms. */
class App(servidor: String = "http://127.0.0.1:9", actualizacion: String = "$servidor/apk.json") {
    val controller: ActivityController<MainActivity>
    val activity: MainActivity
    val game get() = activity.game

    init {
        // El anfitrión registra la música para que MediaPlayer la acepte (ver BUILD.md).
        val cache = RuntimeEnvironment.getApplication().cacheDir
        // The path must match where Audio writes the music in the cache, or MediaPlayer refuses
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(File(cache, "audio-trocha-1/musica.wav").path),
            ShadowMediaPlayer.MediaInfo(1000, 0))
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("servidor", servidor).putExtra("actualizacion", actualizacion)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
        // No GL thread runs here, so the surface callbacks are called by hand, once.
        activity.renderer.onSurfaceCreated(null, null)
        activity.renderer.onSurfaceChanged(null, activity.view.width, activity.view.height)
        frames(0.05f)
    }

    fun frames(seconds: Float) {
        // Each frame is one 50 ms step, with at least one step: 1 s gives 20 frames, and 0.01 s
        // still gives one.
        repeat((seconds / 0.05f).toInt().coerceAtLeast(1)) {
            // Work posted to the main looper, such as update polling, runs before each frame is
            // drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            activity.renderer.onDrawFrame(null)
        }
    }

    /** Corre hasta que se cumpla la condición o pasen los segundos de juego dados. */
    fun until(seconds: Float, done: () -> Boolean): Boolean {
        var t = 0f
        // Seconds here are game time in 50 ms steps, not wall time.
        while (!done() && t < seconds) { frames(0.05f); t += 0.05f }
        return done()
    }

    private fun touch(action: Int, fx: Float, fy: Float) {
        val now = SystemClock.uptimeMillis()
        // A single-pointer event placed at fractions of the view size.
        val e = MotionEvent.obtain(now, now, action, fx * activity.view.width, fy * activity.view.height, 0)
        activity.view.dispatchTouchEvent(e)
        e.recycle()
    }

    /** Toque en una fracción (0..1) del ancho y el alto de la vista. */
    fun tap(fx: Float, fy: Float = 0.5f) { press(fx, fy); lift(fx, fy) }
    fun press(fx: Float, fy: Float) = touch(MotionEvent.ACTION_DOWN, fx, fy)
    fun lift(fx: Float, fy: Float) = touch(MotionEvent.ACTION_UP, fx, fy)

    /** El audio terminó de cargar en su hilo. */
    fun waitAudio() {
        val end = System.currentTimeMillis() + 20_000
        // Audio loads on its own thread, so this waits in wall time, up to 20 s.
        while (!audioReady() && System.currentTimeMillis() < end) Thread.sleep(50)
    }

    // Reads private fields by name. Renaming ready or pool in Audio breaks these helpers.
    fun audioReady(): Boolean = Audio::class.java.getDeclaredField("ready")
        .also { it.isAccessible = true }.getBoolean(activity.audio)

    fun soundPool() = shadowOf(Audio::class.java.getDeclaredField("pool")
        .also { it.isAccessible = true }.get(activity.audio) as android.media.SoundPool)

    fun played(s: Sound) = soundPool().wasPathPlayed(
        File(activity.cacheDir, "audio-trocha-1/sfx_${s.name.lowercase()}.wav").path)
}

package com.example.trocha

import android.app.Activity
import android.app.AlertDialog
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager

/**
 * Arranque del juego: vista GL a pantalla completa con Renderer3D, el juego con sus rutas de
 * assets, el progreso guardado, los controles táctiles, el audio, el online y las actualizaciones.
 */
class MainActivity : Activity() {
    lateinit var game: Game
    lateinit var view: GLSurfaceView
    lateinit var renderer: Renderer3D
    lateinit var audio: Audio
    lateinit var online: Online
    lateinit var updater: Updater
    private val input = Input()
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        game = Game(input) { def -> RouteMap.fromBytes(assets.open("rutas/${def.file}.trch").use { it.readBytes() }) }
        loadProgress()
        game.onSave = { saveProgress() }
        audio = Audio(this)
        // Intent extras override the server and update addresses. Without them the built-in ones
        // are used.
        online = Online(this, intent.getStringExtra("servidor") ?: Online.BASE)
        updater = Updater(this, intent.getStringExtra("actualizacion") ?: BuildConfig.UPDATE_URL)
        game.onFinish = { submitTime() }
        renderer = Renderer3D(game, audio, online)
        view = GLSurfaceView(this)
        // The client version must be set before setRenderer.
        view.setEGLContextClientVersion(3)
        view.setRenderer(renderer)
        view.setOnTouchListener { _, e -> touch(e); true }
        setContentView(view)
    }

    override fun onResume() {
        super.onResume()
        view.onResume()
        audio.resume()
        updater.resume(this)
        updater.check()
        // Starts polling the update check, which may still be running.
        handler.post(::watchUpdate)
    }

    override fun onPause() {
        view.onPause()
        audio.pause()
        super.onPause()
    }

    override fun onDestroy() {
        audio.release()
        super.onDestroy()
    }

    // --- Progreso -------------------------------------------------------------

    private val progress get() = getSharedPreferences("progreso", MODE_PRIVATE)

    private fun loadProgress() {
        val p = progress
        for (i in 0 until Routes.COUNT) {
            game.best[i] = p.getFloat("best$i", 0f)
            // Medals are stored by ordinal, so reordering Medal changes what saved progress means.
            game.medals[i] = Medal.entries[p.getInt("medal$i", 0)]
        }
        // With nothing saved, only route 0 is unlocked.
        game.unlocked = p.getInt("unlocked", 1)
    }

    private fun saveProgress() {
        val e = progress.edit()
        for (i in 0 until Routes.COUNT) {
            e.putFloat("best$i", game.best[i])
            e.putInt("medal$i", game.medals[i].ordinal)
        }
        e.putInt("unlocked", game.unlocked).apply()
    }

    // --- Online y actualizaciones ---------------------------------------------

    /** Al terminar, un jugador registrado manda su tiempo y su puesto queda en rankText. */
    private fun submitTime() {
        // The values are read here, before the async call, so the request carries this finish even
        // if the game moves on.
        if (!online.registered) return
        val route = game.routeIndex
        val time = game.totalTime
        val crashes = game.rider.crashes
        val medal = game.lastMedal.ordinal
        val meters = game.map.length
        online.async({ online.submitTime(route, time, crashes, medal, meters) }) { o, error ->
            game.rankText = if (o != null) "Puesto ${o.optInt("puesto")} de ${o.optInt("total")}" else error ?: ""
        }
    }

    /** Espera a que termine la consulta; si hay versión nueva la ofrece una vez. */
    private fun watchUpdate() {
        when (updater.status) {
            // Re-checks every 500 ms while the check is running. Any other state ends the polling.
            Updater.Status.CHECKING -> handler.postDelayed(::watchUpdate, 500)
            Updater.Status.READY -> if (updater.autoPrompted) {
                // The flag is cleared before showing, so the dialog is offered only once per ready
                // update.
                updater.autoPrompted = false
                AlertDialog.Builder(this)
                    .setTitle("Nueva versión ${updater.newVersion}")
                    .setMessage(updater.notes)
                    .setPositiveButton("Actualizar") { _, _ -> updater.install(this) }
                    .setNegativeButton("Ahora no", null)
                    .show()
            }
            else -> {}
        }
    }

    // --- Controles ------------------------------------------------------------

    private val racing get() = game.state == State.RIDING || game.state == State.COUNTDOWN

    /**
     * En carrera: la mitad izquierda gira (x da −1…+1); en la derecha, el tercio de arriba salta,
     * el del medio frena y el de abajo pedalea mientras se tenga el dedo. En título, pausa y
     * final: tercio izquierdo nav −1, derecho nav +1 y el medio start.
     */
    private fun touch(e: MotionEvent) {
        val w = view.width.toFloat()
        val h = view.height.toFloat()
        val action = e.actionMasked
        // On an up event the lifting finger is still listed. Its index is skipped when the held
        // controls are rebuilt.
        val lifted = if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) e.actionIndex else -1
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            val x = e.getX(e.actionIndex)
            val y = e.getY(e.actionIndex)
            if (!racing) when {
                x < w / 3 -> input.pressNav(-1)
                x > w * 2 / 3 -> input.pressNav(1)
                else -> input.pressStart()
            } else if (x >= w / 2 && y < h / 3) input.pressJump()
        }
        // Los valores sostenidos salen de los dedos que siguen en la pantalla.
        var steer = 0f
        var pedal = false
        var brake = false
        // A cancel, or any touch outside a race, drops steer, pedal and brake all together.
        if (racing && action != MotionEvent.ACTION_CANCEL) for (i in 0 until e.pointerCount) {
            if (i == lifted) continue
            val x = e.getX(i)
            val y = e.getY(i)
            when {
                // On the left half, x = 0 gives −1, w/4 gives 0, and just under w/2 gives almost
                // +1. With two fingers on the left, the later one wins.
                x < w / 2 -> steer = (x / (w / 2) * 2f - 1f).coerceIn(-1f, 1f)
                // The right top third holds nothing. Jumping happens only on the down event.
                y >= h * 2 / 3 -> pedal = true
                y >= h / 3 -> brake = true
            }
        }
        input.steer = steer
        input.pedal = pedal
        input.brake = brake
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Outside a race, Back keeps its default behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK && racing) { input.pressPause(); return true }
        return super.onKeyDown(keyCode, event)
    }
}

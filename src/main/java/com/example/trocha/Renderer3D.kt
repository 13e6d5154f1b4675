package com.example.trocha

import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.os.SystemClock
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

private val SKINS = intArrayOf(0xC68E5E, 0xE0AC80, 0x8D5A3B, 0xD9A27A, 0x6B4330, 0xF0C8A4) // piel

/**
 * Allocates a fresh three-element array on every call and returns only its second component.
 */
private fun RouteMap.point3(s: Float): Float = FloatArray(3).also { point(s, it) }[1]

/**
 * Stand-in del renderizador 3D: no dibuja nada. Corre lo que el bucle del juego necesita en cada
 * frame (Game.update, sonidos, audio y online) y arma el World de la ruta cuando esta cambia.
 */
class Renderer3D(
    private val game: Game,
    private val audio: Audio,
    private val online: Online
) : GLSurfaceView.Renderer {
    var world: World? = null
        private set
    private var last = 0L
    private var lastState: State? = null

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) { buildWorld() }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES30.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        val now = SystemClock.uptimeMillis()
        // Paso del reloj, acotado para que una pausa larga no dispare la física.
        val dt = if (last == 0L) 0f else ((now - last) / 1000f).coerceAtMost(0.05f)
        last = now
        game.update(dt)
        if (world?.map !== game.map) buildWorld()
        for (s in game.sounds) audio.play(s)
        game.sounds.clear()
        audio.update(game.state, game.rider.v, !game.rider.airborne)
        // Al volver al título se actualiza cuántos van en cada ruta.
        if (game.state == State.TITLE && lastState != State.TITLE)
            online.async({ online.refreshCounts() }) { _, _ -> }
        lastState = game.state
        online.tick(game)
    }

    private fun buildWorld() {
        world?.delete()
        world = World(game.map, game.route).also { it.build() }
    }
}

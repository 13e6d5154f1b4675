package com.example.trocha

import com.example.trocha.stubs.ServidorTrocha
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * El arranque del juego en su anfitrión de aquí, Robolectric: levanta el stand-in del servidor,
 * abre MainActivity apuntando a él, hace de hilo GL, toca start, pedalea y cuenta lo que muestra
 * el juego. Se corre con: mvn -B -q test -Dtest=Arranque -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class Arranque {
    @Test
    fun jugar() {
        val server = ServidorTrocha().start()
        val app = App(server.base, server.actualizacion)
        val game = app.game
        // Prints state, route, the message only while its timer runs, total time, and metres
        // ridden out of the route length.
        fun show() = println("[trocha] ${game.state} · ${game.route.name} · «${if (game.messageTime > 0f) game.message else ""}» · ${Game.fmt(game.totalTime)}" +
            " · ${"%.0f".format(game.rider.s)}/${"%.0f".format(game.map.length)} m")
        show()
        app.tap(0.5f)                                 // start
        app.frames(3.5f)
        show()
        // Bottom of the right half, held down: the pedal stays on through all 20 two-second steps,
        // about 40 s of riding.
        app.press(0.9f, 0.95f)                        // pedal sostenido
        repeat(20) { app.frames(2f); show() }
        app.lift(0.9f, 0.95f)
        server.shutdown()
    }
}

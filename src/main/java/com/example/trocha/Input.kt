package com.example.trocha

/**
 * Controles del jugador. Los escribe el hilo de la UI y los lee Game en el hilo de GL:
 * steer, pedal y brake son valores; salto, start, pausa y nav son pulsaciones que se
 * consumen una sola vez.
 */
class Input {
    /**
     * Held values are plain volatile writes, so the GL thread always reads the latest one.
     */
    @Volatile var steer = 0f
    @Volatile var pedal = false
    @Volatile var brake = false
    private var jump = false
    private var start = false
    private var pause = false
    private var nav = 0

    /**
     * Presses and consumes share one lock, so a press that lands between the read and the reset is
     * not lost.
     */
    @Synchronized fun pressJump() { jump = true }
    @Synchronized fun pressStart() { start = true }
    @Synchronized fun pressPause() { pause = true }
    /**
     * Only the last direction before a consume counts. 0 means no nav.
     */
    @Synchronized fun pressNav(dir: Int) { nav = dir }

    @Synchronized fun consumeJump(): Boolean = jump.also { jump = false }
    @Synchronized fun consumeStart(): Boolean = start.also { start = false }
    @Synchronized fun consumePause(): Boolean = pause.also { pause = false }
    @Synchronized fun consumeNav(): Int = nav.also { nav = 0 }

    /** Descarta las pulsaciones pendientes. */
    @Synchronized fun clear() { jump = false; start = false; pause = false; nav = 0 }
}

package com.example.trocha

/** Obstáculo en la pista: tipo, s a lo largo de la ruta, u lateral, medio ancho, altura y largo. */
class Obstacle(
    val kind: ObstacleKind,
    val s: Float,
    val u: Float,
    val halfWidth: Float,
    val height: Float,
    val length: Float
) {
    /** Ya chocado o salpicado en esta carrera. */
    var hit = false

    /** Semilla fija de la forma (charcos de barro), sacada de su posición. */
    val seed = (s * 10f).toInt()
}

/*
 * Defines the fixed, ordered catalog of eight trails, each a RouteDef built from positional
 * arguments: a distinct id, Spanish display texts for name, town, department and description, a
 * Biome, and three trailing floats passed through unchanged.
 */
package com.example.trocha

/** The catalog of available trails. Add a new trail by adding one [RouteDef]. */
object Routes {
    /**
     * Every argument is positional, so the list order is the catalog order, and swapping two of
     * the trailing floats would still compile yet silently change that trail.
     */
    val all = listOf(
        RouteDef(
            "tatacoa", "Desierto de la Tatacoa", "Villavieja", "Huila",
            "Tierra roja, cárcavas y cactus bajo el sol del desierto. Ideal para empezar.",
            Biome.DESERT, 0.367f, 0.552f, 185f
        ),
        RouteDef(
            "barichara", "Camino Real de Barichara", "Barichara", "Santander",
            "El antiguo camino de piedra de los guanes, entre cercas de piedra y monte seco.",
            Biome.DRY, 0.484f, 0.346f, 241f
        ),
        RouteDef(
            "candelaria", "Desierto de la Candelaria", "Villa de Leyva", "Boyacá",
            "Lomas peladas, arena y matorral en el altiplano boyacense.",
            Biome.HIGHLAND, 0.463f, 0.407f, 252f
        ),
        RouteDef(
            "minca", "Selva de Minca", "Minca", "Magdalena",
            "Bajada por la selva húmeda de la Sierra Nevada de Santa Marta.",
            Biome.JUNGLE, 0.433f, 0.078f, 285f
        ),
        RouteDef(
            "cocora", "Valle de Cocora", "Salento", "Quindío",
            "Entre las palmas de cera más altas del mundo, ¡por un sendero muy empinado!",
            Biome.PALMS, 0.348f, 0.467f, 262f
        ),
        RouteDef(
            "patios", "Bosques de La Calera", "La Calera", "Cundinamarca",
            "Bosque andino y neblina en los cerros orientales, muy cerca de Bogotá.",
            Biome.FOREST, 0.437f, 0.465f, 275f
        ),
        RouteDef(
            "oceta", "Páramo de Ocetá", "Monguí", "Boyacá",
            "El páramo más bonito de Colombia: frailejones, rocas y frío a más de 3.000 m.",
            Biome.PARAMO, 0.508f, 0.402f, 390f
        ),
        RouteDef(
            "nevados", "Nevado del Ruiz", "Villamaría", "Caldas",
            "Desierto volcánico a casi 5.000 m de altura. Solo para los más valientes.",
            Biome.VOLCANIC, 0.357f, 0.451f, 216f
        )
    )

    /**
     * A getter recomputes this from the list on each read instead of storing it; with the entries
     * above it yields 8.
     */
    val COUNT get() = all.size
}

package com.example.trocha

/** Definición de una ruta: archivo, textos, bioma, posición en el mapa y par. */
class RouteDef(
    val file: String,
    val name: String,
    val place: String,
    val department: String,
    val description: String,
    val biome: Biome,
    val mapX: Float,
    val mapY: Float,
    val par: Float
)

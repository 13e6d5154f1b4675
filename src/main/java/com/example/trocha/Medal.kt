package com.example.trocha

/** Medallas por ruta; el ordinal más alto es la mejor (se guarda por ordinal). */
enum class Medal { NONE, BRONZE, SILVER, GOLD }

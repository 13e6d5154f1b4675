/*
 * Lists eight biome kinds as plain enum constants without extra data.
 */
package com.example.trocha

enum class Biome { DESERT, DRY, HIGHLAND, JUNGLE, PALMS, FOREST, PARAMO, VOLCANIC }

/*
 * Names the nine kinds that an Obstacle carries in its kind field.
 */
package com.example.trocha

enum class ObstacleKind { LOG, MUD, WATER, ROOTS, RAMP, CACTUS, ROCK, COW, GOAT }

/*
 * Lists twelve sound identifiers; COUNT is one of them, not a size.
 */
package com.example.trocha

enum class Sound {
    JUMP,
    LAND,
    CRASH,
    SPLASH,
    CHECKPOINT,
    FINISH,
    COUNT,
    GO,
    BUMP,
    SELECT,
    MOO,
    BRAKE
}

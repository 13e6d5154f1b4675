/*
 * Maps each Biome to a Look whose only field is a rock color. The when has no else branch, so it
 * has to name every Biome entry to compile.
 */
package com.example.trocha

/** Apariencia de cada bioma: el color de las rocas. */
class Look(val rockColor: Int) {
    companion object {
        fun of(biome: Biome): Look = Look(
            when (biome) {
                Biome.DESERT -> 0xA0462A
                Biome.DRY -> 0xA8987C
                Biome.HIGHLAND -> 0xAD9A7E
                Biome.JUNGLE -> 0x6B6A58
                Biome.PALMS -> 0x7A7668
                Biome.FOREST -> 0x706C62
                Biome.PARAMO -> 0x7E7C75
                Biome.VOLCANIC -> 0x45403D
            }
        )
    }
}

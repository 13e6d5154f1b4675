/*
 * Lists six breeds, three of them goats, as plain enum constants.
 */
package com.example.trocha

enum class Breed { HOLSTEIN, CEBU, CRIOLLA, GOAT_WHITE, GOAT_ALPINE, GOAT_BLACK }

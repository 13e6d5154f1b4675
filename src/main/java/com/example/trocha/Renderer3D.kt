package com.example.trocha

private val SKINS = intArrayOf(0xC68E5E, 0xE0AC80, 0x8D5A3B, 0xD9A27A, 0x6B4330, 0xF0C8A4) // piel

/**
 * Allocates a fresh three-element array on every call and returns only its second component.
 */
private fun RouteMap.point3(s: Float): Float = FloatArray(3).also { point(s, it) }[1]

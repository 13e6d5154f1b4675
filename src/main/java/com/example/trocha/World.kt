package com.example.trocha

fun darkenC(c: Int, f: Float): Int {
    val (r, g, b) = MeshBuilder.rgb(c)
    return (r * f * 255).toInt() shl 16 or ((g * f * 255).toInt() shl 8) or (b * f * 255).toInt()
}

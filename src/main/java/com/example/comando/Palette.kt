package com.example.comando

/** Paleta de color de un soldado. */
class Palette(
    val helmet: Int, val helmetDark: Int, val band: Int, val skin: Int,
    val camo: Int, val camo1: Int, val camo2: Int, val vest: Int,
    val boots: Int, val flag: Boolean, val visor: Int = 0
)

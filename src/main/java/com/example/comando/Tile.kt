/*
 * Six integer tile codes, numbered 0 to 5, as compile-time constants.
 */
package com.example.comando

object Tile {
    const val EMPTY = 0
    const val SOLID = 1
    const val PLATFORM = 2
    const val WATER = 3
    const val BRIDGE = 4
    const val ACID = 5
}

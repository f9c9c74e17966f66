/*
 * Seven weapons, each with a distinct one-character letter and a Spanish display label.
 */
package com.example.comando

enum class Weapon(val letter: Char, val label: String) {
    NORMAL('N', "Fusil"),
    MACHINE('A', "Ametralladora"),
    SPREAD('D', "Disparo en abanico"),
    LASER('L', "Láser"),
    FIRE('F', "Fuego en espiral"),
    RAPID('R', "Ráfaga"),
    SHIELD('E', "Escudo")
}

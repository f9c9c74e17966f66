package com.example.comando

/** A weapon pickup lying on the ground. */
class Item(val weapon: Weapon, x: Float, y: Float) : Body(x, y, 16f, 12f) {
    /**
     * Starts at zero for each new pickup.
     */
    var t = 0f
}

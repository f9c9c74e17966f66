/*
 * Models a rectangular boss part centred on x,y, with hit points, timers and flags, plus a
 * point-in-box test.
 */
package com.example.comando

/** Parte destruible de un jefe. */
class Part(
    var x: Float, var y: Float, val w: Float, val h: Float,
    var hp: Int, val core: Boolean = false
) {
    /**
     * Captures the starting hp once at construction, so later changes to hp leave it fixed.
     */
    val maxHp = hp
    var alive = true
    var flash = 0f
    var vulnerable = true
    var t = 0f
    var angle = Math.PI.toFloat()
    var harmful = false     // daña al tocarla
    /**
     * A point hits only strictly inside the box; margin widens every side, e.g. w=20 and margin=2
     * accept x±12.
     */
    fun contains(px: Float, py: Float, margin: Float = 0f): Boolean =
        px > x - w / 2 - margin && px < x + w / 2 + margin &&
        py > y - h / 2 - margin && py < y + h / 2 + margin
}

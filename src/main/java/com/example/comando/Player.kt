/*
 * Holds the player's position-independent state on top of Body: facing, aim, weapon, pose flags
 * and timers. reset moves the player to a new spot and clears motion, aim and pose. hitbox writes
 * a box that depends on the current pose into an array the caller supplies.
 */
package com.example.comando

class Player : Body(0f, 0f, 12f, 30f) {
    var facing = 1                 // -1 izquierda, 1 derecha
    var aimX = 1                   // componentes de apuntado (-1,0,1)
    var aimY = 0
    var prone = false
    var diving = false
    var spinning = false
    var dropTimer = 0f
    var weapon = Weapon.NORMAL
    var rapid = false
    var shield = 0f                // segundos de escudo
    var invuln = 0f
    var fireCooldown = 0f
    var shotTime = 9f
    var dead = false
    var deadTime = 0f
    var walkTime = 0f
    var spinTime = 0f

    /**
     * Weapon, rapid, shield, invuln, cooldowns and walk/spin timers are left untouched; only
     * position, velocity, aim, pose, death and ground/water flags reset.
     */
    fun reset(x: Float, y: Float) {
        this.x = x; this.y = y; vx = 0f; vy = 0f
        facing = 1; aimX = 1; aimY = 0
        prone = false; diving = false; spinning = false
        dead = false
        deadTime = 0f
        onGround = false; inWater = false
    }
    /**
     * Writes left, top, right, bottom into out[0..3], so out needs at least four slots; the first
     * matching pose wins, so prone overrides spinning and water.
     */
    fun hitbox(out: FloatArray) {
        when {
            prone -> set(out, x - 12f, y - 10f, x + 12f, y)
            spinning -> set(out, x - 7f, y - 22f, x + 7f, y - 8f)
            inWater -> set(out, x - 5f, y - 32f, x + 5f, y - 12f)
            else -> set(out, x - 5f, y - 33f, x + 5f, y)
        }
    }
    private fun set(o: FloatArray, a: Float, b: Float, c: Float, d: Float) {
        o[0] = a; o[1] = b; o[2] = c; o[3] = d
    }
}

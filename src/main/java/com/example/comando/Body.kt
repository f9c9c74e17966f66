package com.example.comando

/** Cuerpo AABB con los pies en (x, y): lo mueve y lo choca Game.moveBody. */
open class Body(var x: Float, var y: Float, var w: Float, var h: Float) {
    var vx = 0f
    var vy = 0f
    /**
     * These flags report what the last collision pass found for this body.
     */
    var onGround = false
    var inWater = false
    var hitWall = false
    var groundTile = 0     // tile sobre el que quedó parado
}

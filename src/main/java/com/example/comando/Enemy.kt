/*
 * Holds an enemy's state over a Body; baseY keeps the spawn y and angle starts at PI.
 */
package com.example.comando

import kotlin.math.PI

class Enemy(val kind: EnemyKind, x: Float, y: Float, val arg: Int = 0) : Body(x, y, 12f, 32f) {
	var hp = 1
	var t = 0f
	var facing = -1
	var alive = true
	var flash = 0f
	var score = 100
	var angle = PI.toFloat()
	var baseY = y
	var phase = 0f
	var vulnerable = true
	var harmful = true
}

/*
 * Turns screen touches into control input: layout must run first to place the pad and buttons from
 * the screen size, then buttonAt classifies a touch and direction turns a pad touch into one of
 * eight steps or none.
 */
package com.example.comando

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.roundToInt

class Controls {
	val pad = Pos()
	val jump = Pos()
	val fire = Pos()
	val pause = Pos()
	var radius = 60f
		private set

	companion object {
		private val DIRS = arrayOf(
			1 to 0, 1 to 1, 0 to 1, -1 to 1,
			-1 to 0, -1 to -1, 0 to -1, 1 to -1
		)
	}

	fun layout(width: Int, height: Int) {
		val w = width.toFloat()
		val h = height.toFloat()
		this.width = w
		radius = h * 0.1f
		pad.set(radius * 2.3f, h - radius * 2.3f)
		jump.set(w - radius * 1.5f, h - radius * 2.2f)
		fire.set(w - radius * 3.9f, h - radius * 1.25f)
		pause.set(w - radius * 0.75f, radius * 1.6f)
	}

	fun buttonAt(x: Float, y: Float): Button {
		if (hypot(x - pause.x, y - pause.y) < radius * 0.6f) return Button.PAUSE
		// Outside the pause circle, the left half goes to the pad and the right half picks the
		// nearer of jump and fire.
		if (x < width / 2) return Button.PAD
		val dj = hypot(x - jump.x, y - jump.y)
		val df = hypot(x - fire.x, y - fire.y)
		return if (dj <= df) Button.JUMP else Button.FIRE
	}

	fun direction(x: Float, y: Float): Pair<Int, Int> {
		val dx = x - pad.x
		val dy = y - pad.y
		// A touch within 0.28 radius of the pad centre is a dead zone.
		if (hypot(dx, dy) < radius * 0.28f) return 0 to 0
		val angle = atan2(dy, dx)
		// Snap the angle to one of eight 45-degree sectors
		val sector = ((angle / (PI / 4)).roundToInt() + 8) % 8
		// For example, angle -PI/4 rounds to -1, and adding 8 then taking mod 8 gives sector 7,
		// which is 1 to -1.
		return DIRS[sector]
	}

	/**
	 * Until layout runs this is zero, so no touch at a non-negative x goes to the pad.
	 */
	private var width = 0f
}

package com.example.comando

/** Centro de un control táctil en pantalla. */
class Pos {
	var x = 0f
	var y = 0f

	fun set(x: Float, y: Float) {
		this.x = x
		this.y = y
	}
}

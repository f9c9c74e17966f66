/*
 * Tracks a bridge spanning x0 to x1 on one row; next starts at x0.
 */
package com.example.comando

class Bridge(val x0: Int, val x1: Int, val row: Int) {
	var next = x0
	var timer = 0f
	var triggered = false
}

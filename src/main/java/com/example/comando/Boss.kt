/*
 * Holds a boss's position, motion, timers and parts; health is summed only from the parts flagged
 * as core.
 */
package com.example.comando

class Boss(val kind: BossKind, val hard: Boolean) {
	val parts = ArrayList<Part>()
	var x = 0f
	var y = 0f
	var vx = 0f
	var vy = 0f
	var t = 0f
	var attack = 0f
	var attack2 = 0f
	var entered = false
	var dying = false
	var dyingTime = 0f
	var onGround = false
	/**
	 * This throws if no part is core.
	 */
	val core get() = parts.first { it.core }
	/**
	 * A negative part hp counts as zero, so overkill on one core never eats into another core's
	 * share.
	 */
	val hp get() = parts.filter { it.core }.sumOf { it.hp.coerceAtLeast(0) }
	val maxHp get() = parts.filter { it.core }.sumOf { it.maxHp }
}

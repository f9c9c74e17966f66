/*
 * Holds a projectile's motion, side and damage; its hit radius follows from its kind.
 */
package com.example.comando

class Bullet(
	var x: Float,
	var y: Float,
	var vx: Float,
	var vy: Float,
	val kind: BulletKind,
	val friendly: Boolean,
	val damage: Int = 1
) {
	var t = 0f
	var alive = true
	var pierced: MutableSet<Any>? = null
	/**
	 * ox and oy copy the spawn point when the bullet is built.
	 */
	var ox = x
	var oy = y
	/**
	 * Any kind not listed, such as RIFLE or ENEMY, gets 2.5.
	 */
	val radius get() = when (kind) {
		BulletKind.DISC -> 7f
		BulletKind.FIRE -> 5f
		BulletKind.SPREAD -> 3.5f
		BulletKind.SHELL, BulletKind.GRENADE, BulletKind.BOMB -> 4f
		BulletKind.LASER -> 3f
		else -> 2.5f
	}
}

/*
 * Holds a short visual effect; its life is fixed by kind, from 0.15 for SPARK to 1.2 for DEBRIS.
 */
package com.example.comando

class Fx(
	var x: Float,
	var y: Float,
	val kind: FxKind,
	val size: Float = 1f,
	var vx: Float = 0f,
	var vy: Float = 0f
) {
	var t = 0f
	val life = when (kind) {
		FxKind.SPARK -> 0.15f
		FxKind.EXPLOSION -> 0.45f
		FxKind.BIG_EXPLOSION -> 0.8f
		FxKind.SPLASH -> 0.5f
		FxKind.SMOKE -> 0.9f
		FxKind.DEBRIS -> 1.2f
	}
}

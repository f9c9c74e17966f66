package com.example.comando

/** Runs the game for [seconds] at GameView's fixed 60 Hz step. */
fun Game.run(seconds: Float) = repeat((seconds * 60f).toInt().coerceAtLeast(1)) { update(1f / 60f) }

/** NUEVA PARTIDA from the title, then START past the intro, as a player does. */
fun Game.startPlaying() {
    input.pressStart(); run(0.1f)
    run(0.7f); input.pressStart(); run(0.1f)
}

/** Starts level [index] (0-based) and lets its intro run out. */
fun Game.play(index: Int) {
    startLevel(index); run(2.9f)
}

/**
 * Goes to the end of the level, where the boss appears, and destroys its core
 * with one of the player's own shots once the core can be hit.
 */
fun Game.destroyBoss() {
    // On vertical levels the player is put in the centre column at row 13; on horizontal ones, 150
    // px before the right edge.
    if (level.vertical) { player.x = level.pixelW / 2; player.y = 13 * T } else player.x = level.pixelW - 150f
    repeat(100) { if (boss == null) run(0.1f) }
    val core = boss!!.core
    // A helicopter boss must also have finished entering before the hit is made.
    repeat(200) { if (!core.vulnerable || (boss!!.kind == BossKind.HELICOPTER && !boss!!.entered)) run(0.05f) }
    // A motionless friendly shot is placed on the core, carrying the core's hp, so one hit
    // destroys it.
    bullets.add(Bullet(core.x, core.y, 0f, 0f, BulletKind.RIFLE, true, core.hp))
    run(3.1f)
}

/*
 * Enumerates twenty-one sound identifiers as plain enum constants with no extra data.
 */
package com.example.comando

// ---------------------------------------------------------------------------
// Identificadores de sonido
// ---------------------------------------------------------------------------
enum class Sound {
    SHOT, MACHINE, SPREAD, LASER, FIRE, HIT, ARMOR, ENEMY_DIE, EXPLOSION,
    BIG_EXPLOSION, PLAYER_DIE, POWERUP, ENEMY_SHOT, SPLASH, BOSS_ALARM,
    LEVEL_CLEAR, GAME_OVER, ONE_UP, PAUSE, SELECT, BRIDGE
}

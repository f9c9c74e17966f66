/*
 * Plain immutable record of a level's name, place, description, theme, music and boss.
 */
package com.example.comando

/**
 * Level.vertical reads vertical directly; it defaults to false when omitted.
 */
class LevelDef(val name: String, val place: String, val description: String,
               val theme: Theme, val music: Music, val boss: BossKind, val vertical: Boolean = false)

/*
 * Enumerates the eight game states, from TITLE and INTRO to UPSELL.
 */
package com.example.comando

enum class State { TITLE, INTRO, PLAYING, PAUSED, CLEAR, GAME_OVER, ENDING, UPSELL }

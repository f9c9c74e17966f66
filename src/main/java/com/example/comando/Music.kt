/*
 * Enumerates ten music identifiers, NONE among them, with no extra data.
 */
package com.example.comando

enum class Music { NONE, TITLE, JUNGLE, BASE, WATERFALL, SNOW, HANGAR, LAB, BOSS, ENDING }

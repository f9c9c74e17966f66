/*
 * Eight theme constants, ordered by declaration from JUNGLE (ordinal 0) to LAB (7).
 */
package com.example.comando

enum class Theme { JUNGLE, BASE, WATERFALL, CANYON, SNOW, ENERGY, HANGAR, LAB }

/*
 * Lists the six kinds of boss that a Boss is built with.
 */
package com.example.comando

enum class BossKind { WALL, CORE, HELICOPTER, TANK, GIANT, COLOSSUS }

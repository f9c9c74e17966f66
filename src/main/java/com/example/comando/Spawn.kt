package com.example.comando

/** Aparición de un enemigo al avanzar la cámara. */
class Spawn(val kind: EnemyKind, val x: Float, val y: Float, val arg: Int = 0) { var used = false }

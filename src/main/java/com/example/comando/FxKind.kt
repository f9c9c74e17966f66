/*
 * Adding a kind needs a life entry in Fx, whose when has no else.
 */
package com.example.comando

enum class FxKind { EXPLOSION, BIG_EXPLOSION, SPARK, SPLASH, SMOKE, DEBRIS }

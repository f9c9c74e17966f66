/*
 * Names the four touch targets that Controls.buttonAt sorts a touch into.
 */
package com.example.comando

enum class Button { PAD, JUMP, FIRE, PAUSE }

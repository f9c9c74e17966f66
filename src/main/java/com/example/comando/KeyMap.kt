package com.example.comando

import android.view.KeyEvent

/**
 * Hardware keys (keyboard, D-pad, gamepad buttons) -> game actions. Movement
 * is WASD and the arrows, fire is J/X/Shift and the X/Y/shoulder buttons,
 * jump is K/Space and the A/B buttons, start is P/Enter/Esc and Start/Select.
 */
object KeyMap {

    /**
     * START covers both pause-style keys and the Select button.
     */
    enum class Action { LEFT, RIGHT, UP, DOWN, JUMP, FIRE, START }

    /**
     * Returning null makes GameView hand the key to the default handler, so system keys keep their
     * usual behaviour.
     */
    fun actionOf(keyCode: Int): Action? = when (keyCode) {
        // Several keys map to one action, which is why GameView tracks held key codes instead of
        // actions.
        KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_DPAD_LEFT -> Action.LEFT
        KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_DPAD_RIGHT -> Action.RIGHT
        KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_DPAD_UP -> Action.UP
        KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_DPAD_DOWN -> Action.DOWN
        KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_SPACE,
        KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B -> Action.JUMP
        // L2/R2 are mapped as buttons; analog triggers also arrive as axes through setAxes.
        KeyEvent.KEYCODE_J, KeyEvent.KEYCODE_X,
        KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_BUTTON_X,
        KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_L1,
        KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_L2,
        KeyEvent.KEYCODE_BUTTON_R2 -> Action.FIRE
        KeyEvent.KEYCODE_P, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_BUTTON_START,
        KeyEvent.KEYCODE_BUTTON_SELECT,
        KeyEvent.KEYCODE_ESCAPE -> Action.START
        else -> null   // other keys are left to the system
    }
}

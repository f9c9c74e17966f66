/*
 * Builds a GameView with no activity, lays it out at 854×480 and reports that size through
 * surfaceChanged. A separate Controls laid out at the same size supplies the positions of the pad,
 * jump, fire and pause controls. MotionEvents are built by hand with one pointer per position and
 * a chosen source. Touch goes to onTouchEvent and stick, hat and trigger axes go to
 * onGenericMotionEvent, and the tests then read Input's state and its one-shot presses.
 */
package com.example.comando

import android.view.InputDevice
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Touch and gamepad input as GameView hands it to the game. */
@RunWith(RobolectricTestRunner::class)
class GameViewTest {
    private val view = GameView(RuntimeEnvironment.getApplication()).apply {
        layout(0, 0, W, H)
        surfaceChanged(holder, 0, W, H)
    }
    private val input = view.input
    private val at = Controls().apply { layout(W, H) }

    private fun event(action: Int, source: Int, vararg pointers: MotionEvent.PointerCoords): MotionEvent {
        // Pointer ids follow array order, so pointer index 1 is the second position given.
        val props = Array(pointers.size) { i -> MotionEvent.PointerProperties().apply { id = i } }
        return MotionEvent.obtain(0L, 0L, action, pointers.size, props, arrayOf(*pointers), 0, 0, 1f, 1f, 0, 0, source, 0)
    }

    private fun touch(action: Int, vararg xy: Pos) = view.onTouchEvent(event(action, InputDevice.SOURCE_TOUCHSCREEN,
        *xy.map { p -> MotionEvent.PointerCoords().apply { x = p.x; y = p.y } }.toTypedArray()))

    private fun stick(axis: Int, value: Float) = view.onGenericMotionEvent(event(MotionEvent.ACTION_MOVE,
        InputDevice.SOURCE_JOYSTICK, MotionEvent.PointerCoords().apply { setAxisValue(axis, value) }))

    private fun pos(x: Float, y: Float) = Pos().apply { set(x, y) }

    @Test
    fun theOnScreenPadButtonsAndPauseDriveTheGame() {
        input.gamepadActive = true
        // A point one radius right of and above the pad centre gives dirX 1 and dirY -1, and any
        // touch clears gamepadActive.
        touch(MotionEvent.ACTION_DOWN, pos(at.pad.x + at.radius, at.pad.y - at.radius))
        assertFalse(input.gamepadActive)
        assertEquals(1, input.dirX)
        assertEquals(-1, input.dirY)

        // The pointer index 1 is packed above ACTION_POINTER_INDEX_SHIFT in the action.
        val jump = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        touch(jump, pos(at.pad.x + at.radius, at.pad.y), at.jump)
        assertTrue(input.consumeJumpPress())
        touch(MotionEvent.ACTION_MOVE, pos(at.pad.x + at.radius, at.pad.y), at.jump)
        assertFalse("holding jump jumps once", input.consumeJumpPress())

        // An UP whose only pointer is on fire leaves no pointer on the pad, so dirX returns to 0
        // and fire is released.
        touch(MotionEvent.ACTION_UP, at.fire)
        assertEquals(0, input.dirX)
        assertFalse(input.fireHeld)
        touch(MotionEvent.ACTION_DOWN, at.fire)
        assertTrue(input.fireHeld && input.consumeFirePress())

        touch(MotionEvent.ACTION_DOWN, at.pause)
        assertTrue(input.consumeStartPress())
        // tapY is the touch y as a fraction of the view height, in the 0..1 range that
        // game.optionY uses.
        assertEquals(at.pause.y / H, input.tapY, 1e-4f)
    }

    @Test
    fun theStickHatAndTriggersMoveAimAndShoot() {
        stick(MotionEvent.AXIS_HAT_X, -1f)
        assertTrue(input.gamepadActive)
        assertEquals(-1, input.dirX)
        // -0.9 is outside the dead zone and counts as up, while 0.2 below stays inside it.
        stick(MotionEvent.AXIS_Y, -0.9f)
        assertEquals(-1, input.dirY)
        assertTrue(input.consumeUpPress())
        stick(MotionEvent.AXIS_Y, -1f)
        // Moving further up after the stick is already up records no new press.
        assertFalse("the stick held up is one press", input.consumeUpPress())
        stick(MotionEvent.AXIS_Y, 0.2f)
        assertEquals("inside the dead zone", 0, input.dirY)

        stick(MotionEvent.AXIS_RTRIGGER, 1f)
        assertTrue(input.fireHeld && input.consumeFirePress())
        stick(MotionEvent.AXIS_RTRIGGER, 0f)
        assertFalse(input.fireHeld)
    }

    private companion object {
        const val W = 854
        const val H = 480
    }
}

package com.example.comando

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Raw input for a frame. Touch and the keyboard/gamepad set the held state,
 * and the "one-shot" presses (for example jump once per press or START) go
 * through latches that must be consumed by the game.
 */
class Input {

    // touch (written from the UI thread)
    @Volatile var touchX = 0           // on-screen pad: -1 / 0 / +1
    @Volatile var touchY = 0           // on-screen pad: -1 / 0 / +1
    @Volatile var touchJump = false
    @Volatile var touchFire = false

    // keyboard / gamepad (written from the UI thread)
    @Volatile var keyLeft = false
    @Volatile var keyRight = false
    @Volatile var keyUp = false
    @Volatile var keyDown = false
    @Volatile var keyFire = false    // "hold" fire like the touch FIRE button
    @Volatile var padX = 0           // analog stick: -1 / 0 / +1
    @Volatile var padY = 0           // analog stick: -1 / 0 / +1 (-1 is up)
    @Volatile var padTrigger = false // RT/LT/gas/brake as "hold to shoot"
    /** True while a gamepad/keyboard is in use. */
    @Volatile var gamepadActive = false

    @Volatile var tapY = 0.5f        // where was last tapped (0..1, top->bottom)
    private val tapped = AtomicBoolean(false)

    // one-shot presses, written from the UI thread, read/cleared by the game
    private val jumpPress = AtomicBoolean(false)
    private val firePress = AtomicBoolean(false)
    private val startPress = AtomicBoolean(false)
    private val pauseRequest = AtomicBoolean(false)  // pause request
    // D-pad / stick "up"/"down" as one-shots
    private val upPress = AtomicBoolean(false)
    private val downPress = AtomicBoolean(false)

    /** Combined horizontal direction (touch OR keyboard OR stick OR autopilot) */
    val dirX: Int get() {
        // Opposite inputs cancel, e.g. touch left plus key right gives 0.
        val left = touchX < 0 || keyLeft || padX < 0 || botX < 0
        val right = touchX > 0 || keyRight || padX > 0 || botX > 0
        return if (left == right) 0 else if (left) -1 else 1
    }

    /** Combined vertical direction (touch OR keyboard OR stick OR autopilot) */
    val dirY: Int get() {
        val up = touchY < 0 || keyUp || padY < 0 || botY < 0
        val down = touchY > 0 || keyDown || padY > 0 || botY > 0
        return if (up == down) 0 else if (up) -1 else 1
    }

    /** "Hold to shoot" — touch FIRE button, keyboard or trigger (the jump stays one-shot). */
    val fireHeld: Boolean get() = touchFire || keyFire || padTrigger

    fun tap(yFraction: Float = 0.5f) { tapY = yFraction; tapped.set(true) }
    fun pressJump() { jumpPress.set(true) }
    fun pressFire() { firePress.set(true) }
    fun pressStart() { startPress.set(true) }
    fun pressUp() { upPress.set(true) }
    fun pressDown() { downPress.set(true) }
    /** Pause was requested (view paused, pressing BACK). */
    fun requestPause() { pauseRequest.set(true) }

    /**
     * getAndSet makes each press observable exactly once, even if the UI thread sets it again
     * right after.
     */
    fun consumeJumpPress(): Boolean = jumpPress.getAndSet(false)
    fun consumeFirePress(): Boolean = firePress.getAndSet(false)
    fun consumeStartPress(): Boolean = startPress.getAndSet(false)
    fun consumePauseRequest(): Boolean = pauseRequest.getAndSet(false)
    fun consumeUpPress(): Boolean = upPress.getAndSet(false)
    fun consumeDownPress(): Boolean = downPress.getAndSet(false)
    fun consumeTap(): Boolean = tapped.getAndSet(false)

    /**
     * Clears pending one-shot events and the latched touch tap.
     * Does not reset the held keyboard/gamepad direction.
     */
    fun clearPresses() {
        // pauseRequest is left alone here, so a pending pause survives this call.
        jumpPress.set(false); firePress.set(false); startPress.set(false)
        upPress.set(false); downPress.set(false); tapped.set(false)
    }

    /**
     * Analog stick / D-pad state from the gamepad. A "fresh" push of the stick
     * up/down turns into one-shots (upPress/downPress); the RT/LT/gas/brake
     * trigger acts as "hold to shoot".
     */
    fun setAxes(x: Float, y: Float, hatX: Float, hatY: Float, trigger: Float) {
        gamepadActive = true
        // Stick values within ±0.4 read as 0, e.g. x = -0.3 with hatX = 0 gives nx = 0. The hat
        // uses 0.5.
        val nx = when { x < -STICK_DEAD_ZONE || hatX < -0.5f -> -1; x > STICK_DEAD_ZONE || hatX > 0.5f -> 1; else -> 0 }
        val ny = when { y < -STICK_DEAD_ZONE || hatY < -0.5f -> -1; y > STICK_DEAD_ZONE || hatY > 0.5f -> 1; else -> 0 }
        // Compared with the previous padY before it is overwritten below, so only a change of
        // direction fires. Going straight from down to up also counts.
        if (ny < 0 && padY >= 0) pressUp()        // stick/D-pad just pushed up
        if (ny > 0 && padY <= 0) pressDown()      // stick/D-pad just pushed down
        padX = nx; padY = ny
        val t = trigger > 0.5f
        // The first frame of the trigger gives one fire press, and padTrigger then keeps fire
        // held.
        if (t && !padTrigger) pressFire()         // just pressed — fire
        padTrigger = t
    }

    companion object {
        /** Analog stick dead zone. */
        const val STICK_DEAD_ZONE = 0.4f
    }

    /**
     * Autopilot directions (-1 / 0 / +1). They take part in dirX/dirY on the
     * same footing as touch/keyboard/stick.
     */
    @Volatile var botX = 0
    @Volatile var botY = 0
}

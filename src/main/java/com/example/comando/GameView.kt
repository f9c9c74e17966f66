package com.example.comando

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView

/**
 * Runs the game loop (its own thread), renders into a [SurfaceView], and
 * forwards touch, key and gamepad input to [Input]. Also drives the [Audio]
 * player and haptic feedback.
 */
class GameView(context: Context, firstLevel: Int = 0, savedLevel: Int = 0)
    : SurfaceView(context), SurfaceHolder.Callback, Runnable {

    /** Called on the main thread when the highest reached level changes. */
    var onProgress: ((maxLevel: Int) -> Unit)? = null

    /** Called on the main thread when the game requests a purchase. */
    var onPurchaseRequested: (() -> Unit)? = null

    internal val input = Input()
    private val controls = Controls()
    /**
     * Starts from the larger of the game's own max and the saved level, so a saved higher level is
     * never lowered.
     */
    internal val game = Game(input, firstLevel).also { it.maxLevel = maxOf(it.maxLevel, savedLevel) }
    private val renderer = Renderer()
    private val audio = Audio(context)

    /**
     * Starts equal to the max so the loop does not report progress on the first frame.
     */
    private var savedMax = game.maxLevel

    @Volatile private var running = false
    private var surfaceReady = false
    private var thread: Thread? = null

    init {
        holder.addCallback(this)
        isFocusable = true      // allow the view to receive key events
        isFocusableInTouchMode = true
    }

    // --- lifecycle ---
    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        requestFocus()
        resume()
    }

    /**
     * The visible width is derived from a fixed 240-unit view height, e.g. 1920x1080 gives 1920 *
     * 240 / 1080, about 426 units. The height is clamped to 1 to avoid dividing by zero.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        controls.layout(width, height)
        // Visible world width for a fixed view height of 240 units.
        game.viewW = width * VIEW_H / height.coerceAtLeast(1)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        pause()
    }

    fun resume() {
        // surfaceCreated also calls resume(), so an early call before the surface exists is a
        // no-op. The running check prevents a second loop thread.
        if (!surfaceReady || running) return   // wait until the surface exists
        running = true
        audio.resume()
        thread = Thread(this, "GameLoop").also { it.start() }
    }

    fun pause() {
        // Cleared before join so the loop exits after its current frame. Audio is paused only once
        // the thread has stopped touching it.
        running = false
        input.requestPause()    // let the game switch to its paused state
        try {
            thread?.join()
        } catch (_: InterruptedException) {
        }
        thread = null
        audio.pause()
    }

    fun release() {
        audio.release()
    }

    /** Handles the back press. Returns true if it was used by pausing. */
    fun onBack(): Boolean {
        if (game.state == State.TITLE) return false   // let the activity leave the game
        input.requestPause()
        // If we are already paused, back also acts as "resume" (like START).
        if (game.state == State.PAUSED) input.pressStart()
        return true
    }

    // --- game loop ---
    override fun run() {
        val dt = 1f / 60f                 // fixed 60-Hz simulation step
        var prev = System.nanoTime()
        var acc = 0f
        while (running) {
            val now = System.nanoTime()
            // Elapsed time is capped at 0.25 s, so after a stall the loop runs at most 15 steps
            // (0.25 / (1/60)) instead of trying to catch up.
            acc += ((now - prev) / 1_000_000_000f).coerceAtMost(0.25f)
            prev = now

            // Leftover time below one step stays in acc for the next frame.
            while (acc >= dt) { game.update(dt); acc -= dt }

            for (s in game.sounds) {
                audio.play(s)
                when (s) {
                    Sound.PLAYER_DIE -> rumble(350, 255)
                    Sound.BIG_EXPLOSION -> rumble(600, 220)
                    Sound.EXPLOSION, Sound.BRIDGE -> rumble(90, 120)
                    else -> {}
                }
            }
            // Cleared after playing so each sound and rumble fires once.
            game.sounds.clear()
            // getAndSet delivers each purchase request once, and listeners run on the main thread
            // via post.
            if (game.purchaseRequest.getAndSet(false)) post { onPurchaseRequested?.invoke() }
            // Report progress only when the highest reached level changes.
            if (game.maxLevel != savedMax) {
                savedMax = game.maxLevel
                // Copied to a local so the posted lambda reports this value, not a later savedMax.
                val lv = savedMax
                post { onProgress?.invoke(lv) }
            }
            audio.setMusic(game.music)
            audio.setSuspended(game.state == State.PAUSED)

            // Render.
            val canvas = if (Build.VERSION.SDK_INT >= 26) holder.lockHardwareCanvas()
                         else holder.lockCanvas()
            // The lock returns null when the surface is not valid; that frame is skipped.
            if (canvas != null) {
                try {
                    renderer.render(canvas, game, input, controls)
                } finally {
                    // In finally so an exception while rendering never leaves the canvas locked.
                    holder.unlockCanvasAndPost(canvas)
                }
            }
        }
    }

    // --- input ---
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.actionMasked
        val lifting = action == MotionEvent.ACTION_UP ||
                      action == MotionEvent.ACTION_CANCEL
        // On UP/CANCEL no pointer is scanned, so everything reads as released.
        var dx = 0; var dy = 0
        var jump = false; var fire = false

        if (!lifting) {
            for (i in 0 until event.pointerCount) {
                // Ignore the fingertip that is leaving (we are in a multi-touch state).
                if (action == MotionEvent.ACTION_POINTER_UP && i == event.actionIndex) continue
                val x = event.getX(i); val y = event.getY(i)
                when (controls.buttonAt(x, y)) {
                    Button.PAD -> {
                        val d = controls.direction(x, y)
                        dx = d.first; dy = d.second
                    }
                    Button.JUMP -> jump = true
                    Button.FIRE -> fire = true
                    // Only the finger that just went down triggers pause, so resting on the button
                    // does not repeat START.
                    Button.PAUSE -> if (i == event.actionIndex &&
                        (action == MotionEvent.ACTION_DOWN ||
                         action == MotionEvent.ACTION_POINTER_DOWN)) input.pressStart()
                }
            }
        }
        // Touching the screen switches back from the gamepad to touch control.
        input.gamepadActive = false
        // The rising edge of the on-screen jump/fire buttons becomes a one-shot press.
        if (jump && !input.touchJump) input.pressJump()
        // Edge detection compares with the previous touch state, so it must run before the fields
        // are overwritten below.
        if (fire && !input.touchFire) input.pressFire()
        input.touchX = dx; input.touchY = dy
        input.touchJump = jump; input.touchFire = fire
        when (action) {
            // Tap position is passed as a 0..1 fraction of the view height.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN ->
                input.tap(event.getY(event.actionIndex) / height.coerceAtLeast(1))
        }
        return true
    }

    private fun isGamepad(event: InputEvent): Boolean =
        event.isFromSource(InputDevice.SOURCE_GAMEPAD) ||
        event.isFromSource(InputDevice.SOURCE_JOYSTICK)

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val action = KeyMap.actionOf(keyCode) ?: return super.onKeyDown(keyCode, event)
        // Only gamepad/joystick keys update the rumble target; keyboard keys leave it alone.
        if (isGamepad(event)) padDeviceId = event.deviceId
        // Keyboard/gamepad is now the active input.
        input.gamepadActive = true
        // Auto-repeat is ignored, so holding a key gives one press.
        if (event.repeatCount == 0) when (action) {     // only the first press
            KeyMap.Action.JUMP -> input.pressJump()
            KeyMap.Action.FIRE -> input.pressFire()
            KeyMap.Action.START -> input.pressStart()
            KeyMap.Action.UP -> input.pressUp()
            KeyMap.Action.DOWN -> input.pressDown()
            else -> {}
        }
        // Repeats also re-add the key; the set keeps it once.
        heldKeys.add(keyCode); updateKeys()
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Unmapped keys go to super, matching onKeyDown.
        KeyMap.actionOf(keyCode) ?: return super.onKeyUp(keyCode, event)
        heldKeys.remove(keyCode); updateKeys()
        return true
    }

    // Several keys can map to the same action (A and DPAD_LEFT), so when one
    // of them is released we must not forget the other that is still held.
    private val heldKeys = HashSet<Int>()

    /**
     * Written on the UI thread and read by rumble() on the loop thread. -1 means no pad has been
     * used yet.
     */
    @Volatile private var padDeviceId: Int = -1

    private fun isActionHeld(action: KeyMap.Action): Boolean =
        heldKeys.any { KeyMap.actionOf(it) == action }

    private fun updateKeys() {
        input.keyLeft = isActionHeld(KeyMap.Action.LEFT)
        input.keyRight = isActionHeld(KeyMap.Action.RIGHT)
        input.keyUp = isActionHeld(KeyMap.Action.UP)
        input.keyDown = isActionHeld(KeyMap.Action.DOWN)
        input.keyFire = isActionHeld(KeyMap.Action.FIRE)
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        // Only joystick move events are handled; everything else goes to the default handler.
        if (!event.isFromSource(InputDevice.SOURCE_JOYSTICK) ||
            event.action != MotionEvent.ACTION_MOVE) {
            return super.onGenericMotionEvent(event)
        }
        padDeviceId = event.deviceId
        // Any of the four trigger axes counts as the trigger.
        val trigger = maxOf(
            event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
            event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
            event.getAxisValue(MotionEvent.AXIS_GAS),
            event.getAxisValue(MotionEvent.AXIS_BRAKE))
        input.setAxes(
            event.getAxisValue(MotionEvent.AXIS_X),
            event.getAxisValue(MotionEvent.AXIS_Y),
            event.getAxisValue(MotionEvent.AXIS_HAT_X),
            event.getAxisValue(MotionEvent.AXIS_HAT_Y),
            trigger)
        return true
    }

    /** Vibrates the last used gamepad when it has a vibrator. */
    private fun rumble(ms: Long, amplitude: Int) {
        // Returns when no pad is known or it is disconnected.
        val device = InputDevice.getDevice(padDeviceId) ?: return
        try {
            val vibrator = if (Build.VERSION.SDK_INT >= 31)
                device.vibratorManager.defaultVibrator else device.vibrator
            if (!vibrator.hasVibrator()) return
            // Amplitude must be 1..255; the values used here are within that range.
            if (Build.VERSION.SDK_INT >= 26)
                vibrator.vibrate(VibrationEffect.createOneShot(ms, amplitude))
            else vibrator.vibrate(ms)
        } catch (_: RuntimeException) {
            // Vibration not available — nothing to do.
        }
    }
}

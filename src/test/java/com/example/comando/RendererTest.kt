/*
 * Renders Game states into 854×480 bitmaps through Renderer, with no activity involved, and
 * inspects the pixels. The Game is driven directly through Input calls and game.run(dt) steps.
 * Controls are laid out to the bitmap size, so control positions map straight onto pixels. frame()
 * allocates a new bitmap on each call, so every shot stays a separate image that can be compared.
 */
package com.example.comando

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RendererTest {
    private val input = Input()
    /**
     * This is a var because everyStateDrawsItsScreen swaps in a new licensed game for the last
     * state.
     */
    private var game = Game(input)
    private val renderer = Renderer()
    private val controls = Controls().apply { layout(W, H) }

    private fun frame(): Bitmap =
        Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888).also { renderer.render(Canvas(it), game, input, controls) }

    /**
     * This counts the distinct ARGB values in the bitmap. More than 8 is taken as proof that a
     * screen was drawn.
     */
    private fun colours(b: Bitmap): Int {
        val px = IntArray(W * H).also { b.getPixels(it, 0, W, 0, 0, W, H) }
        return px.toSet().size
    }

    @Test
    fun everyStateDrawsItsScreen() {
        val shots = HashMap<State, Bitmap>()
        fun shot() { shots[game.state] = frame() }
        // Each following step pushes the game into a further state and records it. Shots are keyed
        // by state, so a repeated state overwrites its earlier shot.
        shot()
        input.pressStart(); game.run(0.1f); shot()
        game.run(0.7f); input.pressStart(); game.run(0.1f); shot()
        input.requestPause(); game.run(0.1f); shot()
        input.pressStart(); game.run(0.1f)
        // Invincibility keeps the player alive while the boss is destroyed and the following 4.3 s
        // run.
        game.invincible = true
        game.destroyBoss(); shot()
        game.run(4.3f); shot()
        game.run(0.9f); input.pressDown(); input.pressStart(); game.run(0.1f)
        // With one life, killPlayer(true) followed by 1.7 s of play must reach the state captured
        // there.
        game.startPlaying(); game.invincible = false; game.lives = 1; game.killPlayer(true); game.run(1.7f); shot()
        game = Game(input).apply { licensed = true; play(7); invincible = true; destroyBoss(); run(4.3f) }; shot()

        // Every State entry must have been reached by the sequence above.
        assertEquals(State.entries.toSet(), shots.keys)
        for ((state, b) in shots) assertTrue("$state draws", colours(b) > 8)
        assertFalse(shots[State.TITLE]!!.sameAs(shots[State.PAUSED]))
    }

    @Test
    fun theHighlightedOptionIsDrawnInTheBandWhereATapPicksIt() {
        // One DOWN press with one 60 Hz step moves menuIndex from 0 to 1.
        input.pressDown(); game.run(1f / 60f)
        assertEquals(1, game.menuIndex)
        val b = frame()
        val x = (W * 0.22f).toInt()
        // The highlighted colour is tested at 22% of the width: red above 150 and blue below 80.
        fun highlighted(y: Float) = b.getPixel(x, (y * H).toInt()).let { Color.red(it) > 150 && Color.blue(it) < 80 }
        assertTrue(highlighted(game.optionY(1, 2)))
        assertFalse(highlighted(game.optionY(0, 2)))

        // A tap at option 1's height, out of 2 options, must set purchaseRequest. This shows that
        // the drawn band and the tap band agree.
        input.tap(game.optionY(1, 2)); game.run(1f / 60f)
        assertTrue(game.purchaseRequest.get())
    }

    @Test
    fun touchControlsAreDrawnOnlyWhileNoGamepadIsActive() {
        game.startPlaying()
        // The pixel 5 px above the jump control's centre must change once a gamepad is marked
        // active.
        val touch = frame().getPixel(controls.jump.x.toInt(), controls.jump.y.toInt() - 5)
        input.gamepadActive = true
        val pad = frame().getPixel(controls.jump.x.toInt(), controls.jump.y.toInt() - 5)
        assertNotEquals(touch, pad)
    }

    private companion object {
        /**
         * These are the landscape bitmap size used by frame(), colours() and Controls.layout.
         */
        const val W = 854
        const val H = 480
    }
}

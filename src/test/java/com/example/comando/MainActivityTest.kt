/*
 * Robolectric tests that launch the app from its launcher intent and drive MainActivity with key
 * events, then read the GameView's game state, its drawn frames and the saved preferences. Every
 * test begins with start(). start() records the controller in started so that stop() can tear it
 * down after the test. It also binds surface, so frames can only be read after start() has run.
 * Game changes happen on the running loop, so the tests wait on conditions rather than asserting
 * straight after a key press.
 */
package com.example.comando

import android.app.Activity
import android.content.Context
import android.view.KeyEvent
import android.view.ViewGroup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BitmapSurface::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val started = ArrayList<ActivityController<out Activity>>()
    /**
     * This is set by start(), and a second start() replaces it. Reading it before start() throws,
     * because it is lateinit.
     */
    private lateinit var surface: BitmapSurface.BitmapHolder

    /**
     * Activities that a test has already destroyed itself are skipped. This avoids running the
     * pause/stop/destroy sequence a second time on them.
     */
    @After
    fun stop() = started.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }

    /** Starts the app from its launcher intent, with the surface a device gives it. */
    private fun start(): Pair<Activity, GameView> {
        val controller = launch()
        started.add(controller)
        // The GameView is expected to be the first child of the content frame. If any other view
        // sits there, the cast throws.
        val view = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as GameView
        surface = BitmapSurface.create(view)
        return controller.get() to view
    }

    /**
     * This sends a whole press, key down followed by key up, through the activity's normal
     * dispatch.
     */
    private fun Activity.press(code: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    @Test
    fun startingShowsTheTitleWithTheGameLoopRunning() {
        val (activity, view) = start()
        assertTrue(activity is MainActivity)
        assertEquals(State.TITLE, view.game.state)
        // Waiting until game time passes 0.3 makes sure the loop has drawn frames. The pixel at
        // mid-width and 24% of the height must not be fully transparent.
        waitFor { view.game.time > 0.3f }
        val frame = surface.frame()
        assertTrue("the title is drawn", frame.getPixel(frame.width / 2, (frame.height * 0.24f).toInt()) != 0)
    }

    @Test
    fun theHighestLevelReachedIsSavedAndComesBackAtTheNextStart() {
        val (activity, view) = start()
        // The level is changed between pause and resume. The test then waits on the stored
        // preference rather than on the call itself.
        started.single().pause()
        view.game.startLevel(2)
        started.single().resume()
        val prefs = app.getSharedPreferences("progreso", Context.MODE_PRIVATE)
        waitFor { prefs.getInt("maxLevel", 0) == 2 }
        // A full teardown makes the next start() a new activity, which has to load maxLevel from
        // the "progreso" preferences.
        started.single().pause().stop().destroy()
        assertTrue(activity.isDestroyed)

        val (_, next) = start()
        assertEquals(2, next.game.maxLevel)
        // With a licence the second title option offers to continue. A saved maxLevel of 2 is
        // shown as level 3.
        next.game.licensed = true
        assertEquals("CONTINUAR: NIVEL 3", next.game.titleOptions()[1])
    }

    @Test
    fun unlockingFromTheTitleOpensTheActivationScreenAndOnlyAValidLicenceUnlocks() {
        val (activity, view) = start()
        // DOWN then ENTER picks the second title option, which must start ActivationActivity for a
        // result.
        activity.press(KeyEvent.KEYCODE_DPAD_DOWN)
        activity.press(KeyEvent.KEYCODE_ENTER)
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ActivationActivity::class.java.name, request.intent.component!!.className)

        // RESULT_OK with null data carries no licence, so the game must stay locked and on the
        // title.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertFalse(view.game.licensed)
        assertEquals(State.TITLE, view.game.state)
    }

    @Test
    fun keysReachTheGameAndBackPausesAGameInPlay() {
        val (activity, view) = start()
        activity.press(KeyEvent.KEYCODE_ENTER)
        waitFor { view.game.state == State.INTRO }
        waitFor { view.game.state == State.PLAYING }
        val x = view.game.player.x
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        // Holding right must move the player more than 20 px, and releasing it must reset dirX to
        // 0.
        waitFor { view.game.player.x > x + 20f }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(0, view.input.dirX)

        // BACK during play pauses the game instead of finishing the activity, and a second BACK
        // resumes play.
        activity.press(KeyEvent.KEYCODE_BACK)
        waitFor { view.game.state == State.PAUSED }
        assertFalse(activity.isFinishing)
        activity.press(KeyEvent.KEYCODE_BACK)
        waitFor { view.game.state == State.PLAYING }

        activity.press(KeyEvent.KEYCODE_P)
        waitFor { view.game.state == State.PAUSED }
        // From the pause screen, S followed by ENTER must lead back to the title. There, BACK
        // finishes the activity.
        activity.press(KeyEvent.KEYCODE_S)
        activity.press(KeyEvent.KEYCODE_ENTER)
        waitFor { view.game.state == State.TITLE }
        activity.press(KeyEvent.KEYCODE_BACK)
        assertTrue("BACK on the title leaves the app", activity.isFinishing)
    }
}

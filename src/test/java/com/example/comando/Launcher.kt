package com.example.comando

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import com.example.comando.stubs.LicenseServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the game in Robolectric as a device would, for the README's start
 * command: the licence stand-in, the launcher activity from its launcher
 * intent, GameView's surface and loop. Then it presses the keys in -Dkeys in
 * turn ("NAME" taps it, "NAME:2.5" holds it 2.5 s; names as in KeyEvent,
 * without KEYCODE_) and writes the screen to -Dscreen (a PNG).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BitmapSurface::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    /**
     * game is the launched activity, and front is whichever screen receives the keys.
     */
    private lateinit var game: Activity
    private lateinit var front: Activity

    @Test
    fun play() {
        val server = LicenseServer()
        // The property is set before launch so the activity's licence check reaches this server.
        System.setProperty("comando.licenseServer", server.url)
        val controller = launch()
        game = controller.get()
        front = game
        val view = game.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as GameView
        val holder = BitmapSurface.create(view)
        // This gives the title one second to come up before keys are sent.
        wait(1.0)
        for (key in (System.getProperty("keys") ?: "").split(' ').filter { it.isNotBlank() }) {
            val name = key.substringBefore(':')
            val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
            require(code != KeyEvent.KEYCODE_UNKNOWN) { "Unknown key: $name" }
            front.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            // Without a ':' the key is held for 0.1 s.
            wait(key.substringAfter(':', "0.1").toDouble())
            front.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            // The 0.6 s after release lets the game react before its state is printed.
            wait(0.6)
            val g = view.game
            println("$key -> ${front.javaClass.simpleName}, ${g.state}, level ${g.levelIndex + 1}, " +
                "score ${g.score}, lives ${g.lives}, x ${g.player.x.toInt()}, weapon ${g.player.weapon}")
        }
        // The game's frames are in the surface bitmap; any other activity is drawn from its own
        // view tree.
        val screen = if (front === game) holder.frame() else {
            val root = front.window.decorView
            Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        }
        val out = File(System.getProperty("screen") ?: "target/screen.png")
        out.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${out.absolutePath}")
        // Driving the lifecycle to destroy stops the view's loop before the server goes down.
        controller.pause().stop().destroy()
        server.stop()
    }

    /**
     * Lets the game's own loop run for [seconds] while the main thread handles
     * what it posts, and brings to the front the screen that it opens or leaves.
     */
    private fun wait(seconds: Double) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(16)
        }
        // An activity started for result, such as activation, becomes the front one.
        shadowOf(front).nextStartedActivityForResult?.let { front = launch(it.intent).get() }
        // A finished screen hands the front back to the game.
        if (front.isFinishing) front = game
    }
}

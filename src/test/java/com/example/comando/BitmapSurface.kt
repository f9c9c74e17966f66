package com.example.comando

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSurfaceView
import java.util.concurrent.locks.ReentrantLock

/**
 * The surface a device gives GameView: Robolectric's own holder never creates
 * its surface and has no lockHardwareCanvas, so this one draws into a Bitmap.
 */
@Implements(SurfaceView::class)
class BitmapSurface : ShadowSurfaceView() {
    val holder = BitmapHolder()

    @Implementation
    override fun getHolder(): SurfaceHolder = holder

    class BitmapHolder : FakeSurfaceHolder() {
        /**
         * The frame is a fixed 854x480; create() reports this size to the view.
         */
        val bitmap: Bitmap = Bitmap.createBitmap(854, 480, Bitmap.Config.ARGB_8888)
        /**
         * The lock is held from lockCanvas to unlockCanvasAndPost, so frame() never copies a
         * half-drawn frame.
         */
        private val lock = ReentrantLock()

        /**
         * The lock is released only in unlockCanvasAndPost; a drawer that never posts blocks
         * frame().
         */
        override fun lockCanvas(): Canvas { lock.lock(); return Canvas(bitmap) }
        /**
         * Hardware and software canvases draw into the same bitmap.
         */
        override fun lockHardwareCanvas(): Canvas = lockCanvas()
        override fun unlockCanvasAndPost(canvas: Canvas) = lock.unlock()

        /** A copy of the last frame drawn. */
        fun frame(): Bitmap { lock.lock(); try { return bitmap.copy(Bitmap.Config.ARGB_8888, false) } finally { lock.unlock() } }
    }

    companion object {
        /** Creates the view's surface as a device would, which starts its game loop. */
        fun create(view: GameView): BitmapHolder {
            // Robolectric's MediaPlayer plays only the data sources it knows.
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
            val holder = Shadow.extract<BitmapSurface>(view).holder
            // surfaceCreated comes before the size change, in the order a device reports them.
            for (cb in holder.callbacks) cb.surfaceCreated(holder)
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, holder.bitmap.width, holder.bitmap.height)
            return holder
        }
    }
}

/** Builds the activity that [intent] names (by default the app's launcher intent), as a device starts it. */
fun launch(
    intent: Intent = RuntimeEnvironment.getApplication().let { it.packageManager.getLaunchIntentForPackage(it.packageName)!! }
): ActivityController<out Activity> =
    Robolectric.buildActivity(
        Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()

/** Handles what the app's threads post to the main thread until [cond] holds (10 s at most). */
fun waitFor(cond: () -> Boolean) {
    val end = System.nanoTime() + 10_000_000_000L
    while (!cond()) {
        assertTrue("timed out", System.nanoTime() < end)
        // This runs the messages queued on the main looper, so callbacks posted from other threads
        // are handled.
        shadowOf(RuntimeEnvironment.getApplication().mainLooper).idle()
        // The short sleep lets the game's own threads advance between checks.
        Thread.sleep(10)
    }
}

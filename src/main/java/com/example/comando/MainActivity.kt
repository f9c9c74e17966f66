/*
 * Builds a full-screen GameView that starts from the "maxLevel" stored in the "progreso"
 * preferences, tells its game whether the stored licence is valid, and writes each progress report
 * back to that key. A purchase request from the game opens ActivationActivity for a result. On
 * RESULT_OK the licence is read again through a new Licensing, so the game unlocks without a
 * restart. The view is resumed after the activity and paused and released before it.
 */
package com.example.comando

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/** Arranca el juego: un GameView a pantalla completa, con el progreso y la licencia. */
class MainActivity : Activity() {

    private lateinit var view: GameView
    private val prefs by lazy { getSharedPreferences("progreso", MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        view = GameView(this, savedLevel = prefs.getInt("maxLevel", 0))
        view.game.licensed = Licensing(this).licensed
        view.onProgress = { prefs.edit().putInt("maxLevel", it).apply() }
        view.onPurchaseRequested = {
            startActivityForResult(Intent(this, ActivationActivity::class.java), ACTIVATE)
        }
        setContentView(view)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ACTIVATE && resultCode == RESULT_OK) view.game.licensed = Licensing(this).licensed
    }

    override fun onResume() { super.onResume(); view.resume() }

    override fun onPause() { view.pause(); super.onPause() }

    override fun onDestroy() { view.release(); super.onDestroy() }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The default back handling runs only when view.onBack returns false.
        if (!view.onBack()) super.onBackPressed()
    }

    private companion object {
        const val ACTIVATE = 1
    }
}

/*
 * Builds the activation screen entirely in code, with no layout resources, from a few small view
 * helpers that share one dp-to-pixel converter. The email and licence fields start with whatever
 * Licensing currently holds. The Activar button leads to doActivate, which checks the input
 * locally, then calls Licensing.activate on a background thread and shows the result back on the
 * UI thread. All lateinit views are assigned in onCreate before any click can reach doActivate or
 * showStatus.
 */
package com.example.comando

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

/**
 * Pantalla de activación — la versión completa desbloquea los niveles 2-8.
 * Sin los datos (correo + licencia) el juego sigue jugable: solo el nivel 1.
 */
class ActivationActivity : Activity() {

    private lateinit var licensing: Licensing
    private lateinit var email: EditText
    private lateinit var code: EditText
    private lateinit var activate: Button
    private lateinit var progress: ProgressBar
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        licensing = Licensing(this)

        // Converts density-independent units to whole pixels using the screen density. For
        // example, at density 2.0, dp(24) becomes 48 px, and toInt truncates any fraction. It is
        // passed to each helper so they share the same conversion.
        val dp = { dp: Int ->
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics
            ).toInt()
        }

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(dp(24), dp(40), dp(24), dp(32))

        // The apply block runs after text() has set white, so the title ends up amber.
        root.addView(text(dp, "COMANDO CÓNDOR", 28f, Color.WHITE, true).apply { setTextColor(Color.parseColor("#FFC107")) })
        root.addView(text(dp, "Desbloquea la aventura completa", 18f, Color.WHITE, true))
        root.addView(
            text(
                dp,
                "El nivel 1 (Selva del Chocó) es gratis. Con la versión completa juegas los 8 " +
                    "niveles: Sierra Nevada, Salto del Tequendama, Chicamocha, Nevado del Ruiz, " +
                    "Guatapé, la Tatacoa y el Cerro Machín.",
                15f, Color.parseColor("#B0BEC5")
            )
        )

        root.addView(gap(dp, 12))
        root.addView(text(dp, "¿Ya compraste? Escribe tu correo y tu licencia:", 15f))

        email = field(dp, "Correo", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        email.setText(licensing.email)
        root.addView(email)

        root.addView(gap(dp, 10))
        code = field(dp, "Licencia (CC-XXXX-XXXX-XXXX)", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        code.setText(licensing.code)
        root.addView(code)

        root.addView(gap(dp, 14))
        activate = button(dp, "Activar", primary = true) { doActivate() }
        root.addView(activate)

        progress = ProgressBar(this).apply { visibility = View.GONE }
        root.addView(progress)
        status = text(dp, "", 15f)
        root.addView(status)

        // This only changes the message shown; the fields and the Activar button work as usual.
        if (licensing.expired) {
            status.text = "Tu licencia necesita renovarse: conéctate a internet y pulsa ACTIVAR."
            status.setTextColor(Color.parseColor("#FFD54F"))
        }

        root.addView(gap(dp, 18))
        root.addView(text(dp, "¿Aún no la tienes?", 15f, Color.parseColor("#B0BEC5")))
        root.addView(button(dp, "Comprar versión completa", primary = false) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(licensing.purchaseUrl)))
        })
        root.addView(gap(dp, 10))
        root.addView(button(dp, "Volver al juego", primary = false) { finish() })

        val scroll = ScrollView(this)
        scroll.setBackgroundColor(Color.parseColor("#101418"))
        // Stretches root to at least the visible height even when its content is shorter.
        scroll.isFillViewport = true
        scroll.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Pads the scroll view by the top and bottom system insets so content stays clear of the
        // status and navigation bars. The insets are then returned unchanged.
        scroll.setOnApplyWindowInsetsListener { v, insets ->
            v.setPadding(0, insets.systemWindowInsetTop, 0, insets.systemWindowInsetBottom)
            insets
        }
        // Gravity is read when the view is laid out, so setting it after the children were added
        // still applies to them.
        root.gravity = Gravity.CENTER_HORIZONTAL
        setContentView(scroll)
    }

    /**
     * Defaults to white, non-bold text, with 6 dp of vertical padding so stacked labels don't
     * touch.
     */
    private fun text(dp: (Int) -> Int, s: String, size: Float, color: Int = Color.WHITE, bold: Boolean = false): TextView =
        TextView(this).apply {
            text = s
            textSize = size
            setTextColor(color)
            if (bold) typeface = Typeface.DEFAULT_BOLD
            setPadding(0, dp(6), 0, dp(6))
        }

    private fun field(dp: (Int) -> Int, hint: String, type: Int): EditText =
        EditText(this).apply {
            this.hint = hint
            inputType = type
            setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#78909C"))
            textSize = 18f
            setSingleLine(true)
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#0B0F13"))
                setStroke(dp(1), Color.parseColor("#455A64"))
                cornerRadius = dp(10).toFloat()
            }
            setPadding(dp(14), dp(12), dp(14), dp(12))
        }

    private fun button(dp: (Int) -> Int, label: String, primary: Boolean, onClick: () -> Unit): Button =
        Button(this).apply {
            text = label
            textSize = 17f
            typeface = Typeface.DEFAULT_BOLD
            isAllCaps = true
            setTextColor(if (primary) Color.parseColor("#3E1400") else Color.WHITE)
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                if (primary) intArrayOf(Color.parseColor("#FFD54F"), Color.parseColor("#E65100"))
                else intArrayOf(Color.parseColor("#37474F"), Color.parseColor("#263238"))
            ).apply { cornerRadius = dp(12).toFloat() }
            setOnClickListener { onClick() }
        }

    /**
     * A spacer 1 px wide and h dp tall; its LinearLayout params assume the parent is root.
     */
    private fun gap(dp: (Int) -> Int, h: Int): View =
        View(this).apply { layoutParams = LinearLayout.LayoutParams(1, dp(h)) }

    private fun doActivate() {
        val e = email.text.toString()
        val c = code.text.toString()
        // A cheap local check that avoids a network call. It needs an "@" and at least 8
        // characters, so "CC-1234" (7 characters) is rejected here.
        if (!e.contains("@") || c.length < 8) {
            showStatus("Escribe tu correo y tu licencia completa.", false)
            return
        }
        // Disabling the button stops a second tap from starting a parallel activation while one is
        // running.
        activate.isEnabled = false
        progress.visibility = View.VISIBLE
        showStatus("Comprobando…", true)
        // Runs Licensing.activate off the UI thread. Views may only be touched on the main thread,
        // so the result is applied through runOnUiThread.
        Thread {
            val r = licensing.activate(e, c)
            runOnUiThread {
                activate.isEnabled = true
                progress.visibility = View.GONE
                showStatus(r.message, r.ok)
                if (r.ok) {
                    setResult(Activity.RESULT_OK)
                    // RESULT_OK reaches a caller that used startActivityForResult. The 1200 ms
                    // delay leaves the success message visible before the screen closes.
                    status.postDelayed({ finish() }, 1200)
                }
            }
        }.start()
    }

    /**
     * Green when ok is true, otherwise red. "Comprobando…" also uses green.
     */
    private fun showStatus(message: String, ok: Boolean) {
        status.text = message
        status.setTextColor(Color.parseColor(if (ok) "#69F0AE" else "#FF5252"))
    }
}

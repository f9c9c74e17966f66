/*
 * Drives ActivationActivity and Licensing under Robolectric against a local LicenseServer whose
 * URL goes in the "comando.licenseServer" property, which Licensing reads in place of BuildConfig.
 * Views are found by walking the window's decor view tree: buttons by their label, messages by any
 * non-button TextView that contains the text. The tests cover refusal before any request, a server
 * refusal, an unreachable server, the renewal notice, the purchase link and a licence whose
 * signature does not verify.
 */
package com.example.comando

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.example.comando.stubs.LicenseServer
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class ActivationActivityTest {
    /**
     * The property is set while the test instance is built, before any Licensing exists, because
     * each Licensing reads it only once, in its field initialiser.
     */
    private val server = LicenseServer().also { System.setProperty("comando.licenseServer", it.url) }
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() {
        server.stop()
        System.clearProperty("comando.licenseServer")
    }

    private fun open() = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()

    /**
     * Depth-first list of v followed by all of its descendants.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun ActivationActivity.all() = views(window.decorView)
    private fun ActivationActivity.fields() = all().filterIsInstance<EditText>()
    private fun ActivationActivity.button(label: String) = all().filterIsInstance<Button>().first { it.text == label }
    private fun ActivationActivity.shows(text: String) = all().any { it is TextView && it !is Button && it.text.contains(text) }

    private fun store(vararg values: Pair<String, String>) {
        val edit = app.getSharedPreferences("licencia", Context.MODE_PRIVATE).edit()
        for ((k, v) in values) edit.putString(k, v)
        // commit writes synchronously, so a Licensing or activity created right after sees these
        // values.
        edit.commit()
    }

    /** A licence as the server would grant it, with a signature that is not the game's. */
    private fun forged(expiry: Long): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        // The data carry a readable "exp", so expiryOf succeeds and only the signature check can
        // reject the licence.
        return enc.encodeToString("{\"exp\":$expiry}".toByteArray()) + "." + enc.encodeToString(ByteArray(70) { 7 })
    }

    @Test
    fun anIncompleteEntryIsRefusedOnTheScreenWithoutARequest() {
        val a = open()
        // The first two EditTexts in tree order are taken as email and licence.
        val (email, code) = a.fields()
        email.setText("jugador@example.com"); code.setText("CC-12")
        a.button("Activar").performClick()
        assertTrue(a.shows("Escribe tu correo y tu licencia completa."))
        email.setText("jugador"); code.setText("CC-1234-5678-9012")
        a.button("Activar").performClick()
        assertTrue(a.shows("Escribe tu correo y tu licencia completa."))
        // Each attempt has one malformed field, and neither may reach the server.
        assertEquals(0, server.requests.get())
    }

    @Test
    fun aCompleteEntryReachesTheServerAndItsRefusalIsShown() {
        val a = open()
        val (email, code) = a.fields()
        email.setText("jugador@example.com"); code.setText("CC-1234-5678-9012")
        val activate = a.button("Activar")
        activate.performClick()
        assertFalse(activate.isEnabled)
        // The button stays disabled while the request runs off the main thread. waitFor handles
        // main-looper tasks until the button is enabled again, which marks the answer as shown.
        waitFor { activate.isEnabled }
        assertEquals(1, server.requests.get())
        assertTrue(a.shows("No hay ninguna compra de jugador@example.com con esa licencia."))
        assertFalse(a.isFinishing)
        // activate saves email and code before it sends the request, so a new screen shows them
        // even after a refusal.
        assertEquals(listOf("jugador@example.com", "CC-1234-5678-9012"), open().fields().map { it.text.toString() })
    }

    @Test
    fun aServerOutOfReachGivesItsOwnMessageNeverOk() {
        System.setProperty("comando.licenseServer", server.url)
        // With the server stopped, the connection throws an IOException, and activate turns that
        // into its own message instead of reading an answer.
        server.stop()
        val r = Licensing(app).activate("jugador@example.com", "CC-1234-5678-9012")
        assertFalse(r.ok)
        assertEquals("No se pudo conectar con el servidor de licencias.", r.message)
    }

    @Test
    fun aStoredExpiredLicenceShowsTheRenewalNotice() {
        assertFalse(open().shows("renovarse"))
        // expired checks only "exp" and not the signature, so a licence that ended one second ago
        // shows the notice even though it would never count as licensed.
        store("license" to forged(System.currentTimeMillis() - 1000))
        assertTrue(open().shows("Tu licencia necesita renovarse"))
    }

    @Test
    fun buyingOpensThePurchasePageAndBackReturnsToTheGame() {
        val a = open()
        a.button("Comprar versión completa").performClick()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("${server.url}/comprar", intent.dataString)
        a.button("Volver al juego").performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun aLicenceWhoseSignatureDoesNotVerifyIsNotAccepted() {
        // It is valid for another day (86,400,000 ms), so only the signature keeps licensed false.
        store("license" to forged(System.currentTimeMillis() + 86_400_000L))
        assertFalse(Licensing(app).licensed)

        val granting = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // This server grants the licence with ok true, so activate gets as far as its own verified
        // check.
        granting.createContext("/activar") { ex ->
            val body = "{\"ok\":true,\"license\":\"${forged(System.currentTimeMillis() + 86_400_000L)}\"}".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        granting.start()
        try {
            System.setProperty("comando.licenseServer", "http://${granting.address.address.hostAddress}:${granting.address.port}")
            // Overwrites the licence stored above, so the last assertion shows that activate
            // stored nothing.
            store("license" to "")
            val r = Licensing(app).activate("jugador@example.com", "CC-1234-5678-9012")
            assertFalse(r.ok)
            assertEquals("La licencia recibida no es válida.", r.message)
            assertFalse(Licensing(app).licensed)
        } finally {
            granting.stop(0)
        }
    }
}

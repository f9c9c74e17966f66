package com.example.comando

import android.content.Context
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Licencia de la versión completa. Activa correo + licencia contra el servidor
 * de licencias y guarda la licencia que concede: "datos.firma" en base64url,
 * con los datos en JSON (su caducidad en "exp", milisegundos) firmados con la
 * clave privada cuya pública es [BuildConfig.LICENSE_PUBLIC_KEY].
 */
class Licensing(context: Context) {

    class Result(val ok: Boolean, val message: String)

    private val prefs = context.getSharedPreferences("licencia", Context.MODE_PRIVATE)

    /** El servidor: BuildConfig, salvo que la propiedad "comando.licenseServer" apunte a otro. */
    private val server = System.getProperty("comando.licenseServer") ?: BuildConfig.LICENSE_SERVER

    val email: String get() = prefs.getString("email", "") ?: ""
    val code: String get() = prefs.getString("code", "") ?: ""
    val purchaseUrl: String get() = "$server/comprar"

    private val license: String? get() = prefs.getString("license", null)

    /** La licencia guardada tiene firma válida y está vigente: niveles 2-8 desbloqueados. */
    val licensed: Boolean
        get() = license?.let { verified(it) && (expiryOf(it) ?: 0L) > System.currentTimeMillis() } ?: false

    /** La licencia guardada (aceptada al activarla) ya caducó: hay que renovarla. */
    val expired: Boolean get() = license?.let { expiryOf(it) }?.let { it <= System.currentTimeMillis() } ?: false

    /** Pide la licencia al servidor (bloquea: llamar fuera del hilo de la UI). */
    fun activate(email: String, code: String): Result {
        prefs.edit().putString("email", email).putString("code", code).apply()
        val answer = try {
            post("$server/activar", "email=${enc(email)}&code=${enc(code)}&app=${enc(BuildConfig.APPLICATION_ID)}")
        } catch (e: IOException) {
            return Result(false, "No se pudo conectar con el servidor de licencias.")
        }
        val license = answer.optString("license")
        if (!answer.optBoolean("ok") || license.isEmpty())
            return Result(false, answer.optString("message", "La licencia no fue aceptada."))
        if (!verified(license) || expiryOf(license) == null) return Result(false, "La licencia recibida no es válida.")
        prefs.edit().putString("license", license).apply()
        return Result(true, answer.optString("message", "¡Licencia activada! Ya puedes jugar los 8 niveles."))
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun post(url: String, body: String): JSONObject {
        val con = URL(url).openConnection() as HttpURLConnection
        try {
            con.requestMethod = "POST"
            con.connectTimeout = 10_000
            con.readTimeout = 10_000
            con.doOutput = true
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            con.outputStream.use { it.write(body.toByteArray()) }
            val stream = if (con.responseCode < 400) con.inputStream else con.errorStream
                ?: throw IOException("HTTP ${con.responseCode}")
            val text = stream.bufferedReader().use { it.readText() }
            return try { JSONObject(text) } catch (e: Exception) { throw IOException(e) }
        } finally {
            con.disconnect()
        }
    }

    /** Caducidad (ms) que lleva [license] en sus datos, o null si no la lleva. */
    private fun expiryOf(license: String): Long? = try {
        JSONObject(String(Base64Url.decode(license.substringBefore('.')))).getLong("exp")
    } catch (e: Exception) {
        null
    }

    /** La firma de [license] se verifica con la clave pública del juego. */
    private fun verified(license: String): Boolean = try {
        val (data, sig) = license.split('.').also { require(it.size == 2) }
        val key = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64Url.decodeStd(BuildConfig.LICENSE_PUBLIC_KEY)))
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(key)
        verifier.update(data.toByteArray())
        verifier.verify(Base64Url.decode(sig))
    } catch (e: Exception) {
        false
    }
}

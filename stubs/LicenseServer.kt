/*
 * STAND-IN for the Comando Cóndor licence server, which can't be had here.
 * A small HTTP server on this machine's loopback that receives the activation
 * request (POST /activar with email, code and app) and always refuses it: it
 * grants no licence and signs nothing. Tests and the launcher start it and point
 * the "comando.licenseServer" setting at [url].
 */
package com.example.comando.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicInteger

class LicenseServer {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Activation requests received so far. */
    val requests = AtomicInteger()

    val url: String get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        server.createContext("/activar") { ex ->
            requests.incrementAndGet()
            val form = ex.requestBody.bufferedReader().readText().split('&').associate {
                val kv = it.split('=', limit = 2)
                kv[0] to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
            }
            val email = (form["email"] ?: "").replace("\\", "\\\\").replace("\"", "\\\"")
            val body = "{\"ok\":false,\"message\":\"No hay ninguna compra de $email con esa licencia.\"}"
                .toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(403, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}

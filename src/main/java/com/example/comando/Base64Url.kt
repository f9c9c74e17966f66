/*
 * Decodes base64url by mapping '-' and '_' to '+' and '/' and then running a standard decoder that
 * collects 6-bit values into bytes.
 */
package com.example.comando

import java.io.ByteArrayOutputStream

/** Base64url sin relleno + base64 estándar con relleno, sin dependencias. */
object Base64Url {
    private const val STD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    fun decode(s: String): ByteArray = decodeStd(s.replace('-', '+').replace('_', '/'))

    fun decodeStd(s: String): ByteArray {
        // Padding is stripped, so padded and unpadded input both decode.
        val clean = s.trim().trimEnd('=')
        val out = ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (c in clean) {
            val v = STD.indexOf(c)
            require(v >= 0) { "Base64 no válido" }
            // For "TWE", the values 19, 22 and 4 give the bytes 77 and 97, and the 2 leftover bits
            // are dropped.
            buffer = (buffer shl 6) or v
            bits += 6
            if (bits >= 8) {
                bits -= 8
                out.write((buffer shr bits) and 0xFF)
            }
        }
        return out.toByteArray()
    }
}

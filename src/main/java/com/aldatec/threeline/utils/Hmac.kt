/*
 * Computes a keyed HMAC of a string or byte-array message and returns it as hex. Both overloads
 * build the key and Mac the same way and share one formatter.
 */
package com.aldatec.threeline.utils

import java.util.Formatter
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object Hmac {

    fun digest(msg: String, key: String, alg: String = "HmacSHA256"): String {
        // The key string, like the string message below, is turned into bytes with the platform
        // default charset.
        val sk = SecretKeySpec(key.toByteArray(), alg)
        val mac = Mac.getInstance(alg)
        mac.init(sk)
        return format(mac.doFinal(msg.toByteArray()))
    }

    fun digest(msg: ByteArray, key: String, alg: String = "HmacSHA256"): String {
        val sk = SecretKeySpec(key.toByteArray(), alg)
        val mac = Mac.getInstance(alg)
        mac.init(sk)
        return format(mac.doFinal(msg))
    }

    // Lowercase hex encoding, two digits per byte
    private fun format(bytes: ByteArray): String {
        val formatter = Formatter()
        // On a negative byte, %02x still prints two digits: -1 becomes ff. So a 32-byte SHA-256
        // result gives 64 characters.
        bytes.forEach { b -> formatter.format("%02x", b) }
        return formatter.toString()
    }
}

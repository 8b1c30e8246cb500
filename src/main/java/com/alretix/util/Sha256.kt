package com.alretix.util

import java.security.MessageDigest

/**
 * SHA-256 of the UTF-8 bytes of this text, as 64 lower-case hex digits. Passwords travel to the
 * account backend in this form.
 */
fun String.toSha256(): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8))
    val hex = StringBuilder(digest.size * 2)
    for (b in digest) {
        hex.append(String.format("%02x", b.toInt() and 0xff))
    }
    return hex.toString()
}

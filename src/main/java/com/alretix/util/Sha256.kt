package com.alretix.util

import com.alretix.core.security.CryptLib

/**
 * SHA-256 of the UTF-8 bytes of this text, as 64 lower-case hex digits. Passwords travel to the
 * account backend in this form.
 */
fun String.toSha256(): String = CryptLib.SHA256(this, 64)

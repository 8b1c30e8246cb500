/*
 * Checks that MessagesEncryptionHelper turns text into something different and that decrypting it
 * needs the same chat id that encrypted it.
 */
package com.alretix.core.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagesEncryptionHelperTest {

    @Test
    fun textEncryptedForAChatDecryptsOnlyWithThatChatId() {
        val sealed = MessagesEncryptionHelper.encrypt("chat-42", "hola, ¿qué tal?")
        assertNotEquals("hola, ¿qué tal?", sealed)
        assertEquals("hola, ¿qué tal?", MessagesEncryptionHelper.decrypt("chat-42", sealed))
        // A different chat id gives back text other than the original.
        assertNotEquals("hola, ¿qué tal?", MessagesEncryptionHelper.decrypt("chat-43", sealed))
    }
}

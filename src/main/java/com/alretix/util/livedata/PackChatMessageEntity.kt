/*
 * Pairs a chat message with the id of its chat.
 */
package com.alretix.util.livedata

import com.alretix.core.model.ChatMessageModel

data class PackChatMessageEntity(
	val chatId: String,
	val message: ChatMessageModel
)

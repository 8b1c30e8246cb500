/*
 * Processes a stored petition synchronously. For service 0, it reads the chat id, message id and
 * delete flag from the petition's JSON and asks the network to delete that message. The petition
 * is removed from the database only when that call returns true.
 */
package com.alretix.util.servicepetition

import com.alretix.core.model.DBPetitionServiceModel
import com.alretix.core.model.conexion.LogicNetwork
import com.alretix.core.model.realm.LogicDatabase
import com.alretix.util.Mapper

import kotlin.jvm.JvmStatic

class PetitionProcessorSync {

	companion object {

		@JvmStatic fun process(sessionKey: String, petition: DBPetitionServiceModel, database: LogicDatabase, network: LogicNetwork) {
			val serviceToUse = petition.serviceToUse
			if (serviceToUse != null) {
				when (serviceToUse) {
					0 -> {
						val json = petition.rawDataAsJsonObject()
						val chatId = Mapper.getJsonString(json["chat_id"], "")
						val messageId = Mapper.getJsonString(json["message_id"], "")
						val delete = Mapper.getJsonInt(json["delete"], 1)
						// An empty message id skips the network call and leaves the petition
						// stored.
						if (messageId.isNotEmpty()) {
							val answer = network.deleteChatMessageSync(sessionKey, chatId, messageId, delete)
							if (answer) {
								database.deletePetitionService(petition.date)
							}
						}
					}
				}
			}
		}
	}
}

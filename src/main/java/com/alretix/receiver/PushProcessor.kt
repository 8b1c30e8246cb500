/*
 * Handles one incoming push by routing it on its SealedPush type to a handler that updates local
 * chat, broadcast, user or session state through LogicAlreTix and the database, then tells the
 * rest of the app through Sender broadcasts and, for some types, system notifications. Nothing
 * runs when the raw push text is empty or there is no session. New chat messages are built into a
 * ChatMessageModel, decrypted when they are non-empty text, and given an owner from the session, a
 * locally saved chat user, or a PushModel fetched from the server. processFinishChatMessage then
 * stores them and may notify. Broadcast messages follow the same steps and end in
 * processFinishBroadcastMessage.
 */
package com.alretix.receiver

import android.Manifest
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.gson.JsonObject
import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.files.GenericFileManager
import com.alretix.core.manager.ContactManager
import com.alretix.core.model.ChannelMassiveMessageModel
import com.alretix.core.model.ChatMessageModel
import com.alretix.core.model.ChatUserModel
import com.alretix.core.model.DBPair
import com.alretix.core.model.PushModel
import com.alretix.core.model.SealedPush
import com.alretix.core.model.UserModel
import com.alretix.core.security.MessagesEncryptionHelper
import com.alretix.core.utility.Callback
import com.alretix.service.SinchAndreeService
import com.alretix.sip.SipAndreeManager
import com.alretix.util.AppUtil
import com.alretix.util.Mapper
import com.alretix.util.NotificationUtil
import com.alretix.util.PermissionUtil
import com.alretix.util.TimeUtil
import com.alretix.util.intentfilter.BroadcasterKt.Sender
import com.alretix.util.livedata.EventProvider
import com.alretix.util.livedata.PackChatMessageEntity
import com.wang.avi.R
import java.util.concurrent.TimeUnit

/**
 * Holds the push both as raw text and, through process, as a parsed JsonObject. The raw text gates
 * all processing, is written to the push log for new messages, and is parsed again for typing
 * pushes.
 */
class PushProcessor(private val context: Context, private val sJsonPush: String) {

    companion object {
        private const val TAG: String = "#Push"

        /**
         * Debug and error output go to Logcat under TAG only while AppUtil reports network logging
         * as enabled; otherwise the text is discarded.
         */
        private fun logDebug(text: String) {
            if (AppUtil.isNetworkLogEnabled())
                Log.d(TAG, text)
        }

        private fun logError(text: String) {
            if (AppUtil.isNetworkLogEnabled())
                Log.e(TAG, text)
        }
    }

    /**
     * The caller supplies the parsed push and its already classified type; this method reads no
     * type field itself. Types without a branch fall into the empty else and are ignored.
     */
    fun process(jsonPush: JsonObject, pushType: SealedPush) {

        if (sJsonPush.isNotEmpty()) {

            val logic = Logic.get(context)
            // The session user is passed to every handler so they can tell pushes caused by this
            // account apart from others, and so they can add this account to fetched member lists.
            val user = logic.session ?: return  // ✅ si no hay sesión, no procesamos nada

            when (pushType) {
                SealedPush.TYPE_NEW_MESSAGE -> {
                    val check = PermissionUtil.Checker(context)
                        .addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)

                    // The raw push is saved to a file named push_ plus the current time only when
                    // external storage write permission is granted. The message is processed
                    // either way.
                    if (check.isPermissionsGranted) {
                        val now = TimeUtil.now()
                        GenericFileManager.logPushWriteLine("push_$now", sJsonPush)
                    }
                    processNewMessageChat(logic, user, jsonPush, context)
                }
                SealedPush.TYPE_IS_TYPING -> {
                    // Typing pushes are handled from the raw string rather than the parsed object;
                    // processIsTypingChat parses it again.
                    processIsTypingChat(user, sJsonPush, context)
                }
                SealedPush.TYPE_UPDATE_GROUP -> {
                    processUpdateChat(logic, user, jsonPush, context)
                }
                SealedPush.TYPE_UPDATE_BROADCAST -> {
                    processUpdateBroadcast(logic, user, jsonPush, context)
                }
                SealedPush.TYPE_REMOVE_BROADCAST -> {
                    processRemoveBroadcast(logic, user, jsonPush, context)
                }
                SealedPush.TYPE_NEW_MESSAGE_BROADCAST -> {
                    processNewMessageBroadcast(logic, user, jsonPush, context)
                }
                SealedPush.TYPE_MESSAGE_DELETED -> {
                    processChatMessageDeleted(logic, user, jsonPush, context)
                }
                SealedPush.TYPE_START_AUDIO_CALL -> {
                    processCallIncoming(jsonPush, user, context)
                }
                SealedPush.TYPE_LOGOUT -> {
                    processLogoutOutside(logic, user, jsonPush, context)
                }
                SealedPush.TYPE_USER_UPDATE_DATA -> {
                    processUpdateUserData(logic, user, jsonPush, context)
                }
                SealedPush.TYPE_MASSIVE_BROADCAST -> {
                    processMassiveBroadcast(logic, user, jsonPush, context)
                }
                SealedPush.TYPE_MARK_AS_READ -> {
                    processChatMarkAsRead(logic, user, jsonPush, context)
                }
                else -> {

                }
            }
        }
    }

    private fun processChatMessageDeleted(
        logic: LogicAlreTix,
        user: UserModel,
        jsonPush: JsonObject,
        context: Context
    ) {
        logDebug("action chat delete message")
        logDebug("push: $jsonPush")

        // Missing keys fall back to empty strings, so a push without ids still reaches the delete
        // call with "" values.
        val chatId = Mapper.getJsonString(jsonPush["chat_id"], "")
        val messageId = Mapper.getJsonString(jsonPush["message_id"], "")

        //validar si el usuario es el dueño del mensaje.
        val entity = logic.getChatMessage(messageId)
        // The deleted message counts as the user's own only when a local copy exists and its
        // extensionOwner equals the session extension. A message unknown locally gives false.
        val isOwner = entity != null && entity.extensionOwner == user.extension

        // The local delete runs before the broadcast, so listeners that reload see the message
        // already gone; isOwner is forwarded to both.
        logic.deleteOnlyLocalChatMessage(chatId, messageId, isOwner)

        //ESCUCHAR EN APP PARA NOTIFICAR AL USUARIO UNA ELIMINACION.
        val sender = Sender(context)
        sender.sendChatMessageDeleted(chatId, messageId, isOwner)
    }

    private fun processChatMarkAsRead(
        logic: LogicAlreTix,
        user: UserModel,
        jsonPush: JsonObject,
        context: Context
    ) {
        logDebug("action mark chat as read")
        val chatId = Mapper.getJsonString(jsonPush["chat_id"], "")
        // A push without chat_id is ignored completely: no counter reset, no broadcast and no
        // notification cleared.
        if (chatId.isNotEmpty()) {
            // The chat-read broadcast is sent only if the callback reports true. The notification
            // clear below does not depend on the callback and runs in every case.
            logic.clearChatCounter(chatId, Callback { isDone ->
                if (isDone) {
                    val sender = Sender(context)
                    sender.sendChatRead(chatId)
                }
            })

            AppUtil.clearNotification(context, logic.getNotificationIdThreadsItem(chatId))
        }
    }

    private fun processMassiveBroadcast(
        logic: LogicAlreTix,
        user: UserModel,
        jsonPush: JsonObject,
        context: Context
    ) {
        logDebug("action massive broadcast")
        val chat = ChannelMassiveMessageModel()
        // Expects "message" to be a JSON array with at least one element. The first element's
        // value is the main text, with the app name string as the fallback when value is missing.
        val jsonMessages = jsonPush["message"].asJsonArray
        chat.message = Mapper.getJsonString(
            jsonMessages[0].asJsonObject["value"],
            context.getString(R.string.app_name)
        )
        // Elements from index 1 on become language/value pairs. For example, a three-element array
        // gives the main text from element 0 and two entries in otherLanguages.
        if (jsonMessages.size() > 1) {
            for (i in 1 until jsonMessages.size()) {
                val row = jsonMessages[i].asJsonObject
                chat.otherLanguages.add(
                    DBPair.create(
                        Mapper.getJsonString(row["language"], ""),
                        Mapper.getJsonString(row["value"], "")
                    )
                )
            }
        }
        // A missing date becomes 0. The external link is always set empty for these pushes.
        chat.date = Mapper.getJsonLong(jsonPush["date"], 0)
        chat.externalLink = ""

        // The message is stored before the notification and the broadcast, so a screen that
        // reloads on sendMassive finds the new row.
        Logic.getDatabase().addPushMassiveChannel(chat)

        //Notificacion de mensaje masivo.
        NotificationUtil.generateMassive(context, chat)

        //Informar
        val sender = Sender(context)
        sender.sendMassive()
    }

    private fun processUpdateUserData(
        logic: LogicAlreTix,
        user: UserModel,
        jsonPush: JsonObject,
        context: Context
    ) {
        logDebug("action update user data")
        val userId = Mapper.getJsonString(jsonPush["user_id"], "")
        if (userId.isNotEmpty()) {
            // Updates about the session user's own profile are ignored; only other users' cached
            // data is refreshed.
            if (user.userId != userId) {
                // pushUpdateChatUser returns null when there is nothing to announce; then no
                // broadcast is sent. On success the single chat id and the refreshed user fields
                // are forwarded.
                val push = logic.pushUpdateChatUser(userId, ContactManager(context))
                if (push != null) {
                    val sender = Sender(context)
                    sender.sendUserUpdated(
                        push.singleChatId,
                        push.user.id,
                        push.user.name,
                        push.user.thumbnailPhoto,
                        push.user.extension.toString()
                    )
                }
            }
        }
    }

    private fun processLogoutOutside(
        logic: LogicAlreTix,
        user: UserModel,
        jsonPush: JsonObject,
        context: Context
    ) {
        logDebug("action logout from other phone")
        // The logout notification uses the extension from the user read before logout, so it does
        // not rely on the session surviving logoutSync.
        logic.logoutSync(context, false)
        NotificationUtil.generateNotificationLogout(context, user.extension)
    }

    private fun processRemoveBroadcast(
        logic: LogicAlreTix,
        user: UserModel,
        jsonPush: JsonObject,
        context: Context
    ) {
        logDebug("action broadcast remove")
        // Both ids are read with asString, so this push requires user_sender_id and broadcast_id
        // to be present.
        val senderId = jsonPush["user_sender_id"].asString
        val broadcastId = jsonPush["broadcast_id"].asString
        // A removal made by this same account is ignored; local deletion and the broadcast happen
        // only for removals by someone else.
        if (user.userId != senderId) {
            logic.deleteLocalBroadcast(broadcastId)
            val sender = Sender(context)
            sender.sendBroadcastRemoved(broadcastId)
        }
    }

    private fun processUpdateBroadcast(
        logic: LogicAlreTix,
        user: UserModel,
        jsonPush: JsonObject,
        context: Context
    ) {
        logDebug("action broadcast update")
        val broadcastId = jsonPush["broadcast_id"].asString
        val senderId = jsonPush["user_sender_id"].asString
        // Broadcast details are fetched synchronously; when the fetch gives null, nothing is
        // updated or sent.
        val pushModel: PushModel? = logic.infoBroadcastSync(broadcastId, ContactManager(context))
        if (pushModel != null) {
            pushModel.senderId = senderId
            // The session user is appended to newUsers as a ChatUserModel, so the member list
            // given to pushUpdateBroadcast includes the receiving account. Its extension must be
            // numeric text for toLong.
            val newUser = ChatUserModel()
            newUser.id = user.userId
            newUser.extension = user.extension.toLong()
            newUser.name = user.firstName + " " + user.lastName
            newUser.photoUrl = user.photo
            newUser.mediumPhoto = user.photo
            newUser.thumbnailPhoto = user.photo
            newUser.phoneNumber = user.phoneNumber
            newUser.prefix = user.prefix
            pushModel.newUsers.add(newUser)
            // The returned flag only decides whether the invitation notification is shown. The
            // broadcast-updated event is sent whether it is true or false.
            val executeNormal =
                logic.pushUpdateBroadcast(pushModel)

            val sender = Sender(context)
            sender.sendBroadcastUpdated(broadcastId)
            if (executeNormal) {
                logDebug("notify my invitation to broadcast")
                NotificationUtil.generateBroadcastInvitation(
                    context,
                    pushModel.newChat.name
                )
            }
        }
    }

    private fun processNewMessageBroadcast(
        logic: LogicAlreTix,
        user: UserModel,
        jsonPush: JsonObject,
        context: Context
    ) {
        logDebug("action broadcast new message")
        val broadcastId = jsonPush["broadcast_id"].asString
        val senderId = jsonPush["user_sender_id"].asString
        val newMessage = ChatMessageModel()
        newMessage.idChat = broadcastId
        newMessage.idMessage = Mapper.getJsonString(jsonPush["message_id"], "")
        // "<EMPTY>" is a marker for a missing message field. It forces the type to 0 and is kept
        // as the content, never passed to decryption.
        newMessage.content = Mapper.getJsonString(jsonPush["message"], "<EMPTY>")
        newMessage.contentType = Mapper.getJsonInt(jsonPush["message_type"], 0)

        //Un mensaje vacio se trata como texto
        if (newMessage.content == "<EMPTY>") {
            newMessage.contentType = 0
        }

        //desencriptar mensaje de texto
        if (newMessage.contentType == 0) {
            // Only text content (type 0) that is not the marker is decrypted, with the broadcast
            // id passed in as the chat identifier. Other types keep their content as received.
            if (newMessage.content != "<EMPTY>") {
                newMessage.content = MessagesEncryptionHelper.decrypt(broadcastId, newMessage.content)
            }
        }

        // The push date goes through parseThreadsToJavaDate; a missing date passes 0 into that
        // conversion.
        newMessage.date = TimeUtil.parseThreadsToJavaDate(Mapper.getJsonLong(jsonPush["date"], 0))
        newMessage.isViewed = false

        // A locally saved sender decides the path. An unknown sender triggers a full fetch of the
        // broadcast so the owner can be found in its member list. A known sender uses the saved
        // name, extension and photo together with the locally stored broadcast model.
        val savedOwner = logic.isChatUserSaved(broadcastId, senderId)
        if (savedOwner == null) {
            val pushModel: PushModel? =
                logic.infoBroadcastSync(broadcastId, ContactManager(context))
            if (pushModel != null) {
                pushModel.senderId = senderId
                run {
                    val newUser = ChatUserModel()
                    newUser.id = user.userId
                    newUser.extension = user.extension.toLong()
                    newUser.name = user.firstName + " " + user.lastName
                    newUser.photoUrl = user.photo
                    newUser.mediumPhoto = user.photo
                    newUser.thumbnailPhoto = user.photo
                    newUser.phoneNumber = user.phoneNumber
                    newUser.prefix = user.prefix

                    pushModel.newUsers.add(newUser)
                }
                // Owner fields are copied from the first member whose id equals the sender. If no
                // member matches, they stay unset and the message is still saved.
                for (i in pushModel.newUsers.indices) {
                    if (pushModel.newUsers[i].id == senderId) {
                        newMessage.nameOwner = pushModel.newUsers[i].name
                        newMessage.extensionOwner = pushModel.newUsers[i].extension.toString()
                        newMessage.imageUrlOwner = pushModel.newUsers[i].thumbnailPhoto
                        break
                    }
                }
                pushModel.newMessage = newMessage
                processFinishBroadcastMessage(logic, user, pushModel, context)
            }
        } else {
            newMessage.nameOwner = savedOwner.name
            newMessage.extensionOwner = savedOwner.extension.toString()
            newMessage.imageUrlOwner = savedOwner.thumbnailPhoto
            // When no local broadcast model exists, the message is dropped without a log or a
            // broadcast.
            val pushModel = logic.getBroadcastForPushMesage(broadcastId)
            if (pushModel != null) {
                pushModel.newMessage = newMessage
                pushModel.senderId = senderId
                processFinishBroadcastMessage(logic, user, pushModel, context)
            }
        }
    }

    private fun processCallIncoming(jsonPush: JsonObject, user: UserModel, context: Context) {
        logDebug("action call incoming")
        // call_type 0 starts the SIP manager and 1 starts the Sinch service. Any other value does
        // nothing, and a missing call_type field fails in asInt.
        val callType = jsonPush["call_type"].asInt
        when (callType) {
            0 -> {
                logDebug("starting sip service")
                //Iniciar servicio de SIP
                SipAndreeManager.newInstance(context).init(true)
            }
            // ContextCompat uses startForegroundService on Android 8 and later, which requires the
            // started service to call startForeground soon after it starts.
            1 -> {
                logDebug("starting sinch service")
                //Iniciar servicio de Sinch
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, SinchAndreeService::class.java)
                )
            }
        }
    }

    private fun processUpdateChat(
        logic: LogicAlreTix,
        user : UserModel,
        jsonPush: JsonObject,
        context: Context
    ) {
        logDebug("action chat update")
        val chatId = jsonPush["chat_id"].asString
        val senderId = jsonPush["user_sender_id"].asString
        // Group updates always fetch chat info from the server. A null result leaves local data
        // untouched and sends no broadcast.
        val pushModel: PushModel? = logic.infoChatSync(chatId, ContactManager(context))
        if (pushModel != null) {
            pushModel.senderId = senderId
            run {
                val newUser = ChatUserModel()
                newUser.id = user.userId
                newUser.extension = user.extension.toLong()
                newUser.name = user.firstName + " " + user.lastName
                newUser.photoUrl = user.photo
                newUser.mediumPhoto = user.photo
                newUser.thumbnailPhoto = user.photo
                newUser.phoneNumber = user.phoneNumber
                newUser.prefix = user.prefix

                pushModel.newUsers.add(newUser)
            }
            logic.pushUpdateChatGroup(pushModel)
            val sender = Sender(context)
            // The broadcast uses the chat id from the fetched model's newChat rather than the
            // chat_id read from the push.
            sender.sendChatUpdated(pushModel.newChat.chatId)
        }
    }

    private fun processIsTypingChat(
        user: UserModel,
        sJsonPush: String,
        context: Context
    ) {
        logDebug("action chat is typing")
        // A push that does not parse into a typing model is ignored. The typing state of the
        // session user is not echoed back to its own screens.
        val push = PushModel.parseIsTypingFromPush(Mapper.parseStringAsJsonObject(sJsonPush))
        if (push != null) {
            if (user.userId != push.senderUserId) {
                val sender = Sender(context)
                sender.sendIsTyping(
                    push.chatId,
                    push.senderUserId,
                    push.userName,
                    push.isTyping
                )
            }
        }
    }

    private fun processNewMessageChat(
        logic: LogicAlreTix,
        user : UserModel,
        jsonPush: JsonObject,
        context: Context
    ) {
        logDebug("action chat new message")
        val chatId = jsonPush["chat_id"].asString
        val senderId = jsonPush["user_sender_id"].asString
        val newMessage = ChatMessageModel()
        newMessage.idChat = chatId
        newMessage.idMessage = Mapper.getJsonString(jsonPush["message_id"], "")
        newMessage.content = Mapper.getJsonString(jsonPush["message"], "<EMPTY>")
        newMessage.contentType = Mapper.getJsonInt(jsonPush["message_type"], 0)
        // The size is kept as received text and is not parsed into a number.
        newMessage.contentSizeOriginal = Mapper.getJsonString(jsonPush["size"], "")

        //Un mensaje vacio se trata como texto
        if (newMessage.content == "<EMPTY>") {
            newMessage.contentType = 0
        }

        //desencriptar mensaje de texto
        if (newMessage.contentType == 0) {
            if (newMessage.content != "<EMPTY>") {
                newMessage.content = MessagesEncryptionHelper.decrypt(chatId, newMessage.content)
            }
        }

        newMessage.date = TimeUtil.parseThreadsToJavaDate(Mapper.getJsonLong(jsonPush["date"], 0))
        // One second is added to the converted date; for example 1_700_000_000_000 ms becomes
        // 1_700_000_001_000 ms.
        newMessage.date += TimeUnit.SECONDS.toMillis(1)
        newMessage.isViewed = false

        newMessage.replyMessageId = Mapper.getJsonString(jsonPush["from_message"], "")
        newMessage.setForward(Mapper.getJsonBoolean(jsonPush["forward"], false))

        //Setear que se recibio el mensaje.
        logic.statusChatMessage(newMessage.idMessage, 2, Callback {})

        // Three paths follow. The chat is local and the owner is known from the session or a saved
        // chat user. The chat is local but the sender is unknown, so chat info is fetched. The
        // chat is not local, so chat info is fetched as well.
        val db = Logic.getDatabase()
        // Set to false when the fetched-model path has already taken over the message, so the
        // error branch below does not run for it.
        var executeNormal = true
        if (db.isChatSavedInLocal(chatId)) {
            // The session is read again here with !!, while the other branches use the user passed
            // in at the start of process.
            val session = logic.session!!
            var isOwnerSaved = false
            // A message sent by this same account gets its owner fields from the session, not from
            // a stored chat user.
            if (senderId == session.userId) {
                run {
                    newMessage.nameOwner = session.firstName + " " + session.lastName
                    newMessage.extensionOwner = session.extension
                    newMessage.imageUrlOwner = session.thumbnailPhoto
                    isOwnerSaved = true
                }
            } else {
                // A sender missing from the local chat members sends the message through
                // processPreviewFinishMessage with freshly fetched chat info instead of the local
                // model.
                val savedOwner = db.getChatUserInChat(chatId, senderId)
                if (savedOwner == null) {
                    //validar que sea el owner en el pusmodel
                    val pushModel = logic.infoChatSync(chatId, ContactManager(context))
                    processPreviewFinishMessage(context, logic, user, senderId, newMessage, pushModel)
                    executeNormal = false
                } else {
                    newMessage.nameOwner = savedOwner.name
                    newMessage.extensionOwner = savedOwner.extension.toString()
                    newMessage.imageUrlOwner = savedOwner.thumbnailPhoto
                    isOwnerSaved = true
                }
            }

            // getChatForPushMessage's result is used without a null check, so this path assumes
            // the local chat model can be built for a chat already saved locally.
            if (isOwnerSaved) {
                val pushModel = logic.getChatForPushMessage(chatId)
                pushModel.newMessage = newMessage
                pushModel.senderId = senderId
                processFinishChatMessage(logic, user, pushModel, context)

            } else if (executeNormal) {
                //Esto no deberia pasar, pero vamos a salvar el error
                NotificationUtil.generateDebugAndree(context, "NewMessageChat 1: executeNormal is false")
                // Writes a debug notification and, when storage permission is granted, a
                // msg_error_ file with the same text. The message itself is not stored on this
                // path.
                val check = PermissionUtil.Checker(context)
                    .addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                if (check.isPermissionsGranted) {
                    val now = TimeUtil.now()
                    GenericFileManager.logPushWriteLine("msg_error_$now", "NewMessageChat 1: executeNormal is false")
                }
            }
        } else {
            // For a chat not yet saved locally, the fetched model carries the chat data that
            // processFinishChatMessage will insert along with the message.
            val pushModel: PushModel? = logic.infoChatSync(chatId, ContactManager(context))
            processPreviewFinishMessage(context, logic, user, senderId, newMessage, pushModel)
        }
    }

    /**
     * Marks the model as a broadcast push, stores it with the session extension and id, then
     * announces the insert with the sender id. No notification is created here, unlike for chat
     * messages.
     */
    private fun processFinishBroadcastMessage(
        logic: LogicAlreTix,
        user: UserModel,
        pushModel: PushModel,
        context: Context
    ) {
        //mark as broadcast message
        pushModel.isBroadcastPush = true

        Logic.getDatabase().pushAddChatMesageBroadcast(user.extension, user.userId, pushModel)
        val sender = Sender(context)
        sender.sendBroadcastMessageInserted(
            pushModel.newChat.chatId,
            pushModel.newMessage.idMessage,
            pushModel.senderId
        ) //mando actualizar
    }

    /**
     * Completes a message whose owner had to be found in fetched chat info. The session user is
     * added to the member list first, so a message sent by this account still matches. If the
     * sender is still not found, a debug notice and log line are written, but the message is saved
     * anyway with empty owner fields.
     */
    private fun processPreviewFinishMessage(
        context: Context,
        logic: LogicAlreTix,
        user : UserModel,
        senderId: String,
        newMessage: ChatMessageModel,
        pushModel: PushModel?
    ) {
        if (pushModel != null) {
            pushModel.senderId = senderId

            pushModel.newUsers.add(user.toUserModel())

            var isOwnerSaved = false
            for (i in pushModel.newUsers.indices) {
                if (pushModel.newUsers[i].id == senderId) {
                    newMessage.nameOwner = pushModel.newUsers[i].name
                    newMessage.extensionOwner = pushModel.newUsers[i].extension.toString()
                    newMessage.imageUrlOwner = pushModel.newUsers[i].thumbnailPhoto
                    isOwnerSaved = true
                    break
                }
            }

            // The log file text here reads "NewMessageChat 5", and the null-model branch below
            // logs "NewMessageChat 2" while its notification says 4. Anyone searching the logs
            // needs both labels.
            if (!isOwnerSaved) {
                //Esto no deberia pasar, pero vamos a salvar el error
                NotificationUtil.generateDebugAndree(context, "NewMessageChat 5: msg owner not found")
                val check = PermissionUtil.Checker(context)
                    .addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                if (check.isPermissionsGranted) {
                    val now = TimeUtil.now()
                    GenericFileManager.logPushWriteLine("msg_error_$now", "NewMessageChat 5: msg owner not found")
                }
            }

            // Without a model, the else branch drops the message: it gets no database row, no
            // broadcast and no notification.
            pushModel.newMessage = newMessage
            processFinishChatMessage(logic, user, pushModel, context)
        } else {
            //Esto no deberia pasar, pero vamos a salvar el error
            NotificationUtil.generateDebugAndree(context, "NewMessageChat 4: model null when savedOwner is null")
            val check = PermissionUtil.Checker(context)
                .addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (check.isPermissionsGranted) {
                val now = TimeUtil.now()
                GenericFileManager.logPushWriteLine("msg_error_$now", "NewMessageChat 2: model null")
            }
        }
    }

    /**
     * Clears the broadcast flag, saves the message and chat through pushAddChatMessageChat, and
     * announces it. It notifies only for newly inserted messages from other senders.
     */
    private fun processFinishChatMessage(
        logic: LogicAlreTix,
        user : UserModel,
        pushModel: PushModel,
        context: Context
    ) {
        //mark as not broadcast message
        pushModel.isBroadcastPush = false

        //salvar en db.
        val insert =
            Logic.getDatabase().pushAddChatMessageChat(user.extension, user.userId, pushModel)

        // The insert broadcast and the EventProvider event are sent even when the database reports
        // the message as already present, so a repeated push still refreshes open screens.
        val sender = Sender(context)
        sender.sendChatMessageInserted(
            pushModel.newChat.chatId,
            pushModel.newMessage.idMessage
        ) //mando actualizar
        EventProvider.post(PackChatMessageEntity(pushModel.newChat.chatId, pushModel.newMessage))

        // insert is true only for a newly stored message; a repeated push produces no second
        // notification.
        if (insert) {

            // Messages sent by this account, for example from another session, are stored and
            // shown but not notified.
            val weSender = (user.userId == pushModel.senderId)
            val notId = logic.getNotificationIdThreadsItem(pushModel.newChat.chatId)
            val isEnabledNotification = logic.getIsChatNotificationsEnabled(pushModel.newChat.chatId)
            if (!weSender) {
                // The chat's own notification setting is passed along rather than checked here, so
                // NotificationUtil decides how a muted chat is handled.
                NotificationUtil.generateNotificationChatMessage(context, pushModel, notId, user, isEnabledNotification)
            }
        } else {
            // A repeated message is only logged, and only when network logging is enabled.
            logDebug("LLego un mensaje que ya existia en BD")
        }
    }

}

/*
 * Drives one chat conversation screen through a passive View interface and a Presenter that owns
 * the conversation state. The Presenter reads its launch inputs from the View in subscribe, loads
 * the conversation, and pushes titles, photos and message lists back through View calls. Every
 * outgoing text or media item is first stored as an offline message, shown in the list and
 * appended to an in-memory queue. The queue is then drained one message at a time: files are
 * uploaded before the send, and on success the local file is renamed or deleted. Failed messages
 * are retried once, and subscribe must run before any other Presenter call because it initializes
 * the logic field.
 */
package com.alretix.core.contract

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.appcompat.view.ActionMode
import androidx.core.util.Pair
import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.files.FilesManager
import com.alretix.core.files.GenericFileManager
import com.alretix.core.manager.ContactManager
import com.alretix.core.model.ChatMessageModel
import com.alretix.core.model.ChatUserModel
import com.alretix.core.model.DBTempMessage
import com.alretix.core.model.beans.BeanConversationChat
import com.alretix.core.model.realm.LogicDatabase
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.util.AppUtil
import com.alretix.util.Checker
import com.alretix.util.TimeUtil
import com.alretix.util.intentfilter.BroadcasterKt.Sender
import java.io.File

class ChatConversationContract {

	/**
	 * Everything the Presenter needs from the screen: UI updates, launch inputs, navigation, and
	 * receiver or permission plumbing, so the Presenter itself holds no Android view references.
	 */
	interface View {
		// General
		fun context(): Context

		fun registerReceiverPresenter(receiver: BroadcastReceiver, filter: IntentFilter)
		fun unregisterReceiverPresenter(receiver: BroadcastReceiver)

		fun requestPermissionsPresenter(requestCode: Int, permissions: Array<String>)

		fun mvpOnBackPressed()
		fun mvpStartActivity(intent: Intent)
		fun mvpStartActivityBasic(intent: Intent)

		fun loadingCheckRooms()

		fun errorSipNotConfigured()
		fun errorInternet()
		fun errorGeneric(text: String)
		fun errorEmptyMessage()

		fun uiNavigateCreateMeeting()
		fun errorNoRoomsAvailable()
		fun errorReplyOfflineMessage()
		fun getIsInternetAvailable(): Boolean

		fun wrapperAndree()

		// Input
		fun getInputText(): String
		fun setInputText(text: String)
		fun setInputImage(path: String)
		fun setTextSearchMessagesCounter(positionCurrentSelected: Int, countResults: Int)
		fun mvpStartActionMode(actionModeCallback: ActionMode.Callback)
		fun mvpFinishActionMode()

		fun getInputIsFromNotification(): Boolean

		fun getInputChatId(): String

		fun getInputIsSharingContent(): Boolean

		fun getInputShareType(): Int

		fun getInputShareTypeValue(): String

		fun recyclerScrollTo(position: Int)
		fun recyclerSmoothScroll(position: Int)
		fun setScrollToLastVisible(wantVisible: Boolean)

		// UI
		fun uiSetTitle(text: String)
		fun uiSetPhoto(url: String, isGroup: Boolean)

		fun uiAddMessage(message: ChatMessageModel, wantScrollToLast: Boolean)
		fun uiAddMessageWithService(chatId: String, fileName: String, replyId: String)
		fun uiSetMessages(messages: List<ChatMessageModel>, isGroup: Boolean, meExtension: String, isUsingNewUi: Boolean)
		fun uiDialogChatOptions()
		fun uiAskCall(
				isAudioCall: Boolean, users: List<ChatUserModel>, isGroup: Boolean
		)

		fun uiDialogAttachFile()
		fun uiPlayAudio(message: ChatMessageModel)
		fun uiOpenFile(message: ChatMessageModel)
		fun uiAudioRecordStart()
		fun uiAudioRecordStop()
		fun uiAudioRecordCancel()
		fun uiDialogChatInfoSimple(user: ChatUserModel)
		fun uiDialogChatInfoGroup(chatId: String)
		fun uiOpenSearchMessages()
		fun uiDialogMessageOptions(message: ChatMessageModel)
		fun uiDialogNotificationsEnabled(isEnabled: Boolean, callback: Callback<Boolean>)
		fun uiUpdateMessage(message: ChatMessageModel, oldMessageId: String)
		fun showReplyLayout(wantVisible: Boolean)
		fun showReplyDataInput(message: ChatMessageModel)
		fun startOfflineMessagesProcessorService()

		fun lockScreenCaptures()

		fun loadingConversation(wantVisible: Boolean)

		fun loadingSendFile(wantVisible: Boolean)

		fun loadingDownloadFile(wantVisible: Boolean)

		fun showSearchMessagesControls(wantVisible: Boolean)

		fun showErrorDeleteMessageInternet()

		fun showLoadingText(wantVisible: Boolean)

		fun isTyping(subtitle: String)

		fun successPermissionGranted()

		fun uiUpdateMessageFromSendMsg(message: ChatMessageModel, date: Long)

		fun enableSendFab(wantEnabled: Boolean)
	}

	/**
	 * Holds the per-chat state and the send queue. enqueuedMessages, toProcessMessage,
	 * isAlreadySendMessage and retryMessages work as one unit, and the guard in
	 * tryToReleaseEnqueuedMessages keeps at most one message in flight.
	 */
	class Presenter(private val view: View) {

		private lateinit var logic: LogicAlreTix
		/**
		 * Taken from the preloaded conversation in setupData and used to clear that chat's system
		 * notification. It stays 0 until then.
		 */
		private var chatNotificationId: Int = 0

		/**
		 * Set from the View in subscribe. Every logic call and read broadcast in this class is
		 * keyed on it.
		 */
		var chatId = ""

		/**
		 * Filled from the bean members in setupInitialData. makeCall passes the whole list on, and
		 * actionShowChatInfo uses the first entry for one-to-one chats.
		 */
		private var users: MutableList<ChatUserModel> = mutableListOf()

		private var contactManager: ContactManager? = null
		private var photo: String = ""
		private var isGroup: Boolean = false
		private var isFromNotification = false
		private var isSharingContent = false

		/**
		 * Only read when isSharingContent was true at subscribe. 1 means text and 2 means image,
		 * as processSharingData handles them.
		 */
		private var sharingType = 0
		private var sharingContent = ""
		private val database: LogicDatabase = Logic.getDatabase()
		/**
		 * Read from settings in subscribe and passed unchanged to uiSetMessages.
		 */
		private var isUsingNewUi = false

		var firstInSetupData = false

		val notificationId: Int
			get() = chatNotificationId

		@Volatile
		private var isSendingText: Boolean = false

		/**
		 * The message being replied to, or null when no reply is pending. A target whose idMessage
		 * equals its date string is treated as an offline message and blocks replies.
		 */
		private var tempReplyMessage: ChatMessageModel? = null

		@Volatile
		var isAlreadySendMessage = false

		/**
		 * FIFO of messages waiting to be sent. New items are appended, and the release loop always
		 * takes index 0.
		 */
		internal val enqueuedMessages: MutableList<ChatMessageModel> = mutableListOf()

		/**
		 * The message currently being uploaded or sent, or null when none is in flight.
		 */
		internal var toProcessMessage: ChatMessageModel? = null
		/**
		 * Ids of messages that have failed once. An id stays here only between its first failure
		 * and either a second failure or a later success.
		 */
		internal val retryMessages = mutableListOf<String>()

		fun getIsEnqueuedMessagesAvailable(): Boolean = enqueuedMessages.isNotEmpty()

		/**
		 * Must run first, because it assigns the lateinit logic that almost every other method
		 * uses. The conversation only loads after the local unread counter is cleared, because
		 * setupData is called from that callback.
		 */
		fun subscribe() {
			logic = Logic.get(view.context())
			isUsingNewUi = com.alretix.core.setting.SettingsPreference(view.context()).settingNewChatUi == 1

			contactManager = ContactManager(view.context())

			chatId = view.getInputChatId()
			isFromNotification = view.getInputIsFromNotification()
			isSharingContent = view.getInputIsSharingContent()

			if (isSharingContent) {
				sharingType = view.getInputShareType()
				sharingContent = view.getInputShareTypeValue()
			}

			view.showReplyLayout(false)

			if (logic.getSettingAllowScreenCaptures() != 1) {
				view.lockScreenCaptures()
			}

			// Order inside the callback: broadcast the read state, load the conversation, then
			// clear the server-side counter without waiting for its result.
			logic.clearChatCounter(chatId, Callback<Boolean> {
				Sender(view.context()).sendChatRead(chatId)
				setupData()
				logic.clearServerChatCounter(chatId, Callback<Boolean> { })
			})
		}

		/**
		 * Logs in with the session email and the stored password, passing empty strings when
		 * either is missing. An empty first value in the returned pair leads to meeting creation;
		 * any other value shows the no-rooms error.
		 */
		fun checkRoomsAvailable() {
			view.loadingCheckRooms()
			val session = logic.getSession()
			logic.veetingLogin(
					session?.email ?: "", logic.getAesPassword() ?: "",
					Callback<Pair<String, String>> { pair ->
						if (pair.first!!.isEmpty()) {
							view.uiNavigateCreateMeeting()
						} else {
							view.errorNoRoomsAvailable()
						}
					})
		}

		/**
		 * The reply target is stored before its preview is shown. It stays set until
		 * clearPreviewMessage, which actionSendMessage calls after each send.
		 */
		fun askReplyMessage(message: ChatMessageModel) {
			tempReplyMessage = message
			view.showReplyLayout(true)
			view.showReplyDataInput(tempReplyMessage!!)
		}

		fun clearPreviewMessage() {
			tempReplyMessage = null
		}

		/**
		 * A missing preload, or one of type -1, closes the screen; otherwise type 2 marks a group.
		 * The full conversation is then fetched. Each message flagged as enqueued is added to the
		 * send queue and mirrored as a DBTempMessage for fixPossibleLostEnqueued. The queue is
		 * drained straight away if the View reports internet and no send is already running.
		 */
		fun setupData() {
			view.loadingConversation(true)
			val preload = logic.getSimpleChatConversation(chatId)
			if (preload != null && preload.type != -1) {
				view.uiSetTitle(preload.name)

				chatNotificationId = preload.notificationId
				isGroup = preload.type == 2
				photo = preload.thumbnailPhoto

				view.uiSetPhoto(photo, isGroup)

				AppUtil.clearNotification(view.context(), chatNotificationId)

				logic.getChatConversation(
						chatId,
						Callback<BeanConversationChat> { chat ->
							view.loadingConversation(false)
							setupInitialData(chat)
							val database = Logic.getDatabase()
							chat.messages.forEach {
								if (it.isEnqueuedMessage) {
									enqueuedMessages.add(it)

									val message = DBTempMessage()
									message.chatId = chatId
									message.date = it.date
									message.contentType = it.contentType
									message.content = it.content
									message.originalContent = ""
									message.ownerExtension = it.extensionOwner
									message.ownerName = it.nameOwner
									message.ownerPhoto = it.imageUrlOwner
									message.replyMessageId = it.replyMessageId

									database.fixPossibleLostEnqueued(message)
								}
							}

							if (enqueuedMessages.isNotEmpty() && view.getIsInternetAvailable()) {
								logDebug("setupInitialData: setupInitialData size is ${enqueuedMessages.size}")
								logDebug("actionReleaseEnqueuedMessages desde setupInitialData con antiguos encolados")
								if (!isAlreadySendMessage) {
									Log.d("#Chat2", "actionReleaseEnqueuedMessages desde setupInitialData")
									tryToReleaseEnqueuedMessages()
								}
							}
						})
			} else {
				view.mvpOnBackPressed()
			}
		}

		/**
		 * Connectivity is checked first, so without it the SIP state is never examined.
		 */
		fun makeCall(isAudioCall: Boolean) {
			if (Checker.isInternetAvailable(view.context())) {
				if (!logic.isSipConfigured(view.context())) {
					view.errorSipNotConfigured()
				} else {
					view.uiAskCall(isAudioCall, users, isGroup)
				}
			} else {
				view.errorInternet()
			}
		}

		/**
		 * Uses the same test as isReplyOfflineMessage, but reports it through errorGeneric with a
		 * string resource instead of errorReplyOfflineMessage.
		 */
		fun attachFile() {
			if (tempReplyMessage?.let { it.idMessage == it.date.toString() } == true) {
				val message = view.context().getString(R.string.error_offline_message_reply_denied)
				view.errorGeneric(message)
			} else {
				view.uiDialogAttachFile()
			}
		}

		/**
		 * Returns the target id only when that id differs from the target's date string. With no
		 * target, or with an offline target, it returns an empty string, meaning no reply.
		 */
		private fun getReplyMessageId(): String {
			return if (tempReplyMessage?.let { it.idMessage != it.date.toString() } == true) {
				tempReplyMessage!!.idMessage
			} else {
				""
			}
		}

		private fun isReplyOfflineMessage(): Boolean {
			return tempReplyMessage?.let { it.idMessage == it.date.toString() } == true
		}

		/**
		 * Common path for every outgoing type. Logic stores the message as offline with dateGMT as
		 * its time, the View shows it scrolled to the end, it joins the back of the queue, and the
		 * queue is kicked. The reply state is cleared only afterwards, since the reply id has
		 * already been passed in.
		 */
		private fun actionSendMessage(
				dateGMT: Long,
				contentType: Int,
				content: String,
				originalContent: String,
				replyMessageId: String
		) {

			val messageEnqueued = logic.sendOfflineChatMessage(
					chatId,
					contentType,
					content,
					originalContent,
					dateGMT,
					replyMessageId,
					false
			)
			view.uiAddMessage(messageEnqueued, true)
					.also { enqueuedMessages.add(messageEnqueued) }

			tryToReleaseEnqueuedMessages()

			clearPreviewMessage()
			view.showReplyLayout(false)
		}

		/**
		 * Moves the file into "AlreTix Files" under its send time, so the content and the local
		 * name share one date string; the original name travels as originalContent. For example, a
		 * PDF with dateGMT 1700000000000 becomes "1700000000000.pdf" with content "1700000000000".
		 */
		fun actionSendFile(file: File, mimeType: String, originalName: String) {
			// No permitir enviar si es una respuesta de offline message
			val idMessage = getReplyMessageId()

			if (isReplyOfflineMessage()) {
				view.errorReplyOfflineMessage()
			} else {
				val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
				val dateGMT = TimeUtil.setTimeInThreads(TimeUtil.now())
				file.renameTo(
						GenericFileManager().createFile(
								"AlreTix Files",
								dateGMT.toString(),
								".$extension",
								true
						)
				)
				// 7: archivo
				actionSendMessage(
						dateGMT, 7, dateGMT.toString(), originalName, idMessage
				)
			}
		}

		/**
		 * Copies the GIF into the GIF store under the send time rather than moving it, so the
		 * source file is left in place.
		 */
		fun actionSendGif(file: File) {
			// No permitir enviar si es una respuesta de offline message
			val idMessage = getReplyMessageId()

			if (isReplyOfflineMessage()) {
				view.errorReplyOfflineMessage()
			} else {
				val dateGMT = TimeUtil.setTimeInThreads(TimeUtil.now())
				GenericFileManager().copyFile(
						file, FilesManager.withGifs().createFile(dateGMT.toString(), true)
				)
				// 5: gif
				actionSendMessage(
						dateGMT, 5, dateGMT.toString(), "", idMessage
				)
			}
		}

		/**
		 * Follows the same pattern as actionSendGif, but copies into the images store. The queued
		 * content is the date string used as the local name.
		 */
		fun actionSendImage(file: File) {
			// No permitir enviar si es una respuesta de offline message
			val idMessage = getReplyMessageId()

			if (isReplyOfflineMessage()) {
				view.errorReplyOfflineMessage()
			} else {
				val dateGMT = TimeUtil.setTimeInThreads(TimeUtil.now())
				GenericFileManager().copyFile(
						file, FilesManager.images("").createFile(dateGMT.toString(), true)
				)
				// 1: imagen
				actionSendMessage(
						dateGMT, 1, dateGMT.toString(), "", idMessage
				)
			}
		}

		/**
		 * The recording already lives in the audio store, so only its base name is swapped for the
		 * send time. For example, "rec_12.aac" has the base name "rec_12", which is renamed to the
		 * dateGMT string; a name with no dot is used whole.
		 */
		fun actionSendAudio(file: File) {
			// No permitir enviar si es una respuesta de offline message
			val idMessage = getReplyMessageId()

			if (isReplyOfflineMessage()) {
				view.errorReplyOfflineMessage()
			} else {
				val dateGMT = TimeUtil.setTimeInThreads(TimeUtil.now())
				val lastIndex = file.name.lastIndexOf(".")
				FilesManager.audios().renameFile(
						if (lastIndex > -1) file.name.substring(0, lastIndex) else file.name,
						dateGMT.toString()
				)
				// 6: audio
				actionSendMessage(
						dateGMT, 6, dateGMT.toString(), "", idMessage
				)
			}
		}

		/**
		 * Same rename as actionSendAudio, applied in the video store.
		 */
		fun actionSendVideo(file: File) {
			// No permitir enviar si es una respuesta de offline message
			val idMessage = getReplyMessageId()

			if (isReplyOfflineMessage()) {
				view.errorReplyOfflineMessage()
			} else {
				val dateGMT = TimeUtil.setTimeInThreads(TimeUtil.now())
				val lastIndex = file.name.lastIndexOf(".")
				FilesManager.videos().renameFile(
						if (lastIndex > -1) file.name.substring(0, lastIndex) else file.name,
						dateGMT.toString()
				)
				// 4: video
				actionSendMessage(
						dateGMT, 4, dateGMT.toString(), "", idMessage
				)
			}
		}

		/**
		 * The flag is set and cleared within this one call. Input made only of whitespace and line
		 * separators counts as empty: " \n " trims to "" and shows errorEmptyMessage. The input
		 * box is emptied before the message is queued.
		 */
		fun actionSendText() {
			logDebug("actionSendText: isSendingText is $isSendingText")
			if (!isSendingText) {
				isSendingText = true

				val text = view.getInputText()
				// No permitir enviar si es una respuesta de offline message
				val idMessage = getReplyMessageId()
				val aux = System.getProperty("line.separator") ?: "\n"
				if (text.trim().replace(aux, "").isEmpty()) {
					view.errorEmptyMessage()
				} else if (isReplyOfflineMessage()) {
					view.errorReplyOfflineMessage()
				} else {
					view.setInputText("")
					// 0: texto
					actionSendMessage(
							TimeUtil.setTimeInThreads(TimeUtil.now()),
							0,
							text,
							"",
							idMessage
					)
				}

				isSendingText = false
			}
		}

		/**
		 * Temp messages are removed only locally and from temp storage, and their id must parse as
		 * a Long or toLong throws. For server deletes, a false result starts the offline processor
		 * service, and only a delete for everyone also reports the internet error. The read
		 * broadcast goes out right away in both branches, without waiting for the callback.
		 */
		fun actionDeleteMessage(
				messageId: String, isTempMessage: Boolean = false, deleteOnlyForMe: Boolean
		) {
			if (isTempMessage) {
				logic.deleteOnlyLocalChatMessage(chatId, messageId, false)
				logic.deleteTempMessage(messageId.toLong())
				Sender(view.context()).sendChatRead(chatId)
			} else {
				// 1: solo para mí, 2: para todos
				val deleteAction: Int = if (deleteOnlyForMe) {
					1
				} else {
					2
				}
				logic.deleteChatMessage(
						chatId,
						messageId,
						deleteAction,
						true,
						Callback<Boolean> {
							if (!it) {
								view.startOfflineMessagesProcessorService()
								if (deleteAction == 2) {
									view.showErrorDeleteMessageInternet()
								}
							}
						})
				Sender(view.context()).sendChatRead(chatId)
			}
		}

		/**
		 * A bean of type -1 closes the screen. Otherwise the members replace the users list, and
		 * the messages go to the View with the session extension. Any shared content is applied
		 * afterwards.
		 */
		private fun setupInitialData(bean: BeanConversationChat) {
			if (bean.type == -1) {
				view.mvpOnBackPressed()
			} else {
				val session = logic.getSession()
				users.clear()
				users.addAll(bean.members)

				val messages = bean.messages
				val extension = session.extension
				view.uiSetMessages(messages, isGroup, extension, isUsingNewUi)
				processSharingData()
			}
		}

		/**
		 * Runs once: both sharing fields are reset after the first pass, whatever the type, so
		 * later reloads do not paste the content again.
		 */
		private fun processSharingData() {
			if (isSharingContent && sharingContent.isNotEmpty()) {
				// 1: texto, 2: imagen
				if (sharingType == 1)
					view.setInputText(sharingContent)
				else if (sharingType == 2)
					view.setInputImage(sharingContent)
				isSharingContent = false
				sharingContent = ""
			}
		}

		/**
		 * Unlike subscribe, this clears the server counter at once, alongside the local clear
		 * rather than after it.
		 */
		fun clearChatCounter() {
			logic.clearChatCounter(
					chatId,
					Callback<Boolean> {
						Sender(view.context()).sendChatRead(
								chatId
						)
					})
			logic.clearServerChatCounter(chatId, Callback<Boolean> { })
		}

		/**
		 * Typing state is sent only when connected. Changes made while offline are dropped, not
		 * queued.
		 */
		fun serviceIsTyping(isTyping: Boolean) {
			if (Checker.isInternetAvailable(view.context())) {
				logic.isTypingChat(chatId, isTyping)
			}
		}

		fun openNotificationConfig() {
			val isEnabled = logic.getIsChatNotificationsEnabled(chatId)
			view.uiDialogNotificationsEnabled(isEnabled,
					Callback<Boolean> { logic.setIsChatNotificationsEnabled(chatId, it) })
		}

		/**
		 * Requires a session, because the !! throws when logic.getSession returns null.
		 */
		val extensionSession: String get() {
			val session = logic.getSession()
			return session!!.extension
		}

		fun getMessage(messageId: String): ChatMessageModel? {
			return logic.getChatMessage(messageId)
		}

		/**
		 * A null user from logic shows nothing.
		 */
		fun getUserInfo(extension: String) {
			logic.getChatUserDetail(extension, Callback<ChatUserModel> {
				it?.let { model ->
					view.uiDialogChatInfoSimple(model)
				}
			})
		}

		/**
		 * Drains the queue one message at a time, and text (type 0) is sent directly. Types 1, 5,
		 * 6 and 4 are looked up on disk with a fixed extension and MIME type; type 7 takes both
		 * from the file itself. These files are then Base64 encoded and uploaded, and the send
		 * happens in the upload callback. Every success path and every online failure path reaches
		 * continueEnqueueMessage, which moves the chain on.
		 */
		private fun tryToReleaseEnqueuedMessages() {

			// Verificamos si se dispone o no de acceso a internet previo a todo
			if (!view.getIsInternetAvailable()) {
				return
			}

			// No hacer nada en caso de que se encuentre en status de procesamiento o haya
			// un mensaje en proceso
			if (isAlreadySendMessage || toProcessMessage != null) {
				return
			}

			// Si no es necesario procesar nada, no hacer nada
			if (enqueuedMessages.isEmpty()) {
				logDebug("enqueuedMessages are empty")
				isAlreadySendMessage = false
				return
			}

			// Se procesa un mensaje a la vez
			logDebug("enqueuedMessages is not empty, have ${enqueuedMessages.size}, check is process running")
			isAlreadySendMessage = true

			logDebug("actionReleaseEnqueuedMessages: before process is ${enqueuedMessages.size}")
			Log.d("#Chat2", "toProcessMessage is null? ${toProcessMessage == null}")

			// Obtenemos el primer mensaje a procesar
			toProcessMessage = enqueuedMessages.removeAt(0)

			// Obtenemos los parámetros necesarios del mensaje (tipo y contenido) para procesarlo
			var extension = ""
			var mimeType = ""
			var file: File? = null
			when (toProcessMessage!!.contentType) {
				0 -> {
					// Para mensajes de texto llamamos al envío sin procesamiento
					actionReleaseEnqueuedMessage(toProcessMessage!!, toProcessMessage!!.content)
				}

				1 -> {
					file = FilesManager.images("").getFile(toProcessMessage!!.content)
					extension = ".png"
					mimeType = "image/png"
				}

				5 ->
				{
					file = FilesManager.withGifs().getFile(toProcessMessage!!.content)
					extension = ".gif"
					mimeType = "image/gif"
				}

				6 -> {
					file = FilesManager.audios().getFile(toProcessMessage!!.content)
					extension = ".aac"
					// If MimeTypeMap returns null for "aac", an empty MIME type is sent.
					mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("aac") ?: ""
				}

				4 -> {
					file = FilesManager.videos().getFile(toProcessMessage!!.content)
					extension = ".mp4"
					mimeType = "video/mp4"
				}

				7 -> {
					file = GenericFileManager().getFileByName(
							"AlreTix Files", toProcessMessage!!.content
					)
					// The extension comes from the stored file's own name, and the !! assumes the
					// lookup found the file.
					extension = ".${file!!.extension}"
					mimeType =
							MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
									?: ""
				}
			}

			if (file != null) {
				// The localSize passed to uploadFile is the original size for generic files, the
				// literal "Audio" for audio, and the content string for the rest.
				val localSize = when (toProcessMessage!!.contentType) {
					7 -> {
						toProcessMessage!!.contentSizeOriginal
					}

					6 -> {
						"Audio"
					}

					else -> {
						toProcessMessage!!.content
					}
				}
				// Encoding runs in an AsyncTask that receives the file. Its callback returns the
				// encoded data together with the message, and that returned message, not
				// toProcessMessage, is what gets sent after the upload.
				GenericFileManager.Base64EncoderAsyncTaskMessage(toProcessMessage!!,
						Callback<kotlin.Pair<String, ChatMessageModel>> { pairEncodedMessage ->
							logic.uploadFile(chatId, extension, mimeType, pairEncodedMessage.first,
									localSize, Callback<Pair<String, String>> { pair ->
									if (pair.first!!.isNotEmpty()) {
										logDebug("entro al error de file upload ${pair.first}")
										// Offline, the message goes back to the end of the queue,
										// and this callback ends without calling
										// continueEnqueueMessage.
										if (!view.getIsInternetAvailable()) {
											enqueuedMessages.add(
													toProcessMessage!!
											)
													.also { toProcessMessage = null }
											return@Callback
										} else {
											logDebug("getIsInternetAvailable 1")

											// Un mensaje fallido se reencola una sola vez y se sigue con la cola
											if (!retryMessages.contains(toProcessMessage!!.idMessage)) {
												logDebug("fallo en primer intento")
												retryMessages.add(toProcessMessage!!.idMessage)
												enqueuedMessages.add(toProcessMessage!!)
												continueEnqueueMessage()
											} else {
												logDebug("fallo en segundo intento")
												retryMessages.removeAt(
														retryMessages.indexOf(
																toProcessMessage!!.idMessage
														)
												)
												continueEnqueueMessage()
											}
										}

									} else {
										logDebug("llego a hacer el file upload")
										actionReleaseEnqueuedMessage(
												pairEncodedMessage.second, pair.second!!
										)
									}
								})
						}).execute(file)
			}
		}


		/**
		 * Sends one message whose content is either the text or the uploaded content; GIFs add
		 * ".gif" as the extra argument. Failure follows the same once-only retry as uploads. On
		 * success, the local file is renamed from its date-string name to the returned content,
		 * except generic files, whose local copy is deleted.
		 */
		internal fun actionReleaseEnqueuedMessage(
				message: ChatMessageModel,
				content: String
		) {
			val extra = when (message.contentType) {
				5 -> {
					".gif"
				}

				else -> {
					""
				}
			}
			logic.sendChatMessageWithoutDatabase(
					chatId, message.contentType, content, extra,
					message.replyMessageId, message.date, false,
					Callback<Pair<String, ChatMessageModel>>
					{
						if (it.first!!.isNotEmpty()) {
							logDebug("actionReleaseEnqueuedMessages despues de ERROR sendChatMessageWithoutDatabase")
							logDebug("getIsInternetAvailable 2")

							// Un mensaje fallido se reencola una sola vez y se sigue con la cola
							if (!retryMessages.contains(message.idMessage)) {
								logDebug("primer envio de enviar mensaje")
								retryMessages.add(message.idMessage)
								enqueuedMessages.add(message)
								continueEnqueueMessage()
							} else {
								logDebug("segundo intento de enviar mensaje")
								retryMessages.removeAt(
										retryMessages.indexOf(
												message.idMessage
										)
								)
								continueEnqueueMessage()
							}
						} else {
							fun afterNoError() {
								val newMessage = it.second!!
								newMessage.contentSizeOriginal = message.contentSizeOriginal
								// The server message replaces the local row found by its original
								// date, keeping the locally known original size. The View is
								// updated by that same date.
								database.updateChatMessage(message.date, newMessage)
								view.uiUpdateMessageFromSendMsg(newMessage, message.date)
								Log.d("#Chat2", "actionReleaseEnqueuedMessages despues enviar el mensaje")
								if (retryMessages.contains(message.idMessage)) {
									logDebug("borrado segundo intento")
									retryMessages.removeAt(retryMessages.indexOf(message.idMessage))
								}

								continueEnqueueMessage()
							}

							// Los archivos locales pasan a llamarse con el contenido recibido del servidor
							when (message.contentType) {
								1 -> {
									FilesManager.images("").renameImage(message.content, content)

									afterNoError()
								}

								6 -> {
									FilesManager.audios()
											.renameFile(message.content, content)

									afterNoError()
								}

								4 -> {
									FilesManager.videos().renameFile(message.content, content)

									afterNoError()
								}

								7 -> {
									val file = GenericFileManager().getFileByName(
											"AlreTix Files", message.content
									)

									file!!.delete()

									afterNoError()
								}

								5 -> {
									FilesManager.withGifs().renameGif(message.content, content)

									afterNoError()
								}

								else -> {
									afterNoError()
								}
							}
						}
					})
		}

		/**
		 * Clears both in-flight markers first; without that, tryToReleaseEnqueuedMessages would
		 * return immediately.
		 */
		fun continueEnqueueMessage() {
			isAlreadySendMessage = false
			toProcessMessage = null
			tryToReleaseEnqueuedMessages()
		}

		/**
		 * One-to-one chats show the first member, and nothing happens before users is filled.
		 */
		fun actionShowChatInfo() {
			if (isGroup) {
				view.uiDialogChatInfoGroup(chatId)
			} else if (users.isNotEmpty()) {
				view.uiDialogChatInfoSimple(users[0])
			}
		}

		/**
		 * Only these messages depend on AppUtil.isNetworkLogEnabled(); the direct Log.d calls with
		 * the tag "#Chat2" are not gated.
		 */
		internal fun logDebug(text: String) {
			if (AppUtil.isNetworkLogEnabled()) {
				Log.d("#Chat", text)
			}
		}

	}
}

/*
 * Declares the network operations the app relies on, in one interface. It covers registration and
 * login, meetings, chats and broadcasts, file transfer, balance and payments, forwarding,
 * invitation codes and passwords. Most operations return Unit and hand their outcome to a
 * Callback, often as an androidx Pair of a string and a typed result. Methods ending in Sync take
 * no callback, and most of them, like getPinStatus, return a value directly. Most chat and
 * broadcast calls take a sessionKey, and those that deliver user, chat or push models also take a
 * ContactManager.
 */
package com.alretix.core.model.conexion

import android.content.Context

import androidx.core.util.Pair

import com.google.gson.JsonObject
import com.alretix.core.manager.ContactManager
import com.alretix.core.model.ChatMessageModel
import com.alretix.core.model.ChatModel
import com.alretix.core.model.ChatUserModel
import com.alretix.core.model.ListMeetingsResponse
import com.alretix.core.model.PushModel
import com.alretix.core.model.UserModel
import com.alretix.core.model.beans.BeanBalance
import com.alretix.core.model.beans.BeanCountry
import com.alretix.core.model.beans.salidas.Movimiento
import com.alretix.core.model.beans.salidas.OutputGetInvitationCode
import com.alretix.core.model.beans.salidas.OutputGetRedirect
import com.alretix.core.model.beans.salidas.OutputSyncContactItem
import com.alretix.core.model.beans.salidas.SalidaPin
import com.alretix.core.model.beans.salidas.SalidaResultado
import com.alretix.core.utility.Callback
import com.alretix.gui.custom.adapter.PremiosAdapter

interface LogicNetwork {

    /**
     * Only member that takes a Context, so any Context-dependent setup of an implementation has to
     * come through here.
     */
    fun init(context: Context)

    /** ### LOGIN REGISTRATION ### **/
    fun getCountries(callback: Callback<Pair<String?, List<BeanCountry>?>>)

    /**
     * Takes an email and a pin; the callback receives a single nullable string.
     */
    fun sendEmailVerification(email: String, pin: String, callback: Callback<String?>)

    /**
     * SMS counterpart of sendEmailVerification, additionally keyed by countryId.
     */
    fun sendSmsVerification(phone: String, pin: String, countryId: String, callback: Callback<String?>)

    /**
     * Takes a pin like the verification calls, plus every profile field as a positional String, so
     * swapped arguments still compile.
     */
    fun registerUser(
        countryId: String,
        phone: String,
        password: String,
        languageId: String,
        name: String,
        lastName: String,
        timezone: String,
        email: String,
        pin: String,
        callback:  Callback<Pair<String?, String?>?>
    )

    /**
     * Delivers a Pair of two nullable strings for the userId and extension; the Pair itself may
     * also be null.
     */
    fun getSessionKey(
        userId: String,
        extension: String,
        callback: Callback<Pair<String?, String?>?>
    )

    /**
     * Username and password login whose callback, like getSessionKey's, carries a nullable Pair of
     * strings.
     */
    fun veetingLogin(
        username: String,
        password: String,
        callback: Callback<Pair<String?, String?>?>
    )

    /**
     * Delivers a ListMeetingsResponse, which holds an error message next to the meetings, instead
     * of a Pair.
     */
    fun veetingListMeetings(token: String, callback: Callback<ListMeetingsResponse?>)

    /**
     * Same response type as veetingListMeetings, but looked up by email instead of token.
     */
    fun veetingInvitedListMeetings(email: String, callback: Callback<ListMeetingsResponse?>)

    /**
     * timestamp is a Long and the duration is in whole minutes; both the participant list and its
     * entries may be null.
     */
    fun veetingScheduleMeeting(
        sessionKey: String,
        topic: String,
        timestamp: Long,
        durationInMinutes: Int,
        emailParticipants: List<String?>?,
        callback: Callback<Pair<String?, String?>?>
    )

    /**
     * Delivers a UserModel, the type that loginThreads takes as input.
     */
    fun loginIty(extension: String, password: String, languageId: String, callback: Callback<Pair<String?, UserModel?>?>)
    /**
     * The callback receives a nullable Boolean rather than a Pair.
     */
    fun  updateIdDevice(userId: String, sessionKey: String, idDevice: String, callback: Callback<Boolean?>)

    /**
     * Takes a UserModel plus the same kind of idDevice string that updateIdDevice sends, and
     * delivers a UserModel back.
     */
    fun loginThreads(user: UserModel, idDevice: String, callback: Callback<Pair<String?, UserModel?>?>)

    /**
     * Keyed by extension and ock, the same pair that logoutItySync takes.
     */
    fun logoutIty(
        extension: String,
        ock: String,
        callback: Callback<String?>
    )

    /**
     * Callback-free variant of logoutIty; it returns Unit, so the caller sees no outcome.
     */
    fun logoutItySync(
        extension: String,
        ock: String
    )

    /**
     * Keyed by userId and sessionKey, unlike logoutIty, which uses extension and ock.
     */
    fun logoutThreads(
        userId: String,
        sessionKey: String,
        callback: Callback<String?>
    )

    /**
     * phones may be null; the result list and each item in it are nullable too.
     */
    fun syncContacts(
        userId: String,
        sessionKey: String,
        phones: List<String>?,
        callback: Callback<Pair<String?, List<OutputSyncContactItem?>?>?>
    )

    /**
     * Callback-free counterpart of logoutThreads; like logoutItySync, it returns nothing.
     */
    fun logoutThreadsSync(userId: String, sessionKey: String)

    /**
     * Returns the users directly; unlike getUsersById it takes no userId, and both the list and
     * its elements may be null.
     */
    fun getUserByIdSync(
        userId: String,
        sessionKey: String,
        members: List<String>?,
        contactManager: ContactManager
    ): List<ChatUserModel?>?

    fun updateItyUserInfo(
        extension: String,
        name: String,
        lastName: String,
        email: String,
        pin: String,
        languageId: String,
        countryId: String,
        flagImage: Boolean,
        ock: String,
        phone: String,
        callback: Callback<String?>
    )

    /**
     * Eleven positional String arguments come before the callback, so a swapped pair still
     * compiles; the result is a UserModel.
     */
    fun updateThreadsUserInfo(
        userId: String,
        sessionKey: String,
        name: String,
        lastName: String,
        email: String,
        photo: String,
        prefix: String,
        phone: String,
        website: String,
        linkedIn: String,
        instagram: String,
        callback: Callback<Pair<String?, UserModel?>?>
    )

    /**CHAT USER**/
    fun getThreadsMotherAccountUsers(
        userId: String?,
        sessionKey: String,
        contactManager: ContactManager,
        callback: Callback<Pair<String?, List<ChatUserModel?>?>?>
    )

    /**
     * Needs a ContactManager to deliver a ChatUserModel, while getEmailByExtension, with the same
     * keys, does not.
     */
    fun getUserByExtension(
        sessionKey: String,
        extension: String,
        contactManager: ContactManager,
        callback: Callback<Pair<String?, ChatUserModel?>?>
    )

    fun getEmailByExtension(
        sessionKey: String,
        extension: String,
        callback: Callback<String?>
    )

    /**CHAT BROADCAST**/
    fun createBroadcast(
        userId: String?,
        sessionKey: String,
        name: String,
        description: String,
        members: List<String>,
        hashtags: List<String>,
        photo: String,
        isPublic: Boolean,
        contactManager: ContactManager,
        callback: Callback<Pair<String?, ChatModel?>?>
    )

    /**
     * Unlike createBroadcast, it takes a requests list and no ContactManager, and orders photo,
     * isPublic, hashtags and members differently, so positional calls cannot be copied across.
     */
    fun updateBroadcast(
        userId: String?,
        sessionKey: String,
        broadcastId: String,
        name: String,
        description: String,
        photo: String,
        isPublic: Boolean,
        hashtags: List<String>,
        members: List<String>,
        requests: List<String>,
        callback: Callback<Pair<String?, ChatModel?>?>
    )

    /**
     * Shares its parameter list and String? callback with unsubscribeBroadcast.
     */
    fun closeBroadcast(
        userId: String?,
        sessionKey: String,
        broadcastId: String,
        callback: Callback<String?>
    )

    fun unsubscribeBroadcast(
        userId: String?,
        sessionKey: String,
        broadcastId: String,
        callback: Callback<String?>
    )

    /**
     * Unlike unsubscribeBroadcast, it delivers a Gson JsonObject inside the Pair rather than a
     * plain string.
     */
    fun subscribeBroadcast(
        userId: String?,
        sessionKey: String,
        broadcastId: String,
        callback: Callback<Pair<String?, JsonObject?>?>
    )

    /**
     * Callback form of infoBroadcastSync with identical inputs, delivering the PushModel through a
     * Pair.
     */
    fun infoBroadcast(
        userId: String?,
        sessionKey: String,
        broadcastId: String,
        contactManager: ContactManager,
        callback: Callback<Pair<String?, PushModel?>?>
    )

    /**
     * Returns the PushModel or null, with no accompanying string.
     */
    fun infoBroadcastSync(
        userId: String?,
        sessionKey: String,
        broadcastId: String,
        contactManager: ContactManager
    ): PushModel?

    fun sendBroadcastMessage(
        userId: String?,
        sessionKey: String,
        broadcastId: String,
        type: Int,
        content: String?,
        callback: Callback<Pair<String?, ChatMessageModel?>?>
    )

    /**CHAT**/
    fun infoChat(
        userId: String?,
        sessionKey: String,
        chatId: String,
        contactManager: ContactManager,
        callback: Callback<Pair<String?, PushModel?>?>
    )

    /**
     * Chat counterpart of infoBroadcastSync, keyed by chatId.
     */
    fun infoChatSync(
        userId: String?,
        sessionKey: String,
        chatId: String,
        contactManager: ContactManager
    ): PushModel?

    fun createChat(
        userId: String?,
        sessionKey: String?,
        name: String,
        type: Int,
        photo: String?,
        members: List<String>,
        callback: Callback<Pair<String?, JsonObject?>?>
    )

    /**
     * Unlike createChat, photo is non-null here, and the callback gets only a string, not a
     * JsonObject.
     */
    fun updateChat(
        userId: String?,
        sessionKey: String?,
        chatId: String,
        name: String,
        photo: String,
        members: List<String>,
        callback: Callback<String?>
    )

    /**
     * Needs no userId, unlike deleteChatMessage, and returns a plain Boolean.
     */
    fun deleteChatMessageSync(
        sessionKey: String,
        chatId: String,
        messageId: String,
        actionDelete: Int
    ): Boolean

    /**
     * Here sessionKey is nullable, unlike in deleteChatMessageSync.
     */
    fun deleteChatMessage(
        userId: String?,
        sessionKey: String?,
        chatId: String,
        messageId: String,
        actionDelete: Int,
        callback: Callback<Boolean?>
    )

    /**
     * Keyed by extension and phone, with a single nullable string as the result.
     */
    fun isBalanceAvailableToCall(extension: String, phone: String, callback: Callback<String?>)

    /**
     * status is a raw Int; this interface declares no constants for it.
     */
    fun statusMessage(
        userId: String?,
        sessionKey: String,
        messageId: String,
        status: Int,
        callback: Callback<String?>
    )

    /**
     * File content travels as a nullable String in binaryData; uploadFileThis takes the same seven
     * arguments in the same order and adds a callback.
     */
    fun uploadFileThisSync(
        sessionKey: String,
        chatId: String,
        userId: String?,
        fileExtension: String?,
        mimeType: String,
        binaryData: String?,
        externalName: String
    ): String?

    fun uploadFileThis(
        sessionKey: String,
        chatId: String,
        userId: String?,
        fileExtension: String?,
        mimeType: String,
        binaryData: String?,
        externalName: String,
        callback: Callback<Pair<String?, String?>?>
    )

    /**
     * sessionKey may be null; delivers a Pair of two nullable strings for the fileId.
     */
    fun downloadFileThis(
        sessionKey: String?,
        fileId: String,
        callback: Callback<Pair<String?, String?>?>
    )

    /**
     * Takes a message count and a nullable lastMessageId; the callback gets a bare list with no
     * string.
     */
    fun getHistoryMessages(
        sessionKey: String,
        chatId: String,
        count: Int,
        lastMessageId: String?,
        callback: Callback<List<ChatMessageModel?>?>
    )

    /**
     * Takes isForward before replyMessageId, the reverse of sendChatMessage, and has no
     * fileFormatType, so the two cannot share an argument order.
     */
    fun sendChatMessageSync(
        userId: String?,
        sessionKey: String,
        chatId: String,
        type: Int,
        content: String?,
        isForward: Boolean,
        replyMessageId: String?
    ): ChatMessageModel?

    fun sendChatMessage(
        userId: String?,
        sessionKey: String,
        chatId: String,
        type: Int,
        content: String?,
        fileFormatType: String?,
        replyMessageId: String?,
        isForward: Boolean,
        callback: Callback<Pair<String?, ChatMessageModel?>?>
    )

    /**
     * Callback counterpart of getUserByIdSync that also takes a nullable userId.
     */
    fun getUsersById(
        userId: String?,
        sessionKey: String,
        members: List<String>?,
        contactManager: ContactManager,
        callback: Callback<Pair<String?, List<ChatUserModel?>?>?>
    )

    /**
     * isTyping is a Boolean flag for chatId; the result is a nullable string.
     */
    fun chatIsTyping(
        userId: String?,
        sessionKey: String,
        chatId: String,
        isTyping: Boolean,
        callback: Callback<String?>
    )

    /**
     * Needs only userId and sessionKey, and reports a nullable Boolean.
     */
    fun releaseEnqueuedMessages(userId: String?, sessionKey: String, callback: Callback<Boolean?>)

    /**
     * query is a free String; like the other calls that deliver ChatUserModel lists, it takes a
     * ContactManager.
     */
    fun searchUsers(
        userId: String?,
        sessionKey: String,
        query: String,
        contactManager: ContactManager,
        callback: Callback<Pair<String?, List<ChatUserModel?>?>?>
    )

    fun markChatAsRead(userId: String?, sessionKey: String, chatId: String, callback: Callback<Boolean?>)

    /**
     * Every argument except callType and the callback is nullable; callType is a raw Int.
     */
    fun notifyPushCallIncoming(sessionKey: String?, userId: String?, originExtension: String?, destinationExtension: String?, callType: Int, callback: Callback<String?>)

    /**
     * extension, ock and languageId may all be null; delivers a list of Movimiento entries.
     */
    fun getHistoryBalance(extension: String?, ock: String?, languageId: String?, callback: Callback<List<Movimiento?>?>)

    /**
     * Needs only the extension, and delivers a BeanBalance or null.
     */
    fun getBalance(extension: String?, callback: Callback<BeanBalance?>)

    /**
     * amount is an Int here, a Double in processPaymentToAccount and a String in
     * createTransactionBraintree, so callers must convert it to match each method.
     */
    fun processPayment(amount: Int, tokenId: String, email: String, functionName: String, callback: Callback<Pair<String?, String?>?>)

    /**
     * The callback gets a nullable Int rather than a Pair.
     */
    fun processPaymentToAccount(userId: String?, ock: String, transactionId: String, description: String, amount: Double, callback: Callback<Int?>)

    /**
     * Only method whose Callback parameter is itself nullable, so callers may pass null.
     */
    fun createTransactionBraintree(userId: String?, sessionKey: String?, paymentMethodNonce: String?, amount: String?, callback: Callback<Pair<String?, String?>?>?)

    fun getPaymentClientToken(userId: String?, sessionKey: String?, firstName: String?, lastName: String?, callback: Callback<Pair<String?, String?>?>)


    /**
     * Six of its eight data arguments are nullable; only password and username must be given.
     */
    fun sendEmailSupportIty( password: String,  language: String?,  username: String,  countryId: String?, phone: String?,  timezone: String?,
                             zipcode: String?, email: String?, callback: Callback<String?>)

    /**
     * Delivers items typed by a class nested in PremiosAdapter, which ties this interface to that
     * GUI adapter.
     */
    fun getAwards( userId: String?,  callback: Callback<List<PremiosAdapter.PremiosItemAdapter?>?>)

    /**
     * The dates and the isPermanent and isActive flags are nullable Strings, not Booleans; the
     * callback gets a non-null Pair of String and Int.
     */
    fun setForwarding( userId: String,  countryId: String,  phone: String,  startDate: String?,  endDate: String?,  isPermanent: String?,  isActive: String?,  callback: Callback<Pair<String, Int>>)

    /**
     * Like setForwarding, it uses a non-null Pair, here carrying a non-null OutputGetRedirect.
     */
    fun getForwarding( userId: String,  callback: Callback<Pair<String, OutputGetRedirect>>)

    /**
     * Same non-null Pair shape as getForwarding, carrying an OutputGetInvitationCode.
     */
    fun getInvitationCode( userId: String,  callback: Callback<Pair<String, OutputGetInvitationCode>>)

    /**
     * Needs only the code; the callback type is a non-null String.
     */
    fun isInvitationCodeValid(
        code: String,
        callback: Callback<String>
    )

    fun registerInvitationCode(
        userId: String,
        code: String,
        callback: Callback<String>
    )

    /**
     * Returns directly and takes no callback despite lacking a Sync suffix; both pin and the
     * result are nullable.
     */
    fun getPinStatus(pin: String?): SalidaResultado?

    fun sendPasswordBySms(
        prefix: String,
        phone: String?,
        callback: Callback<String?>
    )

    /**
     * sendByMail is passed as a Boolean alongside email; the result is a nullable string.
     */
    fun sendPasswordByMail(
        email: String?,
        sendByMail: Boolean,
        callback: Callback<String?>
    )

    /**
     * The old, new and confirmation passwords are each nullable; the callback gets a non-null Pair
     * of String and Int.
     */
    fun changePassword(
        userId: String,
        ock: String,
        extension: String,
        passwordOld: String?,
        passwordNew: String?,
        passwordNewConfirmation: String?,
        callback: Callback<Pair<String, Int>>
    )

    /**
     * date, hour and minute are separate nullable Strings, and isScheduled is also a String.
     */
    fun sendSms(
        userId: String,
        ock: String,
        phone: String,
        message: String?,
        date: String?,
        hour: String?,
        minute: String?,
        isScheduled: String?,
        languageId: String?,
        callback: Callback<String>
    )

    /**
     * password and email are optional; the SalidaPin inside the Pair may be null.
     */
    fun isPhoneValidateIty(
        languageId: String,
        prefix: String,
        phone: String,
        password: String?,
        email: String?,
        callback: Callback<Pair<String, SalidaPin?>>
    )

    /**
     * Of its six inputs, pin, password and countryId are nullable.
     */
    fun startCallRegistration(
        languageId: String,
        callId: String,
        pin: String?,
        phone: String,
        password: String?,
        countryId: String?,
        callback: Callback<String>
    )

    /**
     * Delivers a nullable JsonObject inside a non-null Pair.
     */
    fun isPaymentOptionEnabled(
        userId: String,
        sessionKey: String,
        callback: Callback<Pair<String, JsonObject?>>
    )

    /**
     * Needs only the extension, and delivers a non-null Boolean in the Pair.
     */
    fun checkPaymentsAvailable(
        extension: String,
        callback: Callback<Pair<String, Boolean>>
    )
}

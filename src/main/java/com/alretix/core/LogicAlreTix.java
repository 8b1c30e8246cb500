/*
 * Declares the operation set the app calls on its core logic, which Logic.get implements with
 * database, session, network and settings objects. Most operations are asynchronous and deliver
 * results through a Callback, often a Pair that pairs a String with the payload. Others return
 * their value directly. Members annotated @WorkerThread must be called off the main thread.
 * Several results come in both callback and direct-return forms, such as infoChat and
 * infoChatSync, logout and logoutSync, or the two getThreadsItems overloads.
 */
package com.alretix.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.core.util.Pair;

import com.alretix.core.manager.ContactManager;
import com.alretix.core.model.ChatMessageModel;
import com.alretix.core.model.ChatUserModel;
import com.alretix.core.model.ContactModel;
import com.alretix.core.model.ListMeetingsResponse;
import com.alretix.core.model.PushModel;
import com.alretix.core.model.UserModel;
import com.alretix.core.model.beans.BeanBalance;
import com.alretix.core.model.beans.BeanConversationBroadcast;
import com.alretix.core.model.beans.BeanConversationChat;
import com.alretix.core.model.beans.BeanCountry;
import com.alretix.core.model.beans.BeanCreateSingleChat;
import com.alretix.core.model.beans.entradas.EntradaRegistarUsuario;
import com.alretix.core.model.beans.salidas.Movimiento;
import com.alretix.core.model.beans.salidas.OutputGetInvitationCode;
import com.alretix.core.model.beans.salidas.OutputGetRedirect;
import com.alretix.core.model.beans.salidas.OutputOfflineMessage;
import com.alretix.core.model.beans.salidas.SalidaPin;
import com.alretix.core.model.beans.salidas.SalidaResultado;
import com.alretix.core.utility.Callback;
import com.alretix.gui.custom.adapter.PremiosAdapter;
import com.alretix.gui.entity.ThreadsItem;

import java.util.List;

/**
 * Silences unused-member warnings for every member of the interface at once.
 */
@SuppressWarnings("unused")
public interface LogicAlreTix {

    /**
     * Returns its result to the caller directly instead of through a Callback.
     */
    SalidaResultado checkPinStatus(String veetingPin);

    /**
     * The string result arrives through the callback, while the country lookups below return their
     * BeanCountry or list directly.
     */
    void getRemoteCountries(Context context, final Callback<String> callback);

    List<BeanCountry> getCountryList(Context context, String language);

    boolean isCountriesSaved(Context context);

    /**
     * The three lookups find a country by dialing prefix, by MCC string or by numeric id, each
     * returning a single BeanCountry.
     */
    BeanCountry getCountryByPrefix(Context context, String prefix);

    BeanCountry getCountrybyMCC(Context context, String mcc);

    BeanCountry getCountryByIdCountry(Context context, int idCountry);

    void signIn(Context context, String extension, String email, String telefono, boolean simulate_notification, Callback<String> callback);

    void sendPasswordBySMS(Context context, String extension, String email, Callback<String> callback);

    void sendPasswordByMail(Context context, boolean by_settings, String extension, Callback<String> callback);

    /**
     * The long codeReference also appears in the chat-message send methods, deleteTempMessage and
     * sendOfflineChatMessage.
     */
    void sendSMS(Context context, String to, String deliveryNetwork, boolean by_settings, long codeReference, UserModel user, Callback<String> callback);

    void getPaymentClientToken(final Callback<Pair<String, String>> callback);

    /**
     * The amount here is an int, whereas processPaymentBraintree takes a double, so the two
     * payment paths do not share an amount type.
     */
    void processPayment(int amount, String paymentData, final Callback<Pair<String, String>> callback);

    void processPaymentBraintree(String paymentNonce, double amountUSD, final Callback<String> callback);

    void updateUserInfo(Context context, String email, String telefono, String password, String currency, String idcurrency, String redirect_url, String lang, String country, String mnc, final Callback<String> callback);

    /**
     * Takes no Context because the session store is already bound when Logic.get builds the
     * implementation.
     */
    UserModel getSession();

    void getItySaldoMovimientos(Context context, Callback<List<Movimiento>> callback);

    void registerUserIty(Context context, String extension, String email, String telefono, String password, String currency, String idcurrency, String redirect_url, String mcc, String mnc, final Callback<Pair<String, String>> callback);

    void setItyRedireccionAnexo(Context context, String extension, String email, String telefono, String password, String redirect, String option, Callback<Pair<String, Integer>> callback);

    /**
     * The callback form of logout; logoutSync takes the same arguments and returns nothing, so it
     * suits callers that cannot wait for a callback.
     */
    void logout(Context context, boolean sendToServer, final Callback<String> callback);

    void logoutSync(Context context, boolean sendToServer);

    void getUserByExtension(Context context, String extension, Callback<ChatUserModel> callback);

    void getEmailByExtension(Context context, String extension, Callback<String> callback);

    void getMotherAccountUsers(final ContactManager contactManager, Callback<Pair<String, List<ChatUserModel>>> callback);

    void syncContacts(List<ContactModel> contacts, final Callback<String> callback);

    /**
     * Looks up a single thread directly by chat id, unlike the list queries below, which can also
     * run through a callback.
     */
    ThreadsItem getThreadsItem(String chatId);

    void getThreadsItems(boolean onlyNotRead, int limit, final Callback<List<ThreadsItem>> callback);

    /**
     * Must run on a worker thread even though it reports through a callback.
     */
    @WorkerThread
    void getThreadsItemsOnlyChat(boolean getNotChecked, Callback<List<ThreadsItem>> callback);

    int getNotificationIdThreadsItem(String chatId);

    /**
     * Direct-return overload of getThreadsItems with a not-checked flag and a limit, restricted to
     * a worker thread.
     */
    @WorkerThread
    List<ThreadsItem> getThreadsItems(boolean getNotChecked, int limit);

    /**
     * Worker-thread preparation step for the chat notification flag that
     * getIsChatNotificationsEnabled and setIsChatNotificationsEnabled read and write per idChat.
     */
    @WorkerThread
    void prepareChatNotificationsEnabledOnce(Context context);

    boolean getIsChatNotificationsEnabled(String idChat);

    void setIsChatNotificationsEnabled(String idChat, boolean enabled);

    @WorkerThread
    void deleteThreadsItem(ThreadsItem threadsItem);

    @WorkerThread
    void createOrUpdateContacts(List<ContactModel> chatUsers);

    @WorkerThread
    void getChatForEdit(String chatId, Callback<BeanConversationChat> callback);

    @WorkerThread
    void clearChatCounter(String chatId, Callback<Boolean> callback);

    void clearServerChatCounter(String chatId, Callback<Boolean> callback);

    @WorkerThread
    void updateChat(Context context, String chatId, String nameTitleChat, String urlChatImage, List<ChatUserModel> inputUsersNewGroupChatMembers, Callback<String> callback);

    @WorkerThread
    void getBroadcastConversation(String chatId, Callback<BeanConversationBroadcast> callback);

    @WorkerThread
    void abandonChat(Context context, String chatId, Callback<String> callback);

    @WorkerThread
    void isTypingChat(String chatId, boolean isTyping);

    @WorkerThread
    void createSingleChat(Context context, ChatUserModel user, Callback<BeanCreateSingleChat> callback);

    @WorkerThread
    void createGroupChat(Context context, String nameTitleChat, boolean isPublic, String urlChatImage, List<ChatUserModel> users, Callback<Pair<String, String>> callback);

    void getChatConversation(final String chatId, final Callback<BeanConversationChat> callback);

    void getChatUserDetail(String chatUserId, final Callback<ChatUserModel> callback);

    /**
     * The two overloads find a message either by chat id plus local id or by message id alone.
     * Both return it directly and require a worker thread.
     */
    @WorkerThread
    ChatMessageModel getChatMessage(final String chatId, final String localId);

    @WorkerThread
    ChatMessageModel getChatMessage(final String chatMessageId);

    @WorkerThread
    void statusChatMessage(String chatId, int index, final Callback<String> callback);

    /**
     * Unlike sendChatMessage, this variant takes a codeReference and no Context. In both,
     * status_encrypted is a boxed Boolean, so the type admits null.
     */
    @WorkerThread
    void sendChatMessageWithoutDatabase(String chatId, int message_type, String message, String encryptedMessage, String recommendedMessage, long codeReference, Boolean status_encrypted, final Callback<Pair<String, ChatMessageModel>> callback);

    @WorkerThread
    void sendChatMessage(final Context context, String chatId, int message_type, String message, String encryptedMessage, String recommendedMessage, Boolean status_encrypted, final Callback<Pair<String, ChatMessageModel>> callback);

    /**
     * Here the message type and encryption status are passed as Strings rather than the int and
     * Boolean used by the send methods.
     */
    void uploadFile(String message, String message_type, String status_encrypted, String data_encrypted, String fileName, final Callback<Pair<String, String>> callback);

    void downloadFile(String message_id, final Callback<Pair<String, String>> callback);

    // NOTIFICATION
    PushModel getChatForPushMessage(String chatId);

    /**
     * Returns the nested PushModel.UpdateUserPush type and takes a ContactManager, as do the other
     * push and info methods that resolve users.
     */
    PushModel.UpdateUserPush pushUpdateChatUser(String idChatUser, ContactManager contactManager);

    /**
     * Both push handlers report a boolean result directly rather than through a callback.
     */
    boolean pushAddMessage(PushModel pushModel);

    boolean pushUpdateChatGroup(PushModel pushModel);

    boolean isSipConfigured(Context context);

    // VEETING
    void veetingLogin(String modoVeetingURL, String modoVeetingAPIKey, final Callback<Pair<String, String>> callback);

    /**
     * callType is an int code and contactID a string; the outcome arrives as a String through the
     * callback.
     */
    void launchCallIncoming(int callType, String contactID, final Callback<String> callback);

    void meetingInvitedList(String userId, final Callback<ListMeetingsResponse> callback);

    void meetingList(String userId, final Callback<ListMeetingsResponse> callback);

    void searchUsers(String usersName, ContactManager contactManager, final Callback<Pair<String, List<ChatUserModel>>> callback);

    /**
     * eventInit is a long and eventDuration an int. Participants are passed as plain strings, and
     * the call is limited to worker threads.
     */
    @WorkerThread
    void veetingScheduleMeeting(String title, String description, long eventInit, int eventDuration, List<String> participants, final Callback<Pair<String, String>> callback);

    void getItyBalance(Context context, Callback<BeanBalance> callback);

    void validateItyPhone(Context context, EntradaRegistarUsuario inputRegistrationNewUser, final Callback<Pair<String, SalidaPin>> callback);

    void sendSMSVerification(Context context, String planCode, String extension, String phone, final Callback<String> callback);

    void sendEmailVerification(String planCode, String extension, final Callback<String> callback);

    void changeItyPassword(Context context, String email, String password, String currentPassword, final Callback<Pair<String, Integer>> callback);

    void validatePinStartCall(EntradaRegistarUsuario input, final Callback<String> callback);

    void sendItySupportEmail(Context context, EntradaRegistarUsuario input, final Callback<String> callback);

    void isBalanceAvaliableToCall(Context context, Callback<String> callback);

    void updateIdDevice(String device_id, Callback<Boolean> callback);

    void getAwards(final Callback<List<PremiosAdapter.PremiosItemAdapter>> callback);

    void getRedirectFromAccount(Context context, final Callback<Pair<String, OutputGetRedirect>> callback);

    /**
     * Takes no arguments and returns nothing, so any outcome is visible only through later calls.
     */
    void prepareNotificationIdsDatabase();

    void createBroadcast(String name, String description, List<String> items, String imagePath, boolean status_password, ContactManager contactManager, List<ChatUserModel> subscriber, Callback<Pair<String, String>> callback);

    List<ThreadsItem> getThreadsArchiveds();

    List<ThreadsItem> getThreadsInvitations();

    void archiveThreadsItem(ThreadsItem threadsItem);

    /**
     * The callback form pairs a String with the PushModel; infoChatSync returns the PushModel
     * directly for callers already off the main thread.
     */
    void infoChat(String notifyValues, ContactManager contactManager, Callback<Pair<String, PushModel>> callback);

    PushModel infoChatSync(String notifyValues, ContactManager contactManager);

    void checkPaymentsAvailable(Callback<Boolean> callback);

    void getInvitationCode(Callback<Pair<String, OutputGetInvitationCode>> callback);

    void registerInvitationCode(String code, String extension, Callback<String> callback);

    void isInvitationCodeValid(String code, Callback<String> callback);

    @NonNull
    BeanConversationChat getSimpleChatConversation(String chatId);

    /**
     * minimumBalanceToActive is a boxed Double, so the type permits null, and the result arrives
     * as an Integer.
     */
    void reloadBalance(Context context, String currency, String idCurrency, Double minimumBalanceToActive, Callback<Integer> callback);

    void downloadFileArchive(String message, String downloadMessage, Callback<Pair<String, String>> stringPairCallback);

    void releaseOfflineChatMessages(Context context, UserModel session, Callback<OutputOfflineMessage> callback);

    String getAesPassword();

    PushModel getBroadcastForPushMesage(String notifyValues);

    /**
     * Broadcast counterparts of infoChatSync and infoChat, with the same split between direct
     * return and a Pair callback.
     */
    PushModel infoBroadcastSync(String notifyValues, ContactManager contactManager);

    void infoBroadcast(String notifyValues, ContactManager contactManager, Callback<Pair<String, PushModel>> callback);

    void closeBroadcast(String broadcastId, Callback<String> callback);

    ChatUserModel isChatUserSaved(String fromUser, String toUser);

    /**
     * Returns the created message directly, and takes a primitive boolean for status_encrypted, so
     * null cannot be passed here.
     */
    ChatMessageModel sendOfflineChatMessage(String chatId, int type, String message, String encryptedMessage, long codeReference, String fileName, boolean status_encrypted);

    boolean pushUpdateBroadcast(PushModel pushModel);

    void setInvitationStatusAccepted(ThreadsItem item);

    void unsubscribeBroadcast(String to, Callback<String> callback);

    /**
     * The callback form takes a status and a toAll flag; deleteOnlyLocalChatMessage also takes
     * toAll but has no callback or status.
     */
    void deleteChatMessage(String chatId, String messageId, int status, boolean toAll, Callback<Boolean> booleanCallback);

    void deleteOnlyLocalChatMessage(String from, String chatId, boolean toAll);

    /**
     * Removes a pending message by the same codeReference given when it was sent.
     */
    void deleteTempMessage(long codeReference);

    void deleteLocalBroadcast(String broadcastId);

    boolean isBroadcastSaved(String from);

    boolean isBroadcastStatusActive(String to);

    /**
     * The result nests two Booleans inside a Pair that is itself paired with a String.
     */
    void isPaymentOptionEnabled(Callback<Pair<String, Pair<Boolean, Boolean>>> pairCallback);

    /**
     * Each display and behaviour setting is an int, read by a getter here and written by the
     * matching setter below.
     */
    int getSettingAllowScreenCaptures();

    int getSettingVoiceRecorder();

    int getSettingNewDateFormat();

    int getSettingTabsToolbar();

    int getSettingNightMode();

    int getSettingChatStyle();

    void setSettingAllowScreenCaptures(int settingValue);

    void setSettingVoiceRecorder(int settingValue);

    void setSettingNewDateFormat(int settingValue);

    void setSettingTabsToolbar(int settingValue);

    void setSettingNightMode(int settingValue);

    void setSettingChatStyle(int settingValue);

    String getPassword();

    boolean isUserSuscribedToBroadcast(String broadcastId, String myNumber);

    /**
     * The image-keyboard setting follows the same int get/set pattern as the settings above.
     */
    void setSettingAllowImageKeyboard(int settingValue1);

    int getSettingAllowImageKeyboard();

    /**
     * Overloaded with a version that reports completion through a Boolean callback. Use that one
     * when later steps must wait.
     */
    void releaseEnqueuedMessages();
    void releaseEnqueuedMessages(Callback<Boolean> sessionInitCallback);

    void unarchiveThreadsItem(ThreadsItem threadsItem);

    void saveUserBalance(String saldo);

    void sendBroadcastMessage(String message, int message_type, String status_encrypted, Callback<Pair<String, ChatMessageModel>> callback);

    void updateBroadcast(String from, String name, String to, String menu1, boolean menu2, List<ChatUserModel> multichat, List<ChatUserModel> multivote, List<String> multitext, Callback<String> callback);

    List<ChatUserModel> getUsersThreadsItem(ThreadsItem threadsItem);

    void subscribeBroadcast(String chatBroadcast, ContactManager contactManager, Callback<Pair<String, String>> pairCallback);

    /**
     * The ringtone setting is stored as a String, unlike the int-valued settings.
     */
    String getSettingRingtone();

    void setSettingRingtone(String uriRing);

    /**
     * Answers synchronously, so a caller can check it before deciding whether to call
     * releaseEnqueuedMessages.
     */
    boolean isOfflineMessagesQueued();

    boolean isCreatorIdMeBroadcast(String from);

    /**
     * Takes only the broadcast identifier and returns nothing, with no callback to report the
     * outcome.
     */
    void notifyMoreUsersBroadcastFromCreate(String from);
}

/*
 * Acts as the app's single entry point: screens call it, and it turns each request into calls on
 * the network client, the local database, the stored user and the settings. Most methods first
 * read the stored user and answer a "no session" error or an empty value when there is none, so a
 * successful signIn must come first. Network methods chain their steps inside callbacks and finish
 * by updating the database, so nothing is written locally unless every step succeeded. Messages
 * that cannot be sent at once are queued by sendOfflineChatMessage and sent later by
 * releaseOfflineChatMessages, which also retries deletes kept as petitions. Group and broadcast
 * edits reread the server's info afterwards and write that to the database, not the edited values.
 */
package com.alretix.core;

import android.content.Context;
import android.util.Log;

import androidx.core.util.Pair;

import com.alretix.core.files.FilesManager;
import com.alretix.core.files.GenericFileManager;
import com.alretix.core.manager.ContactManager;
import com.alretix.core.model.ChatMessageModel;
import com.alretix.core.model.ChatModel;
import com.alretix.core.model.ChatString;
import com.alretix.core.model.ChatUserModel;
import com.alretix.core.model.ContactModel;
import com.alretix.core.model.AlreTixPhoneModel;
import com.alretix.core.model.DBPetitionServiceModel;
import com.alretix.core.model.DBTempMessage;
import com.alretix.core.model.ListMeetingsResponse;
import com.alretix.core.model.PushModel;
import com.alretix.core.model.UserModel;
import com.alretix.core.model.beans.BeanBalance;
import com.alretix.core.model.beans.BeanConversationBroadcast;
import com.alretix.core.model.beans.BeanConversationChat;
import com.alretix.core.model.beans.BeanCountry;
import com.alretix.core.model.beans.BeanCreateSingleChat;
import com.alretix.core.model.beans.BeanLlamada;
import com.alretix.core.model.beans.entradas.EntradaRegistarUsuario;
import com.alretix.core.model.beans.salidas.Movimiento;
import com.alretix.core.model.beans.salidas.OutputGetInvitationCode;
import com.alretix.core.model.beans.salidas.OutputGetRedirect;
import com.alretix.core.model.beans.salidas.OutputOfflineMessage;
import com.alretix.core.model.beans.salidas.OutputSyncContactItem;
import com.alretix.core.model.beans.salidas.SalidaPin;
import com.alretix.core.model.beans.salidas.SalidaResultado;
import com.alretix.core.model.conexion.LogicNetwork;
import com.alretix.core.model.controladores.LogicHistory;
import com.alretix.core.model.controladores.LogicUser;
import com.alretix.core.model.realm.LogicDatabase;
import com.alretix.core.security.MessagesEncryptionHelper;
import com.alretix.core.setting.SettingsPreference;
import com.alretix.core.utility.Callback;
import com.alretix.gui.R;
import com.alretix.gui.custom.adapter.PremiosAdapter;
import com.alretix.gui.entity.ThreadsItem;
import com.alretix.util.AppUtil;
import com.alretix.util.Const;
import com.alretix.util.Mapper;
import com.alretix.util.Strings;
import com.alretix.util.TimeUtil;
import com.alretix.util.servicepetition.PetitionProcessorSync;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's logic: each call combines the network (LogicNetwork), the local database
 * (LogicDatabase), the signed-in user kept in preferences (LogicUser) and the settings.
 * Results go back through Callback as the callers expect them: an empty error text means
 * success, and results are never null where a caller reads them without a check. Callbacks of
 * network calls arrive on the thread the network layer uses; local work answers at once on the
 * calling thread.
 */
public class LogicAlreTixImpl implements LogicAlreTix {

    /**
     * Log tag for the debug lines written when a downloaded file cannot be moved and when a queued
     * message's file is missing.
     */
    private static final String TAG = "#Logic";
    /**
     * Returned by subscribeBroadcast as the answer's second value in place of a broadcast id, so a
     * caller must check for it before using that value as an id.
     */
    private static final String PRIVATE_BROADCAST_MARKER = "threads.alretix_isPrivateChat";
    /**
     * Flag in the notification preferences that is set once the one-time enabling of chat
     * notifications has run.
     */
    private static final String KEY_CHAT_NOTIFICATIONS_PREPARED = "chatNotificationsEnabledPrepared";

    /**
     * The four collaborators are fixed at construction. The user is not cached here: each method
     * reads it from the session, so a sign-out or a new sign-in applies from the next call on.
     */
    private final LogicDatabase database;
    private final LogicUser session;
    private final LogicNetwork network;
    private final SettingsPreference settings;

    /**
     * Private, so instances are only made through newInstance.
     */
    private LogicAlreTixImpl(LogicDatabase database, LogicUser session, LogicNetwork network, SettingsPreference settings) {
        this.database = database;
        this.session = session;
        this.network = network;
        this.settings = settings;
    }

    /**
     * Returns the interface type, so callers depend only on LogicAlreTix.
     */
    public static LogicAlreTix newInstance(LogicDatabase database, LogicUser session, LogicNetwork network, SettingsPreference settings) {
        return new LogicAlreTixImpl(database, session, network, settings);
    }

    // ------------------------------------------------------------------------------------------ //
    // Helpers
    // ------------------------------------------------------------------------------------------ //

    private Context context() {
        // The settings' context serves as the fallback when a caller passes a null Context, and it
        // is the source of the error strings.
        return settings.getContext();
    }

    private ContactManager contactManager() {
        // Builds a new ContactManager on every call. Nothing is cached between requests.
        return new ContactManager(context());
    }

    private String errorServer() {
        // Used when the server gave no answer, or reported success but without the data the step
        // needs.
        return context().getString(R.string.error_server_no_respond);
    }

    private String errorNoSession() {
        // The generic error resource, returned when there is no stored user or the chat to act on
        // is not stored.
        return context().getString(R.string.error_unknow);
    }

    /** The error text of a network answer: "" for success, a message for a failure or no answer. */
    private String errorOf(Pair<String, ?> pair) {
        // A null pair means no answer at all. For example, errorOf(null) gives the server error
        // text, while Pair(null, x) gives "", which is success.
        if (pair == null) {
            return errorServer();
        }
        // A null first value counts as success. So once this returns "", the pair is known to be
        // non-null, and callers read pair.second right after that test.
        return pair.first != null ? pair.first : "";
    }

    /** The error text and the answer's text, "" when there is none. */
    private Pair<String, String> textAnswer(Pair<String, String> pair) {
        // Examples: a null pair gives (server error, ""); Pair("bad", null) gives ("bad", "");
        // Pair(null, "tok") gives ("", "tok").
        return new Pair<>(errorOf(pair), pair != null ? nonNull(pair.second) : "");
    }

    private static String nonNull(String value) {
        // Turns null into "", so callbacks and request fields never carry null text.
        return value != null ? value : "";
    }

    private String userId() {
        // When signed out this returns "" rather than failing, so database queries and requests
        // still run with an empty user id.
        UserModel user = session.getUser();
        return user != null ? user.userId : "";
    }

    private String sessionKey() {
        UserModel user = session.getUser();
        // A null key on the stored user is sent as "".
        return user != null ? nonNull(user.sessionKey) : "";
    }

    /**
     * Always returns a new list, even when the input is null, and never changes the input.
     * Example: [a, null, b] gives [a, b].
     */
    private static <T> List<T> withoutNulls(List<? extends T> list) {
        List<T> result = new ArrayList<>();
        if (list != null) {
            for (T item : list) {
                if (item != null) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    private static List<String> idsOf(List<ChatUserModel> users) {
        List<String> ids = new ArrayList<>();
        if (users != null) {
            for (ChatUserModel user : users) {
                // Skips null users and null ids and keeps only the first copy of each id, in
                // order. Example: [A, null, B, A] gives [A, B].
                if (user != null && user.getId() != null && !ids.contains(user.getId())) {
                    ids.add(user.getId());
                }
            }
        }
        return ids;
    }

    /** The list of users plus the signed-in user, who is left out by the chat info answers. */
    private List<ChatUserModel> withMe(List<ChatUserModel> users, UserModel me) {
        // Works on a copy, so the caller's list is left unchanged. me must be non-null, because
        // its userId is dereferenced for every entry.
        List<ChatUserModel> result = withoutNulls(users);
        for (ChatUserModel user : result) {
            // Returns as soon as the signed-in user is found, so it is never added twice.
            if (me.userId.equals(user.getId())) {
                return result;
            }
        }
        // The signed-in user goes at the end, converted to a chat user.
        result.add(me.toUserModel());
        return result;
    }

    /** Fills the owner of a message the signed-in user sent, when the server left it out. */
    private static void fillOwner(ChatMessageModel message, UserModel me) {
        // Only empty fields are filled, so owner data the server sent always wins.
        if (Strings.isNullOrEmpty(message.realmGet$extensionOwner())) {
            message.realmSet$extensionOwner(me.extension);
        }
        if (Strings.isNullOrEmpty(message.realmGet$nameOwner())) {
            // The name is built as first name, a space, then last name.
            message.realmSet$nameOwner(me.firstName + " " + me.lastName);
        }
        if (Strings.isNullOrEmpty(message.realmGet$imageUrlOwner())) {
            message.realmSet$imageUrlOwner(me.thumbnailPhoto);
        }
    }

    /** Text (type 0) travels AES-encrypted with the chat or broadcast id; other content as it is. */
    private static String contentToSend(String id, int type, String content) {
        // Only text with non-null content is encrypted, keyed by the chat or broadcast id. File
        // keys, Base64 images and other types pass unchanged, and null stays null.
        if (type == ChatMessageModel.CONTENT_TEXT && content != null) {
            return MessagesEncryptionHelper.encrypt(id, content);
        }
        return content;
    }

    /** A photo given as a path to a stored file is sent as its Base64 data; other text as it is. */
    private static String photoToSend(String photo) {
        // A null photo becomes "". The update methods document "" as meaning the photo is kept.
        if (photo == null) {
            return "";
        }
        // Only a path that begins with "/" and names an existing regular file is read and encoded.
        // Any other text, including Base64 data or a path to a missing file, is sent as it is.
        if (!photo.isEmpty() && photo.startsWith("/")) {
            File file = new File(photo);
            if (file.isFile()) {
                return GenericFileManager.encodeBase64Sync(file);
            }
        }
        return photo;
    }

    // ------------------------------------------------------------------------------------------ //
    // Countries
    // ------------------------------------------------------------------------------------------ //

    @Override
    public SalidaResultado checkPinStatus(String veetingPin) {
        // A null network result becomes an empty SalidaResultado, so callers never get null.
        SalidaResultado result = network.getPinStatus(veetingPin);
        return result != null ? result : new SalidaResultado();
    }

    @Override
    public void getRemoteCountries(Context context, Callback<String> callback) {
        network.getCountries(pair -> {
            String error = errorOf(pair);
            // An empty error already means pair is non-null. An empty country list is treated as a
            // failure.
            if (error.isEmpty() && pair.second != null && !pair.second.isEmpty()) {
                // The database is written only when a non-empty list arrived, so a failed fetch
                // leaves the stored countries as they were.
                database.saveCountries(withoutNulls(pair.second));
                callback.done("");
            } else {
                // A call that reports success but brings no countries is answered with the server
                // error, never with "".
                callback.done(error.isEmpty() ? errorServer() : error);
            }
        });
    }

    /** The language is a language id ("1" Spanish, "2" English) or a code ("es", "en"). */
    @Override
    public List<BeanCountry> getCountryList(Context context, String language) {
        // Any value that is neither the Spanish id nor "es", including null, selects the English
        // list.
        String code = (Const.IDIOMA_ES.equals(language) || "es".equals(language)) ? "es" : "en";
        return database.getCountries(code);
    }

    @Override
    public boolean isCountriesSaved(Context context) {
        // The English list stands for the whole table: the countries count as saved when it has at
        // least one row.
        return !database.getCountries("en").isEmpty();
    }

    @Override
    public BeanCountry getCountryByPrefix(Context context, String prefix) {
        // A null prefix answers null without querying the database.
        return prefix != null ? database.getCountryByPrefix(prefix) : null;
    }

    @Override
    public BeanCountry getCountrybyMCC(Context context, String mcc) {
        // Same null guard as the prefix lookup: a null code answers null.
        return mcc != null ? database.getCountryByMcc(mcc) : null;
    }

    @Override
    public BeanCountry getCountryByIdCountry(Context context, int idCountry) {
        // Country ids are kept as text, so the int is converted before the lookup.
        return database.getCountryById(String.valueOf(idCountry));
    }

    // ------------------------------------------------------------------------------------------ //
    // Account: sign in, register, passwords, profile
    // ------------------------------------------------------------------------------------------ //

    /**
     * Signs in to the account backend with the SHA-256 of the password, then to Threads with the
     * messaging token, then opens a Threads session. The user, its session key, the hash and the
     * typed password (AES-encrypted by LogicUser, needed for the Rooms login) are then kept, and
     * the extension is remembered for the next sign-in form. justRegistered only tells the two
     * callers apart (sign-in form or end of registration); both follow the same steps.
     */
    @Override
    public void signIn(Context context, String extension, String passwordSha256, String password, boolean justRegistered, Callback<String> callback) {
        // First step of the chain: account login with the hash and the device language. Each later
        // step runs only inside the previous step's success branch.
        network.loginIty(extension, passwordSha256, AppUtil.getLocalLanguage(), ityPair -> {
            String error = errorOf(ityPair);
            // Success without a user is answered with the server error.
            if (!error.isEmpty() || ityPair.second == null) {
                callback.done(error.isEmpty() ? errorServer() : error);
                return;
            }
            UserModel ityUser = ityPair.second;
            // If the token request fails or gives null, the Threads login still goes ahead with an
            // empty token.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                String token = task.isSuccessful() && task.getResult() != null ? task.getResult() : "";
                network.loginThreads(ityUser, token, threadsPair -> {
                    String threadsError = errorOf(threadsPair);
                    if (!threadsError.isEmpty() || threadsPair.second == null) {
                        callback.done(threadsError.isEmpty() ? errorServer() : threadsError);
                        return;
                    }
                    // This UserModel, now carrying the Threads ids, is the one whose userId and
                    // extension request the session key, and it is the one saved.
                    UserModel user = mergeThreadsUser(ityUser, threadsPair.second);
                    network.getSessionKey(user.userId, user.extension, keyPair -> {
                        String keyError = errorOf(keyPair);
                        // An empty session key counts as a failure even when no error text came
                        // back.
                        if (!keyError.isEmpty() || Strings.isNullOrEmpty(keyPair.second)) {
                            callback.done(keyError.isEmpty() ? errorServer() : keyError);
                            return;
                        }
                        // Nothing is stored until all three network steps succeed, so a failure at
                        // any step leaves the previously stored session untouched.
                        session.saveUser(user);
                        session.saveSessionKey(keyPair.second);
                        session.setPassword(passwordSha256);
                        // After saveUser: the encryption is keyed by the stored extension.
                        session.setAesPassword(password);
                        // Stored last, only after a full success.
                        settings.setPreviousExtension(user.extension);
                        callback.done("");
                    });
                });
            });
        });
    }

    /** The account data of the first login with the Threads data of the second. */
    private static UserModel mergeThreadsUser(UserModel ity, UserModel threads) {
        // This is not a copy: the account user is changed in place and returned.
        UserModel user = ity;
        // These fields take the Threads value whenever it is non-empty. Example: account photo
        // "a", Threads photo "b" gives "b"; Threads photo "" keeps "a".
        if (!Strings.isNullOrEmpty(threads.userId)) user.userId = threads.userId;
        if (!Strings.isNullOrEmpty(threads.photo)) user.photo = threads.photo;
        if (!Strings.isNullOrEmpty(threads.mediumPhoto)) user.mediumPhoto = threads.mediumPhoto;
        if (!Strings.isNullOrEmpty(threads.thumbnailPhoto)) user.thumbnailPhoto = threads.thumbnailPhoto;
        if (!Strings.isNullOrEmpty(threads.website)) user.website = threads.website;
        if (!Strings.isNullOrEmpty(threads.linkedIn)) user.linkedIn = threads.linkedIn;
        if (!Strings.isNullOrEmpty(threads.instagram)) user.instagram = threads.instagram;
        // These three only fill gaps, so account values win. Example: account pinSip "" and
        // Threads pinSip "9" gives "9"; account "7" keeps "7".
        if (Strings.isNullOrEmpty(user.userItyId) && !Strings.isNullOrEmpty(threads.userItyId)) user.userItyId = threads.userItyId;
        if (Strings.isNullOrEmpty(user.pinSip) && !Strings.isNullOrEmpty(threads.pinSip)) user.pinSip = threads.pinSip;
        if (Strings.isNullOrEmpty(user.ock) && !Strings.isNullOrEmpty(threads.ock)) user.ock = threads.ock;
        return user;
    }

    @Override
    public void sendPasswordBySMS(Context context, String prefix, String phone, Callback<String> callback) {
        // A null prefix is sent as "", and a null answer becomes "" (success).
        network.sendPasswordBySms(nonNull(prefix), phone, s -> callback.done(nonNull(s)));
    }

    @Override
    public void sendPasswordByMail(Context context, boolean sendByMail, String email, Callback<String> callback) {
        network.sendPasswordByMail(email, sendByMail, s -> callback.done(nonNull(s)));
    }

    /**
     * Sends an SMS through the account backend, now or at the scheduled date, and on success adds
     * it to the local call history (type Const.ENVIO_SMS).
     */
    @Override
    public void sendSMS(Context context, String phone, String message, boolean isScheduled, long scheduleDate, UserModel user, Callback<String> callback) {
        // The user is passed in by the caller rather than read from the session.
        if (user == null) {
            callback.done(errorNoSession());
            return;
        }
        // The date is split in the device's default time zone. It is formatted even when the SMS
        // is not scheduled, and the flag tells the server whether to use it.
        Date date = new Date(scheduleDate);
        // Locale.US keeps the digits ASCII whatever the device language is.
        String day = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(date);
        String hour = new SimpleDateFormat("HH", Locale.US).format(date);
        String minute = new SimpleDateFormat("mm", Locale.US).format(date);
        network.sendSms(user.userItyId, user.ock, phone, message, day, hour, minute,
                isScheduled ? Const.SMS_AGENDAR : Const.SMS_NO_AGENDAR, user.idLanguage, error -> {
                    String result = nonNull(error);
                    // The history entry is added only after the server accepted the SMS.
                    if (result.isEmpty()) {
                        BeanLlamada sms = new BeanLlamada();
                        sms.setNro_Origen(user.extension);
                        sms.setNombre_Origen(user.firstName + " " + user.lastName);
                        sms.setNro_Destino(phone);
                        sms.setNombre_Destino("");
                        sms.setDescripcion(message);
                        sms.setTipo_Llamada(Const.ENVIO_SMS);
                        // Logged with an amount of "0.0" and a count of 1.
                        sms.setMonto("0.0");
                        sms.setCount(1L);
                        // Falls back to the settings' context when the caller passes null.
                        LogicHistory.insertHistoryIO(context != null ? context : context(), sms);
                    }
                    callback.done(result);
                });
    }

    @Override
    public void getPaymentClientToken(Callback<Pair<String, String>> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            callback.done(new Pair<>(errorNoSession(), ""));
            return;
        }
        // The answer's second value is the client token text, or "" when none came back.
        network.getPaymentClientToken(me.userId, me.sessionKey, me.firstName, me.lastName,
                pair -> callback.done(textAnswer(pair)));
    }

    @Override
    public void processPayment(int amount, String paymentData, Callback<Pair<String, String>> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            callback.done(new Pair<>(errorNoSession(), ""));
            return;
        }
        // Sent with the user's e-mail and a fixed name string. The answer's text comes back
        // through textAnswer.
        network.processPayment(amount, paymentData, me.email, "processPayment",
                pair -> callback.done(textAnswer(pair)));
    }

    @Override
    public void processPaymentBraintree(String paymentNonce, double amountUSD, Callback<String> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            callback.done(errorNoSession());
            return;
        }
        // Locale.US with two decimals gives a dot separator. Example: 5.0 becomes "5.00" and 3.456
        // becomes "3.46".
        network.createTransactionBraintree(me.userId, me.sessionKey, paymentNonce,
                String.format(Locale.US, "%.2f", amountUSD), pair -> callback.done(errorOf(pair)));
    }

    /**
     * Updates the profile on the account backend, then on Threads (with the photo as Base64, or
     * "" to keep it), and keeps the new data in the stored user.
     */
    @Override
    public void updateUserInfo(Context context, String name, String lastName, String phone, String prefix, String email,
                               String photo, String website, String linkedIn, String instagram, Callback<String> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            callback.done(errorNoSession());
            return;
        }
        // An unknown prefix sends an empty country id.
        BeanCountry country = getCountryByPrefix(context, prefix);
        String countryId = country != null ? country.getID_Pais() : "";
        // The photo is converted once and reused for both backends.
        String photoData = photoToSend(photo);
        String language = !Strings.isNullOrEmpty(me.idLanguage) ? me.idLanguage : AppUtil.getLocalLanguage();
        network.updateItyUserInfo(me.extension, name, lastName, email, nonNull(me.pinSip), language, countryId,
                !photoData.isEmpty(), me.ock, phone, ityError -> {
                    String error = nonNull(ityError);
                    // A failure here stops the chain before Threads is touched.
                    if (!error.isEmpty()) {
                        callback.done(error);
                        return;
                    }
                    network.updateThreadsUserInfo(me.userId, me.sessionKey, name, lastName, email, photoData, nonNull(prefix),
                            phone, nonNull(website), nonNull(linkedIn), nonNull(instagram), pair -> {
                                String threadsError = errorOf(pair);
                                if (!threadsError.isEmpty()) {
                                    callback.done(threadsError);
                                    return;
                                }
                                // The stored user is read again here. If it is gone by now,
                                // nothing is saved but "" is still answered.
                                UserModel stored = session.getUser();
                                if (stored != null) {
                                    stored.firstName = name;
                                    stored.lastName = lastName;
                                    stored.email = email;
                                    stored.phoneNumber = phone;
                                    stored.prefix = nonNull(prefix);
                                    stored.website = nonNull(website);
                                    stored.linkedIn = nonNull(linkedIn);
                                    stored.instagram = nonNull(instagram);
                                    // Photos are taken from the Threads answer only when
                                    // non-empty, so an update without a photo keeps the stored
                                    // URLs.
                                    UserModel updated = pair.second;
                                    if (updated != null) {
                                        if (!Strings.isNullOrEmpty(updated.photo)) stored.photo = updated.photo;
                                        if (!Strings.isNullOrEmpty(updated.mediumPhoto)) stored.mediumPhoto = updated.mediumPhoto;
                                        if (!Strings.isNullOrEmpty(updated.thumbnailPhoto)) stored.thumbnailPhoto = updated.thumbnailPhoto;
                                    }
                                    session.saveUser(stored);
                                }
                                callback.done("");
                            });
                });
    }

    @Override
    public UserModel getSession() {
        return session.getUser();
    }

    @Override
    public void getItySaldoMovimientos(Context context, Callback<List<Movimiento>> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            // Signed out, the answer is an empty list, not an error.
            callback.done(new ArrayList<>());
            return;
        }
        // The list is stripped of nulls before it reaches the caller.
        network.getHistoryBalance(me.extension, me.ock, me.idLanguage, list -> callback.done(withoutNulls(list)));
    }

    /** Registers a new account; the answer's second value is the new extension. */
    @Override
    public void registerUserIty(Context context, String countryId, String phone, String passwordSha256, String languageId,
                                String name, String lastName, String timezone, String email, String pin,
                                Callback<Pair<String, String>> callback) {
        // Needs no session: it runs before any user is stored.
        network.registerUser(countryId, phone, passwordSha256, languageId, name, lastName, timezone, email, pin,
                pair -> callback.done(textAnswer(pair)));
    }

    /** Sets call forwarding; flags are "1"/"0". The answer's code: 1 saved, 0 an extension. */
    @Override
    public void setItyRedireccionAnexo(Context context, String phone, String countryId, String startDate, String endDate,
                                       String isActive, String isPermanent, Callback<Pair<String, Integer>> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            // Code 0 is answered when there is no stored user.
            callback.done(new Pair<>(errorNoSession(), 0));
            return;
        }
        network.setForwarding(me.userItyId, countryId, phone, startDate, endDate, isPermanent, isActive,
                pair -> callback.done(new Pair<>(errorOf(pair), pair != null && pair.second != null ? pair.second : 0)));
    }

    /**
     * With sendToServer the sessions on the account backend and on Threads are closed first, and
     * an error there keeps the user signed in. The stored user is then removed.
     */
    @Override
    public void logout(Context context, boolean sendToServer, Callback<String> callback) {
        UserModel me = session.getUser();
        // Sign-out is local only when asked so, or when nothing is stored: the user is removed and
        // "" answered.
        if (me == null || !sendToServer) {
            session.deleteUser();
            callback.done("");
            return;
        }
        network.logoutIty(me.extension, me.ock, ityError -> {
            String error = nonNull(ityError);
            // An account logout error answers at once, and the stored user is kept.
            if (!error.isEmpty()) {
                callback.done(error);
                return;
            }
            network.logoutThreads(me.userId, me.sessionKey, threadsError -> {
                String error2 = nonNull(threadsError);
                // The stored user is removed only if the Threads logout also succeeded. Either way
                // its error text is answered.
                if (error2.isEmpty()) {
                    session.deleteUser();
                }
                callback.done(error2);
            });
        });
    }

    @Override
    public void logoutSync(Context context, boolean sendToServer) {
        UserModel me = session.getUser();
        if (me != null && sendToServer) {
            // The results of both sync calls are ignored, and the stored user is removed whatever
            // they return.
            network.logoutItySync(me.extension, me.ock);
            network.logoutThreadsSync(me.userId, me.sessionKey);
        }
        session.deleteUser();
    }

    // ------------------------------------------------------------------------------------------ //
    // Users and contacts
    // ------------------------------------------------------------------------------------------ //

    /** Answers the user, or null when there is none. */
    @Override
    public void getUserByExtension(Context context, String extension, Callback<ChatUserModel> callback) {
        // Any error, or no answer, gives null, matching the documented contract.
        network.getUserByExtension(sessionKey(), extension, new ContactManager(context != null ? context : context()),
                pair -> callback.done(pair != null && errorOf(pair).isEmpty() ? pair.second : null));
    }

    /** Answers the e-mail, or "" when the user has none. */
    @Override
    public void getEmailByExtension(Context context, String extension, Callback<String> callback) {
        network.getEmailByExtension(sessionKey(), extension, email -> callback.done(nonNull(email)));
    }

    @Override
    public void getMotherAccountUsers(ContactManager contactManager, Callback<Pair<String, List<ChatUserModel>>> callback) {
        // Errors pass through, and the list is never null and holds no nulls.
        network.getThreadsMotherAccountUsers(userId(), sessionKey(), contactManager,
                pair -> callback.done(new Pair<>(errorOf(pair), withoutNulls(pair != null ? pair.second : null))));
    }

    /** Sends every phone of the contacts (cleaned as ContactManager does) and stores the matches. */
    @Override
    public void syncContacts(List<ContactModel> contacts, Callback<String> callback) {
        List<String> phones = new ArrayList<>();
        // Every phone of every contact is sent after cleaning, including duplicates and numbers
        // that end up empty.
        for (ContactModel contact : contacts) {
            for (AlreTixPhoneModel phone : contact.getPhones()) {
                phones.add(Strings.clearPhoneWrongCharacters(phone.getNumber()));
            }
        }
        network.syncContacts(userId(), sessionKey(), phones, pair -> {
            String error = errorOf(pair);
            if (error.isEmpty()) {
                // The matches are written only on success, so a failed sync keeps the earlier
                // data.
                database.updateSyncContacts(withoutNulls(pair.second));
            }
            callback.done(error);
        });
    }

    @Override
    public void createOrUpdateContacts(List<ContactModel> chatUsers) {
        // A direct pass-through to the database.
        database.createOrUpdateContacts(chatUsers);
    }

    /** Searches Threads users; the signed-in user is left out of the answer. */
    @Override
    public void searchUsers(String query, ContactManager contactManager, Callback<Pair<String, List<ChatUserModel>>> callback) {
        // The id is read once, so the filter uses the same id as the request. Signed out, it is
        // "", and only users with an empty id would be dropped.
        String me = userId();
        network.searchUsers(me, sessionKey(), nonNull(query), contactManager, pair -> {
            List<ChatUserModel> users = new ArrayList<>();
            for (ChatUserModel user : withoutNulls(pair != null ? pair.second : null)) {
                if (!me.equals(user.getId())) {
                    users.add(user);
                }
            }
            callback.done(new Pair<>(errorOf(pair), users));
        });
    }

    // ------------------------------------------------------------------------------------------ //
    // Threads list (chats and broadcasts stored locally)
    // ------------------------------------------------------------------------------------------ //

    @Override
    public ThreadsItem getThreadsItem(String chatId) {
        // Looked up under the signed-in user's id.
        return database.getThreadsItem(userId(), chatId);
    }

    /** onlyHeader leaves out the last message and counters; type 0 lists every type. */
    @Override
    public void getThreadsItems(boolean onlyHeader, int type, Callback<List<ThreadsItem>> callback) {
        // Reads synchronously, so the callback runs on the calling thread before this returns.
        callback.done(getThreadsItems(onlyHeader, type));
    }

    @Override
    public void getThreadsItemsOnlyChat(boolean onlyHeader, Callback<List<ThreadsItem>> callback) {
        callback.done(database.getThreadsItemsOnlyChat(userId(), onlyHeader));
    }

    @Override
    public int getNotificationIdThreadsItem(String chatId) {
        return database.getNotificationIdThreadsItem(chatId);
    }

    @Override
    public List<ThreadsItem> getThreadsItems(boolean onlyHeader, int type) {
        return database.getThreadsItems(userId(), onlyHeader, type);
    }

    /** Turns chat notifications on for every stored chat, once per installation. */
    @Override
    public void prepareChatNotificationsEnabledOnce(Context context) {
        // Uses the notification preferences, with the settings' context as fallback.
        android.content.SharedPreferences preferences = Logic.getNotificationPreference(context != null ? context : context());
        // The flag is written after the database step. If the process stops in between, the step
        // runs again on the next call.
        if (!preferences.getBoolean(KEY_CHAT_NOTIFICATIONS_PREPARED, false)) {
            database.prepareChatNotificationsEnabled();
            preferences.edit().putBoolean(KEY_CHAT_NOTIFICATIONS_PREPARED, true).apply();
        }
    }

    @Override
    public boolean getIsChatNotificationsEnabled(String idChat) {
        return database.getIsChatNotificationsEnabled(idChat);
    }

    @Override
    public void setIsChatNotificationsEnabled(String idChat, boolean enabled) {
        database.setIsChatNotificationsEnabled(idChat, enabled);
    }

    /** Removes the chat or broadcast from this device. */
    @Override
    public void deleteThreadsItem(ThreadsItem threadsItem) {
        // Removes the local copy only; nothing is sent to the server.
        database.deleteChatBroadcast(threadsItem.id);
    }

    @Override
    public List<ThreadsItem> getThreadsArchiveds() {
        // Filtered by the signed-in user's id.
        return database.getThreadsArchiveds(userId());
    }

    @Override
    public List<ThreadsItem> getThreadsInvitations() {
        return database.getThreadsInvitations();
    }

    @Override
    public void archiveThreadsItem(ThreadsItem threadsItem) {
        database.archiveChatBroadcast(threadsItem.id);
    }

    @Override
    public void unarchiveThreadsItem(ThreadsItem threadsItem) {
        database.unarchiveChatBroadcast(threadsItem.id);
    }

    @Override
    public void setInvitationStatusAccepted(ThreadsItem item) {
        database.setInvitationStatusAccepted(item.id);
    }

    @Override
    public List<ChatUserModel> getUsersThreadsItem(ThreadsItem threadsItem) {
        // The stored members of a chat or broadcast, chosen by the item's type.
        return database.getUsersThreadsItem(threadsItem.id, threadsItem.type, userId());
    }

    @Override
    public void prepareNotificationIdsDatabase() {
        database.prepareNotificationIdsThreads();
    }

    // ------------------------------------------------------------------------------------------ //
    // Chats
    // ------------------------------------------------------------------------------------------ //

    /** The chat's name, photo and other members, for editing; type -1 when it is not stored. */
    @Override
    public void getChatForEdit(String chatId, Callback<BeanConversationChat> callback) {
        // A chat that is not stored answers an empty bean.
        if (!database.isChatSavedInLocal(chatId)) {
            callback.done(new BeanConversationChat());
            return;
        }
        callback.done(database.getChatInfo(userId(), chatId));
    }

    /** Clears the local unread counter; true when there was something to clear. */
    @Override
    public void clearChatCounter(String chatId, Callback<Boolean> callback) {
        // Local only; the server counter is cleared by clearServerChatCounter.
        callback.done(database.clearChatCounter(chatId));
    }

    /** Marks the chat read on Threads, which tells the user's other devices. */
    @Override
    public void clearServerChatCounter(String chatId, Callback<Boolean> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            callback.done(false);
            return;
        }
        // A null answer counts as not done.
        network.markChatAsRead(me.userId, me.sessionKey, chatId, done -> callback.done(done != null && done));
    }

    /**
     * Updates a group's name, photo (Base64, or "" to keep it) and members; the signed-in user
     * stays a member. The stored group is then refreshed from the chat info.
     */
    @Override
    public void updateChat(Context context, String chatId, String name, String photo, List<ChatUserModel> members, Callback<String> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            callback.done(errorNoSession());
            return;
        }
        // The list comes from idsOf, so it has no duplicates.
        List<String> ids = idsOf(members);
        if (!ids.contains(me.userId)) {
            // The signed-in user goes first if missing. Example: [B, C] becomes [me, B, C], while
            // [B, me] is left unchanged.
            ids.add(0, me.userId);
        }
        network.updateChat(me.userId, me.sessionKey, chatId, nonNull(name), photoToSend(photo), ids, error -> {
            String result = nonNull(error);
            if (!result.isEmpty()) {
                callback.done(result);
                return;
            }
            ContactManager manager = new ContactManager(context != null ? context : context());
            // Once the update has succeeded, "" is answered even if this info request fails. In
            // that case the stored group keeps its old data.
            network.infoChat(me.userId, me.sessionKey, chatId, manager, pair -> {
                if (errorOf(pair).isEmpty() && pair.second != null && pair.second.newChat != null) {
                    PushModel push = pair.second;
                    // Info answers leave the signed-in user out, so the user is added back before
                    // the group is stored.
                    push.newUsers = withMe(push.newUsers, me);
                    // The change is recorded as sent by this user.
                    push.senderId = me.userId;
                    database.pushUpdateChatGroup(push, me.userId);
                }
                callback.done("");
            });
        });
    }

    @Override
    public void getBroadcastConversation(String chatId, Callback<BeanConversationBroadcast> callback) {
        UserModel me = session.getUser();
        // Signed out, or not stored, both give an empty bean.
        if (me == null || !database.isChatSavedInLocal(chatId)) {
            callback.done(new BeanConversationBroadcast());
            return;
        }
        callback.done(database.getBroadcastConversation(me.extension, me.userId, chatId));
    }

    /**
     * Leaves a group: the group is updated with its other members only (the signed-in user left
     * out), then removed from this device.
     */
    @Override
    public void abandonChat(Context context, String chatId, Callback<String> callback) {
        UserModel me = session.getUser();
        // A group that is not stored is answered with the same generic error as having no session.
        if (me == null || !database.isChatSavedInLocal(chatId)) {
            callback.done(errorNoSession());
            return;
        }
        BeanConversationChat chat = database.getChatInfo(me.userId, chatId);
        List<String> others = idsOf(chat.members);
        // Leaving means sending the member list without this user.
        others.remove(me.userId);
        // The name is sent unchanged, and "" keeps the photo.
        network.updateChat(me.userId, me.sessionKey, chatId, nonNull(chat.name), "", others, error -> {
            String result = nonNull(error);
            if (result.isEmpty()) {
                // The local group is removed only after the server accepted the update.
                database.deleteChatBroadcast(chatId);
            }
            callback.done(result);
        });
    }

    @Override
    public void isTypingChat(String chatId, boolean isTyping) {
        UserModel me = session.getUser();
        if (me != null) {
            // Fire and forget: the answer is ignored, and nothing is sent when signed out.
            network.chatIsTyping(me.userId, me.sessionKey, chatId, isTyping, s -> {
            });
        }
    }

    /**
     * Opens the single chat with the user: a chat already stored with that user's extension is
     * reused (isPreviousChat), otherwise Threads creates it (or answers the one it has) and it
     * is stored.
     */
    @Override
    public void createSingleChat(Context context, ChatUserModel user, Callback<BeanCreateSingleChat> callback) {
        BeanCreateSingleChat bean = new BeanCreateSingleChat();
        UserModel me = session.getUser();
        if (me == null) {
            bean.setError(errorNoSession());
            callback.done(bean);
            return;
        }
        // The extension is compared as text with the stored single chats.
        String extension = String.valueOf(user.getExtension());
        // The first stored single chat with the same extension is reused, and no request is made.
        for (ThreadsItem item : database.getThreadsItems(me.userId, false, ThreadsItem.SINGLE_CHAT)) {
            if (extension.equals(item.extension)) {
                bean.setChatId(item.id);
                bean.setPreviousChat(true);
                callback.done(bean);
                return;
            }
        }
        List<ChatUserModel> members = new ArrayList<>();
        members.add(user);
        // A new single chat is named after the other user, with no photo.
        createChat(context, me, nonNull(user.getName()), ChatModel.TYPE_CHAT_SINGLE, "", members, pair -> {
            // On failure createChat answers its error and an empty chat id, and both are copied
            // into the bean.
            bean.setError(pair.first);
            bean.setChatId(pair.second);
            bean.setPreviousChat(false);
            callback.done(bean);
        });
    }

    /** Creates a group; the answer's second value is the new chat id. */
    @Override
    public void createGroupChat(Context context, String name, boolean isPublic, String photo, List<ChatUserModel> users, Callback<Pair<String, String>> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            callback.done(new Pair<>(errorNoSession(), ""));
            return;
        }
        // The photo becomes Base64 when it is a stored file's path.
        createChat(context, me, nonNull(name), ChatModel.TYPE_CHAT_GROUP, photoToSend(photo), users, callback);
    }

    /** chat-add, then the new chat is stored with its members and the signed-in user. */
    private void createChat(Context context, UserModel me, String name, int type, String photo, List<ChatUserModel> users,
                            Callback<Pair<String, String>> callback) {
        // Member ids go through idsOf, so duplicates and null ids are dropped.
        network.createChat(me.userId, me.sessionKey, name, type, photo, idsOf(users), pair -> {
            String error = errorOf(pair);
            JsonObject json = pair != null ? pair.second : null;
            // "chat_id" is preferred and "_id" is the fallback. Example: {"_id":"x"} gives "x";
            // neither key gives "", which is answered as a server error.
            String chatId = json != null ? Mapper.getJsonString(json.get("chat_id"), Mapper.getJsonString(json.get("_id"), "")) : "";
            if (!error.isEmpty() || chatId.isEmpty()) {
                callback.done(new Pair<>(error.isEmpty() ? errorServer() : error, ""));
                return;
            }
            ContactManager manager = new ContactManager(context != null ? context : context());
            network.infoChat(me.userId, me.sessionKey, chatId, manager, info -> {
                ChatModel chat;
                List<ChatUserModel> participants;
                // When the info cannot be read, the chat is built from the request's data, so it
                // is still stored and its id answered.
                if (errorOf(info).isEmpty() && info.second != null && info.second.newChat != null) {
                    chat = info.second.newChat;
                    participants = withMe(info.second.newUsers, me);
                } else {
                    chat = new ChatModel();
                    chat.realmSet$name(name);
                    chat.realmSet$type(type);
                    chat.realmSet$photo("");
                    // Creation time is now, converted by TimeUtil to the form Threads uses.
                    chat.realmSet$date(TimeUtil.setTimeInThreads(TimeUtil.now()));
                    participants = withMe(users, me);
                }
                // Id and type are always taken from the create answer and the request, whatever
                // the info said.
                chat.realmSet$chatId(chatId);
                chat.realmSet$type(type);
                // The chat is stored with its members, the signed-in user included.
                database.createChatFromCreate(me.userId, chat, participants, "");
                callback.done(new Pair<>("", chatId));
            });
        });
    }

    /** The stored conversation: header, other members and messages by date. */
    @Override
    public void getChatConversation(String chatId, Callback<BeanConversationChat> callback) {
        if (!database.isChatSavedInLocal(chatId)) {
            callback.done(new BeanConversationChat());
            return;
        }
        // false asks for the full conversation; getSimpleChatConversation passes true.
        callback.done(database.getChatConversation(userId(), chatId, false));
    }

    /** The Threads user with this extension, or null. */
    @Override
    public void getChatUserDetail(String extension, Callback<ChatUserModel> callback) {
        // Any error gives null.
        network.getUserByExtension(sessionKey(), extension, contactManager(),
                pair -> callback.done(pair != null && errorOf(pair).isEmpty() ? pair.second : null));
    }

    @Override
    public ChatMessageModel getChatMessage(String chatId, String localId) {
        return database.getChatMessage(chatId, localId);
    }

    @Override
    public ChatMessageModel getChatMessage(String chatMessageId) {
        return database.getChatMessage(chatMessageId);
    }

    /** Reports a message's status (2 delivered) to Threads. */
    @Override
    public void statusChatMessage(String messageId, int status, Callback<String> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            callback.done(errorNoSession());
            return;
        }
        // A null answer becomes "", which is success.
        network.statusMessage(me.userId, me.sessionKey, messageId, status, s -> callback.done(nonNull(s)));
    }

    /**
     * Sends a queued message (text, or the key of an uploaded file) without storing anything: the
     * caller swaps its queued copy, matched by codeReference (its date), for the answer. The
     * answer carries the plain text, not the encrypted one.
     */
    @Override
    public void sendChatMessageWithoutDatabase(String chatId, int type, String content, String fileFormatType, String replyMessageId,
                                               long codeReference, Boolean isForward, Callback<Pair<String, ChatMessageModel>> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            callback.done(new Pair<>(errorNoSession(), null));
            return;
        }
        // The encrypted form is sent. The plain text is put back into the answer below.
        network.sendChatMessage(me.userId, me.sessionKey, chatId, type, contentToSend(chatId, type, content), nonNull(fileFormatType),
                nonNull(replyMessageId), isForward != null && isForward, pair -> {
                    String error = errorOf(pair);
                    // A non-empty error also covers a null pair, so pair.second is read only when
                    // pair is known to be non-null.
                    if (!error.isEmpty() || pair.second == null) {
                        callback.done(new Pair<>(error.isEmpty() ? errorServer() : error, null));
                        return;
                    }
                    ChatMessageModel message = pair.second;
                    // Replaces the server's copy with the plain text the caller gave.
                    message.realmSet$content(content);
                    message.realmSet$idChat(chatId);
                    fillOwner(message, me);
                    callback.done(new Pair<>("", message));
                });
    }

    /** Sends a message at once and stores the answer (with the plain text) in the chat. */
    @Override
    public void sendChatMessage(Context context, String chatId, int type, String content, String fileFormatType, String replyMessageId,
                                Boolean isForward, Callback<Pair<String, ChatMessageModel>> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            callback.done(new Pair<>(errorNoSession(), null));
            return;
        }
        // A null isForward counts as false.
        boolean forward = isForward != null && isForward;
        network.sendChatMessage(me.userId, me.sessionKey, chatId, type, contentToSend(chatId, type, content), nonNull(fileFormatType),
                nonNull(replyMessageId), forward, pair -> {
                    String error = errorOf(pair);
                    if (!error.isEmpty() || pair.second == null) {
                        callback.done(new Pair<>(error.isEmpty() ? errorServer() : error, null));
                        return;
                    }
                    ChatMessageModel message = pair.second;
                    message.realmSet$content(content);
                    message.realmSet$idChat(chatId);
                    // The forward flag is set locally, because the answer may not carry it.
                    message.setForward(forward);
                    fillOwner(message, me);
                    // The message is stored only after the server accepted it.
                    database.addChatMessage(me.userId, chatId, message);
                    callback.done(new Pair<>("", message));
                });
    }

    /** Uploads a file (Base64) to a chat; the answer's second value is the file's key. */
    @Override
    public void uploadFile(String chatId, String fileExtension, String mimeType, String base64Data, String externalName,
                           Callback<Pair<String, String>> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            callback.done(new Pair<>(errorNoSession(), ""));
            return;
        }
        network.uploadFileThis(me.sessionKey, chatId, me.userId, fileExtension, nonNull(mimeType), base64Data, nonNull(externalName),
                pair -> {
                    String error = errorOf(pair);
                    String key = pair != null ? nonNull(pair.second) : "";
                    // No error but an empty key is answered as a server error. An error from the
                    // server is passed on as it is.
                    callback.done(new Pair<>(error.isEmpty() && key.isEmpty() ? errorServer() : error, key));
                });
    }

    /**
     * Downloads a chat file by its key into the folder its type uses (images, gifs, audios,
     * videos), named after the key as the screens look it up. The answer's second value is the
     * stored file's path.
     */
    @Override
    public void downloadFile(String fileKey, Callback<Pair<String, String>> callback) {
        // Threads first saves the file to a temporary path, which this method then moves.
        network.downloadFileThis(sessionKey(), fileKey, pair -> {
            String error = errorOf(pair);
            String path = pair != null ? nonNull(pair.second) : "";
            if (!error.isEmpty() || path.isEmpty()) {
                callback.done(new Pair<>(error.isEmpty() ? errorServer() : error, ""));
                return;
            }
            try {
                File target = storageFileFor(fileKey, path);
                // The rename may be skipped when the download already sits at the target path.
                moveFile(new File(path), target);
                callback.done(new Pair<>("", target.getAbsolutePath()));
            } catch (IOException e) {
                Log.d(TAG, "downloadFile: " + e);
                // A failure to create or move the file is answered with the download error text,
                // and the temporary file may be left in place.
                callback.done(new Pair<>(context().getString(R.string.error_download_file), ""));
            }
        });
    }

    /** The local file for a key: the type comes from the key's extension, else the download's. */
    private static File storageFileFor(String fileKey, String downloadedPath) throws IOException {
        // The key's extension decides the folder. Example: "abc.JPG" goes to images; key "abc"
        // with download "/t/x.mp4" goes to videos; "abc.pdf" goes to the generic folder.
        String extension = extensionOf(fileKey);
        if (extension.isEmpty()) {
            extension = extensionOf(downloadedPath);
        }
        switch (extension) {
            case "png":
            case "jpg":
            case "jpeg":
                return FilesManager.Companion.images("").createFile(fileKey, false);
            case "gif":
                return FilesManager.Companion.withGifs().createFile(fileKey, false);
            case "aac":
                return FilesManager.Companion.audios().createFile(fileKey, false);
            case "mp4":
                return FilesManager.Companion.videos().createFile(fileKey, false);
            default:
                // Any other extension, or none, goes to the generic files folder.
                return new GenericFileManager().createFile(GenericFileManager.DIRECTORY_FILE, fileKey, "", false);
        }
    }

    private static String extensionOf(String name) {
        // A dot before the last slash belongs to a folder name, so it is ignored.
        int slash = name.lastIndexOf('/');
        int dot = name.lastIndexOf('.');
        // Examples: "a/b.PNG" gives "png"; "dir.v1/file" gives "" because the dot lies before the
        // slash; "a." gives "".
        return dot > slash ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
    }

    private static void moveFile(File source, File target) throws IOException {
        // Compares canonical paths, so a file that already sits at the target is left alone.
        if (source.getCanonicalPath().equals(target.getCanonicalPath())) {
            return;
        }
        File parent = target.getParentFile();
        if (parent != null) {
            // Creates any missing folders of the target first.
            parent.mkdirs();
        }
        // A rename fails across file systems. The file is then copied and the source deleted, and
        // an IOException is thrown only if the copy fails too.
        if (!source.renameTo(target)) {
            if (!new GenericFileManager().copyFile(source, target)) {
                throw new IOException("cannot copy " + source + " to " + target);
            }
            source.delete();
        }
    }

    /**
     * Downloads a shared file (type 7) into the public Downloads folder under its original name
     * (the message's contentSizeOriginal), where the chat opens it from.
     */
    @Override
    public void downloadFileArchive(String fileKey, String messageId, Callback<Pair<String, String>> callback) {
        ChatMessageModel message = database.getChatMessage(messageId);
        // The message's contentSizeOriginal holds the file's original name. When it is missing or
        // the message is not stored, the key is used as the name.
        String originalName = message != null && !Strings.isNullOrEmpty(message.realmGet$contentSizeOriginal())
                ? message.realmGet$contentSizeOriginal() : fileKey;
        network.downloadFileThis(sessionKey(), fileKey, pair -> {
            String error = errorOf(pair);
            String path = pair != null ? nonNull(pair.second) : "";
            if (!error.isEmpty() || path.isEmpty()) {
                callback.done(new Pair<>(error.isEmpty() ? errorServer() : error, ""));
                return;
            }
            File downloaded = new File(path);
            String savedPath;
            // Any IOException while reading leaves savedPath empty, which is answered as the
            // download error.
            try (InputStream in = new FileInputStream(downloaded)) {
                savedPath = new GenericFileManager().createFileFromInputStreamInDownload(originalName, "", in);
            } catch (IOException e) {
                savedPath = "";
            }
            // The temporary download is deleted whether the copy worked or not.
            downloaded.delete();
            if (savedPath.isEmpty()) {
                callback.done(new Pair<>(context().getString(R.string.error_download_file), ""));
                return;
            }
            // Only a file that was saved is announced.
            GenericFileManager.notifyFileDownloaded(context(), new File(savedPath));
            callback.done(new Pair<>("", savedPath));
        });
    }

    /**
     * Stores a message to send later and answers it: its id is its date (codeReference) as text
     * until Threads gives it one. It is kept both in the chat and in the queue of temp messages.
     */
    @Override
    public ChatMessageModel sendOfflineChatMessage(String chatId, int type, String content, String originalContent, long codeReference,
                                                   String replyMessageId, boolean isForward) {
        // me may be null here. The message is then stored under an empty user id, with no owner
        // data filled.
        UserModel me = session.getUser();
        ChatMessageModel message = new ChatMessageModel();
        // The date as text is the message's temporary id. releaseOfflineChatMessages finds it by
        // that text and updateChatMessage replaces it.
        message.realmSet$idMessage(String.valueOf(codeReference));
        message.realmSet$idChat(chatId);
        message.realmSet$date(codeReference);
        message.realmSet$contentType(type);
        message.realmSet$content(nonNull(content));
        message.realmSet$contentSizeOriginal(nonNull(originalContent));
        message.realmSet$replyMessageId(nonNull(replyMessageId));
        message.setForward(isForward);
        if (me != null) {
            fillOwner(message, me);
        }

        // The temp record keeps everything needed to resend without the chat message, including
        // the owner data just filled.
        DBTempMessage temp = new DBTempMessage();
        temp.chatId = chatId;
        temp.date = codeReference;
        temp.contentType = type;
        temp.content = nonNull(content);
        temp.originalContent = nonNull(originalContent);
        temp.ownerExtension = message.realmGet$extensionOwner();
        temp.ownerName = message.realmGet$nameOwner();
        temp.ownerPhoto = message.realmGet$imageUrlOwner();
        temp.replyMessageId = nonNull(replyMessageId);
        temp.isForward = isForward;

        // The message is added to the chat and to the queue, so it shows at once and is sent
        // later.
        database.addChatMessage(me != null ? me.userId : "", chatId, message);
        database.addTempMessage(temp);
        return message;
    }

    /**
     * Sends every queued message, one after the other on the calling (worker) thread: files are
     * uploaded first, the local file then takes the key's name, and the stored message gets its
     * Threads id. Each sent message is reported. Failed deletes kept as petitions are retried.
     */
    @Override
    public void releaseOfflineChatMessages(Context context, UserModel me, Callback<OutputOfflineMessage> callback) {
        // Returns with no callback when no user is passed.
        if (me == null) {
            return;
        }
        for (DBTempMessage temp : database.getAllTempMessages()) {
            String chatId = temp.chatId;
            long date = temp.date;
            int type = temp.contentType;
            String content = temp.content;
            // Found through the temporary id that sendOfflineChatMessage gave it.
            ChatMessageModel stored = database.getChatMessage(String.valueOf(date));

            String toSend = content;
            // Only file messages need an upload; text is sent as it is.
            if (type != ChatMessageModel.CONTENT_TEXT) {
                File file = queuedFile(type, content);
                // A message whose file is missing is skipped. Its temp record stays, so it is
                // tried again on the next release.
                if (file == null || !file.isFile()) {
                    Log.d(TAG, "releaseOfflineChatMessages: no file for " + content);
                    continue;
                }
                String externalName;
                // The name shown for the upload: the original name for files, "Audio" for audio,
                // and the content for the other types.
                if (type == ChatMessageModel.CONTENT_FILE) {
                    externalName = stored != null && !Strings.isNullOrEmpty(stored.realmGet$contentSizeOriginal())
                            ? stored.realmGet$contentSizeOriginal() : file.getName();
                } else if (type == ChatMessageModel.CONTENT_AUDIO) {
                    externalName = "Audio";
                } else {
                    externalName = content;
                }
                // The extension is sent with its dot, while the MIME lookup takes it without.
                // Example: "clip.mp4" gives ".mp4" and the type MimeTypeMap maps "mp4" to; an
                // unknown extension sends "".
                String fileExtension = "." + extensionOf(file.getName());
                String mimeType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionOf(file.getName()));
                String key = network.uploadFileThisSync(me.sessionKey, chatId, me.userId, fileExtension, nonNull(mimeType),
                        GenericFileManager.encodeBase64Sync(file), externalName);
                // A failed upload skips the message and keeps it queued.
                if (Strings.isNullOrEmpty(key)) {
                    continue;
                }
                toSend = key;
            }

            ChatMessageModel sent = network.sendChatMessageSync(me.userId, me.sessionKey, chatId, type,
                    contentToSend(chatId, type, toSend), temp.isForward != null && temp.isForward,
                    nonNull(temp.replyMessageId));
            // A failed send keeps the temp record, so the message is retried on the next release.
            if (sent == null) {
                continue;
            }
            // Image, gif, audio and video files are renamed to the key, the same name downloadFile
            // uses. A generic file is deleted instead.
            renameQueuedFile(type, content, toSend);
            sent.realmSet$content(toSend);
            sent.realmSet$idChat(chatId);
            // The original name is copied over from the stored message.
            if (stored != null) {
                sent.realmSet$contentSizeOriginal(stored.realmGet$contentSizeOriginal());
            }
            fillOwner(sent, me);
            // The stored message is replaced under its old date-based id, then the temp record
            // goes.
            database.updateChatMessage(date, sent);
            database.deleteTempMessage(date);

            OutputOfflineMessage output = new OutputOfflineMessage();
            output.threadsItemId = chatId;
            output.oldMessageId = String.valueOf(date);
            output.newMessageId = sent.realmGet$idMessage();
            // Reported once per sent message, on this worker thread.
            callback.done(output);
        }

        // Queued deletes are processed after the messages, whatever became of them.
        for (DBPetitionServiceModel petition : database.getPetitions()) {
            PetitionProcessorSync.process(me.sessionKey, petition, database, network);
        }
    }

    /** The local file of a queued message, named after its content, as the chat screen keeps it. */
    private static File queuedFile(int type, String name) {
        // Any type without a case, text included, gives null, and the message is then skipped.
        switch (type) {
            case ChatMessageModel.CONTENT_IMAGE:
                return FilesManager.Companion.images("").getFile(name);
            case ChatMessageModel.CONTENT_GIF:
                return FilesManager.Companion.withGifs().getFile(name);
            case ChatMessageModel.CONTENT_AUDIO:
                return FilesManager.Companion.audios().getFile(name);
            case ChatMessageModel.CONTENT_VIDEO:
                return FilesManager.Companion.videos().getFile(name);
            case ChatMessageModel.CONTENT_FILE:
                return new GenericFileManager().getFileByName(GenericFileManager.DIRECTORY_FILE, name);
            default:
                return null;
        }
    }

    private static void renameQueuedFile(int type, String oldName, String key) {
        switch (type) {
            case ChatMessageModel.CONTENT_IMAGE:
                FilesManager.Companion.images("").renameImage(oldName, key);
                break;
            case ChatMessageModel.CONTENT_GIF:
                FilesManager.Companion.withGifs().renameGif(oldName, key);
                break;
            case ChatMessageModel.CONTENT_AUDIO:
                FilesManager.Companion.audios().renameFile(oldName, key);
                break;
            case ChatMessageModel.CONTENT_VIDEO:
                FilesManager.Companion.videos().renameFile(oldName, key);
                break;
            // A generic file is deleted rather than renamed after its upload.
            case ChatMessageModel.CONTENT_FILE:
                File file = new GenericFileManager().getFileByName(GenericFileManager.DIRECTORY_FILE, oldName);
                if (file != null) {
                    file.delete();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Deletes a message on Threads (1 only for me, 2 for everyone) and on this device: for
     * everyone it stays as a "deleted" line, only for me it goes. When Threads cannot be reached
     * and keepPetition is set, the request is kept and sent again with the offline queue.
     */
    @Override
    public void deleteChatMessage(String chatId, String messageId, int actionDelete, boolean keepPetition, Callback<Boolean> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            callback.done(false);
            return;
        }
        // The local delete runs before the request, so it happens even if the server later fails.
        // 2 keeps a "deleted" line.
        database.deleteChatMessage(me.userId, chatId, messageId, actionDelete == 2);
        network.deleteChatMessage(me.userId, me.sessionKey, chatId, messageId, actionDelete, done -> {
            boolean isDone = done != null && done;
            // The request is kept for a retry only on failure, and only if the caller asked for
            // that.
            if (!isDone && keepPetition) {
                // The JSON holds the chat, the message and the delete mode.
                JsonObject data = new JsonObject();
                data.addProperty("chat_id", chatId);
                data.addProperty("message_id", messageId);
                data.addProperty("delete", actionDelete);
                DBPetitionServiceModel petition = new DBPetitionServiceModel();
                // The current time is stored as the petition's date.
                petition.date = TimeUtil.now();
                petition.serviceToUse = DBPetitionServiceModel.SERVICE_DELETE_MESSAGE;
                petition.rawData = data.toString();
                database.addPetitionService(petition);
            }
            callback.done(isDone);
        });
    }

    /** isOwner keeps the message as a "deleted" line; otherwise it is removed. */
    @Override
    public void deleteOnlyLocalChatMessage(String chatId, String messageId, boolean isOwner) {
        // Uses the signed-in user's id, or "" when signed out.
        database.deleteChatMessage(userId(), chatId, messageId, isOwner);
    }

    @Override
    public void deleteTempMessage(long codeReference) {
        database.deleteTempMessage(codeReference);
    }

    /** True while messages or failed deletes wait to be sent. */
    @Override
    public boolean isOfflineMessagesQueued() {
        // Counts both queues: unsent messages and kept delete requests.
        return database.getOfflineMessagesCount() > 0 || database.getPetitionServiceCount() > 0;
    }

    /** Asks Threads to send again the pushes it queued for this user. */
    @Override
    public void releaseEnqueuedMessages() {
        // Same request with the answer ignored.
        releaseEnqueuedMessages(done -> {
        });
    }

    @Override
    public void releaseEnqueuedMessages(Callback<Boolean> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            callback.done(false);
            return;
        }
        // A null answer counts as not done.
        network.releaseEnqueuedMessages(me.userId, me.sessionKey, done -> callback.done(done != null && done));
    }

    @Override
    public BeanConversationChat getSimpleChatConversation(String chatId) {
        if (!database.isChatSavedInLocal(chatId)) {
            return new BeanConversationChat();
        }
        // true asks for the simple form of the conversation.
        return database.getChatConversation(userId(), chatId, true);
    }

    // ------------------------------------------------------------------------------------------ //
    // Pushes
    // ------------------------------------------------------------------------------------------ //

    @Override
    public PushModel getChatForPushMessage(String chatId) {
        // Broadcasts are read through the same database method, in getBroadcastForPushMesage.
        return database.getChatPushModel(chatId);
    }

    /** Refreshes a user from Threads; answers the user and the id of its single chat, or null. */
    @Override
    public PushModel.UpdateUserPush pushUpdateChatUser(String idChatUser, ContactManager contactManager) {
        UserModel me = session.getUser();
        if (me == null) {
            return null;
        }
        // The sync lookup takes a list, so the one id is wrapped in one.
        List<String> members = new ArrayList<>();
        members.add(idChatUser);
        List<ChatUserModel> users = withoutNulls(network.getUserByIdSync(me.userId, me.sessionKey, members, contactManager));
        // Null both when signed out and when Threads returns no user.
        if (users.isEmpty()) {
            return null;
        }
        PushModel.UpdateUserPush push = new PushModel.UpdateUserPush();
        push.user = users.get(0);
        // The database updates the stored user and answers the id of its single chat.
        push.singleChatId = database.pushUpdateChatUser(push.user, me.userId);
        return push;
    }

    @Override
    public boolean pushAddMessage(PushModel pushModel) {
        UserModel me = session.getUser();
        // False without a stored user; otherwise the database answer.
        return me != null && database.pushAddChatMessage(me.extension, me.userId, pushModel);
    }

    @Override
    public boolean pushUpdateChatGroup(PushModel pushModel) {
        // Runs with an empty user id when signed out.
        return database.pushUpdateChatGroup(pushModel, userId());
    }

    @Override
    public boolean pushUpdateBroadcast(PushModel pushModel) {
        return database.pushUpdateBroadcast(pushModel, userId());
    }

    @Override
    public PushModel getBroadcastForPushMesage(String broadcastId) {
        return database.getChatPushModel(broadcastId);
    }

    @Override
    public ChatUserModel isChatUserSaved(String chatId, String userId) {
        return database.getChatUserInChat(chatId, userId);
    }

    @Override
    public void infoChat(String chatId, ContactManager contactManager, Callback<Pair<String, PushModel>> callback) {
        // The info's push model, or null, with errorOf's error text.
        network.infoChat(userId(), sessionKey(), chatId, contactManager,
                pair -> callback.done(new Pair<>(errorOf(pair), pair != null ? pair.second : null)));
    }

    @Override
    public PushModel infoChatSync(String chatId, ContactManager contactManager) {
        // Blocks the calling thread for the request.
        return network.infoChatSync(userId(), sessionKey(), chatId, contactManager);
    }

    @Override
    public PushModel infoBroadcastSync(String broadcastId, ContactManager contactManager) {
        return network.infoBroadcastSync(userId(), sessionKey(), broadcastId, contactManager);
    }

    @Override
    public void infoBroadcast(String broadcastId, ContactManager contactManager, Callback<Pair<String, PushModel>> callback) {
        network.infoBroadcast(userId(), sessionKey(), broadcastId, contactManager,
                pair -> callback.done(new Pair<>(errorOf(pair), pair != null ? pair.second : null)));
    }

    // ------------------------------------------------------------------------------------------ //
    // Calls
    // ------------------------------------------------------------------------------------------ //

    /** Audio calls need the SIP pin given at sign-in. */
    @Override
    public boolean isSipConfigured(Context context) {
        UserModel me = session.getUser();
        // Both the extension and the SIP pin must be non-empty.
        return me != null && !Strings.isNullOrEmpty(me.extension) && !Strings.isNullOrEmpty(me.pinSip);
    }

    /** Asks Threads to wake the callee (callType 0 audio, 1 video) before the call starts. */
    @Override
    public void launchCallIncoming(int callType, String destinationExtension, Callback<String> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            callback.done(errorNoSession());
            return;
        }
        // The callee is named by extension.
        network.notifyPushCallIncoming(me.sessionKey, me.userId, me.extension, destinationExtension, callType,
                s -> callback.done(nonNull(s)));
    }

    /** "" when the balance allows a call to an outside number. */
    @Override
    public void isBalanceAvaliableToCall(Context context, Callback<String> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            callback.done(errorNoSession());
            return;
        }
        // A null phone number is sent as "".
        network.isBalanceAvailableToCall(me.extension, nonNull(me.phoneNumber), s -> callback.done(nonNull(s)));
    }

    // ------------------------------------------------------------------------------------------ //
    // Rooms (meetings)
    // ------------------------------------------------------------------------------------------ //

    /** The answer's second value is the Rooms token. */
    @Override
    public void veetingLogin(String email, String password, Callback<Pair<String, String>> callback) {
        // Email and password are sent as "" when null.
        network.veetingLogin(nonNull(email), nonNull(password),
                pair -> callback.done(textAnswer(pair)));
    }

    @Override
    public void meetingInvitedList(String email, Callback<ListMeetingsResponse> callback) {
        network.veetingInvitedListMeetings(nonNull(email), response -> callback.done(orError(response)));
    }

    @Override
    public void meetingList(String token, Callback<ListMeetingsResponse> callback) {
        network.veetingListMeetings(nonNull(token), response -> callback.done(orError(response)));
    }

    /**
     * A null response becomes an empty response carrying the server error, so callers always get
     * an object.
     */
    private ListMeetingsResponse orError(ListMeetingsResponse response) {
        if (response != null) {
            return response;
        }
        ListMeetingsResponse empty = new ListMeetingsResponse();
        empty.setErrorMessage(errorServer());
        return empty;
    }

    /** Schedules a meeting with the Rooms token; the answer's second value is the meeting id. */
    @Override
    public void veetingScheduleMeeting(String token, String topic, long timestamp, int durationInMinutes, List<String> participants,
                                       Callback<Pair<String, String>> callback) {
        // Timestamp and duration go through unchanged.
        network.veetingScheduleMeeting(nonNull(token), nonNull(topic), timestamp, durationInMinutes, participants,
                pair -> callback.done(textAnswer(pair)));
    }

    // ------------------------------------------------------------------------------------------ //
    // Balance, payments, registration checks, forwarding, referral codes
    // ------------------------------------------------------------------------------------------ //

    /** Never null: resultado "1" with the balance, or a default bean (resultado "0"). */
    @Override
    public void getItyBalance(Context context, Callback<BeanBalance> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            // Signed out, a default bean is answered.
            callback.done(new BeanBalance());
            return;
        }
        network.getBalance(me.extension, balance -> callback.done(balance != null ? balance : new BeanBalance()));
    }

    /** Checks the phone before registering; the PIN in the answer is compared on the device. */
    @Override
    public void validateItyPhone(Context context, EntradaRegistarUsuario input, Callback<Pair<String, SalidaPin>> callback) {
        network.isPhoneValidateIty(input.getIdioma(), input.getIdPrefijo(), input.getTelefono(), input.getClave(), input.getCorreo(),
                pair -> callback.done(new Pair<>(errorOf(pair), pair != null && pair.second != null ? pair.second : new SalidaPin())));
    }

    @Override
    public void sendSMSVerification(Context context, String phone, String pin, String countryId, Callback<String> callback) {
        network.sendSmsVerification(nonNull(phone), nonNull(pin), nonNull(countryId), s -> callback.done(nonNull(s)));
    }

    @Override
    public void sendEmailVerification(String email, String pin, Callback<String> callback) {
        network.sendEmailVerification(nonNull(email), nonNull(pin), s -> callback.done(nonNull(s)));
    }

    /** The three passwords arrive as SHA-256; on success the new one is kept. */
    @Override
    public void changeItyPassword(Context context, String oldPassword, String newPassword, String confirmPassword,
                                  Callback<Pair<String, Integer>> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            callback.done(new Pair<>(errorNoSession(), 0));
            return;
        }
        network.changePassword(me.userItyId, me.ock, me.extension, oldPassword, newPassword, confirmPassword, pair -> {
            String error = errorOf(pair);
            int code = pair != null && pair.second != null ? pair.second : 0;
            // The new hash is stored only when there is no error and the code is non-zero.
            if (error.isEmpty() && code != 0) {
                session.setPassword(newPassword);
            }
            callback.done(new Pair<>(error, code));
        });
    }

    /** Asks the account backend to call the phone and say the PIN. */
    @Override
    public void validatePinStartCall(EntradaRegistarUsuario input, Callback<String> callback) {
        network.startCallRegistration(input.getIdioma(), input.getIdPrefijo(), input.getValorPin().getPin(), input.getTelefono(),
                input.getClave(), input.getIdPais(), s -> callback.done(nonNull(s)));
    }

    /** Sends the registration data to support; the prefix travels as the zip code. */
    @Override
    public void sendItySupportEmail(Context context, EntradaRegistarUsuario input, Callback<String> callback) {
        // Every ESPACIO_BLANCO_URL in the full name is replaced by ESPACIO_BLANCO, then the result
        // is trimmed.
        String username = (input.getNombre() + " " + input.apellidos).replace(Const.ESPACIO_BLANCO_URL, Const.ESPACIO_BLANCO).trim();
        network.sendEmailSupportIty(input.getClave(), input.getIdioma(), username, input.getIdPais(), input.getTelefono(),
                input.getZonaHoraria(), input.getIdPrefijo(), input.getCorreo(), s -> callback.done(nonNull(s)));
    }

    /** Sends the messaging token to Threads so pushes reach this device. */
    @Override
    public void updateIdDevice(String token, Callback<Boolean> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            callback.done(false);
            return;
        }
        // A null token is sent as "".
        network.updateIdDevice(me.userId, me.sessionKey, nonNull(token), done -> callback.done(done != null && done));
    }

    @Override
    public void getAwards(Callback<List<PremiosAdapter.PremiosItemAdapter>> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            callback.done(new ArrayList<>());
            return;
        }
        // Empty when signed out. Nulls are removed from the answer.
        network.getAwards(me.userItyId, list -> callback.done(withoutNulls(list)));
    }

    @Override
    public void getRedirectFromAccount(Context context, Callback<Pair<String, OutputGetRedirect>> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            callback.done(new Pair<>(errorNoSession(), new OutputGetRedirect()));
            return;
        }
        // A missing answer gives an empty OutputGetRedirect.
        network.getForwarding(me.userItyId, pair -> callback.done(new Pair<>(errorOf(pair),
                pair != null && pair.second != null ? pair.second : new OutputGetRedirect())));
    }

    /** Threads says which payment ways are on: the answer's pair is (PayPal, card). */
    @Override
    public void isPaymentOptionEnabled(Callback<Pair<String, Pair<Boolean, Boolean>>> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            callback.done(new Pair<>(errorNoSession(), new Pair<>(false, false)));
            return;
        }
        network.isPaymentOptionEnabled(me.userId, me.sessionKey, pair -> {
            JsonObject json = pair != null ? pair.second : null;
            // Missing keys count as false. Example: {"paypal":true} gives (true, false).
            boolean paypal = json != null && Mapper.getJsonBoolean(json.get("paypal"), false);
            // Card counts as on if either of its two keys is true.
            boolean card = json != null && (Mapper.getJsonBoolean(json.get("braintree"), false)
                    || Mapper.getJsonBoolean(json.get("card"), false));
            callback.done(new Pair<>(errorOf(pair), new Pair<>(paypal, card)));
        });
    }

    @Override
    public void checkPaymentsAvailable(Callback<Boolean> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            callback.done(false);
            return;
        }
        network.checkPaymentsAvailable(me.extension,
                pair -> callback.done(errorOf(pair).isEmpty() && pair.second != null && pair.second));
    }

    /** Credits a PayPal payment to the account; 1 means it was credited. */
    @Override
    public void reloadBalance(Context context, String transactionId, String description, Double amount, Callback<Integer> callback) {
        UserModel me = session.getUser();
        // 0 is answered when signed out or when there is no amount.
        if (me == null || amount == null) {
            callback.done(0);
            return;
        }
        network.processPaymentToAccount(me.userItyId, me.ock, nonNull(transactionId), nonNull(description), amount,
                result -> callback.done(result != null ? result : 0));
    }

    @Override
    public void getInvitationCode(Callback<Pair<String, OutputGetInvitationCode>> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            callback.done(new Pair<>(errorNoSession(), new OutputGetInvitationCode()));
            return;
        }
        // A missing answer gives an empty OutputGetInvitationCode.
        network.getInvitationCode(me.userItyId, pair -> callback.done(new Pair<>(errorOf(pair),
                pair != null && pair.second != null ? pair.second : new OutputGetInvitationCode())));
    }

    /** Registers the code someone invited this account (userItyId) with. */
    @Override
    public void registerInvitationCode(String userItyId, String code, Callback<String> callback) {
        // Takes the account id as an argument rather than from the session.
        network.registerInvitationCode(nonNull(userItyId), nonNull(code), s -> callback.done(nonNull(s)));
    }

    @Override
    public void isInvitationCodeValid(String code, Callback<String> callback) {
        network.isInvitationCodeValid(nonNull(code), s -> callback.done(nonNull(s)));
    }

    @Override
    public String getAesPassword() {
        // Pass-through to the session store.
        return session.getAesPassword();
    }

    @Override
    public String getPassword() {
        return session.getPassword();
    }

    @Override
    public void saveUserBalance(String balance) {
        // Kept in the session store.
        session.saveBalance(balance);
    }

    // ------------------------------------------------------------------------------------------ //
    // Broadcasts
    // ------------------------------------------------------------------------------------------ //

    /**
     * Creates a broadcast (photo as Base64, or a stored file's path) with the members, and stores
     * it with the signed-in user as creator. The answer's second value is the broadcast id.
     */
    @Override
    public void createBroadcast(String name, String description, List<String> hashtags, String photo, boolean isPublic,
                                ContactManager contactManager, List<ChatUserModel> members, Callback<Pair<String, String>> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            callback.done(new Pair<>(errorNoSession(), ""));
            return;
        }
        // The same list goes to the request and to the database, so both see the same tags.
        List<String> tags = hashtags != null ? hashtags : new ArrayList<>();
        network.createBroadcast(me.userId, me.sessionKey, nonNull(name), nonNull(description), idsOf(members), tags,
                photoToSend(photo), isPublic, contactManager, pair -> {
                    String error = errorOf(pair);
                    ChatModel chat = pair != null ? pair.second : null;
                    // An error, a missing broadcast or an empty id all fail, and nothing is
                    // stored.
                    if (!error.isEmpty() || chat == null || Strings.isNullOrEmpty(chat.realmGet$chatId())) {
                        callback.done(new Pair<>(error.isEmpty() ? errorServer() : error, ""));
                        return;
                    }
                    // The server's date is used when positive; otherwise now, in the form Threads
                    // uses.
                    long date = chat.realmGet$date() > 0 ? chat.realmGet$date() : TimeUtil.setTimeInThreads(TimeUtil.now());
                    // The signed-in user's id is passed twice, as the owner and as the creator.
                    database.createBroadcastFromCreate(chat.realmGet$chatId(), nonNull(name), nonNull(description), tags, isPublic,
                            nonNull(chat.realmGet$photo()), date, me.userId, me.userId, withMe(members, me));
                    callback.done(new Pair<>("", chat.realmGet$chatId()));
                });
    }

    /**
     * Sends updated broadcast data (photo as Base64, or "" to keep it), the members and the
     * accepted requesters; the stored broadcast is then refreshed from the broadcast info.
     */
    @Override
    public void updateBroadcast(String broadcastId, String name, String description, String photo, boolean isPublic,
                                List<ChatUserModel> members, List<ChatUserModel> requests, List<String> hashtags, Callback<String> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            callback.done(errorNoSession());
            return;
        }
        // Members and requesters are reduced to unique ids.
        network.updateBroadcast(me.userId, me.sessionKey, broadcastId, nonNull(name), nonNull(description), photoToSend(photo), isPublic,
                hashtags != null ? hashtags : new ArrayList<>(), idsOf(members), idsOf(requests), pair -> {
                    String error = errorOf(pair);
                    if (!error.isEmpty()) {
                        callback.done(error);
                        return;
                    }
                    // The callback runs only after the stored broadcast has been refreshed.
                    refreshBroadcast(me, broadcastId, () -> callback.done(""));
                });
    }

    /** Reads the broadcast info and applies it to the stored broadcast, then runs then. */
    private void refreshBroadcast(UserModel me, String broadcastId, Runnable then) {
        network.infoBroadcast(me.userId, me.sessionKey, broadcastId, contactManager(), info -> {
            // The stored broadcast is updated only from a good info answer. then runs in every
            // case.
            if (errorOf(info).isEmpty() && info.second != null && info.second.newChat != null) {
                PushModel push = info.second;
                push.newUsers = withMe(push.newUsers, me);
                // Null lists are replaced with empty ones before storing.
                if (push.newRequesters == null) push.newRequesters = new ArrayList<>();
                if (push.hashtags == null) push.hashtags = new ArrayList<>();
                push.senderId = me.userId;
                database.pushUpdateBroadcast(push, me.userId);
            }
            then.run();
        });
    }

    /** After creating a broadcast, sends its data again so Threads notifies every member. */
    @Override
    public void notifyMoreUsersBroadcastFromCreate(String broadcastId) {
        UserModel me = session.getUser();
        // Only the creator sends this; anyone else is silently skipped.
        if (me == null || !database.isCreatorIdMeBroadcast(broadcastId, me.userId)) {
            return;
        }
        BeanConversationBroadcast broadcast = database.getBroadcastConversationForEdit(broadcastId, me.userId);
        List<String> hashtags = new ArrayList<>();
        // Hashtags are sent as plain text.
        for (ChatString hashtag : broadcast.hashtags) {
            hashtags.add(hashtag.realmGet$text());
        }
        // Fire and forget, with "" to keep the photo and no accepted requesters.
        network.updateBroadcast(me.userId, me.sessionKey, broadcastId, nonNull(broadcast.name), nonNull(broadcast.activity), "",
                broadcast.isPublic, hashtags, idsOf(broadcast.members), new ArrayList<>(), pair -> {
                });
    }

    /**
     * Subscribes to a broadcast by its id (the invitation code or QR). A public one is stored
     * and its id answered; a private one waits for the creator, is stored as pending and the
     * answer is the marker "threads.alretix_isPrivateChat".
     */
    @Override
    public void subscribeBroadcast(String broadcastId, ContactManager contactManager, Callback<Pair<String, String>> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            callback.done(new Pair<>(errorNoSession(), ""));
            return;
        }
        network.subscribeBroadcast(me.userId, me.sessionKey, broadcastId, pair -> {
            String error = errorOf(pair);
            if (!error.isEmpty()) {
                callback.done(new Pair<>(error, ""));
                return;
            }
            // The subscribe answer is kept to read its flags below.
            JsonObject json = pair.second;
            network.infoBroadcast(me.userId, me.sessionKey, broadcastId, contactManager, info -> {
                PushModel push = errorOf(info).isEmpty() ? info.second : null;
                if (push == null || push.newChat == null) {
                    // When the info cannot be read, a missing "is_public" counts as public and
                    // gives the server error; a private broadcast gives the marker.
                    boolean isPublic = json == null || Mapper.getJsonBoolean(json.get("is_public"), true);
                    callback.done(isPublic ? new Pair<>(errorServer(), "") : new Pair<>("", PRIVATE_BROADCAST_MARKER));
                    return;
                }
                ChatModel chat = push.newChat;
                boolean isPublic = chat.realmGet$isPublic();
                // "is_pending" defaults to the opposite of isPublic. Example: a public broadcast
                // without the key gives false, so the user is added as a member.
                boolean isPending = json != null ? Mapper.getJsonBoolean(json.get("is_pending"), !isPublic) : !isPublic;
                // While pending, the signed-in user is not added to the stored members.
                List<ChatUserModel> users = isPending ? withoutNulls(push.newUsers) : withMe(push.newUsers, me);
                String photo = nonNull(chat.realmGet$photo());
                // The medium and thumbnail photos fall back to the main photo when empty.
                String result = database.createBroadcastFromSuscribe(broadcastId, nonNull(chat.realmGet$name()), nonNull(chat.realmGet$activity()),
                        push.hashtags != null ? push.hashtags : new ArrayList<>(), isPublic, photo,
                        Strings.isNullOrEmpty(chat.realmGet$mediumPhoto()) ? photo : chat.realmGet$mediumPhoto(),
                        Strings.isNullOrEmpty(chat.realmGet$thumbnailPhoto()) ? photo : chat.realmGet$thumbnailPhoto(),
                        chat.realmGet$date() > 0 ? chat.realmGet$date() : TimeUtil.now(), me.userId,
                        nonNull(chat.realmGet$creatorId()), users);
                // The answer is the string the database returns.
                callback.done(new Pair<>("", result));
            });
        });
    }

    @Override
    public void unsubscribeBroadcast(String broadcastId, Callback<String> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            callback.done(errorNoSession());
            return;
        }
        // The broadcast is removed here only when the server's answer has no error.
        network.unsubscribeBroadcast(me.userId, me.sessionKey, broadcastId, deleteLocalOnSuccess(broadcastId, callback));
    }

    /** The creator closes the broadcast for everyone; it is then removed here too. */
    @Override
    public void closeBroadcast(String broadcastId, Callback<String> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            callback.done(errorNoSession());
            return;
        }
        network.closeBroadcast(me.userId, me.sessionKey, broadcastId, deleteLocalOnSuccess(broadcastId, callback));
    }

    /** Removes the broadcast from this device when the server's answer has no error. */
    private Callback<String> deleteLocalOnSuccess(String broadcastId, Callback<String> callback) {
        return error -> {
            // A null error counts as success.
            String result = nonNull(error);
            if (result.isEmpty()) {
                database.deleteChatBroadcast(broadcastId);
            }
            callback.done(result);
        };
    }

    @Override
    public void deleteLocalBroadcast(String broadcastId) {
        // Local only; nothing is sent to the server.
        database.deleteChatBroadcast(broadcastId);
    }

    @Override
    public boolean isBroadcastSaved(String broadcastId) {
        return database.isBroadcastSaved(broadcastId, userId());
    }

    @Override
    public boolean isBroadcastStatusActive(String broadcastId) {
        return database.isBroadcastStatusActive(broadcastId, userId());
    }

    @Override
    public boolean isUserSuscribedToBroadcast(String broadcastId, String userId) {
        return database.isUserSuscribedToBroadcast(broadcastId, userId);
    }

    @Override
    public boolean isCreatorIdMeBroadcast(String broadcastId) {
        return database.isCreatorIdMeBroadcast(broadcastId, userId());
    }

    /**
     * Posts to a broadcast: text (type 0, encrypted with the broadcast id) or an image (type 1,
     * Base64). The answer is stored in the broadcast with the plain text.
     */
    @Override
    public void sendBroadcastMessage(String broadcastId, int type, String content, Callback<Pair<String, ChatMessageModel>> callback) {
        UserModel me = session.getUser();
        if (me == null) {
            callback.done(new Pair<>(errorNoSession(), null));
            return;
        }
        // Only text is encrypted; image data goes through unchanged.
        network.sendBroadcastMessage(me.userId, me.sessionKey, broadcastId, type, contentToSend(broadcastId, type, content), pair -> {
            String error = errorOf(pair);
            if (!error.isEmpty() || pair.second == null) {
                callback.done(new Pair<>(error.isEmpty() ? errorServer() : error, null));
                return;
            }
            ChatMessageModel message = pair.second;
            // Only text is put back in plain form; other types keep the content from the answer.
            if (type == ChatMessageModel.CONTENT_TEXT) {
                message.realmSet$content(content);
            }
            message.realmSet$idChat(broadcastId);
            fillOwner(message, me);
            // The message is added only if the broadcast is stored on this device.
            if (database.isChatSavedInLocal(broadcastId)) {
                database.addBroadcastMessage(me.userId, broadcastId, message);
            }
            callback.done(new Pair<>("", message));
        });
    }

    // ------------------------------------------------------------------------------------------ //
    // Settings
    // ------------------------------------------------------------------------------------------ //

    @Override
    public int getSettingAllowScreenCaptures() {
        // The settings accessors below pass straight through to SettingsPreference.
        return settings.getSettingAllowScreenCaptures();
    }

    @Override
    public int getSettingVoiceRecorder() {
        return settings.getSettingVoiceRecorder();
    }

    @Override
    public int getSettingNewDateFormat() {
        return settings.getSettingNewDateFormat();
    }

    @Override
    public int getSettingTabsToolbar() {
        return settings.getSettingTabsToolbar();
    }

    @Override
    public int getSettingNightMode() {
        return settings.getSettingNightMode();
    }

    @Override
    public int getSettingChatStyle() {
        return settings.getSettingChatStyle();
    }

    @Override
    public void setSettingAllowScreenCaptures(int settingValue) {
        settings.setSettingAllowScreenCaptures(settingValue);
    }

    @Override
    public void setSettingVoiceRecorder(int settingValue) {
        settings.setSettingVoiceRecorder(settingValue);
    }

    @Override
    public void setSettingNewDateFormat(int settingValue) {
        settings.setSettingNewDateFormat(settingValue);
    }

    @Override
    public void setSettingTabsToolbar(int settingValue) {
        settings.setSettingTabsToolbar(settingValue);
    }

    @Override
    public void setSettingNightMode(int settingValue) {
        settings.setSettingNightMode(settingValue);
    }

    @Override
    public void setSettingChatStyle(int settingValue) {
        settings.setSettingChatStyle(settingValue);
    }

    @Override
    public void setSettingAllowImageKeyboard(int settingValue) {
        settings.setSettingAllowImageKeyboard(settingValue);
    }

    @Override
    public int getSettingAllowImageKeyboard() {
        return settings.getSettingAllowImageKeyboard();
    }

    @Override
    public String getSettingRingtone() {
        return settings.getSettingRingtone();
    }

    @Override
    public void setSettingRingtone(String uriRing) {
        settings.setSettingRingtone(uriRing);
    }
}

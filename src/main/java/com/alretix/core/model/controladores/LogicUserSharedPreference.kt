/*
 * Keeps the signed-in user's profile, session key, balance and two passwords in one private
 * SharedPreferences file, as the LogicUser contract. Every member reopens that file through
 * from(), and writes go through apply(), which updates the in-memory copy at once and saves to
 * disk in the background. getUser() treats an absent or empty user id as "no user", so saveUser()
 * must run first for a model to come back. The AES password is stored encrypted, and both encrypt
 * and decrypt receive the extension saved at that moment, so saveUser() should already have stored
 * it. deleteUser() ends by clearing the whole file.
 */
package com.alretix.core.model.controladores

import android.content.Context
import android.content.SharedPreferences
import com.alretix.core.model.UserModel
import com.alretix.core.security.MessagesEncryptionHelper

/**
 * All data lives in one private preferences file, "alreTixApp", which is reopened on every
 * access.
 */
class LogicUserSharedPreference
/**
 * Constructor.
 *
 * @param context Context used to open the preferences.
 */
(private val context: Context) : LogicUser {

    // All fields go into one editor and are applied together. Session key, passwords and balance
    // are not touched here, so re-saving a user keeps them.
    override fun saveUser(user: UserModel) {
        from()
                .edit()
                .putString(ID_USER, user.userId)
                .putString(EXTENSION, user.extension)
                .putString(FIRST_NAME, user.firstName)
                .putString(LAST_NAME, user.lastName)
                .putString(EMAIL, user.email)
                .putString(PHONE_NUMBER, user.phoneNumber)
                .putString(ID_LANGUAGE, user.idLanguage)
                .putString(ID_PREFIX, user.prefix)
                .putString(ID_USER_ITY, user.userItyId)
                .putString(OCK, user.ock)
                .putString(PIN_SIP, user.pinSip)
                .putLong(ID_MOTHER_ACCOUNT, user.idMotherAccount)
                .putString(MOTHER_ACCOUNT, user.motherAccount)
                .putString(NOTIFICATION_SOUND, user.notificationSound)
                .putString(PHOTO_ORIGINAL, user.photo)
                .putString(PHOTO_MEDIUM, user.mediumPhoto)
                .putString(PHOTO_THUMBNAIL, user.thumbnailPhoto)
                .putString(USER_WEBSITE, user.website)
                .putString(USER_LINKEDIN, user.linkedIn)
                .putString(USER_INSTAGRAM, user.instagram)
                .apply()
    }

    // Returns null when no user id is stored. Otherwise it builds a fresh model where each missing
    // string reads as "", the mother account id as 0 and the notification sound as "1".
    override fun getUser(): UserModel? {
        val prefs = from()
        // The elvis operator covers a null result, and the check below covers an empty id; both
        // mean no saved user.
        val userId = prefs.getString(ID_USER, "") ?: return null
        if (userId.isEmpty()) {
            return null
        }
        val model = UserModel()
        model.userId = prefs.getString(ID_USER, "")
        model.sessionKey = prefs.getString(SESSION_KEY, "")
        model.extension = prefs.getString(EXTENSION, "")
        model.firstName = prefs.getString(FIRST_NAME, "")
        model.lastName = prefs.getString(LAST_NAME, "")
        model.email = prefs.getString(EMAIL, "")
        model.phoneNumber = prefs.getString(PHONE_NUMBER, "")
        model.idLanguage = prefs.getString(ID_LANGUAGE, "")
        model.prefix = prefs.getString(ID_PREFIX, "")
        model.userItyId = prefs.getString(ID_USER_ITY, "")
        model.ock = prefs.getString(OCK, "")
        model.pinSip = prefs.getString(PIN_SIP, "")
        model.motherAccount = prefs.getString(MOTHER_ACCOUNT, "")
        model.idMotherAccount = prefs.getLong(ID_MOTHER_ACCOUNT, 0)
        // Defaults to "1" when no sound was ever saved, unlike every other string field here.
        model.notificationSound = prefs.getString(NOTIFICATION_SOUND, "1")
        model.photo = prefs.getString(PHOTO_ORIGINAL, "")
        model.mediumPhoto = prefs.getString(PHOTO_MEDIUM, "")
        model.thumbnailPhoto = prefs.getString(PHOTO_THUMBNAIL, "")
        model.website = prefs.getString(USER_WEBSITE, "")
        model.linkedIn = prefs.getString(USER_LINKEDIN, "")
        model.instagram = prefs.getString(USER_INSTAGRAM, "")
        return model
    }

    // Stored and returned exactly as given; an absent key reads as "".
    override var password: String
        get() = from().getString(PASSWORD, "") ?: ""
        set(password) {
            from().edit().putString(PASSWORD, password).apply()
        }

    // Reads as "" when nothing is stored, when the stored text is blank, or when decryption yields
    // the "<EMPTY>" marker.
    override var aesPassword: String
        get() {
            var aesPassword = ""
            val passwordEncrypted = from().getString(AES_PASSWORD, "")

            // A blank stored value is never passed to decrypt.
            if (passwordEncrypted!!.trim().isNotEmpty()) {
                val decryptedResult = MessagesEncryptionHelper.decrypt(
                        from().getString(EXTENSION, ""),
                        passwordEncrypted)
                if (decryptedResult != "<EMPTY>") {
                    aesPassword = decryptedResult
                }
            }
            return aesPassword
        }
        set(aesPassword) {
            // A blank value stores "" instead of being encrypted, so the getter then returns "".
            if (aesPassword.trim().isEmpty()) {
                from()
                        .edit()
                        .putString(AES_PASSWORD, "")
                        .apply()
            } else {
                val encryptedResult = MessagesEncryptionHelper.encrypt(
                        from().getString(EXTENSION, ""),
                        aesPassword)
                // If encryption returns the "<EMPTY>" marker, nothing is written and any earlier
                // stored value stays in place.
                if (encryptedResult != "<EMPTY>") {
                    from()
                            .edit()
                            .putString(AES_PASSWORD, encryptedResult)
                            .apply()
                }
            }
        }

    // Each key is removed through the same editor, then clear() plus commit() empties the whole
    // file at once. Keys not listed here, such as website, linkedin, instagram and
    // idMotherAccount, are removed as well.
    override fun deleteUser() {
        val editor = from().edit()
        editor.remove(ID_USER).apply()
        editor.remove(EXTENSION).apply()
        editor.remove(PASSWORD).apply()
        editor.remove(FIRST_NAME).apply()
        editor.remove(LAST_NAME).apply()
        editor.remove(EMAIL).apply()
        editor.remove(PHONE_NUMBER).apply()
        editor.remove(ID_LANGUAGE).apply()
        editor.remove(ID_PREFIX).apply()
        editor.remove(ID_USER_ITY).apply()
        editor.remove(OCK).apply()
        editor.remove(PIN_SIP).apply()
        editor.remove(MOTHER_ACCOUNT).apply()
        editor.remove(NOTIFICATION_SOUND).apply()
        editor.remove(SESSION_KEY).apply()
        editor.remove(USER_BALANCE).apply()
        editor.remove(PHOTO_ORIGINAL).apply()
        editor.remove(PHOTO_MEDIUM).apply()
        editor.remove(PHOTO_THUMBNAIL).apply()
        editor.remove(AES_PASSWORD).apply()
        editor.clear()
        editor.commit()
    }

    override fun saveSessionKey(sessionKey: String) {
        from().edit()
                .putString(SESSION_KEY, sessionKey)
                .apply()
    }

    override fun saveBalance(balance: String) {
        from().edit()
                .putString(USER_BALANCE, balance)
                .apply()
    }

    // Returns "0" when no balance was ever saved.
    override fun getBalance(): String {
        return from().getString(USER_BALANCE, "0") ?: "0"

    }

    /**
     * Get shared preferences object.
     *
     * @return Shared Preference.
     */
    private fun from(): SharedPreferences {
        // Reopened on each call; Android returns the same cached instance for a given name within
        // one process.
        return context.getSharedPreferences("alreTixApp", Context.MODE_PRIVATE)
    }

    // Preference key names; renaming one leaves data saved under the old name unreadable.
    companion object {
        const val ID_USER = "userId"
        const val EXTENSION = "extension"
        const val PASSWORD = "password"
        const val FIRST_NAME = "firstName"
        const val LAST_NAME = "lastName"
        const val EMAIL = "email"
        const val PHONE_NUMBER = "phoneNumber"
        const val ID_LANGUAGE = "idLanguage"
        const val ID_PREFIX = "prefix"
        const val ID_USER_ITY = "idUserIty"
        const val OCK = "ock"
        const val PIN_SIP = "pinSip"
        const val MOTHER_ACCOUNT = "motherAccount"
        const val ID_MOTHER_ACCOUNT = "idMotherAccount"
        const val NOTIFICATION_SOUND = "notificationSound"
        const val USER_BALANCE = "accountUserBalance"
        const val SESSION_KEY = "sessionKey"
        const val PHOTO_ORIGINAL = "photo"
        const val PHOTO_MEDIUM = "photoMedium"
        const val PHOTO_THUMBNAIL = "photoThumbnail"
        const val USER_WEBSITE = "website"
        const val USER_LINKEDIN = "linkedin"
        const val USER_INSTAGRAM = "instagram"
        const val AES_PASSWORD = "aesPassword"

        /**
         * @param context Context used to open the preferences.
         * @return Controller.
         */
        @JvmStatic
        fun newInstance(context: Context): LogicUserSharedPreference {
            return LogicUserSharedPreference(context)
        }
    }
}

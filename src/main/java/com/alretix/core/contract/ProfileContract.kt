/*
 * Connects a profile-editing screen to the app's Logic layer through a view/presenter pair. The
 * View exposes editable fields, loading-indicator texts and result callbacks, and the Presenter
 * drives it. onCreate copies the session into the view and must run first, because it sets
 * currentCountry. Each action checks connectivity, validates input, shows loading, and calls Logic
 * or an image helper asynchronously. Every callback hides loading before it reports success or an
 * error.
 */
package com.alretix.core.contract

import android.content.Context
import android.graphics.Bitmap
import android.util.Patterns
import androidx.core.util.Pair
import com.alretix.core.Logic
import com.alretix.core.files.FilesManager
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.model.beans.BeanCountry
import com.alretix.core.utility.Callback
import com.alretix.util.AppUtil
import com.alretix.util.Checker
import com.alretix.util.ImageUtil
import com.alretix.util.Strings
import com.alretix.util.toSha256

class ProfileContract {
    /**
     * The presenter reads these input properties when saving and writes them in onCreate; the
     * indicator functions supply the text shown with the loading spinner.
     */
    interface View {
        val inputPhoto: Bitmap?
        var inputName: String
        var inputLastName: String
        var inputEmail: String
        var inputPhone: String
        var inputWebsite: String
        var inputLinkedIn: String
        var inputInstagram: String

        fun indicatorChangePassword(): String
        fun indicatorDownloadPhoto(): String
        fun indicatorUpdateData(): String

        fun mvpContext(): Context
        fun goToHome()
        fun showErrorInvalidEmail()
        fun showErrorIncompleteData()
        fun showErrorInternet()
        fun showLoading(wantVisible: Boolean, text: String)
        fun showErrorServer()
        fun showSuccessUpdateUser()
        fun showErrorServer(text: String)
        fun showSuccessChangePassword()
        fun setInputCountry(country: BeanCountry)
        fun setInputAllowChangeCountry(wantEnabled: Boolean)
        fun setInputPhoto(url: String)
        fun showErrorNoPhoto()
        fun showSuccessDownloadPhoto()
        fun setExtension(extension: String)
        fun errorInputLinkedInNotFormat()
        fun errorInputWebsiteNotFormat()
        fun errorInputInstagramNotFormat()
        fun errorUrlNotHttps(isInstagram: Boolean)
    }

    class Presenter(private val view: View) {
        private val logic = Logic.get(view.mvpContext())
        /**
         * Assigned only in onCreate, so reading it earlier throws
         * UninitializedPropertyAccessException; the update sends this country's prefix.
         */
        lateinit var currentCountry: BeanCountry
        /**
         * Filled by onCreate with addAll, so each call appends to what is already there.
         */
        val countries = mutableListOf<BeanCountry>()

        fun onCreate() {
            val session = logic.session
            // An empty country list makes countries[index] below throw IndexOutOfBoundsException.
            countries.addAll(logic.getCountryList(view.mvpContext(), AppUtil.getLocalLanguage()))
            // Falls back to the first country when the session prefix is not in the list
            var index = 0
            // Example: if the session prefix matches the third country, index becomes 2; with no
            // match it stays 0.
            for ((i, country) in countries.withIndex())
                if (country.getID_Prefijo() == session.prefix) {
                    index = i
                    break
                }
            currentCountry = countries[index]
            view.setExtension(session.extension)
            view.setInputPhoto(session.photo)
            view.inputName = session.firstName
            view.inputLastName = session.lastName
            view.inputEmail = session.email
            view.inputWebsite = session.website
            view.inputLinkedIn = session.linkedIn
            view.inputInstagram = session.instagram
            view.inputPhone = session.phoneNumber
            view.setInputCountry(currentCountry)
            // Country changes are enabled only for a positive idMotherAccount; 0 disables them.
            view.setInputAllowChangeCountry(session.idMotherAccount > 0L)
        }

        fun actionChangePassword(oldPassword: String, newPassword: String, confirmNewPassword: String) {
            if (Checker.isInternetAvailable(view.mvpContext())) {
                view.showLoading(true, view.indicatorChangePassword())
                // All three passwords are hashed with toSha256 before they are passed on.
                logic.changeItyPassword(view.mvpContext(),
                        oldPassword.toSha256(), newPassword.toSha256(), confirmNewPassword.toSha256(),
                        object : Callback<Pair<String?, Int?>> {
                            override fun done(obj: Pair<String?, Int?>) {
                                view.showLoading(false, "")
                                // first holds an error message and second a status. ("", 1) shows
                                // success, ("", 0) shows the generic server error, and ("msg", x)
                                // shows "msg". A null first throws.
                                if (obj.first!!.isEmpty()) {
                                    if (obj.second != 0)
                                        view.showSuccessChangePassword()
                                    else view.showErrorServer()
                                } else view.showErrorServer(obj.first!!)
                            }
                        })
            } else view.showErrorInternet()
        }

        fun actionDownloadProfilePhoto() {
            if (Checker.isInternetAvailable(view.mvpContext())) {
                val me = logic.session
                // A null session photo is treated like an empty one, so both end in
                // showErrorNoPhoto.
                val photo = if (me.photo == null) "" else me.photo!!
                if (photo.isNotEmpty()) {
                    view.showLoading(true, view.indicatorDownloadPhoto())
                    // Loading is hidden first in the callback, whatever the outcome.
                    ImageLoaderManager(view.mvpContext()).setSource(photo).loadImageAsync { bitmap: Bitmap? ->
                        view.showLoading(false, "")
                        if (bitmap == null) {
                            view.showErrorNoPhoto()
                        } else {
                            // The file name is built from the session extension, not from the
                            // photo URL.
                            val filename = AppUtil.generateProfilePhotoName(me.extension)
                            val imageFile = FilesManager.images(filename).saveBitmap(bitmap)
                            // A saved file of length zero counts as a failed save.
                            if (imageFile.length > 0)
                                view.showSuccessDownloadPhoto()
                            else view.showErrorNoPhoto()
                        }
                    }
                } else view.showErrorNoPhoto()
            } else view.showErrorInternet()
        }

        fun actionUpdate() {
            if (Checker.isInternetAvailable(view.mvpContext())) {
                val name = view.inputName
                val lastName = view.inputLastName
                val email = view.inputEmail
                val phone = view.inputPhone
                val photo = view.inputPhoto
                val inputWebsite = view.inputWebsite
                // Only input starting with "http" is reformatted. "example.com" reaches the
                // WEB_URL check unchanged.
                val website = if (inputWebsite.startsWith("http"))
                    Strings.formatUrlWebsiteProfile(inputWebsite) else inputWebsite
                val linkedIn = view.inputLinkedIn
                val instagram = view.inputInstagram
                // The checks stop at the first failure, so this order decides which single error
                // the user sees.
                if (name.trim().isEmpty() || email.trim().isEmpty() || lastName.trim().isEmpty() || phone.trim().isEmpty()) {
                    view.showErrorIncompleteData()
                    return
                }
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    view.showErrorInvalidEmail()
                    return
                }
                // The optional fields are validated only when they are not blank.
                if (website.trim().isNotEmpty() && !Patterns.WEB_URL.matcher(website).matches()) {
                    view.errorInputWebsiteNotFormat()
                    return
                }
                if (linkedIn.trim().isNotEmpty() && !Patterns.WEB_URL.matcher(linkedIn).matches()) {
                    view.errorInputLinkedInNotFormat()
                    return
                }
                if (linkedIn.trim().isNotEmpty() && !linkedIn.startsWith("https://")) {
                    view.errorUrlNotHttps(false)
                    return
                }
                if (instagram.trim().isNotEmpty() && !Patterns.WEB_URL.matcher(instagram).matches()) {
                    view.errorInputInstagramNotFormat()
                    return
                }
                if (instagram.trim().isNotEmpty() && !instagram.startsWith("https://")) {
                    view.errorUrlNotHttps(true)
                    return
                }
                // Loading is shown only after validation passes, so the early returns never leave
                // the spinner visible.
                view.showLoading(true, view.indicatorUpdateData())
                // The bitmap is Base64-encoded in an async task before the upload continues. A
                // null result throws at the !! below.
                if (photo != null) ImageUtil.EncoderAsyncTask(photo, object : Callback<String?> {
                    override fun done(photoBase64: String?) {
                        actionUpdate(name, lastName, email, phone, photoBase64!!, website, linkedIn, instagram)
                    }
                }).execute()
                else actionUpdate(name, lastName, email, phone, "", website, linkedIn, instagram)
            } else view.showErrorInternet()
        }

        /**
         * Sends the profile to the server; photo is the Base64 text, or an empty string when there
         * is no new photo.
         */
        private fun actionUpdate(name: String, lastName: String, email: String, phone: String,
                                 photo: String, website: String, linkedIn: String, instagram: String) {
            // The phone prefix comes from currentCountry, which onCreate set from the session.
            logic.updateUserInfo(view.mvpContext(), name, lastName, phone, currentCountry.getID_Prefijo(), email,
                    photo, website, linkedIn, instagram, object : Callback<String?> {
                override fun done(error: String?) {
                    view.showLoading(false, "")
                    // An empty error string means success: a success message is shown, then the
                    // user goes home. Otherwise the server text is shown.
                    if (error!!.isEmpty()) {
                        view.showSuccessUpdateUser()
                        view.goToHome()
                    } else view.showErrorServer(error)
                }
            })
        }
    }
}

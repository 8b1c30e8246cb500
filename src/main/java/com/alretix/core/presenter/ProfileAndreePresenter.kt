/*
 * Drives a profile-editing screen: it copies the session's profile into local fields and the view,
 * lets the user change each field through input dialogs, a country picker or a photo picker, and
 * sends all fields to the server in one update call. Edits only change the presenter's fields and
 * the view until updateServer runs. isServiceRunning makes the edit and request methods return
 * early while an update or password change is in flight, and isSomeDataModified makes back
 * navigation ask for confirmation. The host must call setupData first and forward activity and
 * permission results to processOnActivityResult and processOnRequestPermissionResult.
 */
package com.alretix.core.presenter

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.text.InputType
import androidx.appcompat.app.AlertDialog
import androidx.core.util.Pair
import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.model.beans.BeanCountry
import com.alretix.core.model.beans.entradas.RestorePasswordModel
import com.alretix.core.utility.Callback
import com.alretix.core.view.ProfileAndreeView
import com.alretix.gui.R
import com.alretix.gui.custom.dialog.ChangePasswordDialogFragment
import com.alretix.gui.custom.dialog.ConfirmImageDialog
import com.alretix.gui.custom.dialog.Dialogs
import com.alretix.gui.custom.dialog.SelectCountryFragment
import com.alretix.gui.utility.Navigator
import com.alretix.util.AppUtil
import com.alretix.util.Checker
import com.alretix.util.ImageUtil
import com.alretix.util.PermissionUtil
import com.alretix.util.Strings
import com.alretix.util.toSha256

class ProfileAndreePresenter(val view: ProfileAndreeView) {
    /**
     * Request codes that tell gallery and camera results apart in processOnActivityResult; they
     * must differ from each other and from the permission request code 131.
     */
    private val RESULT_LOAD_IMAGE = 0x01
    private val RESULT_LOAD_CAMERA = 0x02

    private val logic: LogicAlreTix = Logic.get(view.context())

    /**
     * Set when an update or password change starts and cleared in its callback; every change
     * method, selectPhoto and both request methods return at once while it is true.
     */
    private var isServiceRunning: Boolean = false
    /**
     * Set by every accepted edit or confirmed photo and never reset; after a successful update the
     * screen closes through forceOnBackPressed, which skips the prompt.
     */
    private var isSomeDataModified: Boolean = false
    /**
     * Gates changeCountry and changePhone; derived in setupData from idMotherAccount, e.g. 0 gives
     * false and 7 gives true.
     */
    private var isBusiness: Boolean = false

    /**
     * Index into countries that the picker preselects; stays 0 when no entry matches the session
     * prefix, so the first country is preselected.
     */
    private var itemPosition: Int = 0
    private var itemCountry: BeanCountry? = null
    /**
     * Photo the user confirmed; null means no new photo, and updateServer then sends an empty
     * photo string.
     */
    private var bitmap: Bitmap? = null
    /**
     * Read by the host through getResultActivity; it becomes RESULT_OK only after a successful
     * update.
     */
    private var isResultComplete = Activity.RESULT_CANCELED

    /**
     * File the camera writes to; selectPhoto sets it before launching the camera, and the camera
     * result and ConfirmImageDialog read the image back from it.
     */
    private var currentPath: String = ""

    private var name: String = ""
    private var lastName: String = ""
    private var email: String = ""
    private var country: String = ""
    private var phone: String = ""
    private var extension: String = ""

    /**
     * Filled by setupData with addAll, so a second setupData call appends the list again.
     */
    private val countries: MutableList<BeanCountry> = mutableListOf()

    fun setupData() {
        val session = logic.getSession()

        countries.addAll(logic.getCountryList(view.context(), AppUtil.getLocalLanguage()))
        // Linear search where the first prefix match wins; e.g. a match in the third entry gives
        // itemPosition 2.
        for (item in countries) {
            if (item.iD_Prefijo == session.prefix) {
                itemPosition = countries.indexOf(item)
                itemCountry = item
                break
            }
        }

        extension = session.extension
        name = session.firstName
        lastName = session.lastName
        email = session.email
        country = session.prefix
        phone = session.phoneNumber
        isBusiness = (session.idMotherAccount > 0)

        view.apply {
            // The toolbar shows the extension in the form AppUtil.formatAnnex gives it.
            setToolbarTitle(AppUtil.formatAnnex(extension))
            setUserName(name)
            setUserLastName(lastName)
            setEmailUser(email)
            setCountryUser(country)
            setPhoneUser(phone)

            // The photo is loaded asynchronously only when the session value passes the URL check;
            // a null result leaves the view's image as it was.
            if (Strings.isStringImageUrl(session.photo)) {
                ImageLoaderManager(context())
                        .setDefaultImage(R.drawable.ic_image_photo_black)
                        .setSource(session.photo)
                        .loadImageAsync(object : ImageLoaderManager.OnImageLoaded {
                            override fun onLoaded(res: Bitmap?) {
                                if (res != null) {
                                    view.setPhotoUser(res)
                                }
                            }
                        })
            }
        }

    }

    fun getResultActivity(): Int {
        return isResultComplete
    }

    fun onBackPressed() {
        // The dialog cannot be cancelled, so the user must confirm leaving or stay on the screen.
        if (isSomeDataModified) {
            AlertDialog.Builder(view.context())
                    .setMessage(R.string.dialog_quit_without_changes)
                    .setCancelable(false)
                    .setPositiveButton(R.string.action_confirm) { dialog, _ ->
                        dialog.dismiss()
                        view.forceOnBackPressed()
                    }
                    .setNegativeButton(R.string.action_cancel) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .show()
        } else {
            view.forceOnBackPressed()
        }
    }

    /**
     * Each text edit follows this pattern: the dialog is prefilled with the current value,
     * whitespace-only input shows an error and keeps the old value, and accepted text is stored
     * untrimmed, so " Ana " keeps its spaces.
     */
    fun changeName() {
        if (isServiceRunning) {
            return
        }

        Dialogs.showDialogInputText(view.context(),
                view.context().getString(R.string.title_alert_edit),
                name,
                InputType.TYPE_CLASS_TEXT,
                object : Callback<String> {
                    override fun done(res: String) {
                        if (res.trim().isEmpty()) {
                            view.showError(view.context().getString(R.string.error_field_empty))
                        } else {
                            name = res
                            view.setUserName(name)
                            isSomeDataModified = true
                        }
                    }
                })
    }

    /**
     * The last name cannot be blanked here, although updateServer only checks name and email.
     */
    fun changeLastName() {
        if (isServiceRunning) {
            return
        }

        Dialogs.showDialogInputText(view.context(),
                view.context().getString(R.string.title_alert_edit),
                lastName,
                InputType.TYPE_CLASS_TEXT,
                object : Callback<String> {
                    override fun done(res: String) {
                        if (res.trim().isEmpty()) {
                            view.showError(view.context().getString(R.string.error_field_empty))
                        } else {
                            lastName = res
                            view.setUserLastName(lastName)
                            isSomeDataModified = true
                        }
                    }
                })
    }

    /**
     * The input type only shapes the keyboard; this callback checks only that the text is not
     * blank.
     */
    fun changeEmail() {
        if (isServiceRunning) {
            return
        }

        Dialogs.showDialogInputText(view.context(),
                view.context().getString(R.string.title_alert_edit),
                email,
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                object : Callback<String> {
                    override fun done(res: String) {
                        if (res.trim().isEmpty()) {
                            view.showError(view.context().getString(R.string.error_field_empty))
                        } else {
                            email = res
                            view.setEmailUser(email)
                            isSomeDataModified = true
                        }
                    }
                })
    }

    fun changeCountry() {
        // Country can be changed only on business accounts.
        if (isServiceRunning || !isBusiness) {
            return
        }

        val fragmentSelectCountry: SelectCountryFragment = SelectCountryFragment()
                .countries(countries)
                .language(AppUtil.getLocalLanguage())
                .selectedCountry(itemPosition)
                .clickCallback(object : Callback<Pair<Int, BeanCountry>> {
                    // The callback's pair carries the picked index and bean; the stored country
                    // value is the bean's prefix id, the same field setupData matched against.
                    override fun done(selected: Pair<Int, BeanCountry>) {
                        itemPosition = selected.first
                        itemCountry = selected.second

                        country = itemCountry!!.iD_Prefijo

                        view.setCountryUser(country)
                        isSomeDataModified = true
                    }
                })

        fragmentSelectCountry.show(view.getFragmentManagerPresenter(), "select_country")
    }

    fun changePhone() {
        // Phone can be changed only on business accounts.
        if (isServiceRunning || !isBusiness) {
            return
        }

        Dialogs.showDialogInputText(view.context(),
                view.context().getString(R.string.title_alert_edit),
                phone,
                InputType.TYPE_CLASS_PHONE,
                object : Callback<String> {
                    override fun done(res: String) {
                        if (res.trim().isEmpty()) {
                            view.showError(view.context().getString(R.string.error_field_empty))
                        } else {
                            phone = res
                            view.setPhoneUser(phone)
                            isSomeDataModified = true
                        }
                    }
                })
    }

    /**
     * Checks run in order: blank name or email, then connectivity, then the request. The flag is
     * set before the photo is encoded, so taps during encoding are ignored too.
     */
    fun updateServer() {
        if (isServiceRunning) {
            return
        }

        when {
            name.trim().isEmpty() || email.trim().isEmpty() ->
                view.showError(view.context().getString(R.string.msj_error_datos_incompletos))
            !Checker.isInternetAvailable(view.context()) ->
                view.showError(view.context().getString(R.string.error_no_internet))
            else -> {
                view.showLoading(view.context().getString(R.string.msj_actualizando_informacion))
                isServiceRunning = true

                if (bitmap == null) {
                    updateServer("")
                } else {
                    // The confirmed bitmap is encoded by an async task, and the resulting string
                    // then goes to the private updateServer.
                    ImageUtil.EncoderAsyncTask(bitmap!!, object : Callback<String> {
                        override fun done(res: String) {
                            updateServer(res)
                        }
                    }).execute()
                }
            }
        }
    }

    /**
     * Sends every profile field at once with three trailing empty arguments; an empty callback
     * string means success, and any other string is an error message shown to the user.
     */
    private fun updateServer(photo: String) {
        logic.updateUserInfo(view.context(),
                name,
                lastName,
                phone,
                country,
                email,
                photo,
                "",
                "",
                "",
                object : Callback<String> {
                    override fun done(res: String) {
                        // Cleared before branching, so after a failed update the user can edit
                        // again and retry.
                        isServiceRunning = false
                        view.hideLoading()

                        if (res.isEmpty()) {
                            // Actualización completa
                            view.showSuccess(view.context().getString(R.string.msjcp_info_actualizar_perfil))
                            // Set before forceOnBackPressed so the host can read RESULT_OK while
                            // it closes.
                            isResultComplete = Activity.RESULT_OK
                            view.forceOnBackPressed()
                        } else {
                            // Error durante la actualización
                            view.showError(res)
                        }
                    }
                })
    }

    /**
     * Without both camera and storage permissions it requests them with code 131; when they are
     * granted, processOnRequestPermissionResult calls selectPhoto again.
     */
    fun selectPhoto() {
        if (isServiceRunning) {
            return
        }

        PermissionUtil.Checker(view.context())
                .addPermission(Manifest.permission.CAMERA)
                .addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .apply {
                    if (isPermissionsGranted()) {
                        Dialogs.showDialogPhotoSource(view.context(), object : Callback<Int> {
                            override fun done(res: Int?) {
                                // Choice 0 opens the gallery and 1 the camera; any other value
                                // does nothing.
                                if (res == 0) {
                                    val intentLoadImage = Navigator.intentPictureGallery(view.context())
                                    view.startActivityResultPresenter(intentLoadImage, RESULT_LOAD_IMAGE)
                                } else if (res == 1) {
                                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                                    // Verificar que exista una actividad en el dispositivo para capturar la imagen
                                    if (intent.resolveActivity(view.context().packageManager) != null) {
                                        val input = ImageUtil.getInputActivityResultCamera(view.context())

                                        // If no output URI could be created, the camera is not
                                        // started.
                                        if (input.uri != null) {
                                            currentPath = input.path
                                            intent.putExtra(MediaStore.EXTRA_OUTPUT, input.uri)

                                            // Llamar a la actividad para capturar la imagen
                                            view.startActivityResultPresenter(intent, RESULT_LOAD_CAMERA)
                                        }
                                    }
                                }
                            }
                        })
                    } else {
                        // Request code for the camera and storage permissions
                        view.requestPermissionsPresenter(131,
                                getPermissionsToRequest())
                    }
                }
    }

    /**
     * Saves whatever photo the view currently shows; a nonzero result from saveToSdCard is treated
     * as failure, as is having no photo. It does not check isServiceRunning.
     */
    fun downloadProfilePhoto() {
        val res = view.getPhotoUser()

        if (res != null) {
            if (ImageUtil.saveToSdCard(res, ImageUtil.getFilenameProfilePhoto(extension)) != 0) {
                view.showError(view.context().getString(R.string.msj_image_download_error))
            } else {
                view.showSuccess(view.context().getString(R.string.msj_image_download_success))
            }
        } else {
            view.showError(view.context().getString(R.string.msj_image_download_error))
        }
    }

    /**
     * The dialog hands back the three passwords as typed; the private overload hashes them and
     * makes the request.
     */
    fun changePassword() {
        if (isServiceRunning) {
            return
        }

        val fragment = ChangePasswordDialogFragment()
                .setCallbackRestorePassword(object : Callback<RestorePasswordModel> {
                    override fun done(res: RestorePasswordModel) {
                        changePassword(res.claveAntigua, res.claveNueva, res.confirmaClave)
                    }
                })

        val fragmentManager = view.getFragmentManagerPresenter()
        fragment.show(fragmentManager, "changePassword")
    }

    /**
     * Connectivity is checked before the busy flag is set, so an offline attempt leaves the screen
     * usable.
     */
    private fun changePassword(oldPassword: String, newPassword: String, confirmNewPassword: String) {
        if (!Checker.isInternetAvailable(view.context())) {
            view.showError(view.context().getString(R.string.error_no_internet))
            return
        }

        isServiceRunning = true
        view.showLoading(view.context().getString(R.string.msjcp_enviando_cambio_clave))

        // The old, new and confirmation passwords are each hashed with SHA-256 before sending, so
        // the server receives only hashes.
        logic.changeItyPassword(view.context(),
                oldPassword.toSha256(),
                newPassword.toSha256(),
                confirmNewPassword.toSha256(),
                object : Callback<Pair<String, Int>> {
                    override fun done(res: Pair<String, Int>) {
                        isServiceRunning = false
                        view.hideLoading()

                        // A non-empty message wins; otherwise a second value of 0 is a server
                        // failure. E.g. ("", 1) shows success, ("", 0) the server error and
                        // ("timeout", 1) the message "timeout".
                        if (res.first.isNotEmpty()) {
                            // Error producido durante el cambio de clave
                            view.showError(res.first)
                        } else if (res.second == 0) {
                            // Error producido desde el web service
                            view.showError(view.context().getString(R.string.msj_error_producido_servidor))
                        } else {
                            // Cambio de clave completado
                            view.showSuccess(view.context().getString(R.string.msjcp_info_cambio_clave))
                        }
                    }
                })
    }

    /**
     * Cancelled results are ignored. Gallery results need intent data and are shrunk by
     * resizeLittle before confirmation; camera results may have no data because the image went to
     * EXTRA_OUTPUT, so they are read from currentPath.
     */
    fun processOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val input = ImageUtil.processActivityResultGallery(view.context(), data)

                if (input.bitmap != null) {
                    confirmImageGallery(ImageUtil.resizeLittle(input.bitmap))
                }
            }

        } else if (requestCode == RESULT_LOAD_CAMERA && resultCode == Activity.RESULT_OK) {
            val input = ImageUtil.processActivityResultCamera(view.context(), data, currentPath)

            if (input.bitmap != null) {
                // The decoded camera bitmap is only tested for null; the confirm dialog loads the
                // image again from currentPath.
                confirmImageCamera()
            }
        }
    }

    /**
     * Any denied permission shows an error whatever the request code; a grant for a code other
     * than 131 does nothing.
     */
    fun processOnRequestPermissionResult(requestCode: Int, grantResults: IntArray) {
        if (PermissionUtil.isPermissionsGranted(grantResults)) {
            if (requestCode == 131) {
                selectPhoto()
            }
        } else {
            view.showError(view.context().getString(R.string.permission_denied_message))
        }
    }

    /**
     * Confirming stores the bitmap, shows it and marks the data modified; the photo is only
     * uploaded by a later updateServer.
     */
    private fun confirmImageCamera() {
        val fragmentDialog = ConfirmImageDialog.with(currentPath, object : Callback<Bitmap> {
            override fun done(res: Bitmap) {
                bitmap = res
                view.setPhotoUser(res)
                isSomeDataModified = true
            }
        })
        fragmentDialog.show(view.getFragmentManagerPresenter(), "confirmImage")
    }

    /**
     * Same confirmation flow as the camera path, but the dialog is given the already resized
     * bitmap instead of a file path.
     */
    private fun confirmImageGallery(ibitmap: Bitmap) {
        val fragmentDialog = ConfirmImageDialog.with(ibitmap, object : Callback<Bitmap> {
            override fun done(res: Bitmap) {
                bitmap = res
                view.setPhotoUser(res)
                isSomeDataModified = true
            }
        })
        fragmentDialog.show(view.getFragmentManagerPresenter(), "confirmImage")
    }

}

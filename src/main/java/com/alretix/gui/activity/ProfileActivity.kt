/*
 * Runs the profile edit screen as the View side of ProfileContract. The presenter built in
 * onCreate reads and fills the form through the input properties, and it reports progress and
 * outcomes through the show, indicator and error methods. A new photo takes this path: tap the
 * photo, pass the permission check, pick gallery or camera in a dialog, receive the result, run
 * the crop activity, then decode the crop into currentBitmap, which the presenter reads through
 * inputPhoto. Two flags are shared across methods: isProcessRunning (set by showLoading) blocks
 * new photo, password and card actions, and isDataModified with isResultComplete decides whether
 * leaving asks for confirmation.
 */
package com.alretix.gui.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar
import com.alretix.core.contract.ProfileContract
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.model.beans.BeanCountry
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.dialog.Dialogs
import com.alretix.gui.utility.Navigator
import com.alretix.util.AppUtil
import com.alretix.util.ImageUtil
import com.alretix.util.PermissionUtil
import com.alretix.util.cropimage.CropImage
import com.alretix.util.cropimage.CropImageView

import es.dmoral.toasty.Toasty

import com.alretix.gui.custom.dialog.ChangePasswordDialogFragment
import com.alretix.gui.custom.dialog.SelectCountryFragment
import kotlinx.android.synthetic.main.activity_profile_andree.*

class ProfileActivity : AppCompatActivity(),
        ProfileContract.View {

    // Assigned in onCreate before any listener is attached. Any access before that throws
    // UninitializedPropertyAccessException.
    internal lateinit var presenter : ProfileContract.Presenter
    // True between showLoading(true) and showLoading(false). The photo, password and card handlers
    // check it and ignore taps while it is set.
    internal var isProcessRunning = false
    // In this class it becomes true on a country choice or a successfully decoded crop.
    // onBackPressed reads it to decide whether to ask before leaving.
    internal var isDataModified = false
    // Kept so that showLoading(false) can dismiss the indefinite snackbar that showLoading(true)
    // created.
    private var snackbar : Snackbar? = null

    // Stays RESULT_CANCELED until goToHome sets RESULT_OK. That way, leaving after a successful
    // update does not trigger the unsaved-changes dialog.
    private var isResultComplete = Activity.RESULT_CANCELED

    // Datos locales
    private var currentPath : Uri? = null

    // currentPath is saved because the system may destroy this Activity while the camera app is
    // open. onCreate restores it so the camera result can still locate the captured image.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("state.CURRENT_PHOTO_PATH", currentPath)
    }

    // Holds the decoded, unrounded crop that inputPhoto returns. It is null until a crop succeeds,
    // and it is not written to saved state.
    private var currentBitmap : Bitmap? = null

    // onRequestPermissionsResult and onActivityResult dispatch on these codes. They must stay
    // distinct from each other and from CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
    companion object{
        // Solicitudes de Permisos
        private const val PERMISSION_SELECT_PHOTO = 101
        private const val PERMISSION_DOWNLOAD_PROFILE_PHOTO = 104

        // Inicio de Actividad esperando Resultado
        private const val ACTIVITY_RESULT_GALLERY = 102
        private const val ACTIVITY_RESULT_CAMERA = 103
    }

    // Hands the presenter the application context rather than this Activity.
    override fun mvpContext(): Context {
        return applicationContext
    }

    // Order matters here. currentPath is restored first, the layout is inflated before any view is
    // touched, and presenter.onCreate runs last, so anything it does to the view finds the layout
    // and listeners already in place.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentPath = savedInstanceState?.getParcelable("state.CURRENT_PHOTO_PATH")
        setContentView(R.layout.activity_profile_andree)
        presenter = ProfileContract.Presenter(this)
        // Se prepara la Toolbar
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Se prepara el Listener para guardar los cambios del usuario
        btn_profile_save.setOnClickListener {
            presenter.actionUpdate()
        }
        iv_profile_photo.setOnClickListener { selectPhoto() }
        // Preparamos los botones para el cambio de informacion
        btn_profile_country.setOnClickListener {
            // The picker gets the presenter's country list, the device language and the current
            // prefix to preselect. On a choice, the callback marks the data modified, stores the
            // country on the presenter and updates the button label. The !! throws if the callback
            // delivers a null country.
            SelectCountryFragment()
                .countries(presenter.countries)
                .language(AppUtil.getLocalLanguage())
                .selectedCountry(presenter.currentCountry.iD_Prefijo)
                .clickCallback(Callback { couple ->
                    isDataModified = true
                    presenter.currentCountry = couple.second!!
                    setInputCountry(presenter.currentCountry)
                })
                .show(supportFragmentManager, "select_country")
        }

        // Downloading needs WRITE_EXTERNAL_STORAGE. If it is missing, the request goes out here
        // and onRequestPermissionsResult starts the download once it is granted.
        btn_download_photo.setOnClickListener {
            val checker = PermissionUtil.Checker(this)
                .addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if(checker.isPermissionsGranted()){
                presenter.actionDownloadProfilePhoto()
            }else{
                ActivityCompat.requestPermissions(this, checker.getPermissionsToRequest(),
                    PERMISSION_DOWNLOAD_PROFILE_PHOTO)
            }
        }

        // Opens the dialog only when no presenter task is running. The old, new and confirmation
        // passwords are forwarded unchanged to presenter.actionChangePassword.
        btn_change_pass.setOnClickListener {
            if(!isProcessRunning)
                ChangePasswordDialogFragment()
                    .setCallbackRestorePassword(Callback { param ->
                        run {
                            val oldPass = param.claveAntigua
                            val newPass = param.claveNueva
                            val rePass = param.confirmaClave
                            presenter.actionChangePassword(oldPass, newPass, rePass)
                        }
                    })
                    .show(supportFragmentManager, "changePassword")
        }

        // Opens the card screen through Navigator unless a presenter task is running.
        btn_profile_my_card.setOnClickListener{
            if(!isProcessRunning)
                startActivity(Navigator.activityVCardIntent(this))
        }

        presenter.onCreate()
    }

    // Asks for confirmation only when something changed and no successful update has finished. For
    // example, after picking a country, isDataModified is true and isResultComplete is still
    // RESULT_CANCELED, so the dialog appears. The dialog is not cancelable, so the user must pick
    // a button: Confirm calls super.onBackPressed to leave, and Cancel only closes the dialog.
    override fun onBackPressed() {
        if(isDataModified && isResultComplete != Activity.RESULT_OK){
            AlertDialog.Builder(this)
                    .setMessage(R.string.dialog_quit_without_changes)
                    .setCancelable(false)
                    .setPositiveButton(R.string.action_confirm){ dialog, _ ->
                        dialog.dismiss()
                        super.onBackPressed()
                    }.setNegativeButton(R.string.action_cancel){ dialog, _ ->
                dialog.dismiss()
            }.show()
        }else{
            super.onBackPressed()
        }
    }

    // Routes the toolbar up arrow through onBackPressed so it gets the same unsaved-changes check.
    // It still returns the superclass result.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home){
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    // Both CAMERA and WRITE_EXTERNAL_STORAGE are required even when the user then picks the
    // gallery. If either is missing, both missing ones are requested and
    // onRequestPermissionsResult calls this method again.
    private fun selectPhoto(){
        if(!isProcessRunning){
            val checker = PermissionUtil.Checker(this)
                .addPermission(Manifest.permission.CAMERA)
                .addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if(checker.isPermissionsGranted()){
                Dialogs.showDialogPhotoSource(this, Callback { value ->
                    if(value != null){
                        // The dialog callback yields 0 for gallery and 1 for camera. Any other
                        // value, or null, does nothing.
                        when (value){
                            0 -> // Launch Gallery
                                startActivityForResult(
                                    Navigator.intentPictureGallery(this), ACTIVITY_RESULT_GALLERY)
                            1 -> { // Launch Camera
                                // Nothing is launched if no app can handle the capture intent or
                                // if ImageUtil gives no target URI.
                                val intentCamera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                if (intentCamera.resolveActivity(packageManager) != null) {
                                    val imageCapture = ImageUtil.getInputActivityResultCamera(this)
                                    if (imageCapture.uri != null) {
                                        // The URI is stored before launching because the camera
                                        // writes into it. The result branch later reads
                                        // currentPath instead of the returned intent.
                                        currentPath = imageCapture.uri
                                        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageCapture.uri)
                                        startActivityForResult(intentCamera, ACTIVITY_RESULT_CAMERA)
                                    }
                                }
                            }
                        }
                    }
                })
            }else{
                ActivityCompat.requestPermissions(this, checker.getPermissionsToRequest(),
                    PERMISSION_SELECT_PHOTO)
            }
        }
    }

    // After a grant, the original action is retried: selectPhoto shows the source dialog again, or
    // the download starts. A denial is silently ignored.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when(requestCode){
            PERMISSION_SELECT_PHOTO -> {
                if(PermissionUtil.isPermissionsGranted(grantResults)){
                    selectPhoto()
                }
            }
            PERMISSION_DOWNLOAD_PROFILE_PHOTO -> {
                if(PermissionUtil.isPermissionsGranted(grantResults)){
                    presenter.actionDownloadProfilePhoto()
                }
            }
        }
    }

    // Gallery and camera results both feed the same crop activity. Its result comes back under
    // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, and any other code falls through to the
    // superclass.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            ACTIVITY_RESULT_GALLERY -> {
                // Gallery needs both RESULT_OK and an intent, because the picked image URI comes
                // from data.data.
                if(data != null && resultCode == Activity.RESULT_OK){
                    CropImage.activity(data.data)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setInitialCropWindowPaddingRatio(0f)
                        .start(this)
                }
            }
            ACTIVITY_RESULT_CAMERA -> {
                // Camera results rely on the saved currentPath, not on the intent. If currentPath
                // is null, for example after a crop already cleared it, the result is dropped.
                currentPath?.let {
                    if(resultCode == Activity.RESULT_OK) {
                        CropImage.activity(it)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setInitialCropWindowPaddingRatio(0f)
                            .start(this)
                    }
                }
            }
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                if(resultCode == Activity.RESULT_OK && data != null) {
                    // The cropped file is decoded in full into currentBitmap. A null decode leaves
                    // the previous photo and the modified flag untouched.
                    val cropUri = CropImage.getActivityResult(data).uri
                    try{
                        val input = contentResolver.openInputStream(cropUri)
                        val temp = BitmapFactory.decodeStream(input)
                        if(temp != null){
                            currentBitmap = temp
                            // Only the displayed copy is rounded, while currentBitmap keeps the
                            // square crop for upload. If rounding yields null, the placeholder
                            // icon is shown instead.
                            ImageLoaderManager(applicationContext)
                                .loadBitmapRounded(currentBitmap as Bitmap,
                                    ImageLoaderManager.OnImageLoaded { bitmap ->
                                        if(bitmap != null){
                                            iv_profile_photo.setImageBitmap(bitmap)
                                        }else{
                                            iv_profile_photo.setImageDrawable(
                                                AppCompatResources.getDrawable(this,
                                                    R.drawable.ic_person))
                                        }
                                    })
                            // Informamos que los datos fueron modificados
                            isDataModified = true
                        }
                        input?.close()

                    }catch (e : Exception){
                        // Any failure while opening or decoding is only printed. The screen keeps
                        // its previous photo.
                        e.printStackTrace()
                    }
                }
                // Cleared on every crop result, successful or not, so a later stray camera result
                // cannot reuse an old path.
                currentPath = null
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /********************************************************************
     *      SECCION SETTER's
     ********************************************************************/

    override var inputName: String
        get() = et_profile_first_name.text.toString()
        set(name) {
        et_profile_first_name.setText(name)
        }

    override var inputLastName: String
        get() = et_profile_last_name.text.toString()
        set(lastName) {
        et_profile_last_name.setText(lastName)
        }

    override var inputEmail: String
        get() = et_profile_email.text.toString()
        set(email) {
        et_profile_email.setText(email)
        }

    override fun setInputCountry(country: BeanCountry) {
        // Shows the dialing prefix with a leading plus. For example, a prefix of 51 is displayed
        // as "+51".
        btn_profile_country.text = "+${country.getID_Prefijo()}"
    }

    override var inputPhone: String
        get() = et_profile_phone.text.toString()
        set(phone) {
        et_profile_phone.setText(phone)
        }

    // An empty URL shows the placeholder directly. Otherwise the image loads asynchronously,
    // center-cropped and rounded, with the same placeholder as the default and as the fallback
    // when the bitmap is null.
    override fun setInputPhoto(url: String) {
        if(url.isEmpty()){
            iv_profile_photo.setImageDrawable(
                AppCompatResources.getDrawable(this, R.drawable.ic_person))
        }else{
            ImageLoaderManager(applicationContext)
                .setDefaultImage(R.drawable.ic_person)
                .setCenterCrop(true)
                .setSource(url)
                .loadImageAsyncRounded(ImageLoaderManager.OnImageLoaded { bitmap ->
                    if(bitmap != null){
                        iv_profile_photo.setImageBitmap(bitmap)
                    }else{
                        iv_profile_photo.setImageDrawable(
                            AppCompatResources.getDrawable(this, R.drawable.ic_person))
                    }
                })
        }
    }

    override var inputWebsite: String
        get() = et_profile_website.text.toString()
        set(website) {
        et_profile_website.setText(website)
        }

    override var inputLinkedIn: String
        get() = et_profile_linkedin.text.toString()
        set(linkedIn) {
        et_profile_linkedin.setText(linkedIn)
        }

    override var inputInstagram: String
        get() = et_profile_instagram.text.toString()
        set(instagram) {
        et_profile_instagram.setText(instagram)
        }

    // Builds the toolbar title as the edit-profile title followed by the formatted value in
    // parentheses, for example "Title (ext)".
    override fun setExtension(extension: String) {
        var ext = AppUtil.formatAnnex(extension)

        val titleActionBar = getString(R.string.title_edit_profile)
        val title = "$titleActionBar ($ext)"
        supportActionBar?.title = title
    }

    // The country button and the phone field are enabled or disabled together. When disabled, the
    // button outline turns semi-transparent black instead of the primary color.
    override fun setInputAllowChangeCountry(wantEnabled: Boolean) {
        btn_profile_country.isEnabled = wantEnabled
        btn_profile_country.strokeColor = ColorStateList.valueOf(
            if(wantEnabled) ContextCompat.getColor(this, R.color.colorPrimary)
            else Color.parseColor("#60000000")
        )
        et_profile_phone.isEnabled = wantEnabled
    }

    /********************************************************************
     *      SECCION INPUT DATA
     ********************************************************************/

    override val inputPhoto: Bitmap? get()
            = currentBitmap


    // isResultComplete is set before finishing so the back check treats the screen as saved.
    // RESULT_OK tells the caller the update went through.
    override fun goToHome(){
        isResultComplete = Activity.RESULT_OK
        setResult(Activity.RESULT_OK)
        finish()
    }

    /********************************************************************
     *      SECCION SHOW INFO AND DIALOG
     ********************************************************************/

    override fun showLoading(wantVisible: Boolean, text: String) {
        // The snackbar is anchored to the save button and has indefinite length, so it stays until
        // showLoading(false) dismisses it and clears isProcessRunning.
        if(wantVisible){
            isProcessRunning = true
            snackbar = Snackbar.make(btn_profile_save, text, Snackbar.LENGTH_INDEFINITE)
            snackbar?.show()
        }else{
            isProcessRunning = false
            snackbar?.dismiss()
            snackbar = null
        }
    }

    // Supplies the localized progress text for each presenter operation.
    override fun indicatorUpdateData(): String
            = getString(R.string.msj_actualizando_informacion)

    override fun indicatorChangePassword(): String
            = getString(R.string.msjcp_enviando_cambio_clave)

    override fun indicatorDownloadPhoto(): String
            = getString(R.string.action_download_profile_photo)

    // Success messages share showSuccessGeneric, which shows a short success toast.
    override fun showSuccessDownloadPhoto() {
        showSuccessGeneric(getString(R.string.msj_image_download_success))
    }

    override fun showSuccessChangePassword() {
        showSuccessGeneric(getString(R.string.msjcp_info_cambio_clave))
    }

    override fun showSuccessUpdateUser() {
        showSuccessGeneric(getString(R.string.msjcp_info_actualizar_perfil))
    }

    private fun showSuccessGeneric(text: String){
        Toasty.success(this, text, Toast.LENGTH_SHORT).show()
    }

    override fun showErrorInternet() {
        showErrorGeneric(getString(R.string.error_no_internet))
    }

    override fun showErrorInvalidEmail() {
        showErrorGeneric(getString(R.string.error_invalid_email))
    }

    override fun showErrorNoPhoto() {
        showErrorGeneric(getString(R.string.msj_image_download_error))
    }

    override fun showErrorIncompleteData() {
        showErrorGeneric(getString(R.string.msj_error_datos_incompletos))
    }

    // Social-link format errors use a long toast with the network name filled into a shared
    // string.
    override fun errorInputLinkedInNotFormat() {
        Toasty.error(this, getString(R.string.error_social_link_not_url, "LinkedIn"), Toast.LENGTH_LONG).show()
    }

    override fun errorInputInstagramNotFormat() {
        Toasty.error(this, getString(R.string.error_social_link_not_url, "Instagram"), Toast.LENGTH_LONG).show()
    }

    // The website variant passes an empty string as the name argument.
    override fun errorInputWebsiteNotFormat() {
        Toasty.error(this, getString(R.string.error_social_link_not_url, ""), Toast.LENGTH_LONG).show()
    }

    // When isInstagram is false, LinkedIn is named in the message.
    override fun errorUrlNotHttps(isInstagram: Boolean) {
        val socialNetwork =
            if(isInstagram) getString(R.string.social_network_instagram)
            else getString(R.string.social_network_linkedin)
        Toasty.error(this, getString(R.string.error_social_url_not_secure, socialNetwork), Toast.LENGTH_LONG).show()
    }

    override fun showErrorServer() {
        showErrorGeneric(getString(R.string.error_server_no_respond))
    }

    // Shows server-provided text exactly as received, unlike the no-argument overload, which uses
    // a fixed message.
    override fun showErrorServer(text: String) {
        showErrorGeneric(text)
    }

    // Shared by the non-social errors. These use a short toast, while the social-link errors above
    // use a long one.
    private fun showErrorGeneric(text: String){
        Toasty.error(this, text,Toast.LENGTH_SHORT).show()
    }

}

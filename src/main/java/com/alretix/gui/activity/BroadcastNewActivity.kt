/*
 * Shows a broadcast conversation screen: a message list, a comments panel that can be shown or
 * hidden, a text input, and, for the creator, an attach button that goes through gallery or camera
 * to a crop screen and then sends a bitmap. The activity is the passive view of an MVP pair.
 * onCreate wires the widgets and layout managers, then builds the presenter and calls its
 * onCreate. The contract overrides below are the entry points through which data, dialogs,
 * receiver registration and wake locks are driven. Incoming broadcasts are decoded and forwarded
 * to the presenter, and taps in the sheet menu and dialogs become presenter action calls.
 * isOwnerMode, set by setMenuActions, decides which sheet menu appears, whether the attach button
 * shows, whether images may be sent and how new comments are announced.
 */
package com.alretix.gui.activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.alretix.core.contract.BroadcastConversationContract
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.model.ChatMessageModel
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.adapter.AdapterBroadcastComment
import com.alretix.gui.custom.adapter.AdapterBroadcastConversationNew
import com.alretix.gui.custom.dialog.ConfirmImageDialog
import com.alretix.gui.custom.dialog.Dialogs
import com.alretix.gui.custom.dialog.ShowQRCodeFragment
import com.alretix.gui.custom.dialog.SimpleBroadcastInfoDialog
import com.alretix.gui.custom.widget.MaddogCircleImageView
import com.alretix.gui.custom.widget.SheetMenu
import com.alretix.gui.utility.Navigator
import com.alretix.util.ImageUtil
import com.alretix.util.PermissionUtil
import com.alretix.util.Strings
import com.alretix.util.cropimage.CropImage
import com.alretix.util.cropimage.CropImageView
import com.alretix.util.intentfilter.BroadcasterKt

import es.dmoral.toasty.Toasty

import kotlinx.android.synthetic.main.activity_broadcast_new.*

class BroadcastNewActivity : AppCompatActivity(), BroadcastConversationContract.View {
    //Implement MVP
    private var photoIv: MaddogCircleImageView? = null
    // Assigned only at the end of onCreate, so anything that reaches the presenter must run after
    // that point.
    internal lateinit var presenter: BroadcastConversationContract.Presenter
    // Holds the dialog created by loading(true); it is set back to null once dismissed.
    private var progressDialog: ProgressDialog? = null
    // Screen wake lock created by keepScreenOn(true). It is released and nulled either by
    // keepScreenOn(false) or in onDestroy.
    private var wakeLock: PowerManager.WakeLock? = null

    // Set by setDescription and read only when the general info dialog is built from the sheet
    // menu.
    private var description = ""
    // Stays false until setMenuActions runs, so until then the subscriber menu is chosen and
    // setInputImage refuses images.
    private var isOwnerMode = false
    // Guards unregisterReceiver in onDestroy, because Android throws IllegalArgumentException when
    // a receiver that was never registered is unregistered.
    private var isBroadcastReceiverRegistered = false
    // Created only in setMessages; notifyMessageInserted needs that call to have happened first.
    private lateinit var adapterMessages: AdapterBroadcastConversationNew
    // Created only in setComments; notifyCommentInserted needs that call to have happened first.
    private lateinit var adapterComments: AdapterBroadcastComment

    // Each action is decoded and its ids are passed to the matching presenter method; the removed
    // action reuses the updated decoder. A null decode result skips the call through ?.apply, and
    // actions not listed are ignored.
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // A null action becomes the empty string, which matches no branch.
            when (intent.action ?: "") {
                "actionBroadMessageInserted" -> BroadcasterKt.decodeBroadcastMessageInserted(intent)?.apply { presenter.processOnNewMessageReceived(broadcastId, messageId, senderId) }
                "actionBroadConvUpdated" -> BroadcasterKt.decodeBroadcastUpdated(intent)?.apply { presenter.processOnUpdated(broadcastId) }
                "actionBroadConvRemoved" -> BroadcasterKt.decodeBroadcastUpdated(intent)?.apply { presenter.processOnRemoved(broadcastId) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The camera output Uri is restored first, because the activity can be recreated while the
        // camera app is in front; without it the camera branch of onActivityResult would see null
        // and skip cropping.
        mCurrentPhotoPath = savedInstanceState?.getParcelable("state.CURRENT_PHOTO_PATH")
        setContentView(R.layout.activity_broadcast_new)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Needs both storage and camera permission. If they are granted, the source picker maps 0
        // to gallery and 1 to camera; otherwise they are requested under
        // PERMISSION_REQUEST_ATTACH, and onRequestPermissionsResult clicks this button again so
        // the flow resumes.
        findViewById<AppCompatImageButton>(R.id.btn_broadcast_conversation_attach).setOnClickListener {
            PermissionUtil.Checker(this).addPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE).addPermission(android.Manifest.permission.CAMERA).apply {
                if (isPermissionsGranted()) {
                    Dialogs.showDialogPhotoSource(this@BroadcastNewActivity, object : Callback<Int> {
                        override fun done(integer: Int?) {
                            when (integer) {
                                0 -> {
                                    startActivityForResult(Navigator.intentPictureGallery(this@BroadcastNewActivity), BroadcastNewActivity.RESULT_REQUEST_GALLERY)
                                }
                                1 -> {
                                    //attempt to take photo
                                    val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                    // With no app able to take the picture the tap does nothing,
                                    // instead of startActivityForResult throwing
                                    // ActivityNotFoundException.
                                    if (takePictureIntent.resolveActivity(packageManager) != null) {
                                        val input = ImageUtil.getInputActivityResultCamera(this@BroadcastNewActivity)
                                        if (input.uri != null) {
                                            // Stored before launching, because with EXTRA_OUTPUT
                                            // the camera writes to this Uri and onActivityResult
                                            // reads the field rather than the returned data.
                                            mCurrentPhotoPath = input.uri
                                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, input.uri)
                                            startActivityForResult(takePictureIntent, RESULT_REQUEST_CAMERA)
                                        }
                                    }
                                }
                            }
                        }
                    })
                } else //we need permissions
                    ActivityCompat.requestPermissions(this@BroadcastNewActivity, permissionsToRequest, PERMISSION_REQUEST_ATTACH)
            }
            Unit
        }

        findViewById<FloatingActionButton>(R.id.btn_broadcast_conversation_show_hide_comments).setOnClickListener {
            // True when the panel is visible, so the tap hides it and shows the comment icon;
            // otherwise it shows the panel with the close icon. onBackPressed and
            // notifyCommentInserted reuse this toggle through callOnClick.
            val showHidde = layout_broadcast_comments.visibility == View.VISIBLE

            val resourceToShow = if (showHidde) R.drawable.ic_comment_black else R.drawable.ic_close_white
            val visibility = if (showHidde) View.GONE else View.VISIBLE
            layout_broadcast_comments.visibility = visibility
            btn_broadcast_conversation_show_hide_comments.setImageDrawable(AppCompatResources.getDrawable(this@BroadcastNewActivity, resourceToShow))
        }
        // Only notifies the presenter, which reads the text back through getInputText.
        fab_broadcast_conversation_send.setOnClickListener { presenter.actionSendText() }

        rv_broadcast_messages.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rv_broadcast_comments.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        // The panel starts hidden whatever the layout says, so the first toggle tap opens it.
        layout_broadcast_comments.visibility = View.GONE

        //Passing responsability to presenter
        presenter = BroadcastConversationContract.Presenter(this)
        // Runs after every view and layout manager is set up, because the presenter may call back
        // into setMessages, setComments and the other view methods straight away.
        presenter.onCreate()
    }

    // An open comments panel is closed first. An invitation entry restarts from the splash screen
    // and finishes every activity in the task affinity. Any other case goes back normally.
    override fun onBackPressed() {
        when {
            layout_broadcast_comments.visibility == View.VISIBLE -> btn_broadcast_conversation_show_hide_comments.callOnClick()
            getInputIsFromInvitation() -> {
                startActivity(Navigator.activitySplashIntent(this))
                finishAffinity()
            }
            else -> super.onBackPressed()
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // The R.id.menu_photo_chat item of this menu has its action view bound in
        // onPrepareOptionsMenu.
        menuInflater.inflate(R.menu.menu_chat_andree_activity, menu)
        return true
    }//Gestures of User

    // Runs each time the menu is prepared. It rebinds photoIv and reapplies the stored photo, so a
    // setPhoto call that came before the menu existed still shows here.
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val imageRootItem = menu.findItem(R.id.menu_photo_chat)
        val view = imageRootItem.actionView
        view.setOnClickListener { openMenuActions() }
        photoIv = view.findViewById<View>(R.id.civ_menu_chat) as MaddogCircleImageView
        setPhoto(photo)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Goes through onBackPressed so the comments and invitation rules apply; the item still
        // reaches super afterwards.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_REQUEST_ATTACH -> {
                // Clicking attach again takes the user straight back to the source picker.
                if (PermissionUtil.isPermissionsGranted(grantResults)) btn_broadcast_conversation_attach.callOnClick()
                else errorGeneric(getString(R.string.permission_denied_message))
            }
        }
    }

    // Gallery and camera results both open the crop screen with guidelines on and zero initial
    // window padding; the crop result is decoded to a bitmap and sent.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            RESULT_REQUEST_GALLERY -> {
                // The picked image Uri arrives in the data intent, so a null intent skips
                // cropping.
                if (resultCode == Activity.RESULT_OK && data != null)
                    CropImage.activity(data.data)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setInitialCropWindowPaddingRatio(0f)
                            .start(this)
            }
            RESULT_REQUEST_CAMERA -> {
                // The camera result takes its Uri from mCurrentPhotoPath, not from data.
                if (resultCode == Activity.RESULT_OK && mCurrentPhotoPath != null)
                    CropImage.activity(mCurrentPhotoPath)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setInitialCropWindowPaddingRatio(0f)
                            .start(this)
            }
            // result of the crop screen
            203 -> {
                // Opens the cropped Uri and decodes it. A null bitmap sends nothing, and any
                // exception is printed and swallowed.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val result = CropImage.getActivityResult(data)
                    try {
                        val stream = contentResolver.openInputStream(result.uri)
                        val imageBitmap = BitmapFactory.decodeStream(stream)
                        imageBitmap?.let { presenter.actionSendImage(imageBitmap) }
                        stream?.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Cleared whether the crop succeeded or was cancelled, so a stale camera Uri is
                // never reused.
                mCurrentPhotoPath = null
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // Uri of the pending camera photo. It is written before the camera launch, kept across
    // recreation under "state.CURRENT_PHOTO_PATH" and cleared after the crop step.
    private var mCurrentPhotoPath: Uri? = null//Local Image

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("state.CURRENT_PHOTO_PATH", mCurrentPhotoPath)
    }



    // The creator and subscriber menus share one click handler that matches ids from both. It
    // returns true for every item, so each click counts as handled.
    private fun openMenuActions() {
        val menu = if (isOwnerMode) R.menu.menu_broadcast_conv_creator else R.menu.menu_broadcast_conv_suscriber
        SheetMenu.with(this)
                .setTitle(R.string.title_menu_choose_actions)
                .setMenu(menu)
                .setAutoCancel(true)
                .setClick(MenuItem.OnMenuItemClickListener { item ->
                    when (item.itemId) {
                        R.id.broadcast_conv_creator_finish -> showQuestionFinish()
                        R.id.broadcast_conv_creator_edit -> this@BroadcastNewActivity.startActivity(Navigator.activityEditBroadcastIntent(this@BroadcastNewActivity, getInputBroadcastId()))
                        R.id.broadcast_conv_suscriber_unsuscribe -> showQuestionUnsuscribe()
                        // The dialog takes the current toolbar title, the stored description and
                        // the photo URL.
                        R.id.broadcast_conv_general_info -> SimpleBroadcastInfoDialog.newInstance(supportActionBar!!.title.toString(), description, photo).show(supportFragmentManager, "broadcast_info")
                        R.id.broadcast_conv_general_share -> ShowQRCodeFragment.newInstance(getInputBroadcastId()).show(supportFragmentManager, "broadcast_share")
                    }
                    true
                })
                .show()
    }

    //Awake on destroyer
    override fun onDestroy() {
        // Unregisters the receiver only if it was registered, and releases the wake lock only
        // while it is held.
        super.onDestroy()
        if (isBroadcastReceiverRegistered)
            unregisterReceiver(broadcastReceiver)
        if (wakeLock?.isHeld == true)
            wakeLock?.release()
        wakeLock = null
    }

    // Returns the application context, so whatever keeps this reference does not keep the activity
    // alive.
    override fun mvpContext(): Context {
        return applicationContext
    }

    // Same exit as the invitation back path: the splash screen starts and the task's activities
    // finish.
    override fun mvpClose() {
        startActivity(Navigator.activitySplashIntent(this))
        finishAffinity()
    }

    // The input getters read extras from the launching intent, which must carry an extras bundle;
    // missing keys give an empty string, false or -1.
    override fun getInputBroadcastId(): String {
        return intent.extras!!.getString("extra.alretix.BROADCAST_ID", "")
    }

    override fun getInputIsCreatedFromMake(): Boolean {
        return intent.extras!!.getBoolean("extra.alretix.BROADCAST_CREATED_FROM_MAKE", false)
    }

    override fun getInputIsFromInvitation(): Boolean {
        return intent.extras!!.getBoolean("extra.alretix.BROADCAST_IS_INVITATION", false)
    }

    override fun getInputIsSharingContent(): Boolean {
        return intent.extras!!.getBoolean("extra.alretix.SHARE_IS_SHARING", false)
    }

    override fun getInputShareType(): Int {
        return intent.extras!!.getInt("extra.alretix.SHARE_TYPE", -1)
    }

    override fun getInputShareValue(): String {
        return intent.extras!!.getString("extra.alretix.SHARE_CONTENT", "")
    }

    // Reads the text field live each time, so the presenter sees what is typed at call time.
    override fun getInputText(): String {
        return et_broadcast_conversation_input_text.text.toString()
    }

    // Follows the same rules as a back press, including closing an open comments panel.
    override fun goToHome() {
        onBackPressed()
    }

    override fun indicatorCloseBroadcast(): String {
        return getString(R.string.broadcast_closing)
    }

    override fun indicatorSendImage(): String {
        return getString(R.string.mensaje_cargando)
    }

    override fun indicatorUnsuscribeBroadcast(): String {
        return getString(R.string.unsuscribing)
    }

    override fun infoBroadcastFinished() {
        infoGeneric(getString(R.string.broadcast_finished))
    }

    override fun infoUserUnsuscribed() {
        infoGeneric(getString(R.string.unsuscribed))
    }

    private fun infoGeneric(info: String) {
        Toasty.info(this, info, Toast.LENGTH_SHORT).show()
    }

    override fun notifyCommentInserted() {
        // Assumes the new comment was appended to the end of the list given to setComments; with 5
        // items, position 4 is notified and scrolled to.
        adapterComments.notifyItemInserted(adapterComments.itemCount - 1)
        rv_broadcast_comments.scrollToPosition(adapterComments.itemCount - 1)
        // While the panel is hidden, the owner gets a toast and a subscriber has the panel opened
        // automatically.
        if (layout_broadcast_comments.visibility != View.VISIBLE) {
            if (isOwnerMode) infoGeneric(getString(R.string.indicator_new_comment))
            else btn_broadcast_conversation_show_hide_comments.callOnClick()
        }
    }

    override fun notifyMessageInserted() {
        // Like comments, the new message must already be the last entry of the list given to
        // setMessages.
        adapterMessages.notifyItemInserted(adapterMessages.itemCount - 1)
        rv_broadcast_messages.scrollToPosition(adapterMessages.itemCount - 1)
    }

    override fun setInputText(text: String) {
        // An empty string clears the editable in place; any other text replaces it.
        if (text.isEmpty()) {
            et_broadcast_conversation_input_text.text!!.clear()
        } else {
            et_broadcast_conversation_input_text.setText(text)
        }
    }

    // Only the owner may send. The URL is loaded asynchronously and, once confirmed, sent through
    // presenter.actionSendImage; a null bitmap does nothing.
    override fun setInputImage(url: String) {
        if (isOwnerMode) {
            ImageLoaderManager(applicationContext)
                    .setSource(url)
                    .loadImageAsync(object : ImageLoaderManager.OnImageLoaded {
                        override fun onLoaded(bitmap: Bitmap?) {
                            if (bitmap != null) {
                                val dialog = ConfirmImageDialog.with(bitmap, object : Callback<Bitmap> {
                                    override fun done(bitmap: Bitmap) {
                                        presenter.actionSendImage(bitmap)
                                    }
                                })
                                dialog.show(supportFragmentManager, "confirmImage")
                            }
                        }
                    })
        } else {
            errorGeneric(getString(R.string.error_owner_can_send_images))
        }
    }

    override fun setName(name: String) {
        supportActionBar?.title = name
    }

    // Last URL from setPhoto. It is read by onPrepareOptionsMenu, the info dialog and setMessages
    // as photoOwner.
    private var photo = ""
    override fun setDescription(description: String) {
        this.description = description
    }

    override fun setPhoto(url: String) {
        photo = url
        // Only URLs accepted by Strings.isStringImageUrl are loaded. photoIv may still be null
        // before the menu exists, hence the null-safe calls; onPrepareOptionsMenu reapplies the
        // photo later.
        if (Strings.isStringImageUrl(photo))
            ImageLoaderManager(applicationContext)
                    .setSource(photo)
                    .setDefaultImage(R.drawable.ic_person)
                    .loadImageAsync(object : ImageLoaderManager.OnImageLoaded {
                        override fun onLoaded(bitmap: Bitmap?) {
                            if (bitmap != null)
                                photoIv?.setImageBitmap(bitmap)
                            else
                                photoIv?.setImageDrawable(AppCompatResources.getDrawable(this@BroadcastNewActivity, R.drawable.ic_person))
                        }
                    })
    }

    override fun setMenuActions(amICreator: Boolean) {
        // Besides showing or hiding the attach button, this flag picks the sheet menu and gates
        // image sending and the comment alert.
        isOwnerMode = amICreator
        if (isOwnerMode)
            btn_broadcast_conversation_attach.visibility = View.VISIBLE
        else
            btn_broadcast_conversation_attach.visibility = View.GONE
    }

    // Each call builds a new adapter over the given list. Image taps open the viewer with a shared
    // element transition named "openPreviewImage".
    override fun setMessages(messages: MutableList<ChatMessageModel>) {
        adapterMessages = AdapterBroadcastConversationNew(this, messages)
        adapterMessages.callbackImage =  object : Callback<Pair<ChatMessageModel, ImageView>> {
            override fun done(pair: Pair<ChatMessageModel, ImageView>?) {
                val message = pair!!.first!!
                val viewTransition = pair!!.second!!
                Navigator.activityViewerImageGif(this@BroadcastNewActivity)
                        .setUseOldUrlContent(true)
                        .setMessageId(message.idMessage)
                        .setFileId(message.content)
                        .setTitle(supportActionBar!!.title.toString())
                        .setSubtitle(Strings.parsePreviewImageDate(this@BroadcastNewActivity, message.date))
                        .build().also { viewerIntent ->
                            ActivityOptionsCompat.makeSceneTransitionAnimation(this@BroadcastNewActivity, viewTransition, "openPreviewImage").also {
                                ActivityCompat.startActivity(this@BroadcastNewActivity, viewerIntent, it.toBundle())
                            }
                        }
            }
        }
        // Taken from the toolbar title at this moment, so setName must run before setMessages for
        // the adapter to get the name.
        adapterMessages.nameOwner = supportActionBar!!.title.toString()
        adapterMessages.photoOwner = photo
        rv_broadcast_messages.adapter = adapterMessages
        // Scrolls to the last item only when there is one, so an empty list never scrolls to -1.
        if (adapterMessages.itemCount > 0) rv_broadcast_messages.scrollToPosition(adapterMessages.itemCount - 1)
    }

    // Same pattern as setMessages: a new adapter over the given list, scrolled to the last comment
    // if there is any.
    override fun setComments(comments: MutableList<ChatMessageModel>) {
        adapterComments = AdapterBroadcastComment(this, comments)
        rv_broadcast_comments.adapter = adapterComments
        if (adapterComments.itemCount > 0) rv_broadcast_comments.scrollToPosition(adapterComments.itemCount - 1)
    }

    override fun startBroadcastReceiver() {
        //register receiver
        val filter = BroadcasterKt().listenBroadcast().listenUserUpdate().buildListener()
        // The flag lets onDestroy unregister only what was registered.
        registerReceiver(broadcastReceiver, filter)
        isBroadcastReceiverRegistered = true
    }

    // Passing true creates a new indeterminate, non-cancelable dialog with the given text; passing
    // false dismisses it only if it is showing.
    override fun loading(wantVisible: Boolean, text: String) {
        if (wantVisible) {
            progressDialog = ProgressDialog(this)
            progressDialog?.setCancelable(false)
            progressDialog?.isIndeterminate = true
            progressDialog?.setMessage(text)
            progressDialog?.show()
        } else if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
            progressDialog = null
        }
    }

    override fun keepScreenOn(wantScreenOn: Boolean) {
        val powerM = getSystemService(Context.POWER_SERVICE) as PowerManager
        if (wantScreenOn) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on and SCREEN_BRIGHT_WAKE_LOCK keeps it
            // bright. acquire() has no timeout, so the lock is held until keepScreenOn(false) or
            // onDestroy.
            wakeLock = powerM.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "wlBroadcastConversation")
            wakeLock?.acquire()
        } else {
            if (wakeLock != null && wakeLock!!.isHeld)
                wakeLock!!.release()
            wakeLock = null
        }
    }

    override fun errorInputTextInvalid() {
        errorGeneric(getString(R.string.msjcp_error_falta_datos_clave))
    }

    override fun errorNoIntenet() {
        errorGeneric(getString(R.string.error_no_internet))
    }

    override fun errorServer(text: String) {
        errorGeneric(text)
    }

    // Every error callback ends here as a short error toast.
    private fun errorGeneric(error: String) {
        Toasty.error(this, error, Toast.LENGTH_SHORT).show()
    }

    private fun showQuestionUnsuscribe() {
        // Non-cancelable, so only the two buttons close it, and only confirm calls the presenter.
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
                .setMessage(R.string.confirm_unsuscribe)
                .setPositiveButton(R.string.action_confirm) { dialog, _ ->
                    presenter.actionUnsuscribeBroadcast()
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.action_cancel) { dialog, _ -> dialog.dismiss() }
                .show()
    }

    private fun showQuestionFinish() {
        // Same pattern as the unsubscribe question, but confirming closes the broadcast.
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
                .setMessage(R.string.dialog_close_broadcast)
                .setPositiveButton(R.string.action_confirm) { dialog, _ ->
                    presenter.actionCloseBroadcast()
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.action_cancel) { dialog, _ -> dialog.dismiss() }
                .show()
    }

    // Request codes for permissions, gallery and camera; the crop result is matched on its own
    // literal in onActivityResult.
    companion object {
        const val PERMISSION_REQUEST_ATTACH = 133
        const val RESULT_REQUEST_GALLERY = 102
        const val RESULT_REQUEST_CAMERA = 103
    }
}

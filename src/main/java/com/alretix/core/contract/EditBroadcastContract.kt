/*
 * Drives a screen that edits an existing broadcast conversation. It loads the broadcast's name,
 * description, privacy, photo, members and pending requesters from the Realm database into the
 * View. The user can then pick a new photo from the camera or gallery, add members by search or
 * from existing conversations, and accept or decline requesters before everything is sent to
 * logic.updateBroadcast. The Presenter keeps the editable state (chosen photo, privacy flag,
 * broadcast id, both adapters), while the View displays values and hands back field contents.
 * onCreate must run before any other Presenter call, because it sets logic and broadcastId and
 * creates the adapters the other methods use.
 */
package com.alretix.core.contract

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.text.InputType
import android.view.MenuItem
import androidx.core.util.Pair
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.manager.ContactManager
import com.alretix.core.model.ChatUserModel
import com.alretix.core.model.realm.LogicDatabaseRealm
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.adapter.AdapterEditGroup
import com.alretix.gui.custom.dialog.ConfirmImageDialog
import com.alretix.gui.custom.dialog.Dialogs
import com.alretix.gui.custom.widget.SheetMenu
import com.alretix.gui.entity.ThreadsItem
import com.alretix.gui.fragment.SearchThreadsItemFragment
import com.alretix.gui.main.chat.group.AddMembersDialogFragment
import com.alretix.gui.main.talk.broadcast.BroadcastRequesterAdapter
import com.alretix.gui.utility.Navigator
import com.alretix.util.Checker
import com.alretix.util.ImageUtil
import com.alretix.util.PermissionUtil
import com.alretix.util.Strings

class EditBroadcastContract {
    /**
     * The mvp-prefixed members give the Presenter the Android context, intents, permission
     * requests and the fragment manager it needs to launch activities and dialogs.
     */
    interface View {

        fun mvpContext(): Context

        fun mvpStartActivityForResult(intent: Intent, requestCode: Int)

        fun mvpForceOnBackPressed()

        fun mvpIntent(): Intent

        fun mvpRequestPermissions(permissions: Array<String>, requestCode: Int)

        fun mvpFragmentManager(): FragmentManager

        fun setupViews()

        fun setBroadcastPhoto(bitmap: Bitmap)

        /**
         * Filled once in setupData; read again when saving, both for the trimmed emptiness check
         * and as the untrimmed value sent to the server.
         */
        var broadcastName: String

        var broadcastDescription: String

        /**
         * Receives a radio button id, either R.id.rb_broadcast_public or
         * R.id.rb_broadcast_private.
         */
        fun setPrivacy(resButton: Int)

        /**
         * Receives android.view.View.VISIBLE or GONE, never INVISIBLE.
         */
        fun setVisibilityPrivacy(visibleView: Int)

        /**
         * Read only when the broadcast is saved.
         */
        val broadcastHashtags: List<String>

        fun updateCountMembers(count: Int)

        fun updateCountRequesters(count: Int)

        /**
         * The Presenter assigns adapterMembers to this list and adapterRequests to
         * recyclerRequests in setupData.
         */
        val recyclerMembers: RecyclerView

        val recyclerRequests: RecyclerView

        fun hideLoading()

        fun showLoading(text: String)

        fun showError(text: String)

        fun showSuccess(text: String)

        fun showInformation(text: String)

    }

    class Presenter(private val view: View) {

        /**
         * Public and lateinit: it is assigned in setupData, so reading it before onCreate throws
         * UninitializedPropertyAccessException.
         */
        lateinit var adapterMembers: AdapterEditGroup
        private lateinit var adapterRequests: BroadcastRequesterAdapter

        /**
         * New photo chosen by the user; null means the save sends an empty photo string. It is
         * cleared after a successful save.
         */
        private var dataPhoto: Bitmap? = null
        /**
         * Starts from the stored broadcast, changes through processOnCheckedChange and is sent
         * unchanged on save.
         */
        private var dataIsPublic: Boolean = false

        private var broadcastId: String = ""

        lateinit var logic: LogicAlreTix

        /**
         * True while a search or save request is in flight; it blocks back navigation, photo
         * selection and new searches until the callback resets it.
         */
        var isServiceRunning = false

        /**
         * Kept as a string and parsed with toLong in clearUserMe, so it must hold a numeric
         * extension.
         */
        private var meExtension: String = "0"

        /**
         * File path for the camera capture, written just before the camera intent starts and read
         * when its result returns.
         */
        private var photoPath: String = ""

        fun onCreate() {
            view.setupViews()
            logic = Logic.get(view.mvpContext())
            // extras!! throws if the intent carries no extras; a missing key yields an empty id.
            broadcastId = view.mvpIntent().extras!!.getString("extra.alretix.CHAT_ID", "")

            setupData()
        }

        private fun setupData() {
            val session = logic.session
            meExtension = session.extension
            // The broadcast is fetched for both broadcastId and the current session's userId.
            val broadcast = LogicDatabaseRealm.newInstance()
                .getBroadcastConversationForEdit(broadcastId, session.userId)

            view.broadcastName = broadcast.name
            view.broadcastDescription = broadcast.activity
            view.setPrivacy(if (broadcast.isPublic) R.id.rb_broadcast_public else R.id.rb_broadcast_private)

            dataIsPublic = broadcast.isPublic
            // Visibility is decided only from the privacy stored at load time; later radio changes
            // do not update it.
            view.setVisibilityPrivacy(if (dataIsPublic) android.view.View.VISIBLE else android.view.View.GONE)

            val photoUrl = broadcast.photo
            // Only strings that Strings.isStringImageUrl accepts are loaded. A null bitmap from
            // the loader leaves the current image in place.
            if (Strings.isStringImageUrl(photoUrl)) {
                ImageLoaderManager(view.mvpContext())
                    .setDefaultImage(R.drawable.ic_image_photo_black)
                    .setSource(photoUrl)
                    .loadImageAsync(object : ImageLoaderManager.OnImageLoaded {
                        override fun onLoaded(bitmap: Bitmap?) {
                            if (bitmap != null) {
                                view.setBroadcastPhoto(bitmap)
                            }
                        }
                    })
            }

            val members = broadcast.members
            val requesters = broadcast.requests

            adapterMembers = AdapterEditGroup(view.mvpContext(), members)
            view.recyclerMembers.adapter = adapterMembers
            // The requester adapter reports a user with an accept or decline flag; both pair
            // values are unwrapped with !!, so a null in either throws.
            adapterRequests = BroadcastRequesterAdapter(view.mvpContext(),
                requesters, object : Callback<Pair<ChatUserModel, Boolean>> {
                    override fun done(responseCallback: Pair<ChatUserModel, Boolean>) {
                        processAcceptDecline(responseCallback.first!!, responseCallback.second!!)
                    }
                })
            view.recyclerRequests.adapter = adapterRequests

            // Counts are taken after both adapters are attached, so they reflect the lists loaded
            // from the database.
            view.updateCountMembers(adapterMembers.itemCount)
            view.updateCountRequesters(adapterRequests.itemCount)

            view.showInformation(view.mvpContext().getString(R.string.indicator_add_members_plus_button))
        }

        private fun processAcceptDecline(userModel: ChatUserModel, isApprowed: Boolean) {
            // The row to remove comes from the adapter's getUserRowPosition, not from looking up
            // userModel in the list.
            val position = adapterRequests.getUserRowPosition()
            if (isApprowed) {
                val listUser = ArrayList<ChatUserModel>()
                listUser.add(userModel)
                // addNewMembers takes a list, so the single accepted user is wrapped in one.
                adapterMembers.addNewMembers(listUser)
            }

            // The requester row is removed whether the request was accepted or declined.
            adapterRequests.removePosition(position)

            view.updateCountMembers(adapterMembers.itemCount)
            view.updateCountRequesters(adapterRequests.itemCount)
        }

        fun processOnCheckedChange(checkedId: Int) {
            // Any checked id other than the public button counts as private.
            dataIsPublic = checkedId == R.id.rb_broadcast_public
        }

        fun processOnBackPressed() {
            // While a request runs, back presses are swallowed instead of closing the screen.
            if (!isServiceRunning) {
                view.mvpForceOnBackPressed()
            }
        }

        fun selectPhoto() {
            if (!isServiceRunning) {
                val checker = PermissionUtil.Checker(view.mvpContext())
                checker.addPermission(Manifest.permission.CAMERA)
                        .addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                if (checker.isPermissionsGranted) {
                    showDialogPhotoSource()
                } else {
                    // Only permissions still missing are requested; code 140 is matched in
                    // processOnRequestPermissionResult.
                    view.mvpRequestPermissions(checker.permissionsToRequest, 140)
                }
            }
        }

        fun processOnRequestPermissionResult(requestCode: Int, grantResults: IntArray) {
            if (requestCode == 140) {
                // An empty result array does nothing, so the user must tap the photo action again.
                if (grantResults.isNotEmpty()) {
                    // The source dialog opens only if PermissionUtil.isPermissionsGranted accepts
                    // the whole result array.
                    val cameraPermission = PermissionUtil.isPermissionsGranted(grantResults)
                    if (cameraPermission) {
                        showDialogPhotoSource()
                    }
                }
            }
        }

        /**
         * The camera branch does not require data, because the image is written to photoPath
         * through EXTRA_OUTPUT; the gallery branch needs data to find the picture.
         */
        fun processOnActivityResult(requestCode: Int, data: Intent?) {
            if (requestCode == Companion.RESULT_TAKE_CAMERA) {
                val inputResultCamera = ImageUtil
                        .processActivityResultCamera(view.mvpContext(), data, photoPath)
                val bitmap = inputResultCamera.bitmap
                if (bitmap != null) {
                    // The confirm dialog receives the file path; confirming passes the final
                    // bitmap to setPhoto, and a null bitmap throws at data!!.
                    ConfirmImageDialog.with(photoPath, object : Callback<Bitmap> {
                        override fun done(data: Bitmap?) {
                            setPhoto(data!!)
                        }
                    }).show(view.mvpFragmentManager(), "confirmImage")
                }
            } else if (requestCode == Companion.RESULT_LOAD_GALLERY) {
                if (data != null) {
                    val result = ImageUtil.processActivityResultGallery(view.mvpContext(), data)
                    val bitmap = result.bitmap
                    if (bitmap != null) {
                        // Unlike the camera branch, the gallery bitmap itself is handed to the
                        // confirm dialog.
                        ConfirmImageDialog.with(bitmap, object : Callback<Bitmap> {
                            override fun done(data: Bitmap?) {
                                setPhoto(data!!)
                            }
                        }).show(view.mvpFragmentManager(), "confirmImage")
                    }
                }
            }
        }

        /**
         * Only stores and shows the bitmap; encoding happens later in updateBroadcast.
         */
        private fun setPhoto(photo: Bitmap) {
            dataPhoto = photo
            view.setBroadcastPhoto(photo)
        }

        private fun showDialogPhotoSource() {
            Dialogs.showDialogPhotoSource(view.mvpContext(), object : Callback<Int> {
                override fun done(data: Int?) {
                    if (data == null) return
                    // Choice 0 opens the gallery and 1 the camera; any other value is ignored.
                    when (data) {
                        0 -> {
                            val intent = Navigator.intentPictureGallery(view.mvpContext())
                            view.mvpStartActivityForResult(intent, Companion.RESULT_LOAD_GALLERY)
                        }
                        1 -> {
                            val intentPhoto = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            // If no activity can handle image capture, the choice silently does
                            // nothing.
                            if (intentPhoto.resolveActivity(view.mvpContext().packageManager) != null) {
                                val input = ImageUtil.getInputActivityResultCamera(view.mvpContext())
                                if (input.uri != null) {
                                    // photoPath is set only when a target uri exists, just before
                                    // launching, so the result handler reads the matching file.
                                    photoPath = input.path
                                    intentPhoto.putExtra(MediaStore.EXTRA_OUTPUT, input.uri)
                                    view.mvpStartActivityForResult(intentPhoto, Companion.RESULT_TAKE_CAMERA)
                                }
                            }
                        }
                    }
                }
            })
        }

        fun askAddMembers() {
            SheetMenu.with(view.mvpContext())
                    .setAutoCancel(true)
                    .setTitle(R.string.choose_generic)
                    .setMenu(R.menu.menu_broadcast_add_members)
                    .setClick(object : MenuItem.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem): Boolean {
                            if (item.itemId == R.id.menu_add_from_search) {
                                showOptionSearchThreads()
                            } else if (item.itemId == R.id.menu_add_from_conversations) {
                                showOptionAddFromConversations()
                            }
                            // Returns false after handling either item.
                            return false
                        }
                    })
                    .show()
        }

        private fun showOptionAddFromConversations() {
            logic.getThreadsItems(true, 2, object : Callback<List<ThreadsItem>> {
                override fun done(data: List<ThreadsItem>) {
                    SearchThreadsItemFragment
                            .newInstance(data, object : Callback<ThreadsItem> {
                                override fun done(data: ThreadsItem) {
                                    // The users of the picked thread are added and the list is
                                    // fully redrawn before the count is refreshed.
                                    val listUsers = logic.getUsersThreadsItem(data)
                                    adapterMembers.addNewMembers(listUsers)
                                    adapterMembers.notifyDataSetChanged()
                                    view.updateCountMembers(adapterMembers.itemCount)
                                }
                            }).show(view.mvpFragmentManager(), "optionsThreadsItem")
                }
            })
        }

        private fun showOptionSearchThreads() {
            if (!isServiceRunning) {
                Dialogs.showDialogInputText(view.mvpContext(),
                        view.mvpContext().getString(R.string.hint_search_contact),
                        "", InputType.TYPE_CLASS_TEXT, object : Callback<String> {
                    override fun done(data: String) {
                        if (Checker.isInternetAvailable(view.mvpContext())) {
                            // The busy flag and loading indicator are set only after the internet
                            // check passes; with no connection only an error is shown.
                            isServiceRunning = true
                            view.showLoading(view.mvpContext().getString(R.string.mensaje_cargando))
                            logic.searchUsers(data,
                                    ContactManager(view.mvpContext()),
                                    object : Callback<Pair<String, List<ChatUserModel>>> {
                                        override fun done(data: Pair<String, List<ChatUserModel>>) {
                                            // The flag is cleared and loading hidden before the
                                            // outcome is checked, so both success and error paths
                                            // end the loading state.
                                            isServiceRunning = false
                                            view.hideLoading()
                                            // An empty first value means the search succeeded
                                            if (data.first!!.isEmpty()) {
                                                val list = data.second
                                                // second is unwrapped with !!; an empty list shows
                                                // the no-match message instead of the picker.
                                                if (list!!.isEmpty()) {
                                                    val information = view.mvpContext()
                                                            .getString(R.string.message_no_match_found)
                                                    view.showError(information)
                                                } else {
                                                    showMembersOptions(list)
                                                }
                                            } else {
                                                view.showError(data.first!!)
                                            }

                                        }
                                    })
                        } else {
                            val information = view.mvpContext().getString(R.string.error_no_internet)
                            view.showError(information)
                        }
                    }
                })
            }
        }

        fun showMembersOptions(members: List<ChatUserModel>) {
            val dialog = AddMembersDialogFragment()
            // The current user is removed before the list reaches the picker.
            dialog.users = clearUserMe(members)
            dialog.setCallback(object : Callback<List<ChatUserModel>> {
                // Users returned by the picker are appended, then the list and its count are
                // refreshed.
                override fun done(data: List<ChatUserModel>) {
                    adapterMembers.addNewMembers(data)
                    adapterMembers.notifyDataSetChanged()
                    view.updateCountMembers(adapterMembers.itemCount)
                }
            })
            dialog.show(view.mvpFragmentManager(), "edit_group_add_members")
        }

        // Drops the current user from the list
        private fun clearUserMe(members: List<ChatUserModel>): List<ChatUserModel> {
            val listClean = ArrayList<ChatUserModel>()
            for (item in members) {
                // Compares each member's extension with meExtension as a Long; with meExtension
                // "205", a user with extension 205 is dropped. A non-numeric meExtension makes
                // toLong throw.
                if (item.extension != meExtension.toLong()) {
                    listClean.add(item)
                }
            }

            return listClean
        }

        /**
         * Checks run in order: connection first, then the trimmed name and description. A name of
         * "   " fails as incomplete.
         */
        fun updateBroadcast() {
            if (Checker.isInternetAvailable(view.mvpContext())) {
                if (view.broadcastName.trim().isNotEmpty() &&
                    view.broadcastDescription.trim().isNotEmpty()) {
                    isServiceRunning = true
                    view.showLoading(view.mvpContext().getString(R.string.dialog_saving))

                    if (dataPhoto != null) {
                        // A new photo is first encoded to a string on an async task, and the
                        // private overload runs from its callback; without a new photo an empty
                        // string is sent at once.
                        ImageUtil.EncoderAsyncTask(dataPhoto!!, object : Callback<String> {
                            override fun done(data: String) {
                                updateBroadcast(data)
                            }
                        }).execute()
                    } else {
                        updateBroadcast("")
                    }
                } else {
                    val message = view.mvpContext().getString(R.string.msj_error_datos_incompletos)
                    view.showError(message)
                }
            } else {
                val message = view.mvpContext().getString(R.string.error_no_internet)
                view.showError(message)
            }
        }

        /**
         * Name, description and hashtags are read from the View when this runs, which after photo
         * encoding is when the task completes. Members and still-pending requesters are sent from
         * the adapters' current lists.
         */
        private fun updateBroadcast(photo: String) {
            logic.updateBroadcast(broadcastId,
                    view.broadcastName,
                    view.broadcastDescription,
                    photo,
                    dataIsPublic,
                    adapterMembers.members,
                    adapterRequests.members,
                    view.broadcastHashtags,
                    object : Callback<String> {
                        override fun done(data: String) {
                            view.hideLoading()
                            isServiceRunning = false
                            // An empty response means success; dataPhoto is cleared so a later
                            // save without a new photo sends an empty photo string. Any other text
                            // is shown as the error.
                            if (data.isEmpty()) {
                                dataPhoto = null
                                view.showSuccess(view.mvpContext().getString(R.string.msg_update_complete))
                            } else {
                                view.showError(data)
                            }
                        }
                    })
        }

        companion object {
            /**
             * Activity request codes, separate from the permission request code 140.
             */
            const val RESULT_TAKE_CAMERA = 103
            const val RESULT_LOAD_GALLERY = 102
        }
    }
}

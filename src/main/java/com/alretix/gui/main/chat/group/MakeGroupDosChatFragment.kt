/*
 * Builds or edits a group chat. onViewCreated gets the shared logic, binds the photo, name and
 * member list, and setupData fills the members, loading the stored chat first in edit mode.
 * clickMakeFab checks the name, the members and the network, Base64-encodes a picked photo in the
 * background, and save then calls updateChat or createGroupChat. Their callbacks clear the busy
 * flag and either close the form or open the new conversation. Member search and photo picking
 * pass through dialogs, permission requests and activity results, and searching and picking start
 * only while isServiceRunning is false.
 */
package com.alretix.gui.main.chat.group

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.util.Pair
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.manager.ContactManager
import com.alretix.core.model.ChatUserModel
import com.alretix.core.model.beans.BeanConversationChat
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.MakeBaseFragment
import com.alretix.gui.custom.adapter.AdapterMakeGroupSelectMembers
import com.alretix.gui.custom.dialog.ConfirmImageDialog
import com.alretix.gui.custom.dialog.Dialogs
import com.alretix.gui.custom.widget.MaddogCircleImageView
import com.alretix.gui.utility.Navigator
import com.alretix.util.Checker
import com.alretix.util.ImageUtil
import com.alretix.util.Mapper
import com.alretix.util.PermissionUtil
import com.alretix.util.Strings
import com.alretix.util.intentfilter.BroadcasterKt
import es.dmoral.toasty.Toasty

/**
 * Name, photo and members of a group chat. With an empty chat id it creates a new group (hosted
 * by MakeActivity); with a chat id it edits that stored group (hosted by EditGroupActivity). The
 * host's confirm button calls clickMakeFab.
 *
 * The member list holds the synced contacts that use the app, the current members when editing,
 * and the users picked from a search; the checked ones are the members that are sent.
 */
class MakeGroupDosChatFragment : MakeBaseFragment() {

    /**
     * Assigned in onViewCreated; setupData, save and the search all use it, so none of them may
     * run earlier.
     */
    private lateinit var logic: LogicAlreTix

    private lateinit var photoIv: MaddogCircleImageView
    private lateinit var nameEt: TextInputEditText
    private lateinit var adapter: AdapterMakeGroupSelectMembers

    /**
     * The adapter shows this same list and toggles entries of selected, so both are changed in
     * place and followed by a notify.
     */
    private val users: MutableList<ChatUserModel> = ArrayList()
    private val selected: MutableList<ChatUserModel> = ArrayList()

    /**
     * Read from the arguments in onCreate; isEditMode is true only when it is non-empty.
     */
    private var chatId: String = ""
    /**
     * Null until a picked image is confirmed; clickMakeFab encodes and sends it only when it is
     * set.
     */
    private var photo: Bitmap? = null
    /**
     * File the camera writes to; set before the camera starts and read again in onActivityResult.
     */
    private var photoPath: String = ""

    /**
     * Blocks a second save or search while one is in flight; cleared only in their callbacks.
     */
    private var isServiceRunning = false
    private var progressDialog: ProgressDialog? = null

    private val isEditMode: Boolean
        get() = chatId.isNotEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing bundle or argument gives an empty id, which means create mode.
        chatId = arguments?.getString(ARG_CHAT_ID, "") ?: ""
        // Needed so the up arrow reaches onOptionsItemSelected; no items are added.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_make_group_chat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        logic = Logic.get(requireContext())

        photoIv = view.findViewById(R.id.civ_make_group_photo)
        photoIv.setOnClickListener { selectPhoto() }
        nameEt = view.findViewById(R.id.et_make_group_name)
        view.findViewById<AppCompatImageButton>(R.id.ib_make_group_search_members)
            .setOnClickListener { askSearchMembers() }

        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_make_group_members)
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        recyclerView.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        adapter = AdapterMakeGroupSelectMembers(users)
        adapter.setAnexosMarcados(selected)
        recyclerView.adapter = adapter

        setupData()
    }

    private fun setupData() {
        // The device's synced app contacts are listed in both modes.
        val contacts = Mapper.convertContactModelArrayToChatUserModelList(
            ContactManager(requireContext()).readAlreTixContacts()
        )
        // For a new group the contacts are listed unchecked and nothing else is loaded.
        if (!isEditMode) {
            addUsers(contacts, false)
            return
        }

        logic.getChatForEdit(chatId, object : Callback<BeanConversationChat> {
            override fun done(value: BeanConversationChat) {
                // type stays -1 when the chat is not stored on this device.
                if (value.type == -1) {
                    showError(getString(R.string.error_unknow))
                    return
                }
                nameEt.setText(value.name)
                loadPhoto(value.photo)
                // Current members first and checked, then the other contacts.
                addUsers(value.members, true)
                addUsers(contacts, false)
            }
        })
    }

    /**
     * The up arrow finishes the whole host activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            activity?.finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun clickMakeFab() {
        // A second tap while a save is pending is ignored.
        if (isServiceRunning) {
            return
        }
        val name = nameEt.text?.toString() ?: ""
        // Example: a name of three spaces trims to empty and is refused, while a name such as "
        // Team " passes and is sent untrimmed.
        if (name.trim().isEmpty()) {
            showError(getString(R.string.error_field_empty))
            return
        }
        // At least one checked member is needed; users that are listed but not checked do not
        // count.
        if (selected.isEmpty()) {
            showError(getString(R.string.error_group_without_members))
            return
        }
        if (!Checker.isInternetAvailable(requireContext())) {
            showError(getString(R.string.error_no_internet))
            return
        }

        // Set before any background work, so taps, searches and photo picks stop at their guards
        // until a callback clears it.
        isServiceRunning = true
        showLoading(getString(if (isEditMode) R.string.dialog_saving else R.string.creating_chat))
        // Read into a val so Kotlin can smart-cast it to non-null, which it cannot do for the
        // mutable property.
        val currentPhoto = photo
        if (currentPhoto != null) {
            // The photo is sent as Base64, encoded off the main thread.
            ImageUtil.EncoderAsyncTask(currentPhoto, object : Callback<String> {
                override fun done(value: String) {
                    save(name, value)
                }
            }).execute()
        } else {
            // An empty photo keeps the group's current one when editing.
            save(name, "")
        }
    }

    private fun save(name: String, photoBase64: String) {
        // Copies selected, so checks made while the request runs do not change the members being
        // sent.
        val members: List<ChatUserModel> = ArrayList(selected)
        if (isEditMode) {
            logic.updateChat(requireContext(), chatId, name, photoBase64, members, object : Callback<String> {
                override fun done(value: String) {
                    // The flag and dialog are reset before the isAdded check, so they are cleared
                    // even after the fragment has left its activity, when requireContext would
                    // throw.
                    isServiceRunning = false
                    hideLoading()
                    if (!isAdded) return
                    // An empty string means success; any other value is the error text to show.
                    if (value.isEmpty()) {
                        BroadcasterKt.Sender(requireContext()).sendChatUpdated(chatId)
                        Toasty.success(requireContext(), getString(R.string.msg_update_complete), Toast.LENGTH_SHORT).show()
                        requireActivity().finish()
                    } else {
                        showError(value)
                    }
                }
            })
        } else {
            logic.createGroupChat(requireContext(), name, false, photoBase64, members, object : Callback<Pair<String, String>> {
                override fun done(value: Pair<String, String>) {
                    isServiceRunning = false
                    hideLoading()
                    if (!isAdded) return
                    // A null or empty first means success, with second holding the new chat id;
                    // otherwise first is the error text.
                    if (value.first.isNullOrEmpty()) {
                        goToConversation(value.second ?: "")
                    } else {
                        showError(value.first!!)
                    }
                }
            })
        }
    }

    private fun goToConversation(newChatId: String) {
        requireActivity().startActivity(
            Navigator
                .activityChatConversationIntent(requireActivity() as Context)
                .setInputChatId(newChatId)
                .build()
        )
        BroadcasterKt.Sender(requireContext()).sendChatUpdated(newChatId)
        // Back from the new conversation does not return to this form.
        requireActivity().finish()
    }

    /**
     * Adds the users not listed yet (matched by extension), leaving out the signed-in user. With
     * select they are also checked, and new ones go to the top where they are seen.
     */
    private fun addUsers(newUsers: List<ChatUserModel>, select: Boolean) {
        // With no session this is empty, and the comparison below uses the extension's text.
        val me = logic.session?.extension ?: ""
        for (user in newUsers) {
            if (user.extension.toString() == me) continue
            // Matching by extension lists a contact who is also a member only once, keeping the
            // object that was added first.
            var item = users.firstOrNull { it.extension == user.extension }
            if (item == null) {
                item = user
                // Example: members A and B are each inserted at index 0, giving B, A; contacts C
                // and A then append only C, giving B, A, C.
                if (select) users.add(0, item) else users.add(item)
            }
            // The listed object is checked rather than the incoming one, so the adapter and
            // selected refer to the same item.
            if (select && selected.none { it.extension == user.extension }) {
                selected.add(item)
            }
        }
        // One full refresh after the loop, since inserts at the top shift every position.
        adapter.notifyDataSetChanged()
    }

    //region SEARCH MEMBERS

    private fun askSearchMembers() {
        if (isServiceRunning) {
            return
        }
        Dialogs.showDialogInputText(requireContext(), getString(R.string.hint_search_contact), "",
            InputType.TYPE_CLASS_TEXT, object : Callback<String> {
                override fun done(value: String) {
                    // Trimmed here, so a query of only spaces fails the empty check in
                    // searchMembers.
                    searchMembers(value.trim())
                }
            })
    }

    private fun searchMembers(query: String) {
        if (query.isEmpty()) {
            showError(getString(R.string.error_query_empty))
            return
        }
        if (!Checker.isInternetAvailable(requireContext())) {
            showError(getString(R.string.error_no_internet))
            return
        }
        isServiceRunning = true
        showLoading(getString(R.string.searching_users))
        logic.searchUsers(query, ContactManager(requireContext()), object : Callback<Pair<String, List<ChatUserModel>>> {
            override fun done(value: Pair<String, List<ChatUserModel>>) {
                isServiceRunning = false
                hideLoading()
                if (!isAdded) return
                // A null list counts as no match.
                val found = value.second ?: ArrayList()
                // An error text takes precedence over any result; an empty list with no error
                // shows the no-match message.
                when {
                    !value.first.isNullOrEmpty() -> showError(value.first!!)
                    found.isEmpty() -> showError(getString(R.string.message_no_match_found))
                    else -> showMembersOptions(found)
                }
            }
        })
    }

    private fun showMembersOptions(found: List<ChatUserModel>) {
        // The sheet stays in multi-select mode, and the users picked there are added at the top
        // and checked.
        val dialog = AddMembersDialogFragment()
        dialog.setUsers(found)
        dialog.setCallback(object : Callback<List<ChatUserModel>> {
            override fun done(value: List<ChatUserModel>) {
                addUsers(value, true)
            }
        })
        dialog.show(parentFragmentManager, "edit_group_add_members")
    }

    //endregion

    //region PHOTO

    private fun loadPhoto(url: String?) {
        // Only a value that passes the image-url check is loaded; otherwise the view keeps its
        // current image.
        if (Strings.isStringImageUrl(url)) {
            ImageLoaderManager(requireContext())
                .setDefaultImage(R.drawable.ic_image_photo_black)
                .setSource(url!!)
                .loadImageAsync(object : ImageLoaderManager.OnImageLoaded {
                    override fun onLoaded(bitmap: Bitmap?) {
                        // A photo picked meanwhile is not replaced by the stored one.
                        if (bitmap != null && photo == null) {
                            photoIv.setImageBitmap(bitmap)
                        }
                    }
                })
        }
    }

    private fun selectPhoto() {
        if (isServiceRunning) {
            return
        }
        // Camera and storage are both requested, even when the gallery is chosen afterwards.
        val checker = PermissionUtil.Checker(requireContext())
        checker.addPermission(Manifest.permission.CAMERA)
            .addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (checker.isPermissionsGranted) {
            showDialogPhotoSource()
        } else {
            // Requested on the fragment, so the answer arrives in onRequestPermissionsResult here.
            requestPermissions(checker.permissionsToRequest, REQUEST_PERMISSIONS_PHOTO)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_PERMISSIONS_PHOTO) {
            // An empty result, as when the request is interrupted, counts as denied.
            if (grantResults.isNotEmpty() && PermissionUtil.isPermissionsGranted(grantResults)) {
                showDialogPhotoSource()
            } else {
                showError(getString(R.string.permission_denied_message))
            }
        }
    }

    // 0 is the gallery, 1 the camera
    private fun showDialogPhotoSource() {
        Dialogs.showDialogPhotoSource(requireContext(), object : Callback<Int> {
            override fun done(value: Int?) {
                // Any value other than 0 or 1, null included, does nothing.
                when (value) {
                    0 -> startActivityForResult(Navigator.intentPictureGallery(requireContext()), RESULT_LOAD_GALLERY)
                    1 -> {
                        val intentPhoto = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        // Without a camera app or a target file the choice does nothing.
                        if (intentPhoto.resolveActivity(requireContext().packageManager) != null) {
                            val input = ImageUtil.getInputActivityResultCamera(requireContext())
                            if (input.uri != null) {
                                // Kept for the result, since the photo is written to this file.
                                photoPath = input.path
                                intentPhoto.putExtra(MediaStore.EXTRA_OUTPUT, input.uri)
                                startActivityForResult(intentPhoto, RESULT_TAKE_CAMERA)
                            }
                        }
                    }
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick leaves the current photo in place.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (requestCode == RESULT_TAKE_CAMERA) {
            // photoPath tells the processor where the camera wrote the picture; the confirm dialog
            // opens only for a readable image and is given that path.
            val result = ImageUtil.processActivityResultCamera(requireContext(), data, photoPath)
            if (result.bitmap != null) {
                ConfirmImageDialog.with(photoPath, object : Callback<Bitmap> {
                    override fun done(value: Bitmap?) {
                        if (value != null) setPhoto(value)
                    }
                }).show(parentFragmentManager, "confirmImage")
            }
        } else if (requestCode == RESULT_LOAD_GALLERY && data != null) {
            val result = ImageUtil.processActivityResultGallery(requireContext(), data)
            val bitmap = result.bitmap
            if (bitmap != null) {
                ConfirmImageDialog.with(bitmap, object : Callback<Bitmap> {
                    override fun done(value: Bitmap?) {
                        if (value != null) setPhoto(value)
                    }
                }).show(parentFragmentManager, "confirmImage")
            }
        }
    }

    /**
     * Only a confirmed image is set here, and once photo is set a later stored-photo load no
     * longer replaces it.
     */
    private fun setPhoto(bitmap: Bitmap) {
        photo = bitmap
        photoIv.setImageBitmap(bitmap)
    }

    //endregion

    private fun showLoading(message: String) {
        progressDialog = ProgressDialog(requireContext()).apply {
            // Not cancelable: it closes only when the request answers.
            setCancelable(false)
            isIndeterminate = true
            setMessage(message)
            show()
        }
    }

    private fun hideLoading() {
        // Dismisses only a dialog that is still showing; the reference is always cleared.
        if (progressDialog?.isShowing == true) progressDialog?.dismiss()
        progressDialog = null
    }

    private fun showError(text: String) {
        // The error is dropped when the fragment has no context, as after it is detached.
        val context = context ?: return
        Toasty.error(context, text, Toast.LENGTH_SHORT).show()
    }

    companion object {
        private const val ARG_CHAT_ID = "extra.alretix.CHAT_ID"
        /**
         * These three codes differ, so onActivityResult and onRequestPermissionsResult can tell
         * the replies apart.
         */
        private const val RESULT_LOAD_GALLERY = 102
        private const val RESULT_TAKE_CAMERA = 103
        private const val REQUEST_PERMISSIONS_PHOTO = 140

        /**
         * An empty (or null) chat id makes a new group; any other chat id edits that group.
         */
        @JvmStatic
        fun newInstance(chatId: String?): MakeGroupDosChatFragment {
            val fragment = MakeGroupDosChatFragment()
            // A null id is stored as empty, so onCreate sees create mode.
            fragment.arguments = Bundle().apply { putString(ARG_CHAT_ID, chatId ?: "") }
            return fragment
        }
    }
}

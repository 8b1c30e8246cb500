package com.alretix.core.contract

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.manager.ContactManager
import com.alretix.core.model.ContactModel
import com.alretix.core.model.UserModel
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.adapter.AdapterContacts
import com.alretix.gui.entity.Contact
import com.alretix.util.Mapper
import com.alretix.util.PermissionUtil

/**
 * Groups the contacts screen's View with its Presenter. The list shows the contacts stored in
 * the local database; a refresh reads the device contacts again and syncs them with the server,
 * which marks the ones that are app users.
 */
class ContactContract {

    interface View {
        fun mvpContext(): Context
        fun mvpRequestPermissions(permissionsToRequest: Array<String>, requestCode: Int)
        fun mvpStartActionMode(actionModeCallback: ActionMode.Callback)
        fun mvpFinishActionMode()
        fun forceOnBackPressed()

        fun setupViews()
        fun showError(text: String)
        fun showUpdatingContacts()
        fun hideUpdatingContacts()
        fun setTitleFilter(text: String)
        fun showFilterOptions(currentOption: Int, callback: Callback<Int>)
        fun showContactInfo(contact: Contact, lookUpKeyCallback: Callback<String>)
        fun getRecyclerView(): RecyclerView
        fun openEditContact(lookUpKey: String, requestCode: Int)
    }

    class Presenter(private val view: View) {
        companion object {
            /**
             * Filter options are 1-based, in the order of R.array.array_filter_contacts.
             */
            const val FILTER_APP_USERS = 1
            const val FILTER_ALL = 2

            const val REQUEST_PERMISSION_CONTACTS = 131
            const val REQUEST_EDIT_CONTACT = 132
        }

        private val logic: LogicAlreTix = Logic.get(view.mvpContext())
        private val manager: ContactManager = ContactManager(view.mvpContext())
        private val mainHandler = Handler(Looper.getMainLooper())
        private lateinit var adapter: AdapterContacts

        private var currentFilter = FILTER_APP_USERS
        private var isUpdating = false
        /**
         * Lookup key of the contact sent to the system editor, read back when the editor returns.
         */
        private var editedLookUpKey = ""

        // ---------------------------------------------------------------------------------------- //
        // Lifecycle
        // ---------------------------------------------------------------------------------------- //

        fun onCreate() {
            view.setupViews()

            adapter = AdapterContacts(view.mvpContext(), Callback { contact ->
                // The info dialog's profile button hands back the lookup key: the contact opens in
                // the system contacts editor.
                view.showContactInfo(contact, Callback { lookUpKey ->
                    editedLookUpKey = lookUpKey
                    view.openEditContact(lookUpKey, REQUEST_EDIT_CONTACT)
                })
            })
            view.getRecyclerView().adapter = adapter

            setTitleFilter()
            loadContacts()

            // Nothing stored yet (sync skipped at setup): read the device contacts now.
            if (manager.readContacts().isEmpty()) {
                refreshContacts()
            }
        }

        // ---------------------------------------------------------------------------------------- //
        // Action
        // ---------------------------------------------------------------------------------------- //

        fun openActionModeSearchContact() {
            view.mvpStartActionMode(object : ActionMode.Callback {
                override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                    mode.menuInflater.inflate(R.menu.menu_chat_contextual_search, menu)
                    val searchView = menu.findItem(R.id.menu_chat_conversation_search).actionView as SearchView
                    searchView.isIconified = false
                    searchView.queryHint = view.mvpContext().getString(R.string.hint_search_contact)
                    searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                        override fun onQueryTextSubmit(query: String?): Boolean {
                            return false
                        }

                        override fun onQueryTextChange(newText: String?): Boolean {
                            // The adapter narrows its current result; a blank text restores all.
                            adapter.filter.filter(newText ?: "")
                            return false
                        }
                    })
                    return true
                }

                override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                    return false
                }

                override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                    return false
                }

                // Leaving the search shows every contact of the current filter again.
                override fun onDestroyActionMode(mode: ActionMode) {
                    adapter.filter.filter("")
                }
            })
        }

        /**
         * Reads the device contacts into the local database and syncs their phones with the
         * server. Needs READ_CONTACTS, which is asked for first when missing.
         */
        fun refreshContacts() {
            if (isUpdating) {
                return
            }

            val checker = PermissionUtil.Checker(view.mvpContext())
                .addPermission(Manifest.permission.READ_CONTACTS)
            if (!checker.isPermissionsGranted) {
                view.mvpRequestPermissions(checker.permissionsToRequest, REQUEST_PERMISSION_CONTACTS)
                return
            }

            val user: UserModel = logic.session ?: return
            isUpdating = true
            view.mvpFinishActionMode()
            view.showUpdatingContacts()

            // Reading the device and writing the database happen off the main thread; the server
            // sync and the view updates are posted back to it.
            Thread {
                val deviceContacts: ArrayList<ContactModel> = manager.readContactsFromDevice(user.prefix)
                logic.createOrUpdateContacts(deviceContacts)
                mainHandler.post { syncContactsServer(deviceContacts) }
            }.start()
        }

        fun askFilter() {
            view.showFilterOptions(currentFilter, Callback { option ->
                currentFilter = option
                view.mvpFinishActionMode()
                setTitleFilter()
                loadContacts()
            })
        }

        /**
         * The editor's result code is not trusted (some editors report cancel after saving): the
         * edited contact is always read again from the device.
         */
        fun processOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode == REQUEST_EDIT_CONTACT && editedLookUpKey.isNotEmpty()) {
                val user: UserModel = logic.session ?: return
                val contact: ContactModel? = manager.findContactOnDeviceByLookUpKey(user.prefix, editedLookUpKey)
                editedLookUpKey = ""
                if (contact != null) {
                    val edited = arrayListOf(contact)
                    logic.createOrUpdateContacts(edited)
                    isUpdating = true
                    view.showUpdatingContacts()
                    syncContactsServer(edited)
                }
            }
        }

        /**
         * Without the permission the device contacts cannot be read; with nothing stored either,
         * the screen has nothing to show and closes.
         */
        fun processOnRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
            if (requestCode == REQUEST_PERMISSION_CONTACTS) {
                if (PermissionUtil.isPermissionsGranted(grantResults)) {
                    refreshContacts()
                } else {
                    view.showError(view.mvpContext().getString(R.string.permission_denied_message))
                    if (manager.readContacts().isEmpty()) {
                        view.forceOnBackPressed()
                    }
                }
            }
        }

        // ---------------------------------------------------------------------------------------- //
        // Server
        // ---------------------------------------------------------------------------------------- //

        private fun syncContactsServer(contacts: List<ContactModel>) {
            // No phones to send: only the stored list is shown again.
            if (contacts.isEmpty()) {
                finishUpdating()
                return
            }

            logic.syncContacts(contacts, Callback { errorMessage ->
                // An empty message means success; the matches are already stored as app users.
                if (!errorMessage.isNullOrEmpty()) {
                    view.showError(errorMessage)
                }
                finishUpdating()
            })
        }

        // ---------------------------------------------------------------------------------------- //
        // Utils
        // ---------------------------------------------------------------------------------------- //

        private fun finishUpdating() {
            isUpdating = false
            view.hideUpdatingContacts()
            loadContacts()
        }

        private fun loadContacts() {
            val models: ArrayList<ContactModel> = when (currentFilter) {
                FILTER_ALL -> manager.readContacts()
                else -> manager.readAlreTixContacts()
            }
            adapter.setItemsContacts(Mapper.convertToContactArray(models))
            adapter.notifyDataSetChanged()
        }

        private fun setTitleFilter() {
            val options = view.mvpContext().resources.getStringArray(R.array.array_filter_contacts)
            view.setTitleFilter(options[currentFilter - 1])
        }
    }
}

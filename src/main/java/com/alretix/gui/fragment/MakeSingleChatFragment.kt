/*
 * Lets the user pick a person to start a one-to-one chat with, using two lists. The first list is
 * filled by the presenter when the view is created. The second holds search results and replaces
 * the first once the presenter delivers them. Search text from the action-bar SearchView is
 * lowercased, stored and passed to the presenter on every change and on submit. Which RecyclerView
 * is visible serves as the screen's mode, and the home button and local-list clicks both check it.
 * When a chat is ready, the presenter calls goToConversation, which opens the conversation and
 * finishes the host activity.
 */
package com.alretix.gui.fragment

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.alretix.core.model.ChatUserModel
import com.alretix.core.presenter.MakeSingleChatPresenter
import com.alretix.core.utility.Callback
import com.alretix.core.view.MakeSingleChatView
import com.alretix.gui.R
import com.alretix.gui.custom.adapter.ChatUserAdapter
import com.alretix.gui.utility.Navigator
import com.alretix.util.intentfilter.BroadcasterKt

import es.dmoral.toasty.Toasty

class MakeSingleChatFragment : Fragment(), MakeSingleChatView, SearchView.OnQueryTextListener {

    private lateinit var presenter: MakeSingleChatPresenter
    private lateinit var localRecyclerView: RecyclerView
    private lateinit var remoteRecyclerView: RecyclerView

    private var localAdapter: ChatUserAdapter? = null
    private var remoteAdapter: ChatUserAdapter? = null

    /**
     * Holds the last text seen by onQueryTextChange, already lowercased. It stays empty until the
     * user types, and the search icon resubmits it.
     */
    private var savedQuery = ""

    private var progressDialog: ProgressDialog? = null
    private var snackLoadBusiness: Snackbar? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_make_single_andree_chat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        localRecyclerView = view.findViewById(R.id.rv_users_chat_local)
        localRecyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        localRecyclerView.addItemDecoration(
            DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        )

        remoteRecyclerView = view.findViewById(R.id.rv_users_chat_remote)
        remoteRecyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        remoteRecyclerView.addItemDecoration(
            DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        )

        val btnSearchHash = view.findViewById<AppCompatImageView>(R.id.icon_image_v)
        btnSearchHash.setOnClickListener {
            // An empty stored query shows an error instead of starting a search.
            when (savedQuery.isNotEmpty()) {
                true -> onQueryTextSubmit(savedQuery)
                false -> showError(getString(R.string.error_query_empty))
            }
        }
        // Returning true consumes the long press, so the hint toast is not followed by a
        // click-triggered search.
        btnSearchHash.setOnLongClickListener {
            showInfo(getString(R.string.indicator_search_ity_network))
            return@setOnLongClickListener true
        }

        // Both lateinit list fields are assigned above this line, because setupLocalUsers,
        // setupRemoteUsers and the visibility checks all read them.
        presenter = MakeSingleChatPresenter(this)
        presenter.setupInitialUsers()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without this flag, onCreateOptionsMenu is never called for this fragment and the search
        // item never appears.
        setHasOptionsMenu(true)

        (requireActivity() as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Clearing first drops any items already in the menu, so only this fragment's search menu
        // is shown.
        menu.clear()

        // Inflates with the activity's inflater instead of the supplied one, and the !! throws if
        // the fragment is not attached.
        val menuInflater = activity?.menuInflater!!
        menuInflater.inflate(R.menu.mnanexo, menu)

        val item = menu.findItem(R.id.menu_chat_make_search)
        val searchView = item.actionView as SearchView

        searchView.queryHint = getString(R.string.hint_search_contact)
        searchView.isSubmitButtonEnabled = true
        // Closing the search view returns to the local list. Returning false keeps the
        // SearchView's own close behaviour.
        searchView.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                remoteRecyclerView.visibility = View.GONE
                localRecyclerView.visibility = View.VISIBLE
                return false
            }
        })
        searchView.setOnQueryTextListener(this)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Home acts as a two-step back. While results are visible it only switches back to
                // the local list, and otherwise it finishes the activity. Both branches report the
                // item as handled.
                when (remoteRecyclerView.visibility == View.VISIBLE) {
                    true -> {
                        remoteRecyclerView.visibility = View.GONE
                        localRecyclerView.visibility = View.VISIBLE
                    }
                    false -> {
                        activity?.finish()
                    }
                }
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        presenter.processOnQueryTextSubmit(query)
        // Returning false also lets the SearchView run its default submit handling.
        return false
    }

    override fun onQueryTextChange(query: String): Boolean {
        // A query that trims to empty, such as "  ", hides visible results. The presenter still
        // receives the untrimmed lowercased text.
        if (query.trim().isEmpty() && remoteRecyclerView.visibility == View.VISIBLE) {
            closeSearchResult()
        }
        presenter.processOnQueryTextChanged(query.toLowerCase())
        savedQuery = query.toLowerCase()
        return false
    }

    /**
     * Returns the application context rather than the activity. The toasts in showInfo and
     * showError use it, and requireActivity throws when the fragment is detached.
     */
    override fun mvpContext(): Context {
        return requireActivity().applicationContext
    }

    override fun goToConversation(chatId: String, isPreviousChat: Boolean) {
        // A callback arriving after detachment is dropped, because startActivity and finish need a
        // live activity.
        if (activity == null)
            return
        requireActivity().startActivity(
            Navigator
                .activityChatConversationIntent(requireActivity() as Context)
                .setInputChatId(chatId)
                .build()
        )

        // The chat-updated broadcast is sent only for a chat that did not exist before.
        if (!isPreviousChat) {
            BroadcasterKt.Sender(requireContext()).sendChatUpdated(chatId)
        }

        // Finishing after the start means that pressing back in the conversation skips this
        // picker.
        requireActivity().finish()
    }

    /**
     * Each call builds a new adapter, replacing the previous one and its click callback.
     */
    override fun setupLocalUsers(localUsers: List<ChatUserModel>, businessUsers: List<ChatUserModel>) {
        localAdapter = ChatUserAdapter(localUsers)
        localAdapter?.addBusinessUsers(businessUsers)
        localAdapter?.setCallbackUserClick(object : Callback<ChatUserModel> {
            override fun done(model: ChatUserModel) {
                // Local list clicks are ignored while search results are visible
                if (remoteRecyclerView.visibility != View.GONE)
                    return
                presenter.createChat(model)
            }
        })

        localRecyclerView.adapter = localAdapter
    }

    /**
     * Besides the remote results, the results adapter also receives matching local contacts and
     * business users. Setting it up always switches the screen into results mode.
     */
    override fun setupRemoteUsers(remoteUsers: List<ChatUserModel>, localUsers: List<ChatUserModel>, businessUsers: List<ChatUserModel>) {
        remoteAdapter = ChatUserAdapter(remoteUsers)
        remoteAdapter?.addLocalFoundedContacts(localUsers)
        remoteAdapter?.addBusinessUsers(businessUsers)
        remoteAdapter?.setUseMarkedAsLocal(true)
        remoteAdapter?.setCallbackUserClick(object : Callback<ChatUserModel> {
            override fun done(model: ChatUserModel) {
                presenter.createChat(model)
            }
        })

        remoteRecyclerView.adapter = remoteAdapter

        remoteRecyclerView.visibility = View.VISIBLE
        localRecyclerView.visibility = View.GONE
    }

    override fun showInfo(text: String) {
        Toasty.info(mvpContext(), text, Toast.LENGTH_SHORT).show()
    }

    override fun showError(text: String) {
        Toasty.error(mvpContext(), text, Toast.LENGTH_SHORT).show()
    }

    override fun showLoadingLoadBusinessUsers(wantVisible: Boolean) {
        when (wantVisible) {
            true -> {
                // An indefinite snackbar stays until the false branch dismisses it. It is anchored
                // to the local list, and view!! throws if the view is already destroyed.
                snackLoadBusiness = Snackbar.make(
                    view!!.findViewById<RecyclerView>(R.id.rv_users_chat_local),
                    R.string.loading_business_users,
                    Snackbar.LENGTH_INDEFINITE
                )
                snackLoadBusiness?.show()
            }
            false -> {
                if (snackLoadBusiness?.isShown == true)
                    snackLoadBusiness?.dismiss()
                // The reference is cleared even when the snackbar was not showing, so a later hide
                // call does nothing.
                snackLoadBusiness = null
            }
        }
    }

    override fun showLoadingSearchingUsers(wantVisible: Boolean) {
        showLoadingGeneric(wantVisible, message = getString(R.string.searching_users))
    }

    override fun showLoadingCreatingChat(wantVisible: Boolean) {
        showLoadingGeneric(wantVisible, message = getString(R.string.creating_chat))
    }

    /**
     * Gives the same result as the SearchView close listener, used when the query is cleared while
     * results are visible.
     */
    private fun closeSearchResult() {
        remoteRecyclerView.visibility = View.GONE
        localRecyclerView.visibility = View.VISIBLE
    }

    private fun showLoadingGeneric(show: Boolean, message: String) {
        try {
            // The dialog is shown only when a context exists. A hide request dismisses the current
            // dialog only if it is showing, and the message is used only when showing.
            when (show && context != null) {
                true -> {
                    progressDialog = ProgressDialog(context)
                    // Making the dialog non-cancelable stops the user from dismissing it while a
                    // search or chat creation is running.
                    progressDialog!!.setCancelable(false)
                    progressDialog!!.isIndeterminate = true
                    progressDialog!!.setMessage(message)
                    progressDialog!!.show()
                }
                false -> {
                    if (progressDialog != null) {
                        if (progressDialog!!.isShowing)
                            progressDialog?.dismiss()
                    }
                }
            }
        } catch (ignored: Exception) {
        }
    }
}

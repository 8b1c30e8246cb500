/*
 * Shows the user's conversation threads, fetched from LogicAlreTix, in a RecyclerView through
 * AdapterChatList, and handles taps, long taps and pull-to-refresh on them. onCreate loads the
 * data into threadsItems and builds the adapter before any view exists, and onViewCreated then
 * attaches that adapter to the recycler. Later changes edit threadsItems in place and tell the
 * adapter which rows changed. A tap opens the matching conversation screen. A long tap offers
 * archive or delete. Broadcast intents passed in from outside can rebuild the adapter when the
 * chat style setting changes.
 */
package com.alretix.gui.fragment

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.adapter.AdapterChatList
import com.alretix.gui.entity.ThreadsItem
import com.alretix.gui.utility.Navigator
import com.alretix.util.AppUtil
import com.alretix.util.intentfilter.BroadcasterKt

class InboxKFragment : Fragment() {

    private lateinit var logic: LogicAlreTix
    private lateinit var noElementsTv: AppCompatTextView
    private lateinit var noElementsIv: AppCompatImageView
    private lateinit var decoration: DividerItemDecoration
    private lateinit var recycler: RecyclerView
    private lateinit var swipe: SwipeRefreshLayout

    /**
     * Nullable because it is created in onCreate and replaced by setupAdapter whenever the chat
     * style changes.
     */
    private var adapterChatList: AdapterChatList? = null

    /**
     * The backing list given to each adapter. It is only ever cleared, refilled or edited in
     * place, never reassigned, so the adapter keeps the same reference.
     */
    private val threadsItems = mutableListOf<ThreadsItem>()

    /**
     * Tap handler passed to the adapter. It forwards the tapped thread to goToConversation.
     */
    private val clickCallback = object : Callback<ThreadsItem> {
        override fun done(item: ThreadsItem) {
            goToConversation(item)
        }
    }
    private val longClickCallback = object : Callback<ThreadsItem> {
        override fun done(item: ThreadsItem) {
            processLongClick(item)
        }
    }

    /**
     * Holds the style the current adapter was built with. checkNewChatStyle compares against it to
     * skip needless rebuilds, and setupItemDecoration reads it to choose the divider.
     */
    private var styleAdapter = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // logic must be set first, because every later call in this class goes through it.
        logic = Logic.get(requireContext())
        styleAdapter = logic.getSettingChatStyle()
        decoration = DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)

        val items = logic.getThreadsItems(false, 0)
        threadsItems.clear()
        threadsItems.addAll(items)

        // Builds the adapter before the view exists. onViewCreated attaches it to the recycler.
        setupAdapter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_inbox, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val btnNotice = view.findViewById<AppCompatButton>(R.id.btn_notice)
        btnNotice.visibility = View.GONE

        swipe = view.findViewById(R.id.swipe_inbox)
        swipe.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent)
        // On pull-to-refresh, enqueued messages are released first, then the list is reloaded.
        // loadConversations is what stops the spinner.
        swipe.setOnRefreshListener {
            Log.d("#Rest", "releaseEnqueuedMessages from InboxKFragment")
            logic!!.releaseEnqueuedMessages()

            loadConversations()
        }

        recycler = view.findViewById(R.id.recycler_inbox)
        recycler.layoutManager = LinearLayoutManager(
                activity, LinearLayoutManager.VERTICAL, false)
        recycler.adapter = adapterChatList
        setupItemDecoration()

        noElementsIv = view.findViewById(R.id.iv_no_elements)
        noElementsTv = view.findViewById(R.id.tv_inbox_no_elements)
        // Reflects the data loaded in onCreate. The two indicator views must be looked up before
        // this call.
        showIndicatorNoItems(threadsItems.isEmpty())
    }

    /**
     * A null action becomes empty and is ignored, and so are the typing action and any intent
     * without extras. Only the chat style change action leads to any work.
     */
    fun passBroadcastIntent(intent: Intent) {
        val action = intent.action ?: ""
        if (action.isNotEmpty() && action != "com.alretix.gui.ACTION_PUSH_IS_TYPING" && intent.extras != null) {
            val extras = intent.extras!!
            when (action) {
                "com.alretix.gui.ACTION_CHANGE_CHAT_STYLE" -> checkNewChatStyle()
            }
        }
    }

    /**
     * Does nothing if logic has no such thread or no adapter exists yet. A return of -1 means the
     * thread was newly inserted, so the list scrolls to the top.
     */
    private fun refreshItem(itemId: String) {
        val item: ThreadsItem? = logic!!.getThreadsItem(itemId)
        if (item != null && adapterChatList != null) {
            val position = processUpdateItem(item)
            if (position == -1) recycler.scrollToPosition(0)
            showIndicatorNoItems(threadsItems.size == 0)
        }
    }

    /**
     * The new adapter has to be set on the recycler again and the divider reapplied, because the
     * recycler still points at the old adapter.
     */
    private fun checkNewChatStyle() {
        val style = logic.getSettingChatStyle()
        if (style != styleAdapter) {
            styleAdapter = style
            setupAdapter()
            recycler.adapter = adapterChatList
            setupItemDecoration()
        }
    }

    /**
     * Refills the same list instance so the adapter sees the new data, then redraws every row.
     */
    private fun loadConversations() {
        val items = logic.getThreadsItems(false, 0)
        threadsItems.clear()
        threadsItems.addAll(items)
        adapterChatList?.notifyDataSetChanged()

        swipe.isRefreshing = false
    }

    private fun processLongClick(item: ThreadsItem) {
        AlertDialog.Builder(requireActivity())
            .setTitle(item.title)
            .setMessage(R.string.title_menu_choose_actions)
            .setPositiveButton(R.string.action_archive) { dialog, _ ->
                // archive thread
                logic!!.archiveThreadsItem(item)
                clearItemFromAdapter(item)
                dialog.dismiss()
            }
            .setNegativeButton(R.string.menu_acc_delete) { dialog, _ ->
                // delete thread
                if (item.type == 1 || item.type == 2) {
                    val notificationId = logic.getNotificationIdThreadsItem(item.id)
                    AppUtil.clearNotification(requireContext(), notificationId)
                }
                logic!!.deleteThreadsItem(item)
                clearItemFromAdapter(item)
                dialog.dismiss()
            }.setNeutralButton(R.string.action_cancel) { dialog, _ ->
                dialog.dismiss()
            }.show()
    }


    /**
     * Runs after logic has archived or deleted the thread, so the visible list matches. The empty
     * indicator is updated afterwards.
     */
    private fun clearItemFromAdapter(item: ThreadsItem) {
        if (adapterChatList == null) return
        val position = removeItem(item.id)
        if (position > -1) adapterChatList?.notifyItemRemoved(position)

        showIndicatorNoItems(threadsItems.size == 0)
    }

    /**
     * With no session, a logout broadcast is sent and no screen opens. Type 3 opens the broadcast
     * screen, and any other type does nothing.
     */
    private fun goToConversation(item: ThreadsItem) {
        if (logic!!.session != null) {
            when (item.type) {
                1, 2 -> activity?.startActivity(Navigator
                        .activityChatConversationIntent(requireActivity())
                        .setInputChatId(item.id)
                        .build())
                3 -> activity?.startActivity(Navigator
                        .activityBroadcastConversation(requireActivity())
                        .setBroadcastId(item.id)
                        .build())
            }
        } else {
            BroadcasterKt.Sender(requireActivity()).sendLogout()
        }
    }

    private fun setupAdapter() {
        adapterChatList = AdapterChatList(threadsItems, clickCallback, longClickCallback)
        adapterChatList?.styleLayout = styleAdapter
    }

    private fun setupItemDecoration() {
        // Removing first means that adding the divider for style 2 never stacks a second copy. Any
        // style other than 1 or 2 ends with no divider.
        recycler.removeItemDecoration(decoration)
        // style 1 shows no divider, style 2 shows one
        if (styleAdapter == 1)
            recycler.removeItemDecoration(decoration)
        else if (styleAdapter == 2)
            recycler.addItemDecoration(decoration)
    }

    private fun showIndicatorNoItems(wantVisible: Boolean) {
        val i = if (wantVisible) View.VISIBLE else View.GONE
        noElementsTv.visibility = i
        noElementsIv.visibility = i
    }

    /**
     * Matches on id alone and removes only the first match. It returns the old index or -1. For
     * example, ids [a, b, c] with b removed gives back 1 and leaves [a, c].
     */
    private fun removeItem(itemId: String): Int {
        var position = -1
        var size = threadsItems.size
        for (i in 0 until size) {
            if (threadsItems[i].id == itemId) {
                position = i
                break
            }
        }
        if (position > -1) threadsItems.removeAt(position)
        return position
    }

    /**
     * Matches on both id and type. It drops the old copy, appends the new one, sorts by
     * ThreadsItem's natural order and then finds the item's new index.
     */
    private fun processUpdateItem(item: ThreadsItem): Int {
        var position = -1
        var size = threadsItems.size
        for (i in 0 until size) {
            if (threadsItems[i].id == item.id && threadsItems[i].type == item.type) {
                position = i
                break
            }
        }
        if (position > -1) threadsItems.removeAt(position)
        threadsItems.add(item)
        threadsItems.sort()
        size = threadsItems.size
        var pos = -1
        for (i in 0 until size) {
            if (threadsItems[i].id == item.id && threadsItems[i].type == item.type) {
                pos = i
                break
            }
        }
        // A new item notifies an insert at its sorted index. An item already present at old index
        // 3 marks rows 0 through 3 as changed.
        if (position == -1) {
            adapterChatList?.notifyItemInserted(pos)
        } else {
            adapterChatList?.notifyItemRangeChanged(0, position + 1)
        }
        return position // до обновления
    }

    /**
     * Matches on id alone. The loop breaks right after the removal, so it never indexes past the
     * shortened list.
     */
    private fun processRemoveItem(itemId: String) {
        var position = -1
        val size = threadsItems.size
        for (i in 0 until size) {
            if (threadsItems[i].id == itemId) {
                position = i
                threadsItems.removeAt(position)
                break
            }
        }
        if (position > -1) adapterChatList?.notifyItemRemoved(position)
    }

    /**
     * Resets the unread counter of the first thread with this id to 0 and redraws only that row.
     */
    private fun processReadedItem(itemId: String) {
        var position = -1
        val size = threadsItems.size
        for (i in 0 until size) {
            if (threadsItems[i].id == itemId) {
                position = i
                threadsItems[i].counter = 0
                break
            }
        }
        if (position > -1) adapterChatList?.notifyItemChanged(position)
    }
}

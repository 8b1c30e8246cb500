/*
 * Shows the chat thread list and keeps it in step with HomeActivity's threads LiveData. Each
 * emission is diffed against the current contents of threadsItems, which is then refilled in
 * place, and the changes are dispatched to the adapter. The adapter is attached on the first
 * emission, and attached again in onResume when the chat style setting has changed. Clicks, long
 * clicks and swipe refreshes are forwarded to HomeActivity.
 */
package com.alretix.gui.fragment.home

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.activity.HomeActivity
import com.alretix.gui.custom.adapter.AdapterChatList
import com.alretix.gui.entity.ThreadsItem
import kotlin.properties.Delegates

/**
 * The Chat list RecyclerView Fragment
 */
class ChatListLiveDataFragment : Fragment() {

    /**
     * Assigned in onViewCreated. onResume reads it and relies on onViewCreated having run first.
     */
    private lateinit var logic: LogicAlreTix

    /**
     * A read before the first assignment in onViewCreated throws. Later reads are compared in
     * onResume to detect a style change.
     */
    private var chatStyle by Delegates.notNull<Int>()

    /**
     * Because lazy caches its first result, a first access with no attached activity leaves this
     * null for good.
     */
    val preferences: SharedPreferences? by lazy { activity?.getSharedPreferences("ItyPreferences", Context.MODE_PRIVATE) }

    /**
     * The same instance is handed to the adapter, and the observer clears and refills it rather
     * than replacing it.
     */
    internal val threadsItems = mutableListOf<ThreadsItem>()

    val adapter: AdapterChatList
            by lazy {
                // Clicks reach HomeActivity only. Under any other host activity they are ignored.
                AdapterChatList(
                        threadsItems = threadsItems,
                        clickCallback = Callback {
                            val activity = requireActivity()
                            when (activity) {
                                is HomeActivity -> activity.processThreadsItemClick(it)
                            }
                        },
                        longClickCallback = Callback {
                            val activity = requireActivity()
                            when (activity) {
                                is HomeActivity -> activity.processThreadsItemOnLongClick(it)
                            }
                        }
                )
            }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_inbox, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logic = Logic.get(requireContext())

        chatStyle = logic.settingChatStyle
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_inbox).setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent)
        // The spinner is cleared right away without waiting for the reload. New data arrives later
        // through changeObserver.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_inbox).setOnRefreshListener {
            requireView().findViewById<RecyclerView>(R.id.recycler_inbox)?.adapter?.notifyDataSetChanged()

            val activity = requireActivity()
            when (activity) {
                is HomeActivity -> activity.processThreadsItemsRefresh()
            }

            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_inbox).isRefreshing = false
        }

        requireView().findViewById<RecyclerView>(R.id.recycler_inbox).layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        // The observer is bound to viewLifecycleOwner, so emissions stop when the view is
        // destroyed.
        requireView().findViewById<RecyclerView>(R.id.recycler_inbox).addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        (activity as HomeActivity).liveDataThreadsItems.observe(viewLifecycleOwner, changeObserver)
    }

    override fun onResume() {
        super.onResume()

        val chatSettings = logic.settingChatStyle
        // For example, if the setting went from 0 to 1 while the screen was away, the adapter is
        // set again so every row is rebound with style 1.
        if (chatSettings != chatStyle) {
            chatStyle = chatSettings

            adapter.styleLayout = chatStyle
            requireView().findViewById<RecyclerView>(R.id.recycler_inbox).adapter = adapter
        }
    }

    private val changeObserver = Observer<List<ThreadsItem>> {
        if (it != null) {
            // Until the first non-null emission no adapter is attached, so the list shows nothing.
            if (requireView().findViewById<RecyclerView>(R.id.recycler_inbox).adapter == null) {
                adapter.styleLayout = chatStyle
                requireView().findViewById<RecyclerView>(R.id.recycler_inbox).adapter = adapter
            }

            // The diff must be computed before the clear. threadsItems is the old list, so
            // clearing it first would diff the new items against an empty list.
            val diff = DiffUtil.calculateDiff(AdapterChatList.ChatListDiffCallback(threadsItems, it))

            threadsItems.clear()
            threadsItems.addAll(it)

            // Dispatch happens after the refill so that the adapter binds the new contents.
            diff.dispatchUpdatesTo(requireView().findViewById<RecyclerView>(R.id.recycler_inbox).adapter!!)

            // An empty list hides nothing: it shows the placeholder image and text.
            val visibility = if (threadsItems.isNotEmpty()) View.GONE else View.VISIBLE

            requireView().findViewById<AppCompatImageView>(R.id.iv_no_elements).visibility = visibility
            requireView().findViewById<AppCompatTextView>(R.id.tv_inbox_no_elements).visibility = visibility
        }
    }
}

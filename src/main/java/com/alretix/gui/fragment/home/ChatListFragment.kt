/*
 * Lists chat threads in a pull-to-refresh RecyclerView whose layout depends on a style number, and
 * shows an empty-state image and text when there are none. Taps, long taps and pull-to-refresh go
 * to HomeActivity, which pushes data back through the fromActivity methods. Those methods edit
 * threadsItems and notify the adapter. Every adapter made here gets the same threadsItems list and
 * callbacks. A style change swaps in a new adapter and runs setupItemDecoration again so the
 * divider matches.
 */
package com.alretix.gui.fragment.home

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.activity.HomeActivity
import com.alretix.gui.custom.adapter.AdapterChatList
import com.alretix.gui.entity.ThreadsItem

class ChatListFragment : Fragment() {
    private var noElementsTv: AppCompatTextView? = null
    private var adapterChatList: AdapterChatList? = null
    private lateinit var recycler: RecyclerView
    private val threadsItems = arrayListOf<ThreadsItem>()
    private lateinit var swipe: SwipeRefreshLayout
    /**
     * Style 1 means no divider and style 2 adds one. onViewCreated copies this value into the
     * adapter's styleLayout, so setting it before the view exists picks the starting layout.
     */
    var styleAdapter = 1
    private lateinit var decoration: DividerItemDecoration
    private var noElementsIv: AppCompatImageView? = null
    lateinit var handler: Handler
    private val clickCallback: Callback<ThreadsItem> = object : Callback<ThreadsItem> {
        override fun done(item: ThreadsItem) {
            // activity is checked first because requireActivity throws once the fragment is
            // detached, so a tap while detached is dropped.
            if (activity != null && requireActivity() is HomeActivity)
                (requireActivity() as HomeActivity).processThreadsItemClick(item)
        }
    }
    private val longClickCallback: Callback<ThreadsItem> = object : Callback<ThreadsItem> {
        override fun done(item: ThreadsItem) {
            if (activity != null && requireActivity() is HomeActivity)
                (requireActivity() as HomeActivity).processThreadsItemOnLongClick(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_inbox, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        decoration = DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL)
        swipe = view.findViewById(R.id.swipe_inbox)
        swipe.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent)
        swipe.setOnRefreshListener {
            // Stops the spinner at once. The list changes only when the activity later calls a
            // fromActivity refresh method.
            swipe.isRefreshing = false
            if (requireActivity() is HomeActivity)
                (requireActivity() as HomeActivity).processThreadsItemsRefresh()
        }
        recycler = view.findViewById(R.id.recycler_inbox)
        val llm = LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false)
        recycler.layoutManager = llm
        adapterChatList = AdapterChatList(threadsItems, clickCallback, longClickCallback)
        adapterChatList?.styleLayout = styleAdapter
        recycler.adapter = adapterChatList
        noElementsIv = view.findViewById(R.id.fragment_inbox_frag_conversaciones_empty_iv)
        noElementsTv = view.findViewById(R.id.fragment_inbox_frag_conversaciones_empty_tv)

    }

    /**
     * Each time the page becomes visible, the divider and the empty state are applied again 10 ms
     * later on a new main-thread Handler.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            handler = Handler()
            handler.postDelayed({
                setupItemDecoration()
                showIndicatorNoItems(threadsItems.isEmpty())
            }, 10)
        }

    }


    private fun setupItemDecoration() {
        // Removing first keeps at most one divider: calling this twice with style 2 still leaves
        // one. Any style other than 1 or 2 ends with no divider.
        recycler.removeItemDecoration(decoration)
        when (styleAdapter) {
            1 -> {
                recycler.removeItemDecoration(decoration)
            }
            2 -> {
                recycler.addItemDecoration(decoration)
            }
        }
    }

    private fun showIndicatorNoItems(wantVisible: Boolean) {
        noElementsTv?.visibility = if (wantVisible) View.VISIBLE else View.GONE
        noElementsIv?.visibility = if (wantVisible) View.VISIBLE else View.GONE
    }

    /**
     * Scans in order and clears only the first thread whose id matches, redrawing just that row.
     * An unknown id changes nothing.
     */
    fun fromActivityClearChatCounter(id: String) {
        val size = threadsItems.size
        for (i in 0 until size) {
            if (threadsItems[i].id == id) {
                threadsItems[i].counter = 0
                adapterChatList?.notifyItemChanged(i)
                break
            }
        }
    }

    fun fromActivityDeletePosition(position: Int) {
        // removeAt throws for a position outside 0 until size. The list is changed before
        // notifyItemRemoved so the adapter sees the new size.
        threadsItems.removeAt(position)
        adapterChatList?.notifyItemRemoved(position)
        showIndicatorNoItems(threadsItems.isEmpty())
    }

    fun fromActivityRefreshThreadsItems(newItems: List<ThreadsItem>) {
        threadsItems.clear()
        threadsItems.addAll(newItems)
        adapterChatList?.notifyDataSetChanged()
        showIndicatorNoItems(threadsItems.isEmpty())
    }

    fun fromActivityRefreshThreadsItemsFromUpdateItem(newItems: List<ThreadsItem>) {
        if (adapterChatList != null)
            // Scrolls to the top only when the count changes, for example from 5 threads to 6.
            // Going from 5 to 5 keeps the scroll position.
            if (adapterChatList!!.threadsItems.size != newItems.size)
                recycler.scrollToPosition(0)
        adapterChatList?.updateThreadsItems(newItems)
        // The empty state is read from the fragment's own threadsItems, not from newItems.
        showIndicatorNoItems(threadsItems.isEmpty())
    }


    fun fromActivitySetChatStyle(chatStyle: Int) {
        // Setting the same style does nothing. A new adapter is built so that styleLayout is set
        // before the adapter is attached. recycler is lateinit, so the view must already exist.
        if (styleAdapter != chatStyle) {
            styleAdapter = chatStyle
            adapterChatList = AdapterChatList(threadsItems, clickCallback, longClickCallback)
            adapterChatList?.styleLayout = styleAdapter
            recycler.adapter = adapterChatList
            setupItemDecoration()
        }
    }
}

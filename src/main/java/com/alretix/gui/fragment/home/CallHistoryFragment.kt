/*
 * Shows the call history in a vertical list with dividers, and shows or hides an empty-state image
 * and text. The host HomeActivity fills the list through the fromActivity methods and receives
 * taps. One adapter is made in onCreate over the items list and attached when the view is created.
 * A refresh only rewrites items and notifies that adapter.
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
import com.alretix.core.model.beans.BeanLlamada
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.activity.HomeActivity
import com.alretix.gui.custom.adapter.AdapterCallHistoryAndree

class CallHistoryFragment : Fragment() {
    private lateinit var callsRv: RecyclerView
    private val items: MutableList<BeanLlamada> = ArrayList()
    private var adapter: AdapterCallHistoryAndree? = null
    private var noElementsIv: AppCompatImageView? = null
    private var noElementsTv: AppCompatTextView? = null
    lateinit var handler: Handler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retained across configuration changes, so items and the adapter outlive the recreated
        // view and are attached again in onViewCreated.
        retainInstance = true
        // Built once, on the list that fromActivityRefreshCallHistory refills; a tap goes to Home.
        adapter = AdapterCallHistoryAndree(items, Callback { position ->
            if (position in items.indices) (activity as? HomeActivity)?.processCallHistoryClicked(items[position], position)
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_call_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        callsRv = view.findViewById(R.id.rv_calls)
        // context!! throws if the fragment is detached, but during onViewCreated it is attached.
        val manager = LinearLayoutManager(context!!, RecyclerView.VERTICAL, false)
        callsRv.layoutManager = manager
        callsRv.addItemDecoration(DividerItemDecoration(context!!, DividerItemDecoration.VERTICAL))
        noElementsIv = view.findViewById(R.id.fragment_inbox_frag_conversaciones_empty_iv)
        noElementsTv = view.findViewById(R.id.fragment_call_history_empty_tv)
        callsRv.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // A new Handler is made on the main looper at each resume, and the empty-state check runs
        // 10 ms later, after this lifecycle callback has returned.
        handler = Handler()
        handler.postDelayed({
            if (adapter != null) {
                showNoElements(adapter!!.itemCount == 0)
            }
        }, 10)
    }

    private fun showNoElements(wantVisible: Boolean) {
        val visibility = if (wantVisible) View.VISIBLE else View.GONE
        noElementsIv?.visibility = visibility
        noElementsTv?.visibility = visibility
    }

    /**
     * Shows the empty state without checking the item count, so it treats the whole history as
     * gone.
     */
    fun fromActivityDeleteCallHistory() {
        adapter?.notifyDataSetChanged()
        showNoElements(true)
    }

    /**
     * Only reports a single removal to the adapter and leaves items unchanged. callsRv is
     * lateinit, so onViewCreated must have run first.
     */
    fun fromActivityDeleteCallHistory(position: Int) {
        callsRv.adapter?.notifyItemRemoved(position)
    }

    /**
     * Refills items in place so the adapter keeps the same list object. For example, 3 entries
     * show the list and hide the empty state, and 0 entries show the empty state.
     */
    fun fromActivityRefreshCallHistory(callHistory: List<BeanLlamada>) {
        items.clear()
        items.addAll(callHistory)
        adapter?.notifyDataSetChanged()
        val isEmpty = items.isEmpty()
        showNoElements(isEmpty)
    }
}

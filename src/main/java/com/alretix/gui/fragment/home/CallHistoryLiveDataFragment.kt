package com.alretix.gui.fragment.home

import android.content.Context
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
import com.alretix.core.model.beans.BeanLlamada
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.activity.HomeActivity
import com.alretix.gui.custom.adapter.AdapterCallHistoryAndree

/**
 * The call history page of the home screen. It shows the calls HomeActivity posts to
 * liveDataCalls (read from the local SQLite history); a tap hands the call to HomeActivity, which
 * offers to call back or delete it. Missed calls are marked seen by HomeActivity when this tab is
 * selected.
 */
class CallHistoryLiveDataFragment : Fragment() {

    internal val calls = mutableListOf<BeanLlamada>()

    val adapter: AdapterCallHistoryAndree
            by lazy {
                AdapterCallHistoryAndree(
                        calls = calls,
                        callback = Callback { position ->
                            // A row being removed reports NO_POSITION (-1); such taps are ignored.
                            if (position in calls.indices) {
                                val activity = requireActivity()
                                when (activity) {
                                    is HomeActivity -> activity.processCallHistoryClicked(calls[position], position)
                                }
                            }
                        }
                )
            }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_call_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.rv_calls).layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.rv_calls).addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        (activity as HomeActivity).liveDataCalls.observe(viewLifecycleOwner, changeObserver)
    }

    private val changeObserver = Observer<List<BeanLlamada>> {
        if (it != null) {
            val recycler = requireView().findViewById<RecyclerView>(R.id.rv_calls)
            // The adapter is attached on the first list received.
            if (recycler.adapter == null) {
                recycler.adapter = adapter
            }

            // Diff before refilling: the adapter holds this same list and the diff needs both
            // versions.
            val diff = DiffUtil.calculateDiff(AdapterCallHistoryAndree.CallListDiffCallback(calls, it))
            calls.clear()
            calls.addAll(it)
            diff.dispatchUpdatesTo(adapter)

            // The placeholder image and text show only when there is no call.
            val visibility = if (calls.isNotEmpty()) View.GONE else View.VISIBLE
            requireView().findViewById<AppCompatImageView>(R.id.iv_no_elements).visibility = visibility
            requireView().findViewById<AppCompatTextView>(R.id.tv_no_elements).visibility = visibility
        }
    }
}

/*
 * Shows a bottom sheet listing the conversations passed to newInstance, filtered by a query box,
 * and hands the tapped one to the caller's callback before closing. newInstance fills items and
 * callback before the sheet is shown. setupDialog builds the views, routes an adapter tap to the
 * callback and each text change to showItems, then fills the list once. showItems narrows items by
 * title and shows the empty-state text when nothing matches.
 */
package com.alretix.gui.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.adapter.AdapterThreadsItemsMini
import com.alretix.gui.entity.ThreadsItem

/**
 * Bottom sheet to pick one conversation from the given ones, with a box that filters them by
 * title. The picked conversation goes to the callback and the sheet closes.
 */
class SearchThreadsItemFragment : BottomSheetDialogFragment() {

    /**
     * Copied from the list given to newInstance, so the caller's later changes do not reach it;
     * every filter starts again from this full list.
     */
    private val items: MutableList<ThreadsItem> = ArrayList()

    /**
     * Set through newInstance; it lives only in this instance, so a sheet that the system re-creates closes.
     */
    private var callback: Callback<ThreadsItem>? = null

    /**
     * Both this and noItemsTv are assigned in setupDialog before its first showItems call, which
     * reads them.
     */
    private lateinit var adapter: AdapterThreadsItemsMini
    private lateinit var noItemsTv: AppCompatTextView

    companion object {
        @JvmStatic
        fun newInstance(items: List<ThreadsItem>, callback: Callback<ThreadsItem>): SearchThreadsItemFragment {
            val fragment = SearchThreadsItemFragment()
            fragment.items.addAll(items)
            fragment.callback = callback
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a callback a pick could not be delivered, so the sheet closes at once.
        if (callback == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bottomSheetDialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Opens fully expanded instead of at its peek height.
        bottomSheetDialog.setOnShowListener { dialogInterface: DialogInterface ->
            val bottomSheet = (dialogInterface as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)
            // If the sheet frame is not found, the sheet keeps its default state.
            if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
        }
        return bottomSheetDialog
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        val contentView = View.inflate(context, R.layout.fragment_search_threads_item, null)
        dialog.setContentView(contentView)

        noItemsTv = contentView.findViewById(R.id.tv_search_threads_no_items)

        adapter = AdapterThreadsItemsMini(contentView.context, object : Callback<ThreadsItem> {
            override fun done(value: ThreadsItem) {
                // The callback runs before dismiss, so the caller gets the pick while the sheet
                // closes.
                callback?.done(value)
                dismiss()
            }
        })
        val recyclerView = contentView.findViewById<RecyclerView>(R.id.rv_search_threads)
        recyclerView.layoutManager = LinearLayoutManager(contentView.context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter

        val queryEt = contentView.findViewById<AppCompatEditText>(R.id.et_search_threads_query)
        queryEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                showItems(s?.toString() ?: "")
            }
        })

        // Fills the list with every conversation before anything is typed.
        showItems("")
    }

    /**
     * Case-insensitive match on the title; a blank query shows every conversation.
     */
    private fun showItems(query: String) {
        val text = query.trim().toLowerCase()
        // Example: the query "  Work " becomes "work" and matches the titles "Work chat" and
        // "Homework"; a null title counts as empty, so it matches only a blank query.
        val shown = if (text.isEmpty()) items else items.filter { (it.title ?: "").toLowerCase().contains(text) }
        adapter.setThreadsItems(shown)
        // The whole list is redrawn because no positions are tracked from one query to the next.
        adapter.notifyDataSetChanged()
        noItemsTv.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
    }
}

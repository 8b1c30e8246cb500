/*
 * Shows archived chat threads in a vertical list and acts as the view half of ArchiveContract.
 * onCreate wires up the toolbar and views, then asks the presenter to load data. The presenter
 * answers through setupItems, showLoadingData, showIndicatorNoItems and notifyItemRemoved, or
 * sends the user to a chat or broadcast conversation. Pull-to-refresh simply repeats setupData.
 * Row actions come back from the adapter as an integer code plus the thread item and are forwarded
 * to the matching presenter action.
 */
package com.alretix.gui.activity

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.contract.ArchiveContract
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.adapter.AdapterArchive
import com.alretix.gui.entity.ThreadsItem
import com.alretix.gui.utility.Navigator

class ArchivedChatActivity : AppCompatActivity(), ArchiveContract.View {

    private lateinit var presenter: ArchiveContract.Presenter
    private lateinit var logic: LogicAlreTix

    /** Views */
    private lateinit var recyclerChats: RecyclerView
    private lateinit var pbLoader: ProgressBar
    private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    private lateinit var indicatorNoResults: LinearLayout

    /** Instances */
    private var adapter: AdapterArchive? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_archive)
        presenter = ArchiveContract.Presenter(this)
        logic = Logic.get(this)
        setupToolbar()
        setupViews()
        // Runs last so every lateinit view is assigned before the presenter can call back into
        // them.
        presenter.setupData()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar_archivados)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupViews() {
        recyclerChats = findViewById(R.id.list_archived_chats)
        recyclerChats.layoutManager = LinearLayoutManager(this, LinearLayout.VERTICAL, false)
        recyclerChats.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        pbLoader = findViewById(R.id.pbLoader)
        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        // A refresh reloads everything; the spinner is stopped only by showLoadingData(false).
        mSwipeRefreshLayout.setOnRefreshListener { presenter.setupData() }
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent)

        indicatorNoResults = findViewById(R.id.layout_no_result)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns the application context, not the activity, so it lives as long as the process rather
     * than this screen.
     */
    override fun mvpContext(): Context = applicationContext

    override fun setupItems(threadsItems: List<ThreadsItem>) {
        // Each call builds a fresh adapter, so a refresh rebuilds the whole list instead of
        // patching it.
        adapter = AdapterArchive(this, threadsItems)
        adapter?.setCallback(object : Callback<Pair<Int, ThreadsItem>> {
            override fun done(data: Pair<Int, ThreadsItem>) {
                // Code 0 unarchives, 1 deletes and 2 opens the conversation; any other code is
                // ignored, and a null item throws at !!.
                when (data.first) {
                    0 -> presenter.actionUnarchive(data.second!!)
                    1 -> presenter.actionDelete(data.second!!)
                    2 -> presenter.actionOpenConversation(data.second!!)
                }
            }
        })
        recyclerChats.adapter = adapter
    }

    /**
     * A no-op while adapter is still null, that is, before the first setupItems.
     */
    override fun notifyItemRemoved(position: Int) { adapter?.notifyItemRemoved(position) }

    override fun goToChatConversation(chatId: String) {
        startActivity(Navigator.activityChatConversationIntent(this)
                .setInputChatId(chatId)
                .build())
        // Closing this screen means going back from the conversation does not return to the
        // archive.
        finish()
    }

    override fun goToBroadcastConversation(broadcastId: String) {
        startActivity(Navigator.activityBroadcastConversation(this)
                .setBroadcastId(broadcastId)
                .build())
        finish()
    }

    override fun showLoadingData(wantVisible: Boolean) {
        if (wantVisible) {
            pbLoader.visibility = View.VISIBLE
        } else {
            // Hiding clears both the progress bar and the pull-to-refresh spinner, whichever one
            // the load started.
            pbLoader.visibility = View.GONE
            mSwipeRefreshLayout.isRefreshing = false
        }
    }

    override fun showIndicatorNoItems(wantVisible: Boolean) {
        indicatorNoResults.visibility = if (wantVisible) View.VISIBLE else View.GONE
    }

}

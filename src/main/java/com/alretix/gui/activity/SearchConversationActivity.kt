/*
 * Lets the user filter every conversation thread by title and open the chosen one. onCreate loads
 * the threads once into originalItems, while searchedItems is the list the adapter draws. Each
 * text change in the SearchView, wired in onPrepareOptionsMenu, builds a new filtered list and
 * diffs it against searchedItems. It then replaces that list's contents and dispatches only the
 * changed rows to the adapter. Tapping a thread opens a chat or broadcast screen when a session
 * exists, and otherwise sends the user to login.
 */
package com.alretix.gui.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.adapter.AdapterThreadsItemSimple
import com.alretix.gui.custom.adapter.AdapterThreadsItemSimple.ChatListDiffCallback
import com.alretix.gui.entity.ThreadsItem
import com.alretix.gui.utility.Navigator
import com.alretix.util.Strings

class SearchConversationActivity : AppCompatActivity() {

    private lateinit var logic: LogicAlreTix

    /**
     * The full thread list, filled once in onCreate. Filtering never changes it, and every query
     * is matched against it.
     */
    private val originalItems = mutableListOf<ThreadsItem>()
    /**
     * The list the adapter renders. It is shared by reference, so it is only cleared and refilled,
     * and only after a diff against its old contents has been computed.
     */
    private val searchedItems = mutableListOf<ThreadsItem>()

    private var searchView: SearchView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_conversation)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        this.logic = Logic.get(this.applicationContext)

        findViewById<RecyclerView>(R.id.recycler_search_conversation).layoutManager =
                LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        findViewById<RecyclerView>(R.id.recycler_search_conversation).addItemDecoration(
                DividerItemDecoration(this, RecyclerView.VERTICAL)
        )

        findViewById<RecyclerView>(R.id.recycler_search_conversation).adapter =
                AdapterThreadsItemSimple(
                        searchedItems, object : Callback<ThreadsItem> {
                    override fun done(item: ThreadsItem) {
                        processThreadsItemClicked(item)
                    }
                })

        val allThreads = this.logic.getThreadsItems(true, ThreadsItem.ALL_TYPE)
        originalItems.addAll(allThreads)
        // The diff is computed before searchedItems changes. Here the old list is empty and the
        // new one is every thread, so each thread is dispatched as an insertion. Computing it
        // after the clear and addAll would compare the list with itself and report no change.
        val chatDiffCallbackSearch = DiffUtil.calculateDiff(
                ChatListDiffCallback(searchedItems, originalItems)
        )
        this.searchedItems.clear()
        this.searchedItems.addAll(originalItems)
        chatDiffCallbackSearch.dispatchUpdatesTo(findViewById<RecyclerView>(R.id.recycler_search_conversation).adapter!!)

        refreshNoItems()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.menu_chat_contextual_search, menu)
        return true
    }

    /**
     * This can run more than once. Each run fetches the SearchView again, opens it expanded with
     * isIconified false, and replaces its listener.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val searchItem = menu.findItem(R.id.menu_chat_conversation_search)
        val searchView = searchItem.actionView as SearchView
        this.searchView = searchView
        searchView.isActivated = true
        searchView.isIconified = false
        searchView.queryHint = getString(R.string.action_search)
        searchView.isSubmitButtonEnabled = false

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {

                // Single-character input is ignored. "a" leaves the list as it was, while "ab"
                // filters it. An empty query, or a lone space, which trims to empty, shows all
                // threads again.
                if (newText.length > 1) {
                    processQueryMessages(newText)
                } else {
                    if (newText.trim().isEmpty()) {
                        //Show all items
                        processQueryMessages("")
                    }
                }

                // Returning false leaves the SearchView's default handling in place.
                return false
            }

            // Submitting adds nothing, because filtering already happens on every text change.
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }
        })

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun processQueryMessages(query: String) {
        val finalMutableListSearch = mutableListOf<ThreadsItem>()

        // A blank query skips matching and shows every thread.
        if (query.trim().isNotEmpty()) {
            //Filter by query
            for (item in originalItems) {

                // The title and the query pass through the same normalization, so the match is
                // made on their normalized forms.
                val title = Strings.normalizeStringToCompare(item.title)
                val queryBase = Strings.normalizeStringToCompare(query)

                // This is a substring match: the query may appear anywhere in the title, not only
                // at its start.
                if (title.contains(queryBase)) {
                    finalMutableListSearch.add(item)
                }
            }
        } else {
            //All
            finalMutableListSearch.addAll(this.originalItems)
        }

        // This uses the same order as onCreate: the diff runs from the currently shown list to the
        // new one before searchedItems is overwritten.
        val chatDiffCallbackSearch =
                DiffUtil.calculateDiff(ChatListDiffCallback(searchedItems, finalMutableListSearch))
        this.searchedItems.clear()
        this.searchedItems.addAll(finalMutableListSearch)
        chatDiffCallbackSearch.dispatchUpdatesTo(findViewById<RecyclerView>(R.id.recycler_search_conversation).adapter!!)

        refreshNoItems()
    }

    private fun refreshNoItems() {
        // The no-result layout appears whenever the filtered list is empty, including when there
        // are no threads at all.
        val visibility = if (searchedItems.isEmpty()) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.layout_search_conversation_no_result).visibility = visibility
    }

    private fun processThreadsItemClicked(item: ThreadsItem) {
        // With no session the thread is not opened, and the user is sent to login instead.
        if (logic.getSession() != null) {
            // Types 1 and 2 open a chat conversation and type 3 opens a broadcast. Any other type
            // does nothing and the search screen stays open.
            when (item.type) {
                1, 2 -> {
                    val intent = Navigator.activityChatConversationIntent(this).setInputChatId(item.id)
                    startActivity(intent.build())

                    // Finishing removes the search screen from the back stack, so leaving the
                    // conversation does not return here.
                    this.finish()
                }
                3 -> {

                    val intent = Navigator.activityBroadcastConversation(this).setBroadcastId(item.id)
                    startActivity(intent.build())

                    this.finish()
                }
            }
        } else {
            navigateLogin()
        }
    }

    private fun navigateLogin() {
        val intent = Navigator.activityLoginIntent(this)
        startActivity(intent)
        // finishAffinity also closes the activities below this one in the task that share its
        // affinity, so back from login does not return to them.
        finishAffinity()
    }

}

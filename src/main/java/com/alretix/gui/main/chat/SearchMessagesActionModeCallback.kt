/*
 * Runs the chat's message-search action mode. Creation inflates the search menu, stores its
 * SearchView on the activity and forwards text changes to processQueryMessages. Preparation
 * focuses that view, shows the search controls and resets the search counter. Destruction clears
 * the query and hides the controls.
 */
package com.alretix.gui.main.chat

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView
import com.alretix.gui.R

internal class SearchMessagesActionModeCallback(private val activity: ChatConversationActivity) : ActionMode.Callback {

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.menuInflater.inflate(R.menu.menu_chat_contextual_search, menu)
        val item = menu.findItem(R.id.menu_chat_conversation_search)
        // onPrepareActionMode reads this stored view, so creation must run first or the !! there
        // throws.
        activity.searchView = item.actionView as SearchView

        activity.searchView!!.isActivated = true
        activity.searchView!!.isIconified = false
        activity.searchView!!.queryHint = activity.getString(R.string.hint_search_message)
        activity.searchView!!.isSubmitButtonEnabled = false
        activity.searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Queries of a single character are ignored; a blank query clears the search
                when {
                    newText.length > 1 -> activity.processQueryMessages(newText)
                    // For example, "a" is ignored, "ab" is searched, and " " or "" clears the
                    // results.
                    newText.trim().isEmpty() -> activity.processQueryMessages("")
                }
                return false
            }
        })

        return true
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        activity.searchView!!.requestFocus()
        activity.showSearchMessagesControls(true)
        activity.restartSearchMessagesCounter()
        activity.setTextSearchMessagesCounter()
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode?) {

        // An empty query is the same signal onQueryTextChange sends for a blank field.
        activity.processQueryMessages("")
        activity.showSearchMessagesControls(false)
    }

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
        return false
    }
}

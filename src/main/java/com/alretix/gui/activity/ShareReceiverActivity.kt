/*
 * Screen that passes a shared or forwarded intent to its presenter and gives it the view
 * operations it needs: a list with dividers and an empty indicator, a contextual action mode,
 * toasts, a blocking progress dialog, starting activities or the offline messages service, and
 * finishing. onCreate reads the forward flag, creates the presenter with this activity as its view
 * and then calls the presenter's onCreate. The list and indicator are found only in setupViews, so
 * the lateinit fields must not be read before that call.
 */
package com.alretix.gui.activity

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alretix.core.contract.ShareReceiverContract
import com.alretix.gui.R
import com.alretix.service.OfflineMessagesProcessorService
import es.dmoral.toasty.Toasty

class ShareReceiverActivity : AppCompatActivity(), ShareReceiverContract.View {

    private lateinit var presenter: ShareReceiverContract.Presenter
    /**
     * False unless the launch intent carries the forward extra; the presenter reads it through
     * inputIsForward.
     */
    private var isForward = false
    /**
     * Created by the first showIndicatorSharing call and never cleared afterwards.
     */
    private var pdialogSharing: ProgressDialog? = null
    private var actionMode: ActionMode? = null

    private lateinit var noItemsIndicator: LinearLayout
    /**
     * Declared by the contract, so the presenter reaches the list through it; it is assigned only
     * in setupViews.
     */
    override lateinit var recyclerView: RecyclerView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_receiver)

        this.isForward = this.intent.getBooleanExtra("extra.alretix.SHARE_MUST_FORWARD", false)

        this.presenter = ShareReceiverContract.Presenter(this)

        this.setSupportActionBar(findViewById(R.id.toolbar))

        // The toolbar is installed before this call, and the views are not looked up here but in
        // setupViews.
        this.presenter.onCreate()
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_main_search_messages) {
            this.presenter.actionOpenSearchMode()
        }

        return super.onOptionsItemSelected(item)
    }


    // MARK: MVP Contract
    override fun mvpStartActionMode(actionModeCallback: ActionMode.Callback) {
        // The returned mode is kept so mvpFinishActionMode can end it; a null result just leaves
        // nothing to finish.
        this.actionMode = this.startSupportActionMode(actionModeCallback)
    }


    override fun mvpFinishActionMode() {
        this.actionMode?.finish()
        this.actionMode = null
    }


    override fun mvpContext(): Context {
        // Returns the activity itself rather than the application context.
        return this
    }


    override fun mvpIntent(): Intent {
        return this.intent
    }


    override fun mvpStartActivity(intent: Intent) {
        this.startActivity(intent)
    }


    override fun errorInputTextInvalid() {
        val message = this.getString(R.string.error_share_input_invalid)
        Toasty.error(this, message, Toast.LENGTH_SHORT).show()
    }


    override fun startOfflineMessagesService() {
        // The service intent is built from the application context, not the activity.
        val intent = Intent(this.applicationContext, OfflineMessagesProcessorService::class.java)
        this.startService(intent)
    }


    override fun mvpFinish() {
        this.finish()
    }


    override fun setupViews() {
        this.noItemsIndicator = this.findViewById(R.id.layout_no_items)
        this.recyclerView     = this.findViewById(R.id.recycler_inbox)

        this.recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        val divider = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        this.recyclerView.addItemDecoration(divider)
    }


    override fun setVisibilityNoItems(wantVisible: Boolean) {
        this.noItemsIndicator.visibility = (if (wantVisible) View.VISIBLE else View.GONE)
    }


    override val inputIsForward: Boolean get() {
        return this.isForward
    }


    override fun showError(text: String) {
        Toasty.error(this, text, Toast.LENGTH_SHORT).show()
    }


    override fun showSuccess(text: String) {
        Toasty.success(this, text, Toast.LENGTH_SHORT).show()
    }


    /**
     * Only the first call builds and shows a dialog; later calls do nothing, even with a different
     * message. It cannot be cancelled by the user, so it stays until hideIndicatorSharing
     * dismisses it.
     */
    override fun showIndicatorSharing(message: String) {
        if (this.pdialogSharing == null) {
            this.pdialogSharing = ProgressDialog(this)
            this.pdialogSharing?.let { dialog ->
                dialog.setMessage(message)
                dialog.isIndeterminate = true
                dialog.setCancelable(false)
                dialog.show()
            }
        }
    }


    override fun hideIndicatorSharing() {
        this.pdialogSharing?.dismiss()
    }


    /**
     * Ends the screen the same way as mvpFinish.
     */
    override fun mvpFinishFromChatConversation() {
        this.finish()
    }
}

/*
 * Shows the mass push messages in a vertical list, and on opening cancels the posted notification
 * and resets the stored counter to zero. The presenter is built with this activity as its view and
 * handles loading, checking for new messages and deleting. The contract methods below let it fill
 * the adapter, toggle the empty-state image and text, and report one appended item. A local
 * broadcast receiver stays registered from onCreate to onDestroy, so new messages are picked up
 * while the screen is alive. Back and up navigation depend on whether the launch intent marked the
 * screen as opened from the notification.
 */
package com.alretix.gui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.NotificationManagerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alretix.core.contract.MassivePushContract
import com.alretix.core.model.ChannelMassiveMessageModel
import com.alretix.core.setting.MassiveNotificationPreference
import com.alretix.gui.R
import com.alretix.gui.custom.adapter.AdapterServiceNotification
import com.alretix.gui.utility.Navigator

class ServiceNotificationsActivity : AppCompatActivity(), MassivePushContract.View {

    private lateinit var presenter: MassivePushContract.Presenter
    /**
     * Read once from the launch intent in onCreate and only used by onBackPressed to choose
     * between restarting the app and a normal back.
     */
    private var isFromNotification = false

    /**
     * Null until the first setupData call creates it; later calls reuse the same adapter instead
     * of building a new one.
     */
    private var adapter: AdapterServiceNotification? = null
    private lateinit var messagesRv: RecyclerView
    private lateinit var indicatorNoElementsIv: AppCompatImageView
    private lateinit var indicatorNoElementsTv: AppCompatTextView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_notifications)

        this.setSupportActionBar(findViewById(R.id.toolbar))
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        this.indicatorNoElementsIv = this.findViewById(R.id.iv_service_notif_no_elements)
        this.indicatorNoElementsTv = this.findViewById(R.id.tv_service_notif_no_elements)
        this.messagesRv            = this.findViewById(R.id.rv_service_notifications)

        this.messagesRv.layoutManager = LinearLayoutManager(this,  RecyclerView.VERTICAL, false)

        // An absent extra gives false, so ordinary launches keep the default back behaviour.
        this.isFromNotification = this.intent.getBooleanExtra("com.alretix.gui_extraServiceNotifIsFromNotif", false)

        // The views and layout manager must already be set here, because the view callbacks the
        // presenter can reach touch these lateinit fields and would throw if they were still
        // unassigned.
        this.presenter = MassivePushContract.Presenter(this)
        this.presenter.setupInitialData()

        this.clearNotification()

        val pref = MassiveNotificationPreference(this)
        pref.setMassiveCounter(0)

        val filter = IntentFilter()
        filter.addAction("com.alretix.gui.ACTION_LOCAL_NEW_MASS_NOTIF")

        // Paired with unregisterReceiver in onDestroy; the receiver property is already set, since
        // Kotlin initialises it when the object is constructed, before onCreate runs.
        this.registerReceiver(this.receiver, filter)
    }


    override fun onDestroy() {
        this.unregisterReceiver(this.receiver)
        super.onDestroy()
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.menu_service_notifications, menu)
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == android.R.id.home -> this.onBackPressed()
            item.itemId == R.id.menu_service_notif_delete_messages -> this.askDeleteAllMessages()
        }

        return super.onOptionsItemSelected(item)
    }


    override fun onBackPressed() {
        // From a notification the task may hold nothing to go back to, so the app restarts at the
        // splash screen and finishAffinity closes this activity and those below it with the same
        // affinity.
        when (this.isFromNotification) {
            true -> {
                val intent = Navigator.activitySplashIntent(this)
                this.startActivity(intent)
                this.finishAffinity()
            }

            else -> super.onBackPressed()
        }
    }


    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Each broadcast asks the presenter to look for new messages, then cancels the
            // notification again because the user is already viewing the list.
            presenter.checkNewMessage()
            clearNotification()
        }
    }


    private fun clearNotification() {
        val manager = NotificationManagerCompat.from(this@ServiceNotificationsActivity)

        //Id used when creating notification
        manager.cancel(238)
    }


    // MARK: MVP Contract
    override fun mvpContext(): Context {
        // Hands out the application context, so whatever keeps it is not tied to this activity's
        // lifetime.
        return this.applicationContext
    }


    override fun showIndicatorNoItems(wantVisible: Boolean) {
        val visibility = (if (wantVisible) View.VISIBLE else View.GONE)
        this.indicatorNoElementsIv.visibility = visibility
        this.indicatorNoElementsTv.visibility = visibility
    }


    /**
     * The items list reaches the adapter only on the first call; later calls ignore their argument
     * and only refresh, so changes show only if made to the list first passed in.
     */
    override fun setupData(items: MutableList<ChannelMassiveMessageModel>) {
        if (this.adapter == null) {
            this.adapter = AdapterServiceNotification(this, items)
            this.messagesRv.adapter = this.adapter
        }

        this.adapter?.notifyDataSetChanged()
        this.adapter?.let { this.messagesRv.scrollToPosition(it.itemCount - 1); }
    }


    /**
     * Assumes the new message was appended at the end. With 1 item the list was empty before, so a
     * full refresh is done; with 5 items the insert at index 4 is animated and the list scrolls to
     * it. With 0 items or no adapter nothing happens.
     */
    override fun notifyNewItemInserted() {
        this.adapter?.let { adapter ->
            val itemCount = adapter.itemCount

            when {
                itemCount == 1 -> adapter.notifyDataSetChanged()
                itemCount > 1 -> {
                    adapter.notifyItemInserted(itemCount - 1)
                    this.messagesRv.scrollToPosition(itemCount - 1)
                }
            }
        }
    }


    private fun askDeleteAllMessages() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this@ServiceNotificationsActivity)

        // Not cancelable, so the dialog closes only through its buttons, and messages are deleted
        // only after confirm.
        builder
            .setMessage(R.string.dialog_delete_service_notification)
            .setCancelable(false)
            .setNegativeButton(R.string.action_cancel) { dialog, _: Int ->
                dialog.dismiss()
            }
            .setPositiveButton(R.string.action_confirm) { dialog, _: Int ->
                dialog.dismiss()
                this.presenter.deleteMessages()
            }
            .show()
    }
}
